import javax.microedition.lcdui.Graphics;

public final class Sentinel extends MovingActor {
   private static short[][] animTable;

   public final void restoreState(short[] states) {
      super.restoreState(states);
   }

   public final void loadState() {
      this.vars = new int[47];
      this.vars[8] = this.params[33];
      this.vars[9] = this.params[34];
      this.vars[33] = this.params[28];
      this.vars[34] = this.params[27];
      this.vars[31] = this.params[26];
      this.vars[32] = this.params[25];
      this.vars[2] = this.params[22];
      this.vars[3] = this.params[23];
      this.vars[21] = this.params[24];
      this.vars[36] = this.params[35];
      this.vars[39] = this.params[36];
      this.vars[35] = this.params[37];
      this.vars[38] = this.params[38];
      this.vars[37] = this.params[39];
      this.vars[12] = this.params[48];
      this.vars[18] = this.params[49];
      this.vars[13] = this.params[50];
      this.vars[19] = this.params[51];
      this.vars[14] = this.params[52];
      this.vars[20] = this.params[53];
      this.vars[5] = this.vars[4] = this.params[44];
      this.vars[10] = this.params[45];
      this.vars[42] = this.params[31];
      this.vars[40] = this.params[30];
      this.vars[41] = this.params[32];
      this.vars[43] = this.params[29];
      this.vars[44] = this.params[46];
      this.vars[45] = this.params[57];
      this.vars[46] = this.params[58];
      super.loadState();
   }

   public final void updateAnimation() {
      // animTable rows are indexed by state (0 to 11) and columns by params[15]. Rows 5 and 6 have
      // 12 entries and the rest have 4, so params[15] must stay within the row's length.
      super.setAnimation(animTable[this.params[3]][this.params[15]]);
   }

   public final boolean updateMovement() {
      if(super.updateMovement()) {
         return true;
      } else {
         switch(this.params[3]) {
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
         case 12:
         default:
            return false;
         case 11:
            ++this.ticks;
            // Heading is re-aimed on the first tick of state 11 and on each finished cycle, but
            // only while castTimer is zero; it is then reloaded from vars[39] to throttle
            // re-aiming.
            if((this.ticks == 1 || this.isAnimDone()) && this.castTimer == 0) {
               this.setDirection(this.directionTo(World.hero));
               this.castTimer = (byte)this.vars[39];
            }

            boolean moved = this.tryMove(this.params[15]);
            // Leaving the range or being blocked drops back to state 0 with a 15-tick wait
            // before updateAi re-evaluates.
            if(!this.isPlayerInRange() || !moved) {
               this.waitTimer = 15;
               this.setState((short)0);
            }

            if(this.isPlayerNear() && this.cooldown == 0) {
               // The near check comes after the leave-range check, so when both apply in the same
               // tick, state 5 wins over state 0.
               this.setState((short)5);
            }

            return true;
         }
      }
   }

   public final void updateAi() {
      if(this.waitTimer > 0) {
         --this.waitTimer;
      } else if(this.isPlayerInRange()) {
         this.setState((short)11);
      } else {
         this.setState((short)1);
      }

   }

   public final void checkCondition() {
      // The blocked branch sets state 0, but the range check below still runs and can
      // override it with state 11 in the same call.
      if(!this.tryMove(this.params[15])) {
         this.setDirection((short)this.reverseDirection());
         this.waitTimer = 10;
         this.setState((short)0);
      }

      if(this.isPlayerInRange()) {
         this.setState((short)11);
      } else if(this.isAnimDone()) {
         this.setDirection((short) MathUtil.random(4));
         this.waitTimer = 10;
         this.setState((short)0);
      }

   }

   public final void updateCombat() {
      if(!this.dirty && this.extraTicks() > 0) {
         this.offsets[1] += this.extraTicks();
      }

      if(this.isActionFrame()) {
         this.advanceAttack();
         if(this.isHitFrame()) {
            boolean hit = false;

            for (int i = 0; i < World.heroes.length; i++) {
               if (World.heroes[i] != null && MathUtil.intersects(this.getAttackBox(), World.heroes[i].hitBox()) && World.heroes[i].takeMeleeHit(this)) {
                  hit = true;
               }
            }

            // dirty records only whether at least one actor accepted the attack this tick; while
            // it is true, the bonus is not added to offsets[1].
            this.dirty = hit;
         }
      }

      // On finishing, cooldown is reloaded from vars[36], so state 5 cannot be re-entered from
      // state 11 until it counts down to zero.
      if(this.isAnimDone()) {
         this.cooldown = (short)this.vars[36];
         this.setFlag(128);
         World.hero.gainExp(this);
         this.attackPhase = 0;
         this.setState((short)8);
      }

   }

   public final void guard() {
      ++this.ticks;
      if(this.ticks == 1) {
         this.showMessage(-1, "防御");
      }

      // temporarily replace vars[2] with the frame speed for this step
      short savedSpeed = (short)this.vars[2];
      this.vars[2] = World.sprites[this.params[6]].frameSpeed(this.params[7], this.offsets[0]);
      this.tryMove(this.reverseDirection());
      this.vars[2] = savedSpeed;
      if(this.isAnimDone()) {
         if(MathUtil.chance(this.vars[38])) {
            this.subState = 0;
            this.setState((short)5);
         } else {
            this.setState((short)0);
         }
      }

   }

   public final void startRecover() {
      ++this.ticks;
      boolean done = false;
      switch(this.attackPhase) {
      case 0:
         this.runReadyPhase();
         break;
      case 1:
         this.runActPhase();
         break;
      case 2:
         this.runActPhase();
         // Phase 2 can end early only on the last animation frame (offsets[0] + 1 reaching the
         // size), after offsets[1] exceeds 20, and then only on a 1-in-100 roll.
         if(this.offsets[0] + 1 >= World.sprites[this.params[6]].frameCounts[this.params[7]] && this.offsets[1] > 20 && MathUtil.chanceOf(1, 100)) {
            done = true;
         }
      }

      // ticks > 1 keeps the attack from ending on its first tick, when isAnimDone may still reflect
      // the previous state.
      if(done || this.ticks > 1 && this.isAnimDone()) {
         this.setState((short)0);
         this.attackPhase = 0;
      }

   }

   public final void activate() {
      if(this.isAnimDone() && !this.noDrops) {
         // Each of the three spawns rolls separately against params[40]. Slots 42 and 41 accept an
         // id of zero, while slot 43 needs a positive id.
         if(MathUtil.chance(this.params[40]) && this.params[42] >= 0) {
            Monster.spawn((byte)0, this.params[42]);
         }

         if(MathUtil.chance(this.params[40]) && this.params[41] >= 0) {
            Monster.spawn((byte)1, this.params[41]);
         }

         if(MathUtil.chance(this.params[40]) && this.params[43] > 0) {
            Monster.spawn((byte)2, this.params[43]);
         }

         this.spawnProjectiles(0, this.vars[45]);
         this.spawnProjectiles(1, this.vars[46]);
      }

      // The tile is cleared whether or not the drop and projectile branch ran.
      TileMap.setCell((byte)1, this.params[8], this.params[9], (byte)-1);
      super.activate();
   }

   private void spawnProjectiles(int type, int count) {
      short[] box = this.hitBox();
      // The 18 subtracted from the hero's y aims projectiles above the hero's base point rather
      // than at it.
      int heading = MathUtil.angle(World.heroes[0].params[8] - box[0], World.heroes[0].params[9] - 18 - box[1]);

      for(int i = 0; i < count; ++i) {
         int hdir = 1;
         int vdir = 1;
         // Each projectile lands 10 to 60 units away on each axis, with the sign of each axis
         // chosen independently by a 50% roll.
         if(MathUtil.chance(50)) {
            hdir = -1;
         }

         if(MathUtil.chance(50)) {
            vdir = -1;
         }

         int flags = 1281;
         switch(type) {
         case 0:
         default:
            break;
         case 1:
            flags = 2305;
         }

         // Type 1 uses the next pair of frame indices: 7 and 8 for type 0 become 9 and 10.
         Projectile.spawn(null, flags, 0, 7 + (type << 1), 8 + (type << 1), this.params[8] + hdir * MathUtil.randomRange(10, 60), this.params[9] + vdir * MathUtil.randomRange(10, 60), 0, 0, heading, this.vars[2], 0, this, false);
      }

   }

   public final boolean isPlayerInRange() {
      return MathUtil.inFacingRange(directionAngle(this.params[15]), this.params[8], this.params[9], this.vars[31], this.vars[32], World.hero.params[8], World.hero.params[9]);
   }

   public final boolean isPlayerNear() {
      return MathUtil.inFacingRange(directionAngle(this.params[15]), this.params[8], this.params[9], this.vars[33], this.vars[34], World.hero.params[8], World.hero.params[9]);
   }

   public final boolean takeMeleeHit(Actor attacker) {
      if(!this.hasFlag(16)) {
         return false;
      } else if(this.params[3] != 7 && this.params[3] != 2 && this.params[3] != 9 && this.params[3] != 10 && (this.params[3] != 6 || this.invulnTimer <= 0)) {
         this.setState((short)5);
         return true;
      } else {
         return false;
      }
   }

   public final boolean takeProjectileHit(Projectile proj) {
      if(!this.hasFlag(16)) {
         return false;
      } else if(this.params[3] != 7 && this.params[3] != 2 && (this.params[3] != 6 || this.invulnTimer <= 0)) {
         this.setState((short)5);
         return true;
      } else {
         return false;
      }
   }

   public final void paint(Graphics g, int x, int y) {
      super.paint(g, x, y);
   }

   static {
      animTable = new short[][]{new short[]{0, 0, 1, 2}, new short[]{3, 3, 4, 5}, new short[]{0, 0, 1, 2}, new short[]{0, 0, 1, 2}, new short[]{3, 3, 4, 5}, new short[]{6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14}, new short[]{18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26}, new short[]{15, 15, 16, 17}, new short[]{30, 30, 31, 32}, new short[]{3, 3, 4, 5}, new short[]{0, 0, 1, 2}, new short[]{3, 3, 4, 5}};
   }
}
