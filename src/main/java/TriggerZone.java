/*
 * Becomes the single active zone when the hero enters it while no zone is active. On entering it
 * sets its enter switch, fixes its movement bounds and gives each moving actor a start check. Each
 * checkCondition call then tests the rule in vars[24]; once that rule holds or the hero leaves,
 * the zone sets its result switches, detaches and changes state. While attached, canPass can stop
 * chosen actors from stepping out.
 */
import javax.microedition.lcdui.Graphics;

// アクター、フラグ、経過々についての条件を定義する包装形の矩形であり、
// 条件が成立した場合および成立しなかった場合に関連付けられるフラグを持つ。
// 登録されたアクターのリストは、指定されたキャラクタのIDを持つ成立条件のた
// めに使用される。

public final class TriggerZone extends Actor {

    /**
     * Edge flags read by attach: flag 0 keeps the left edge, flag 1 the right, flag 2 the top and
     * flag 3 the bottom.
     */
    private byte[] flags = new byte[4];
    /**
     * Rectangle that canPass tests against, as {left, top, right, bottom}; only attach replaces
     * it.
     */
    private short[] bounds = new short[4];
    private static short[] defaultBounds = new short[4];
    public static TriggerZone active;
    private short[] watched;
    /**
     * Counts checkCondition calls since loadState, for condition 4.
     */
    private int timer;

    /**
     * vars[23] picks the end state, vars[24] the condition, vars[25] a switch or time, vars[26] an
     * actor id, vars[27] the enter switch, vars[28] and vars[30] the result switches, and vars[29]
     * the exit rule.
     */
    public final void loadState() {

        vars = new int[31];
        vars[23] = params[15];
        vars[24] = params[16];
        vars[25] = params[17];
        vars[26] = params[18];
        vars[27] = params[19];
        vars[28] = params[20];
        vars[29] = params[21];
        vars[30] = params[26];

        flags[0] = (byte) params[24];
        flags[1] = (byte) params[25];
        flags[2] = (byte) params[22];
        flags[3] = (byte) params[23];

        if (watched == null) {
            watched = new short[10];
        }

        for (int i = 0; i < watched.length; i++) {
            watched[i] = -1;
        }

        timer = 0;
    }

    /**
     * Sets the shared active zone and rebuilds this zone's bounds from it. With null, the bounds
     * fall back to the default rectangle with all edges kept.
     */
    private void attach(TriggerZone zone)
    {
        if (zone != active)
        {
            active = zone;
        }

        byte[] keepEdge;
        short[] rect;

        if (active == null)
        {
            rect = defaultBounds;
        }
        else
        {
            rect = zone.getBounds();
        }

        if (active == null)
        {
            keepEdge = new byte[] {1, 1, 1, 1};
        }
        else
        {
            keepEdge = zone.flags;
        }
        rect = new short[] {
                (keepEdge[0] == 1) ? rect[0] : defaultBounds[0],
                (keepEdge[2] == 1) ? rect[1] : defaultBounds[1],
                (keepEdge[1] == 1) ? rect[2] : defaultBounds[2],
                (keepEdge[3] == 1) ? rect[3] : defaultBounds[3],
        };
        bounds = rect;
    }

    public static void setDefaultBounds(int x, int y, int width, int height) {

        defaultBounds[0] = 0;
        defaultBounds[1] = 0;
        defaultBounds[2] = (short) width;
        defaultBounds[3] = (short) height;
    }

    /**
     * With watched = [5, -1, 7, ...], registering id 7 first picks slot 1, then finds 7 at index 2
     * and returns false.
     */
    public final boolean registerActor(Actor a) {
        int i, slot = -1;

        // slot is the first free one; a duplicate id clears it, so ids are never stored twice and a
        // full list returns false.
        for (i = 0; i < watched.length; i++) {
            if (watched[i] == -1 && slot == -1) {
                slot = i;
            }
            if (watched[i] != -1 && watched[i] == a.params[1]) {
                slot = -1;
                break;
            }
        }

        if (slot == -1) {
            return false;
        }

        watched[slot] = a.params[1];
        return true;
    }

    public final void updateAnimation()
    {

        // 使用しない
    }

    public final void paint(Graphics g, int x, int y) {
    }

    public final boolean updateMovement() {

        if (super.updateMovement())
        {
            return true;
        }
        return false;
    }

    /**
     * Other zones wait until the active one detaches. Entering also calls advanceState on each
     * moving actor, so start conditions are checked at once.
     */
    public final void updateAi() {

        if (active != null) {
            return;
        }

        if (overlaps(World.hero)) {
            if (vars[27] >= 0) {
                World.switches[vars[27]] = 1;
            }

            attach(this);
            setState((short)1);

            for (int i = 0; i < World.actors.length; i++) {
                if (World.actors[i] instanceof MovingActor) {
                    ((MovingActor) World.actors[i]).advanceState();
                }
            }
        }
    }

    public final void checkCondition() {

        int resolved, j;
        Actor a;

        timer++;

        // Moving actors that are inside the zone are registered for condition 2.
        for (j = 0; j < World.actors.length; j++) {
            if (World.actors[j] instanceof MovingActor && overlaps(World.actors[j])) {
                registerActor(World.actors[j]);
            }
        }

        // 条件の成否について

        resolved = 0;

        // Leaving the zone always resolves it.
        if (!overlaps(World.hero)) {
            resolved = 1;
        }

        switch (vars[24]) {
            default:
                break;

            // 何か他のアクターが成立したか

            case 1:
                // Condition 1 resolves when no actor is set, when that actor no longer exists, or
                // when it is activated or flagged 256.
                if (vars[26] < 0 || (a = World.findActor(vars[26])) == null
                    || a.hasFlag(256) || a.activated) {
                    resolved = 1;
                }
                break;

            // エンターしたアクターがすべて成立したか

            case 2:

                // いずれかの監視対象が条件を満たさなかった場合

                resolved = 1;
                // Resolved unless some watched actor is not yet activated; a watched actor that is
                // gone no longer holds it.
                for (j = 0; j < watched.length; j++) {
                    if (watched[j] == -1) {
                        continue;
                    }

                    a = World.findActor(watched[j]);
                    if (a != null && !a.activated) {
                        resolved = 0;
                        break;
                    }
                }
                break;

            // フラグがセットされたかチェックする

            case 3:
                if (vars[25] < 0) {
                    break;
                }
                // The switch is cleared when consumed, so the same raise does not resolve a zone
                // twice.
                if (World.switches[vars[25]] > 0) {
                    resolved = 1;
                    World.switches[vars[25]] = 0;
                }
                break;

            // 一定の時間が経過したら条件が満たされたとしてしまう

            case 4:

                // Condition 4 counts in units of 12 calls: vars[25] = 3 resolves on the 36th call.
                j = timer / 12;
                if (j >= vars[25]) {
                    resolved = 1;
                }
                break;
        }

        if (resolved == 1) {
            if (vars[28] >= 0) {
                World.switches[vars[28]] = 1;
            }
            if (vars[30] >= 0) {
                World.switches[vars[30]] = 1;
            }
            // Detaching clears active and returns the bounds to the default rectangle. vars[23] of
            // 0 then gives state 2, and 1 gives state 8.
            attach(null);

            if (vars[23] == 0) {
                setState((short)2);
            }
            else if (vars[23] == 1) {
                setState((short)8);
            }
        }
    }

    /**
     * Returns false only when the exit rule is not 4, a is inside the bounds, its next position
     * lies outside, and the rule forbids a. The next position is one vars[2] step along a's
     * facing, with x or y taking that coordinate when this zone's fixedX or fixedY is not -1.
     */
    public final boolean canPass(Actor a, int x, int y) {
        int nextX, nextY;

        if (vars[29] == 4) {
            return true;
        }

        if (MathUtil.pointInRect(a.params[8], a.params[9],
            bounds[0], bounds[1], bounds[2], bounds[3])) {

            nextX = a.params[8];
            nextY = a.params[9];

            int step = a.vars[2];
            switch (a.params[15]) {
                default:
                    break;
                case 0:

                    // 左方向

                    nextX -= step;
                    break;
                case 1:

                    // 右方向

                    nextX += step;
                    break;
                case 2:

                    // 上方向

                    nextY -= step;
                    break;
                case 3:

                    // 下方向

                    nextY += step;
                    break;
            }

            if (fixedX != -1) {
                nextX = x;
            }
            if (fixedY != -1) {
                nextY = y;
            }

            if (MathUtil.pointInRect(nextX, nextY, bounds[0], bounds[1],
                bounds[2], bounds[3]) == false) {
                // 条件を満たす事なくゾーン外に出ようとしている

                if (vars[29] == 0) {

                    // プレイヤーは出られない

                    if (a instanceof Hero2) {
                        return false;
                    }
                } else if (vars[29] == 3) {

                    // 誰も出られない
                    return false;
                } else if (vars[29] == 1) {

                    // このゾーンに結び付けられた移動アクターは出られない

                    if (a instanceof MovingActor) {
                        if (((MovingActor) a).vars[26] == params[1]) {
                            return false;
                        }
                    }
                } else if (vars[29] == 2) {

                    // このゾーンをトリガとして待つ移動アクターは出られない

                    if (a instanceof MovingActor) {
                        if (((MovingActor) a).vars[23] == 1) {

                            if (((MovingActor) a).vars[25] == params[1]) {
                                return false;
                            }
                        }
                    }
                }
            }

        }
        return true;
    }

    public static void clearActive() {

        active = null;
    }

    public final void activate() {
        int i;

        if (vars[23] == 1) {
            Actor a;

            for (i = 0; i < World.actors.length; i++) {
                a = World.actors[i];
                if (a != null && a instanceof MovingActor) {
                    getBounds();
                }
            }
        }

        // Clearing active lets any zone attach again.
        if (active == this) {
            active = null;
        }

        super.activate();
    }

    public final void finish() {

        // The zone goes back to state 0 only after the hero has left, so re-entering can trigger
        // it again.
        if (!overlaps(World.hero)) {
            setState((short)0);
        }
    }
}
