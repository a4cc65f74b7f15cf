/*
 * Runs one monster as a state machine on params[3], with params[15] as its facing. loadState
 * copies its tuning values from params into vars. updateAi chooses between counting down
 * waitTimer, state 1, approach (state 11) and retreat (state 15). updateMovement carries out the
 * current state and picks close attacks (state 5). retreatPending passes a retreat from state 11
 * to the next updateAi, and speedBeforeRetreat holds vars[2] through the retreat until setState
 * puts it back. Blocks in the two hit handlers enter state 7, and activate spawns Monster entries
 * and projectiles when called with its animation done.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A monster that walks, fights at close range, and either backs off to shoot or fires missiles.
 * Its stats are copied into vars from params in loadState.
 */
public final class Archer extends MovingActor {

    /**
     * Frames indexed by row params[3] and column (group << 2) + facing. Rows 5 and 6 hold three
     * groups of four, chosen by subState and attackPhase, and every other row holds one group. For
     * example, state 5 with subState 2 and facing 1 gives column 9, which is frame 12.
     */
    private static short animTable[][] = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 },
            { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 },
            { 6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14 },
            { 18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26 },
            { 15, 15, 16, 17 }, { 30, 30, 31, 32 }, { 3, 3, 4, 5 },
            { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 3, 3, 4, 5 },
            { 27, 27, 28, 29 }, { 33, 33, 34, 35 }, { 40, 40, 42, 41 }, };

    /**
     * Written back into vars[2] when the retreat ends or is left early; updateAi overwrites it
     * with the current vars[2] each time a retreat starts.
     */
    private int speedBeforeRetreat = 4;
    /**
     * Set in state 11 by a successful retreat roll and cleared by the next updateAi, which then
     * enters state 15.
     */
    private boolean retreatPending = false;

    /**
     * vars is allocated and filled before super.loadState() runs. vars[4] and vars[5] both start
     * at params[44], and updateMovement treats vars[4] at or below zero as out of life.
     */
    public final void loadState() {
        vars = new int[47];
        vars[8] = params[33];
        vars[9] = params[34];
        vars[33] = params[28];
        vars[34] = params[27];
        vars[31] = params[26];
        vars[32] = params[25];
        vars[2] = params[22];
        vars[3] = params[23];
        vars[21] = params[24];
        vars[36] = params[35];
        vars[39] = params[36];
        vars[35] = params[37];
        vars[38] = params[38];
        vars[37] = params[39];
        vars[12] = params[48];
        vars[18] = params[49];
        vars[13] = params[50];
        vars[19] = params[51];
        vars[14] = params[52];
        vars[20] = params[53];
        vars[4] = vars[5] = params[44];
        vars[10] = params[45];
        vars[42] = params[31];
        vars[40] = params[30];
        vars[41] = params[32];
        vars[43] = params[29];
        vars[44] = params[46];
        vars[45] = params[57];
        vars[46] = params[58];
        super.loadState();

    }

    public final void updateAnimation() {
        // dir stays 0 for every state except 5 and 6, so the one-group rows are read only at
        // columns 0 to 3.
        int dir = 0;
        switch (params[3]) {
        case 5:
            dir = subState;
            break;

        case 6:
            dir = attackPhase;
            break;

        default:
            break;
        }
        super.setAnimation(animTable[params[3]][(dir << 2) + params[15]]);

    }

    public final boolean updateMovement() {

        // out of life
        if (vars[4] <= 0) {
            // This check comes before the base call, so the base already runs with state 8 on the
            // tick that life runs out.
            if ((params[3] != 8)) {
                setState((short) 8);
            }
        }
        if (super.updateMovement()) {
            // already handled
            return true;
        }

        short frame;
        boolean moved;
        switch (params[3]) {
        case 11:
            ticks++;

            // The monster faces the hero on the first tick and again when an animation finishes
            // with castTimer at zero. Reloading castTimer from vars[39] blocks re-aiming until it
            // is zero again.
            if (((ticks == 1) || (isAnimDone())) && (castTimer == 0)) {
                setDirection(directionTo(World.hero));
                castTimer = (byte) vars[39];
            }
            // If the move is blocked or the hero is out of range, the monster drops to state 0
            // with waitTimer 15, so updateAi holds off the next approach for 15 calls.
            moved = tryMove(params[15]);
            if (!isPlayerInRange() || !moved) {
                waitTimer = 15;
                setState((short) 0);
            }

            if (!isPlayerNear() || (cooldown != 0)) {
                // When the player is far or the cooldown is running, a roll may make it retreat:
                // retreatPending makes updateAi() start state 15.
                if (MathUtil.inFacingRange(
                        Actor.directionAngle(params[15]),
                        params[8], params[9],
                        vars[42], vars[40],
                        World.hero.params[8],
                        World.hero.params[9]) && MathUtil.chance(vars[41])) {
                    retreatPending = true;
                    setState((short) 0);
                } else if (isPlayerInRange() && (cooldown == 0)) {
                    // With vars[44] above zero, the type-2 attack can also start from range: it is
                    // rolled on vars[35] and starts only once the current animation is done.
                    if (vars[44] > 0) {
                        if (MathUtil.chance(vars[35])) {
                            if (isAnimDone()) {
                                subState = 2;
                                setState((short) 5);
                            }
                        }
                    }
                }
            } else {

                // vars[44] > 0 limits close attacks to types 0 and 1. Without it, a roll on
                // vars[35] can pick the type-2 attack first.
                if (vars[44] > 0) {
                    if (MathUtil.chance(50))
                        subState = 1;
                    else
                        subState = 0;
                } else {
                    if (MathUtil.chance(vars[35])) {
                        if (isAnimDone()) {
                            subState = 2;
                            setState((short) 5);
                        }
                    } else {
                        // The cases that are not type 2 split evenly between the type-0 and type-1
                        // close attacks.
                        if (MathUtil.chance(50)) {

                            subState = 1;
                        } else {

                            subState = 0;
                        }
                    }
                }

                // Close range with no cooldown reaches this call, which comes after any
                // setState(0) from the blocked-move check above.
                setState((short) 5);
            }
            return true;
        case 12:
            return true;
        // States 13 and 14 chain on animation end, 13 to 14 and 14 to idle state 0; startRecover
        // enters 13 after attack phase 2.
        case 13:
            if (isAnimDone()) {
                setState((short) 14);
            }
            return true;

        case 14:
            if (isAnimDone()) {
                setState((short) 0);
            }
            return true;
        case 15:
            Sprite2 sprite = World.sprites[params[6]];
            // Move speed follows the current frame during the retreat. The saved speed is put back
            // when the animation ends.
            frame = animTable[params[3]][params[15]];
            vars[2] = sprite.frameSpeed(
                    frame, offsets[0]);
            // The retreat moves in the facing that updateAi set, which points away from the hero.
            tryMove(params[15]);

            if (this.isAnimDone()) {
                vars[2] = speedBeforeRetreat;
                // Reversing at the end leaves the monster facing back the way it came before it
                // idles.
                params[15] = (short) reverseDirection();
                setState((short) 0);
            }
            break;

        default:
            break;
        }

        // Cases 11 to 14 return true; state 15 and every other state reach this false.
        return false;
    }

    public final void setState(short s) {
        // Leaving the retreat before its animation ends also puts back the saved speed.
        if (params[3] == 15) {
            vars[2] = speedBeforeRetreat;
        }
        super.setState(s);
    }

    /**
     * Priority order: a pending retreat wins, then a running waitTimer (one decrement per call),
     * then the approach when the hero is in range, else state 1.
     */
    public final void updateAi() {
        if (retreatPending) {
            retreatPending = false;
            // Saved before setState(15), while params[3] is not yet 15, so the override in
            // setState does not first overwrite vars[2] with an older saved value.
            speedBeforeRetreat = vars[2];
            // Retreats facing away from the player; speedBeforeRetreat keeps the speed to put back
            // later.
            params[15] = (short) Actor.opposite(directionTo(World.hero));
            setState((short) 15);
        } else if (waitTimer > 0) {
            waitTimer--;
        } else if (isPlayerInRange()) {
            setState((short) 11);
        } else {
            setState((short) 1);
        }
    }

    public final void checkCondition() {
        // If the step is blocked, the monster turns round and waits 10 updateAi calls in state 0.
        boolean moved = tryMove(
                params[15]);

        if (!moved) {
            setDirection((short) reverseDirection());
            waitTimer = 10;
            setState((short) 0);
        }

        // This range check still runs after a blocked step, so a blocked monster that sees the
        // hero goes to state 11 instead of waiting.
        if (isPlayerInRange()) {
            setState((short) 11);
        } else if (isAnimDone()) {
            // When the current animation ends with no hero in range, the monster takes a new
            // facing from MathUtil.random(4) and waits again.
            setDirection((short) MathUtil.random(4));
            waitTimer = 10;
            setState((short) 0);
        }
    }

    public final void updateCombat() {
        // offsets[1] grows by extraTicks() only while dirty is false.
        if (!dirty && (extraTicks() > 0)) {

            offsets[1] += extraTicks();
        }
        if (isActionFrame()) {
            advanceAttack();
            if (isHitFrame()) {
                // Every hero is tested, so one swing can hit several heroes; dirty becomes true
                // only if at least one of them accepted the hit.
                int hit = 0;
                for (int i = 0; i < World.heroes.length; i++) {
                    if (World.heroes[i] != null && MathUtil.intersects(getAttackBox(),
                            World.heroes[i].hitBox())) {
                        if (World.heroes[i].takeMeleeHit(this)) {
                            hit = 1;
                        }
                    }
                }
                dirty = (hit == 1);
                // Type 2 with vars[44] equal to 1 also fires a missile from the attack box, aimed
                // 18 pixels above the first hero's position.
                if ((subState == 2) && (vars[44] == 1)) {
                    short box[] = getAttackBox();
                    // launch missile
                    int heading = MathUtil.angle(
                            World.heroes[0].params[8] - box[0],
                            World.heroes[0].params[9] - (18) - box[1]);
                    // The frame from angleToFrame is added to animation 47. Flags 5 set bits 1 and
                    // 4, so Projectile.updateAll lets the missile fly regardless of tiles and
                    // tests it against heroes, at speed 13 with attack value vars[8].
                    int animation = Actor.angleToFrame(heading, 16) + 47;
                    Projectile.spawn(null, 5, params[6],
                            animation, 39, box[0], box[1], 0, 0, heading, 13, vars[8], this, false);
                }
            }
        }
        // Cooldown is armed from vars[36] when the attack animation ends; while it is non-zero,
        // state 11 will not choose the near-range attack branch.
        if (this.isAnimDone()) {
            cooldown = (short) vars[36];
            setState((short) 0);
        }
        super.updateCombat();
    }

    public final void guard() {
        ticks++;

        // ticks is raised first, so the message shows only on the first tick.
        if (ticks == 1) {
            showMessage(-1, "防御");
        }
        // The backward step uses the current frame's speed, and the walk speed is restored right
        // after. When the animation ends, a vars[38] roll counterattacks with type 0; otherwise
        // the monster idles.
        short savedSpeed = (short) vars[2];
        vars[2] = World.sprites[params[6]].frameSpeed(params[7], offsets[0]);
        tryMove(reverseDirection());
        vars[2] = savedSpeed;
        if (this.isAnimDone()) {
            if (MathUtil.chance(vars[38])) {
                subState = 0;
                setState((short) 5);
            } else {
                setState((short) 0);
            }
        }
    }

    public final void startRecover() {
        ticks++;
        boolean done = false;
        // attackPhase also selects the column group of row 6 in animTable; phases 1 and 2 both run
        // runActPhase.
        switch (attackPhase) {
        case 0:
            runReadyPhase();
            break;
        case 1:
            runActPhase();
            break;
        case 2:
            runActPhase();
            // On the last frame of phase 2, with offsets[1] above 20, a 1-in-100 roll can end the
            // phase before isAnimDone reports it.
            if ((offsets[0] + 1) >= World.sprites[params[6]].frameCounts[params[7]]) { // done animation
                if (offsets[1] > 20) {
                    if (MathUtil.chanceOf(1, 100)) {
                        done = true;
                    }
                }
            }
            break;
        }
        // The state cannot end on its first tick. Phase 2 leaves through states 13 and 14, the
        // other phases go straight to state 0, and attackPhase is reset either way.
        if (done || ((ticks > 1) && isAnimDone())) {
            if (attackPhase == 2) {
                setState((short) 13);
            } else {
                setState((short) 0);
            }
            attackPhase = 0;
        }
    }

    public final void activate() {
        if (isAnimDone() && !noDrops) {

            // Each of the three spawns is rolled separately on params[40]. Slots 42 and 41 accept
            // id 0, while slot 43 needs an id above 0.
            if (MathUtil.chance(params[40]) && (params[42] >= 0)) {
                Monster.spawn((byte) 0, params[42]);

            }

            if (MathUtil.chance(params[40]) && (params[41] >= 0)) {

                Monster.spawn((byte) 1, params[41]);
            }
            if (MathUtil.chance(params[40]) && (params[43] > 0)) {

                Monster.spawn((byte) 2, params[43]);
            }

            // A count of 0 in vars[45] or vars[46] spawns nothing of that type.
            spawnProjectiles(0, vars[45]);
            spawnProjectiles(1, vars[46]);
        }

        // This cell is set to -1 on every call, not only when the drops run.
        TileMap.setCell((byte) 1, params[8],
                params[9], (byte) -1);
        super.activate();
    }

    /**
     * Spawns count projectiles scattered 10 to 60 pixels on each axis around the actor. All take
     * the angle toward the first hero, and speed comes from vars[2].
     */
    private void spawnProjectiles(int type, int count) {
        // This heading is only the starting heading: both flag sets below include 0x100, so
        // updateAll re-aims each projectile at World.hero every tick.
        short box[] = hitBox();

        // launch missile
        int heading = MathUtil.angle(
                (World.heroes[0].params[8] - box[0]),
                (World.heroes[0].params[9] - (18) - box[1]));
        for (int i = 0; i < count; i++) {
            int hdir = 1, vdir = 1;
            if (MathUtil.chance(50)) {
                hdir = -1;
            }
            if (MathUtil.chance(50)) {
                vdir = -1;
            }
            // frozen projectiles that home in; burned ones for type 1
            int flags = 1281;
            // 1281 is 0x400|0x100|1 and 2305 is 0x800|0x100|1. Both kinds therefore home, ignore
            // tiles, and are drawn from World.effectImage instead of sprite 0.
            if (type == 1) {
                flags = 2305;
            }
            Projectile.spawn(null, flags, 0,
                    7 + (type << 1),
                    8 + (type << 1),
                    params[8] + (hdir * MathUtil.randomRange(10, 60)),
                    (params[9] + (vdir * MathUtil.randomRange(10, 60))), 0, 0, heading,
                    vars[2], 0, this, false);
        }
    }

    /**
     * Tested against World.hero with the facing angle and the vars[31]/vars[32] pair; state 11
     * leaves to idle when this is false.
     */
    public final boolean isPlayerInRange() {
        return MathUtil.inFacingRange(Actor.directionAngle(params[15]), params[8],
                params[9],
                vars[31],
                vars[32],
                World.hero.params[8],
                World.hero.params[9]);
    }

    /**
     * Same test with the vars[33]/vars[34] pair; state 11 attacks at close range only when this is
     * true and cooldown is zero.
     */
    public final boolean isPlayerNear() {
        return MathUtil.inFacingRange(Actor.directionAngle(params[15]), params[8],
                params[9],
                vars[33],
                vars[34],
                World.hero.params[8],
                World.hero.params[9]);
    }

    public final boolean takeMeleeHit(Actor attacker) {
        int blockChance;

        // Without flag 16, no melee hit registers.
        if (!this.hasFlag(16)) {
            return false;
        }
        if ((params[3] == 7)
                || (params[3] == 2)
                || (params[3] == 9)
                || (params[3] == 10)
                || ((params[3] == 6) && (invulnTimer > 0))) {
            return false;
        } else {
            // The block chance depends on where the hero is: ahead gives vars[37], behind a third
            // of it, either side two thirds. For example, vars[37] = 30 gives 30, 10 and 20, and
            // vars[37] = 10 gives 10, 3 and 6 by integer division.
            if (directionTo(World.hero) == params[15]) {
                blockChance = vars[37];
            } else {
                if (reverseDirection() == directionTo(World.hero)) {
                    blockChance = vars[37] / 3;
                } else {
                    blockChance = ((vars[37] / 3) << 1);
                }
            }
            // statusEffects[2] turns blocking off. A block faces the attacker, which may not be
            // World.hero used for the chance, and returns without calling super.takeMeleeHit.
            if (MathUtil.chance(blockChance) && !statusEffects[2]) {

                setDirection(directionTo(attacker)); // orient towards attacker
                setState((short) 7);

                return false;
            }
            // A hit during the retreat flips the facing before the base class handles the hit.
            if (params[3] == 15) {
                params[15] = (short) reverseDirection();
            }
            return super.takeMeleeHit(attacker);
        }
    }

    /**
     * Unlike takeMeleeHit, this ignores flag 16 and states 9 and 10, and a block keeps the current
     * facing.
     */
    public final boolean takeProjectileHit(Projectile proj) {
        int blockChance;

        if ((params[3] == 7)
                || (params[3] == 2)
                || ((params[3] == 6) && (invulnTimer > 0))) {
            return false;
        } else {
            if (directionTo(World.hero) == params[15]) {
                blockChance = vars[37];
            } else {
                if (reverseDirection() == directionTo(World.hero)) {
                    blockChance = vars[37] / 3;
                } else {
                    blockChance = ((vars[37] / 3) << 1);
                }
            }

            if (MathUtil
                    .chance(blockChance) && !statusEffects[2]) {
                setState((short) 7);
                return false;
            }

            return super.takeProjectileHit(proj);
        }
    }

    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);

    }

}
