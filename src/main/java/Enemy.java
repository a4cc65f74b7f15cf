/*
 * Runs a state machine for an enemy that, once a cooldown has run out, picks an attack from where
 * the first hero stands relative to it. The attack is either a direct one in state 5, one that
 * runs through 13 and 11 before reaching 5, or state 14, which launches a separate effect actor at
 * the hero. updateMovement advances the chain each time an animation ends. updateCombat lands hits
 * during attack frames and ends in 12, and finish picks the next attack. Each accepted setState
 * also moves and re-animates the linked actor, and updateAnimation maps state and subState through
 * animTable.
 */
import javax.microedition.lcdui.Graphics;

/**
 * While this actor changes state, the actor whose id is in vars[34] is kept at its position and
 * plays a matching animation.
 */
public final class Enemy extends MovingActor {
    /**
     * Rows are indexed by the state in params[3] and read at column 0, except state 5, whose
     * column is subState 0 to 2; state 5 with subState 2 shows animation 6. A state that reaches
     * updateAnimation needs a non-empty row.
     */
    private static short[][] animTable = {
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
    /**
     * Scratch rectangle that finish refills for each zone test; being static it is shared by every
     * Enemy, so its contents only mean something within one call.
     */
    private static short[] rect = new short[4];

    public final boolean updateMovement() {
        // A box whose left and right edges are equal counts as no attack box, so hitPlayers runs
        // only while the box has width; this runs even in the frozen states below.
        short[] box = getAttackBox();
        if(box[0] != box[2]) {
            hitPlayers();
        }
        // While params[7] is in 15 to 18, no movement or state logic runs; setState ignores changes
        // then too.
        if(params[7] >= 15 && params[7] <= 18) {
            return true;
        }

        // When the base class handles the frame, none of the state chain below runs.
        if(super.updateMovement()) {
            return true;
        }
        // Chain on animation end: 13 goes to 11, 11 to 5, 12 to 2 with a cooldown, 16 to 2, and 14
        // to 15, where this method does nothing more.
        switch(params[3]) {
        case 11:
            if(isAnimDone()) {
                setState((short) 5);
            }
            break;
        case 12:
            if(isAnimDone()) {
                setState((short) 2);
                // Waits 15 finish calls before choosing the next attack.
                cooldown = 15;
            }
            break;
        case 13:
            if(isAnimDone()) {
                setState((short) 11);
            }
            break;
        case 14:
            if(isAnimDone()) {
                setState((short) 15);
                // The effect is looked up by the id in vars[35]; if it is not found the state
                // still moves to 15, but nothing is launched.
                Effect strike = (Effect) World.findActor(vars[35]);
                if(strike != null) {
                    // The target is the first hero's position as sampled on this frame.
                    strike.targetX = World.heroes[0].params[8];
                    strike.targetY = World.heroes[0].params[9];
                    // The effect starts at the top of the view above the player's current position
                    // and is handed this actor's vars 4, 5, 8 and 9.
                    strike.setPosition(strike.targetX, (short) Camera.getViewY());
                    strike.setState((short) 2);
                    strike.vars[4] = vars[4];
                    strike.vars[9] = vars[9];
                    strike.vars[8] = vars[8];
                    strike.vars[5] = vars[5];
                    // Reactivates the effect that activate switched off and restarts its elapsed
                    // count from zero.
                    strike.active = true;
                    strike.elapsed = 0;
                }
            }
            break;
        case 15:
            return true;
        case 16:
            if(isAnimDone()) {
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
        // The linked actor returns to animation 15, and the effect is parked in state 2 and
        // inactive until a state 14 animation ends.
        Enemy linked = (Enemy) World.findActor(vars[34]);
        if(linked != null) {
            linked.setAnimation((short) 15);
        }
        Effect strike = (Effect) World.findActor(vars[35]);
        if(strike != null) {
            strike.setState((short) 2);
            strike.active = false;
        }
    }

    public final void updateAi() {
        // AI updates only force state 2; choosing an attack is left to finish.
        setState((short) 2);
    }

    public final void finish() {
        // Counts down one per call; the call that finds cooldown already at 0 runs the zone check.
        if(cooldown > 0) {
            cooldown--;
            return;
        }
        short px = World.heroes[0].params[8];
        short py = World.heroes[0].params[9];
        short ax = params[8];
        short ay = params[9];

        // 0: player above-left, 1: player above-right, 2: player below
        int zone = -1;

        // The zones are tested in order: left above, then right above, then a band 200 wide below
        // whose depth is vars[30]; the first match wins.
        rect[0] = (short) (ax - vars[31]);
        // Example: with this actor at (100, 200) and vars[31] = 80, the left zone spans x 20 to
        // 100 and y 80 to 200, so a hero at (60, 150) gives zone 0. Each edge is cast to short, so
        // the sums must fit that range.
        rect[1] = (short) (ay - 120);
        rect[2] = ax;
        rect[3] = ay;
        if(!MathUtil.pointInRect(px, py, rect)) {
            rect[0] = ax;
            rect[1] = (short) (ay - 120);
            rect[2] = (short) (ax + vars[31]);
            rect[3] = ay;
            if(!MathUtil.pointInRect(px, py, rect)) {
                // The band below is centred on this actor and starts at its y. A hero outside all
                // three zones leaves zone at -1.
                rect[0] = (short) (ax - 100);
                rect[1] = ay;
                rect[2] = (short) (ax + 100);
                rect[3] = (short) (ay + vars[30]);
                if(MathUtil.pointInRect(px, py, rect))
                    zone = 2;
            } else {
                zone = 1;
            }
        } else {
            zone = 0;
        }

        // When the player is in any zone, vars[33] is the chance of using state 14 instead of a
        // direct attack.
        if(zone >= 0 && MathUtil.chance(vars[33])) {
            // subState is not set on this path, so it keeps whatever value it had.
            setState((short) 14);
            return;
        }

        // Zones 0 and 1 attack directly through state 5 with subState 0 or 1, and zone 2 passes
        // through 13 and 11 before reaching 5 with subState 2. Zone -1 changes nothing, and since
        // cooldown stays 0 the check repeats on the next call.
        switch(zone) {
        case 0:
            super.subState = 0;
            setState((short) 5);
            break;
        case 1:
            super.subState = 1;
            setState((short) 5);
            break;
        case 2:
            super.subState = 2;
            setState((short) 13);
            break;
        }
    }

    public final void updateCombat() {
        // dirty takes the result of the latest hit frame, so the speed-up stops after a hit lands
        // and starts again if a later hit frame misses.
        if(!dirty && extraTicks() > 0) {
            // Each frame before a hit lands, the animation frame runs extraTicks ticks faster.
            offsets[1] += extraTicks();
        }

        if(isActionFrame()) {
            advanceAttack();
            if(isHitFrame()) {
                dirty = hitPlayers();
            }
        }

        // The attack ends in state 12; when that animation ends, updateMovement sets the cooldown.
        if(isAnimDone()) {
            setState((short) 12);
        }
    }
    
    public final void paint(Graphics g, int x, int y) {
        super.paint(g, x, y);

        // The marker is drawn at the centre of markerRect's corner pair. For example, {100, 40,
        // 140, 80} draws at (120, 60) less the camera offset.
        if(markerRect != null) {
            Sprite2 sprite = World.sprites[1];
            sprite.advanceFrame((short) 13, markerFrame);
            sprite.drawFrame(g, 13, markerFrame[0], (markerRect[0] + markerRect[2]) / 2 - Camera.getViewX(),
                    (markerRect[1] + markerRect[3]) / 2 - Camera.getViewY(), false);

            // The marker is dropped once markerFrame is back at 0, 0 after advancing.
            if(markerFrame[0] == 0 && markerFrame[1] == 0) {
                markerRect = null;
            }
        }
    }

    /*
     * 对攻击框与本体框相交的玩家造成攻击，有命中则返回true
     * */
    private boolean hitPlayers() {
        int i;
        Actor hero;
        boolean hit = false;
        int heroCount = World.heroes.length;
        // Every hero slot is tested and the loop does not stop at the first hit, so each
        // overlapping hero receives takeMeleeHit; null slots are skipped.
        for(i = 0; i < heroCount; i++) {
            hero = World.heroes[i];
            if(hero != null && MathUtil.intersects(getAttackBox(), hero.hitBox())) {
                if(hero.takeMeleeHit(this)) {
                    hit = true;
                }
            }
        }

        if(hit == true) {
            return true;
        }
        return false;
    }

    public final void setState(short state) {
        if(params[7] >= 15 && params[7] <= 18) {
            return;
        }

        // Requests for state 6 are dropped, so this enemy never enters it.
        if(state == 6) {
            return;
        }
        super.setState(state);
        // After each accepted change, the linked actor is moved onto this actor. If lastState is
        // 5, it gets animation 16, 17 or 18 for subState 0, 1 or 2, and any other subState leaves
        // its animation unchanged; otherwise it gets animation 15.
        Enemy linked = (Enemy) World.findActor(vars[34]);
        if(linked != null) {
            linked.setPosition(params[8], params[9]);
            if(lastState == 5) {
                if(subState == 0) {
                    linked.setAnimation((short) 16);
                } else if(subState == 1) {
                    linked.setAnimation((short) 17);
                } else if(subState == 2) {
                    linked.setAnimation((short) 18);
                }
            } else {
                linked.setAnimation((short) 15);
            }
        }
    }

    public final void updateAnimation() {
        byte dir = 0;
        switch(params[3]) {
        case 5:
            dir = subState;
            break;
        }
        super.setAnimation(animTable[params[3]][dir]);
    }

    public final void loadState() {
        // vars needs 36 slots because vars[34] and vars[35] hold the ids of the linked actors.
        vars = new int[36];
        // vars 4 and 5 start equal. vars 4, 5, 8 and 9 are the values copied onto the effect in
        // state 14, while vars 30, 31 and 33 feed finish's band depth, zone width and chance.
        vars[4] = vars[5] = params[32];
        vars[8] = params[24];
        vars[9] = params[25];
        vars[30] = params[22];
        vars[31] = params[23];
        vars[32] = params[26];
        vars[33] = params[27];
        vars[34] = params[34];
        vars[35] = params[35];
        vars[10] = params[33];

        // setState runs after the vars are filled because it looks up the linked actor through
        // vars[34].
        setState((short) 2);
        super.loadState();
        params[15] = 0;
    }
}
