import javax.microedition.lcdui.Graphics;

/**
 * While this actor changes state, the actor whose id is in attrs[34] is kept at its position and
 * plays a matching animation.
 */
public final class Enemy extends MovingActor {
    private static short[][] stateTable = {
        {0},
        {},
        {0},
        {},
        {},
        {1, 2, 6},
        {13},
        {},
        {12},
        {0},
        {0},
        {4},
        {8},
        {3},
        {9},
        {10},
        {11},
    };
    private static short[] rect = new short[4];

    public final boolean updateMovement() {
        short[] box = getAttackBox();
        // When the attack box has different corners, hits against players are checked on every
        // update, not only during attacks.
        if(box[0] != box[2]) {
            initPath();
        }
        // While data[7] is in 15 to 18, no movement or state logic runs; setState ignores changes
        // then too.
        if(data[7] >= 15 && data[7] <= 18) {
            return true;
        }

        if(super.updateMovement()) {
            return true;
        }
        switch(data[3]) {
        case 11:
            if(isAnimationDone()) {
                setState((short) 5);
            }
            break;
        case 12:
            if(isAnimationDone()) {
                setState((short) 2);
                // Waits 15 chooseAttack calls before choosing the next attack.
                cooldown = 15;
            }
            break;
        case 13:
            if(isAnimationDone()) {
                setState((short) 11);
            }
            break;
        case 14:
            if(isAnimationDone()) {
                setState((short) 15);
                Effect lau = (Effect) Game.findActor(attrs[35]);
                if(lau != null) {
                    lau.targetX = Game.players[0].data[8];
                    lau.targetY = Game.players[0].data[9];
                    // The effect starts at the top of the view above the player's current position
                    // and is handed this actor's attrs 4, 5, 8 and 9.
                    lau.setPosition(lau.targetX, (short) Camera.getViewY());
                    lau.setState((short) 2);
                    lau.attrs[4] = attrs[4];
                    lau.attrs[9] = attrs[9];
                    lau.attrs[8] = attrs[8];
                    lau.attrs[5] = attrs[5];
                    lau.active = true;
                    lau.elapsed = 0;
                }
            }
            break;
        case 15:
            // State 15 waits here until some other code changes it.
            return true;
        case 16:
            if(isAnimationDone()) {
                setState((short) 2);
            }
            break;
        }
        return true;
    }

    public final void startRecover() {
        setState((short) 2);
    }

    public final void activate() {
        super.activate();
        Enemy boss = (Enemy) Game.findActor(attrs[34]);
        if(boss != null) {
            boss.playAnimation((short) 15);
        }
        // The effect is reset to state 2 but kept inactive until state 14 sends it.
        Effect fire = (Effect) Game.findActor(attrs[35]);
        if(fire != null) {
            fire.setState((short) 2);
            fire.active = false;
        }
    }

    public final void startAttack() {
        setState((short) 2);
    }

    public final void chooseAttack() {
        if(cooldown > 0) {
            cooldown--;
            return;
        }
        Enemy guan = this;
        short px = Game.players[0].data[8];
        short py = Game.players[0].data[9];
        short ax = guan.data[8];
        short ay = guan.data[9];

        // 0: player above-left, 1: player above-right, 2: player below
        int i = -1;

        // The zones are tested in order: left above, then right above, then a band 200 wide below
        // whose depth is attrs[30]; the first match wins.
        rect[0] = (short) (ax - guan.attrs[31]);
        rect[1] = (short) (ay - 120);
        rect[2] = ax;
        rect[3] = ay;
        if(!GameMath.pointInRect(px, py, rect)) {
            rect[0] = ax;
            rect[1] = (short) (ay - 120);
            rect[2] = (short) (ax + guan.attrs[31]);
            rect[3] = ay;
            if(!GameMath.pointInRect(px, py, rect)) {
                rect[0] = (short) (ax - 100);
                rect[1] = ay;
                rect[2] = (short) (ax + 100);
                rect[3] = (short) (ay + guan.attrs[30]);
                if(GameMath.pointInRect(px, py, rect))
                    i = 2;
            } else {
                i = 1;
            }
        } else {
            i = 0;
        }

        // When the player is in any zone, attrs[33] is the chance of using state 14 instead of a
        // direct attack.
        if(i >= 0 && GameMath.chance(attrs[33])) {
            setState((short) 14);
            return;
        }

        switch(i) {
        case 0:
            super.direction = 0;
            setState((short) 5);
            break;
        case 1:
            super.direction = 1;
            setState((short) 5);
            break;
        case 2:
            super.direction = 2;
            setState((short) 13);
            break;
        }
    }

    public final void performAttack() {
        if(!hasHit && getReach() > 0) {
            // Each frame before a hit lands, the attack rectangle grows by getReach.
            attackRect[1] += getReach();
        }

        if(isAttackFrame()) {
            prepareAttack();
            if(canDealDamage()) {
                hasHit = initPath();
            }
        }

        if(isAnimationDone()) {
            setState((short) 12);
        }
    }
    
    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);

        if(markerRect != null) {
            Sprite2 mc = Game.sprites[-1];
            mc.updateFrame((short) 13, markerFrame);
            mc.drawFrame(g, 13, markerFrame[0], (markerRect[0] + markerRect[2]) / 2 - Camera.getViewX(),
                    (markerRect[1] + markerRect[3]) / 2 - Camera.getViewY(), false);

            // The marker is cleared once both frame values return to 0.
            if(markerFrame[0] == 0 && markerFrame[1] == 0) {
                markerRect = null;
            }
        }
    }

    /*
     * 对攻击框与本体框相交的玩家造成攻击，有命中则返回true
     * */
    private boolean initPath() {
        int i;
        Actor guan;
        boolean attack = false;
        // Returns true when at least one player accepts the hit; null slots are skipped.
        int attackRectsLen = Game.players.length;
        for(i = 0; i < attackRectsLen; i++) {
            guan = Game.players[i];
            if(guan != null && GameMath.rectsIntersect(getAttackBox(), guan.getBodyBox())) {
                if(guan.attack(this)) {
                    attack = true;
                }
            }
        }

        if(attack == true) {
            return true;
        }
        return false;
    }

    public final void setState(short o) {
        if(data[7] >= 15 && data[7] <= 18) {
            return;
        }

        // Requests for state 6 are always ignored.
        if(o == 6) {
            return;
        }
        super.setState(o);
        Enemy boss = (Enemy) Game.findActor(attrs[34]);
        if(boss != null) {
            boss.setPosition(data[8], data[9]);
            // The animation for state 5 follows the direction, 16 to 18 for directions 0 to 2;
            // every other state plays 15.
            if(currentState == 5) {
                if(direction == 0) {
                    boss.playAnimation((short) 16);
                } else if(direction == 1) {
                    boss.playAnimation((short) 17);
                } else if(direction == 2) {
                    boss.playAnimation((short) 18);
                }
            } else {
                boss.playAnimation((short) 15);
            }
        }
    }

    public final void setAnimation() {
        byte dir = 0;
        switch(data[3]) {
        case 5:
            dir = direction;
            break;
        }
        super.playAnimation(stateTable[data[3]][dir]);
    }

    public final void loadState() {
        // attrs needs 36 slots because attrs[34] and attrs[35] hold the ids of the linked actors.
        attrs = new int[36];
        attrs[4] = attrs[5] = data[32];
        attrs[8] = data[24];
        attrs[9] = data[25];
        attrs[30] = data[22];
        attrs[31] = data[23];
        attrs[32] = data[26];
        attrs[33] = data[27];
        attrs[34] = data[34];
        attrs[35] = data[35];
        attrs[10] = data[33];

        setState((short) 2);
        super.loadState();
        data[15] = 0;
    }
}
