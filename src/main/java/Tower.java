/**
 * Drives a map object in one of two modes fixed at construction. In mode 0, key 16384 near the
 * hero with params[23] at or below zero starts state 8, and activate moves to state 2, rolling the
 * spawns only if the animation is done. In mode 1, the hero standing in its hit box in state 1 (or
 * a Hero2 in state 9) starts state 1, and a melee hit starts state 8. activate then rolls the
 * spawns on the action frame and, when the animation ends, goes to state 2 and sets flag 128.
 */
public final class Tower extends Actor {

    /**
     * Read as [params[3]][params[15]], the first table in mode 0 and the second in mode 1; empty
     * rows have no column to read.
     */
    private static short[][] openAnimTable = { { 0, 0, 0, 0 }, {}, { 0, 0, 0, 0 },
            { 0, 0, 0, 0 }, {}, {}, {}, {}, { 3, 3, 3, 3 } };

    private static short[][] breakAnimTable = { { 0, 0, 0, 0 }, { 1, 1, 1, 1 },
            { 3, 3, 3, 3 }, {}, {}, {}, {}, {}, { 2, 2, 2, 2 } };

    private int mode;

    /**
     * The type is the mode: 0 opens with the fire key, 1 breaks when hit.
     */
    public Tower(int type) {
        this.mode = type;
    }

    public final void loadState() {
        vars = new int[23];
    }

    public final void updateAnimation() {
        switch (mode) {
        case 0:
            super.setAnimation(
                    openAnimTable[params[3]][params[15]]);
            break;
        case 1:
            super.setAnimation(
                    breakAnimTable[params[3]][params[15]]);
            break;
        }
    }

    public final void updateAi() {
        Actor player;
        if (mode == 0) {
            if (isNear(World.hero)) {
                if (Input.isPressed(16384)
                        && (params[23] <= 0)) {
                    Input.clear();
                    setState((short) 8);
                    setDelay((short) 50);
                }
            }
        } else if (mode == 1) {
            short[] rect = hitBox();
            player = World.hero;
            if (MathUtil.pointInRect(player.posX(), player.posY(), rect[0],
                    rect[1], rect[2], rect[3])) {
                if (player.params[3] == 1) {
                    setState((short) 1);
                } else if ((player instanceof Hero2)
                        && (player.params[3] == 9)) {
                    setState((short) 1);
                }
            }
        }
    }

    public final void checkCondition() {
        if (mode == 1) {
            if (isAnimDone()) {
                setState((short) 0);
            }
        }
    }

    public final void activate() {
        ticks++;
        if ((isAnimDone() && (mode != 1)) || ((mode == 1) && isActionFrame())) {
            // The three spawns roll separately on params[19]. Slots 21 and 20 accept id 0, while
            // slot 22 needs an id above 0.
            if (MathUtil.chance(params[19])
                    && (params[21] >= 0)) {
                Monster.spawn((byte) 0, params[21]);
            }
            if (MathUtil.chance(params[19])
                    && (params[20] >= 0)) {
                Monster.spawn((byte) 1, params[20]);

            }
            if (MathUtil.chance(params[19])
                    && (params[22] > 0)) {
                Monster.spawn((byte) 2, params[22]);
            }
        }

        if (mode == 0) {
            setState((short) 2);
            return;
        }

        if (isAnimDone()) {
            setState((short) 2);
            if (params[24] == 0) {
                setDelay((short) 0);
            } else {
                setDelay((short) 50);
            }
        }

        if (isAnimDone()) {
            setFlag(128);
        }
    }

    public final boolean takeMeleeHit(Actor attacker) {

        if (params[3] == 2) {
            return false;
        }
        if (mode == 0) {
            return false;
        }
        if (params[3] == 8) {
            return false;
        }
        // Only mode 1 outside states 2 and 8 gets here: the hit restarts state 8 and clears flag
        // 128, which activate sets when the state ends.
        setState((short) 8);
        clearFlag(128);
        return true;
    }
}
