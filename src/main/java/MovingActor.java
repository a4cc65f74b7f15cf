// 抽象的な移動するキャラクター。パスを移動したり動きの特殊パターンを持たせたらように
// する為、基底になるクラスを定義する。

public abstract class MovingActor extends Actor {

    /**
     * Countdown, in advanceState calls, before a delayed start condition counts as met.
     */
    private short timer;
    /**
     * Set once the start condition holds. advanceState then starts the path, either at the end of
     * the same call or at the start of the next one.
     */
    private boolean conditionMet;
    /**
     * Walking state, allocated once and reused: [0] waypoint index, [1] waypoint count, [2]
     * repeats left for the waypoint's pattern, [3] step in the pattern, [4] pattern id, [5] and
     * [6] centre of the tile where the step began, [7] and [8] per-update velocity, [9] finished
     * flag, [10] animation at the start, [11] animation for the waypoint.
     */
    private short[] pathState;

    // 移動の準備をする（初期位置から最初の目標地点までのパスや方向などを設定する）
    private void initPath() {
        int path;

        conditionMet = false;

        setFlag(16);
        setFlag(8);

        // A negative path index means there is no path, and condition 6 never walks, so both cases
        // end in state 0.
        if (vars[28] < 0 || vars[23] == 6) {

            // パスがないので移動は終了

            setState((short) 0);
            return;
        }

        path = vars[28];
        if (pathState == null)
            pathState = new short[12];

        // Each waypoint of MotionTables.paths is read as {move pattern, repeat count, animation}.
        // Walking begins at step 1 of the first waypoint and runs in state 9.
        setPathPosition(path, 0, 1);

        // 準備ができた

        pathState[2] = MotionTables.paths[path][pathState[0]][1];
        pathState[9] = 0;
        pathState[10] = params[7];

        setState((short) 9);
    }

    /**
     * Tests the start condition chosen by vars[23] and starts the path once it holds. It is polled
     * in state 10 and is also called by triggers, so walking can begin outside updateMovement.
     */
    public final void advanceState()
    {
        Actor trigger;

        if (conditionMet)
        {
            initPath();
            return;
        }

        // The countdown finishes when timer reaches zero, and on the next call the conditionMet
        // branch above starts the path.
        if (timer > 0) {
            timer--;
            if (timer <= 0) {
                conditionMet = true;
            }
            return;
        }

        // 状態を確認し、修了して良いかを見る
        switch (vars[23]) {
            default:

                // 自分の表面が視界内
                if (MathUtil.intersects(Camera.getViewRect(), getBounds()))
                    conditionMet = true;
                break;

            case 2:

                // 自分が視界内

                if (MathUtil.intersects(Camera.getViewRect(), getBounds())) {
                    conditionMet = true;
                }
                break;

            case 1:

                // トリガが作動したか

                trigger = World.findActor(vars[25]);

                // Condition 1 holds when the actor with id vars[25] has type flag 98 and is in
                // state 1. A positive vars[24] then delays the start by that many calls.
                if (trigger != null && World.typeFlags[trigger.params[0]] == 98
                    && trigger.params[3] == 1)
                {
                    if (vars[24] > 0)
                    {
                        timer = (short)vars[24];
                    }
                    else
                    {
                        conditionMet = true;
                    }
                }
                break;
            case 3:

                // トリガが終了したか

                trigger = World.findActor(vars[25]);
                // The wait lasts only while the trigger exists and is neither activated nor
                // flagged 256; a missing trigger counts as finished.
                if (trigger != null && (trigger.activated == false) && (trigger.hasFlag(256) == false)) {
                    break;
                }

                conditionMet = true;
                break;
            case 4:

                // 一定時間の後に開始する

                timer = (short)(1000 * vars[24] / 80);
                break;

            case 5:

                // フラグが立ったか

                if (World.switches[vars[24]] > 0)
                {
                    conditionMet = true;
                }
                break;

            case 6:

                // 移動を開始しない

                conditionMet = false;
                break;
            case 0:

                conditionMet = true;
                break;
        }

        if (conditionMet) {
            initPath();
        }
    }

    /**
     * params[15] must be copied before it is replaced by params[21]. vars must already hold at
     * least 30 entries. The actor then waits in state 10.
     */
    public void loadState() {
        vars[23] = params[15];
        vars[24] = params[16];
        vars[25] = params[17];
        vars[26] = params[18];
        vars[27] = params[19];
        vars[28] = params[20];
        vars[29] = params[47];
        params[15] = params[21];
        setState((short) 10);
        if (vars[27] > 0)
            super.setAnimation((short)vars[27]);
    }

    public boolean updateMovement() {

        boolean handled = super.updateMovement();
        if (!handled) {

            switch (params[3]) {
                case 10:
                    advanceState();
                    handled = true;
                    break;

                case 9:

                    int steps, x, y, cell, col, row;
                    int targetCol, targetRow, oldX, oldY;

                    if (pathState != null) {

                        if (params[7] != pathState[11]) {
                            setAnimation(pathState[11]);
                        }

                        // Move patterns are flat {dx, dy} pairs, so the step count is half their
                        // length. Arrival means reaching the target's tile, not its exact point.
                        steps = MotionTables.moves[pathState[4]].length >> 1;
                        x = pathState[5];
                        x += MotionTables.moves[pathState[4]][pathState[3] << 1];
                        y = pathState[6];
                        y += MotionTables.moves[pathState[4]][(pathState[3] << 1) + 1];

                        targetCol = x / TileMap.tileWidth();
                        targetRow = y / TileMap.tileHeight();

                        oldX = params[8];
                        oldY = params[9];
                        // The actor's cell in map layer 1 is cleared and rewritten at the new
                        // position, so that layer follows the actor. A move into collision is
                        // undone before the rewrite.
                        cell = TileMap.getCell((byte) 1, (short) oldX, (short) oldY);
                        TileMap.setCell((byte) 1, (short) oldX, (short) oldY, (byte) -1);

                        params[8] += pathState[7];
                        params[9] += pathState[8];

                        if (TileMap.collisionAt(params[8], params[9]) != 0) {
                            params[8] = (short) oldX;
                            params[9] = (short) oldY;
                        }

                        TileMap.setCell((byte) 1, params[8], params[9], (byte) cell);

                        col = params[8] / TileMap.tileWidth();
                        row = params[9] / TileMap.tileHeight();

                        if (col == targetCol && row == targetRow) {
                            // The order is: next step; after the last step, repeat the pattern
                            // until its count runs out; then the next waypoint; after the last
                            // waypoint, finish. With 3 pairs, steps 1 and 2 run before the count
                            // drops.
                            if (pathState[3] + 1 >= steps) {
                                if (--pathState[2] <= 0) {
                                    if (pathState[0] + 1 >= pathState[1]) {

                                        // 最後の経由点までの移動が終了した場合

                                        pathState[9] = 1;
                                    }
                                    else
                                    {

                                        // 次の経由点まで移動する

                                        setPathPosition(vars[28], pathState[0] + 1, 1);
                                        pathState[2] = MotionTables.paths[vars[28]][pathState[0]][1];
                                    }
                                } else {
                                    // Repeats the same waypoint's pattern from step 1.
                                    setPathPosition(vars[28], pathState[0], 1);
                                }
                            } else {
                                setPathPosition(vars[28], pathState[0], pathState[3] + 1);
                            }
                        }

                        // After the path finishes, the actor stays in state 9 until its animation
                        // ends.
                        if (pathState[9] == 1) {
                            if (isAnimDone()) {
                                setState((short) 0);
                            }
                        }
                    }

                    handled = true;
                    break;
            }
        }

        return handled;
    }

    /**
     * Each step's offset is taken from the centre of the tile the actor is in now, so each step
     * moves on from where the last one ended. With 16-pixel tiles, an actor at x = 37 gets a
     * centre of 40.
     */
    private void setPathPosition(int path, int waypoint, int step)
    {
        int x, y, angle;

        pathState[1] = (short)MotionTables.paths[path].length;
        pathState[0] = (short)waypoint;

        pathState[4] = MotionTables.paths[path][pathState[0]][0];
        pathState[3] = (short)step;
        pathState[5] = (short)(((params[8] / TileMap.tileWidth()) * TileMap.tileWidth()) + (TileMap.tileWidth() / 2));
        pathState[6] = (short)(((params[9] / TileMap.tileHeight()) * TileMap.tileHeight()) + (TileMap.tileHeight() / 2));

        x = pathState[5];
        x += MotionTables.moves[pathState[4]][pathState[3] << 1];
        y = pathState[6];
        y += MotionTables.moves[pathState[4]][(pathState[3] << 1) + 1];

        short dir;
        if ((dir = directionToPoint(x, y)) != params[15]) {
            setDirection(dir);
        }

        // The target is snapped to the centre of its tile, and the velocity of length vars[2] is
        // aimed at it with y flipped for the angle.
        x = x / TileMap.tileWidth();
        x = x * TileMap.tileWidth() + (TileMap.tileWidth() / 2);

        y = y / TileMap.tileHeight();
        y = y * TileMap.tileHeight() + (TileMap.tileHeight() / 2);

        x -= params[8];
        y -= params[9];
        y = -y;
        angle = MathUtil.angle(x, y);
        pathState[7] = (short)MathUtil.vectorX(vars[2], angle);
        pathState[8] = (short)-MathUtil.vectorY(vars[2], angle);

        // 移動中のアニメーションを設定する

        pathState[11] = MotionTables.paths[vars[28]][pathState[0]][2];

    }

    /**
     * On the first activation after its animation ends, the actor wakes moving actors waiting on
     * condition 3 for its id and lets the active zone re-check. With vars[29] positive, it then
     * returns to its spawn point and waits again under condition 4.
     */
    public void activate() {
        int i;

        if (isAnimDone()) {
            if (activated == false) {
                activated = true;
                World.effectTimer = 0;
                for (i = 0; i < World.actors.length; i++) {
                    if (World.actors[i] != null
                        && World.actors[i] instanceof MovingActor) {
                        MovingActor m;
                        m = (MovingActor) World.actors[i];
                        if (m.vars[23] == 3 && m.vars[25] == params[1])
                            m.advanceState();
                    }
                }

                if (TriggerZone.active != null)
                    TriggerZone.active.checkCondition();
            }
        }

        if (vars[29] > 0) {
            if (isAnimDone()) {
                activated = false;
                triggered = false;
                clearFlag(128);
                clearFlag(16);
                vars[4] = vars[5];
                params[8] = spawnX;
                params[9] = spawnY;
                vars[23] = 4;
                setState((short) 10);
            }
        } else {
            super.activate();
        }
    }
    /**
     * Has the same effects as activate but skips the animation and already-activated checks.
     */
    public final void forceActivate() {
        int i;
        activated = true;
        World.effectTimer = 0;
        for (i = 0; i < World.actors.length; i++) {
            if (World.actors[i] != null
                && World.actors[i] instanceof MovingActor) {
                MovingActor m;
                m = (MovingActor) World.actors[i];
                if (m.vars[23] == 3 && m.vars[25] == params[1])
                    m.advanceState();
            }
            }
        if (TriggerZone.active != null)
            TriggerZone.active.checkCondition();

        if (vars[29] > 0) {
                activated = false;
                triggered = false;
                clearFlag(128);
                clearFlag(16);
                vars[4] = vars[5];
                params[8] = spawnX;
                params[9] = spawnY;
                vars[23] = 4;
                setState((short) 10);
        } else {
            super.forceActivate();
        }
    }
}
