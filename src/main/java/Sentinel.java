import javax.microedition.lcdui.Graphics;

public final class Sentinel extends MovingActor {
   private static short[][] frameTable;

   public final void restoreState(short[] states) {
      super.restoreState(states);
   }

   public final void loadState() {
      this.fields = new int[47];
      this.fields[8] = (int)this.attrs[33];
      this.fields[9] = (int)this.attrs[34];
      this.fields[33] = (int)this.attrs[28];
      this.fields[34] = (int)this.attrs[27];
      this.fields[31] = (int)this.attrs[26];
      this.fields[32] = (int)this.attrs[25];
      this.fields[2] = (int)this.attrs[22];
      this.fields[3] = (int)this.attrs[23];
      this.fields[21] = (int)this.attrs[24];
      this.fields[36] = (int)this.attrs[35];
      this.fields[39] = (int)this.attrs[36];
      this.fields[35] = (int)this.attrs[37];
      this.fields[38] = (int)this.attrs[38];
      this.fields[37] = (int)this.attrs[39];
      this.fields[12] = (int)this.attrs[48];
      this.fields[18] = (int)this.attrs[49];
      this.fields[13] = (int)this.attrs[50];
      this.fields[19] = (int)this.attrs[51];
      this.fields[14] = (int)this.attrs[52];
      this.fields[20] = (int)this.attrs[53];
      this.fields[5] = this.fields[4] = (int)this.attrs[44];
      this.fields[10] = (int)this.attrs[45];
      this.fields[42] = (int)this.attrs[31];
      this.fields[40] = (int)this.attrs[30];
      this.fields[41] = (int)this.attrs[32];
      this.fields[43] = (int)this.attrs[29];
      this.fields[44] = (int)this.attrs[46];
      this.fields[45] = (int)this.attrs[57];
      this.fields[46] = (int)this.attrs[58];
      super.loadState();
   }

   public final void applyFrame() {
      // frameTable rows are indexed by state (0 to 11) and columns by attrs[15]. Rows 5 and 6 have
      // 12 entries and the rest have 4, so attrs[15] must stay within the row's length.
      super.setAnimation(frameTable[this.attrs[3]][0 + this.attrs[15]]);
   }

   public final boolean updateMovement() {
      if(super.updateMovement()) {
         return true;
      } else {
         switch(this.attrs[3]) {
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
            ++this.tick;
            // Heading is re-aimed on the first tick of state 11 and on each finished cycle, but
            // only while regenTimer is zero; it is then reloaded from fields[39] to throttle
            // re-aiming.
            if((this.tick == 1 || this.isFinished()) && this.regenTimer == 0) {
               this.setHeading(this.angleTo(World.hero));
               this.regenTimer = (byte)this.fields[39];
            }

            boolean inRange = this.isInRange(this.attrs[15]);
            // Leaving either the hit zone or range drops back to state 0 with a 15-tick wait
            // before updateIdle re-evaluates.
            if(!this.isInHitZone() || !inRange) {
               this.waitTimer = 15;
               this.setState((short)0);
            }

            if(this.isInGuardZone() && this.guardDelay == 0) {
               // Guard zone is checked after the leave-range check, so when both apply in the same
               // tick, state 5 wins over state 0.
               this.setState((short)5);
            }

            return true;
         }
      }
   }

   public final void updateIdle() {
      if(this.waitTimer > 0) {
         --this.waitTimer;
      } else if(this.isInHitZone()) {
         this.setState((short)11);
      } else {
         this.setState((short)1);
      }

   }

   public final void checkTarget() {
      boolean inRange;
      // The out-of-range branch sets state 0, but the hit-zone check below still runs and can
      // override it with state 11 in the same call.
      if(!(inRange = this.isInRange(this.attrs[15]))) {
         this.setHeading((short)this.getDamage());
         this.waitTimer = 10;
         this.setState((short)0);
      }

      if(this.isInHitZone()) {
         this.setState((short)11);
      } else if(this.isFinished()) {
         this.setHeading((short) MathUtil.randomInt(4));
         this.waitTimer = 10;
         this.setState((short)0);
      }

   }

   public final void updateStatus() {
      if(!this.engaged && this.getBonus() > 0) {
         this.counters[1] += this.getBonus();
      }

      if(this.isReady()) {
         this.tickTimer();
         if(this.hasTarget()) {
            Actor self = this;
            boolean hit = false;

            for (int i = 0; i < World.actors.length; i++) {
               if (World.actors[i] != null && MathUtil.inRange(self.getPos(), World.actors[i].getOffset()) && World.actors[i].tryAttackUnit(self)) {
                  hit = true;
               }
            }

            // engaged records only whether at least one actor accepted the attack this tick; while
            // it is true, the bonus is not added to counters[1].
            this.engaged = hit == true;
         }
      }

      // On finishing, guardDelay is reloaded from fields[36], so state 5 cannot be re-entered from
      // state 11 until it counts down to zero.
      if(this.isFinished()) {
         this.guardDelay = (short)this.fields[36];
         this.setHeading(128);
         World.hero.gainExp(this);
         this.phase = 0;
         this.setState((short)8);
      }

   }

   public final void updateGuard() {
      ++this.tick;
      if(this.tick == 1) {
         this.showLabel(-1, "防御");
      }

      // temporarily replace fields[2] with the map value for this step
      short savedValue = (short)this.fields[2];
      this.fields[2] = World.maps[this.attrs[6]].getFrame(this.attrs[7], this.counters[0]);
      this.isInRange(this.getDamage());
      this.fields[2] = savedValue;
      if(this.isFinished()) {
         if(MathUtil.roll(this.fields[38])) {
            this.guardCount = 0;
            this.setState((short)5);
         } else {
            this.setState((short)0);
         }
      }

   }

   public final void updateAttack() {
      ++this.tick;
      boolean done = false;
      switch(this.phase) {
      case 0:
         this.handlePhaseZero();
         break;
      case 1:
         this.handlePhaseOne();
         break;
      case 2:
         this.handlePhaseOne();
         // Phase 2 can end early only on the last map frame (counters[0] + 1 reaching the size),
         // after counters[1] exceeds 20, and then only on a 1-in-100 roll.
         if(this.counters[0] + 1 >= World.maps[this.attrs[6]].sizes[this.attrs[7]] && this.counters[1] > 20 && MathUtil.roll(1, 100)) {
            done = true;
         }
      }

      // tick > 1 keeps the attack from ending on its first tick, when isFinished may still reflect
      // the previous state.
      if(done || this.tick > 1 && this.isFinished()) {
         this.setState((short)0);
         this.phase = 0;
      }

   }

   public final void activate() {
      if(this.isFinished() && !this.disabled) {
         // Each of the three spawns rolls separately against attrs[40]. Slots 42 and 41 accept an
         // id of zero, while slot 43 needs a positive id.
         if(MathUtil.roll(this.attrs[40]) && this.attrs[42] >= 0) {
            Monster.spawn((byte)0, this.attrs[42]);
         }

         if(MathUtil.roll(this.attrs[40]) && this.attrs[41] >= 0) {
            Monster.spawn((byte)1, this.attrs[41]);
         }

         if(MathUtil.roll(this.attrs[40]) && this.attrs[43] > 0) {
            Monster.spawn((byte)2, this.attrs[43]);
         }

         this.spawnParticles(0, this.fields[45]);
         this.spawnParticles(1, this.fields[46]);
      }

      // The tile is cleared whether or not the drop and particle branch ran.
      TileMap.setTile((byte)1, this.attrs[8], this.attrs[9], (byte)-1);
      super.activate();
   }

   private void spawnParticles(int type, int count) {
      short[] pos = this.getOffset();
      // The 18 subtracted from the hero's y aims particles above the hero's base point rather than
      // at it.
      int heading = MathUtil.angle(World.actors[0].attrs[8] - pos[0], World.actors[0].attrs[9] - 18 - pos[1]);

      for(int i = 0; i < count; ++i) {
         int hdir = 1;
         int vdir = 1;
         // Each particle lands 10 to 60 units away on each axis, with the sign of each axis chosen
         // independently by a 50% roll.
         if(MathUtil.roll(50)) {
            hdir = -1;
         }

         if(MathUtil.roll(50)) {
            vdir = -1;
         }

         int effect = 1281;
         switch(type) {
         case 0:
         default:
            break;
         case 1:
            effect = 2305;
         }

         // Type 1 uses the next pair of frame indices: 7 and 8 for type 0 become 9 and 10.
         Projectile.spawn(null, effect, 0, 7 + (type << 1), 8 + (type << 1), this.attrs[8] + hdir * MathUtil.randomRange(10, 60), this.attrs[9] + vdir * MathUtil.randomRange(10, 60), 0, 0, heading, this.fields[2], 0, this, false);
      }

   }

   public final boolean isInHitZone() {
      return MathUtil.inRange(getBox(this.attrs[15]), this.attrs[8], this.attrs[9], this.fields[31], this.fields[32], World.hero.attrs[8], World.hero.attrs[9]);
   }

   public final boolean isInGuardZone() {
      return MathUtil.inRange(getBox(this.attrs[15]), this.attrs[8], this.attrs[9], this.fields[33], this.fields[34], World.hero.attrs[8], World.hero.attrs[9]);
   }

   public final boolean tryAttackUnit(Actor actor) {
      if(!this.hasFlag(16)) {
         return false;
      } else if(this.attrs[3] != 7 && this.attrs[3] != 2 && this.attrs[3] != 9 && this.attrs[3] != 10 && (this.attrs[3] != 6 || this.armor <= 0)) {
         this.setState((short)5);
         return true;
      } else {
         return false;
      }
   }

   public final boolean tryAttackEffect(Projectile effect) {
      if(!this.hasFlag(16)) {
         return false;
      } else if(this.attrs[3] != 7 && this.attrs[3] != 2 && (this.attrs[3] != 6 || this.armor <= 0)) {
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
      frameTable = new short[][]{new short[]{0, 0, 1, 2}, new short[]{3, 3, 4, 5}, new short[]{0, 0, 1, 2}, new short[]{0, 0, 1, 2}, new short[]{3, 3, 4, 5}, new short[]{6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14}, new short[]{18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26}, new short[]{15, 15, 16, 17}, new short[]{30, 30, 31, 32}, new short[]{3, 3, 4, 5}, new short[]{0, 0, 1, 2}, new short[]{3, 3, 4, 5}};
   }
}
