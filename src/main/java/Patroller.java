/**
 * Walks its path while turning toward the hero. When the hero is in its facing range, it switches
 * to state 5 and fires three spread projectiles, then skips decisions for a cooldown. Its
 * animation comes from a table indexed by state and facing.
 */
public final class Patroller extends MovingActor {

    /**
     * Rows are indexed by state (0 to 10) and columns by facing direction (0 to 3).
     */
    private static short[][] animTable = {
        {0, 0, 1, 2},
        {0, 0, 0, 0},
        {0, 0, 1, 2},
        {0, 0, 1, 2},
        {0, 0, 0, 0},
        {3, 3, 4, 5},
        {6, 6, 7, 8},
        {0, 0, 0, 0},
        {9, 9, 10, 11},
        {0, 0, 0, 0},
        {0, 0, 0, 0},
    };

    public final void loadState() {

        // 37 entries cover the indexes up to 36 used here and indexes 23 to 29 written by
        // MovingActor.loadState.
        vars = new int[37];
        vars[8] = params[29];
        vars[9] = params[30];
        vars[32] = params[28];
        vars[33] = params[27];
        vars[30] = params[26];
        vars[31] = params[25];
        vars[3] = params[23];
        vars[21] = params[24];
        vars[35] = params[32];
        vars[34] = params[33];
        vars[4] = vars[5] = params[34];
        vars[10] = params[35];
        vars[36] = params[31];

        // Must run last: super.loadState reads params[15..20] and then overwrites params[15].
        super.loadState();
    }

    public final void updateAnimation() {
        super.setAnimation(animTable[params[3]][params[15]]);
    }

    public final void activate() {
        if (isAnimDone()) {
            if (activated == false) {
                activated = true;

                destroy(true);
            }
        }
    }

    public final void startRecover() {
        ticks++;
        // ticks > 1 gives the new animation at least one tick before the state is reset.
        if (ticks > 1 && isAnimDone()) {
            setState((short) 0);
            attackPhase = 0;
        }
    }

    public final void updateAi() {
        if (cooldown > 0) {

            // 発砲後のディレイ

            cooldown--;
            return;
        }

        if (canSeePlayer()) {
            // vars[36] sets how many updates are skipped after a sighting.
            cooldown = (short) vars[36];
            setState((short) 5);
            return;
        }

        setDirection(directionTo(World.hero));
    }

    public final void updateCombat() {
        int angle, j;
        short aim;

        if (dirty == false) {
            if (extraTicks() > 0) {
                offsets[1] += extraTicks();
            }
        }

        if (isActionFrame()) {
            advanceAttack();

            if (isHitFrame()) {
                short[] box = getAttackBox();
                // The three shots leave at the facing angle and 16 units to either side on a
                // 256-unit circle: an aim of 8 gives 248, 8 and 24.
                aim = Actor.directionAngle(params[15]);
                for (j = -1; j <= 1; j++) {
                    angle = aim;

                    angle += j * 16;
                    // Angles wrap by 256, so -16 becomes 240.
                    if (angle < 0)
                    {
                        angle += 0x100;
                    }
                    if (angle > 0xff)
                    {
                        angle -= 0x100;
                    }
                    short frame = Actor.angleToFrame(angle, 16);

                    Projectile.spawn(null, 5, params[6], frame + 13, 12, box[0], box[1],
                        0, 0, angle, 8, vars[8], this, false);
                }
            }
        }

        if (isAnimDone()) {
            setState((short) 0);
        }
    }

    public final boolean canSeePlayer() {
        return MathUtil.inFacingRange(directionAngle(params[15]),
            params[8], params[9], vars[32], vars[33],
            World.hero.params[8], World.hero.params[9]);
    }
}
