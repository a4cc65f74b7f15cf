import javax.microedition.lcdui.Graphics;

/**
 * A monster that walks, fights at close range, and either backs off to shoot or fires missiles.
 * Its stats are copied into attrs from params in loadState.
 */
public final class Archer extends MovingActor {

    private static short animTable[][] = { { 0, 0, 1, 2 }, { 3, 3, 4, 5 },
            { 0, 0, 1, 2 }, { 0, 0, 1, 2 }, { 3, 3, 4, 5 },
            { 6, 6, 7, 8, 9, 9, 10, 11, 12, 12, 13, 14 },
            { 18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26 },
            { 15, 15, 16, 17 }, { 30, 30, 31, 32 }, { 3, 3, 4, 5 },
            { 0, 0, 1, 2 }, { 3, 3, 4, 5 }, { 3, 3, 4, 5 },
            { 27, 27, 28, 29 }, { 33, 33, 34, 35 }, { 40, 40, 42, 41 }, };

    private int stance = 4;
    private boolean rangedPending = false;

    public final void loadState() {
        // Attributes must be set before super.loadState so the base class sees them.
        attrs = new int[47];
        attrs[8] = params[33];
        attrs[9] = params[34];
        attrs[33] = params[28];
        attrs[34] = params[27];
        attrs[31] = params[26];
        attrs[32] = params[25];
        attrs[2] = params[22];
        attrs[3] = params[23];
        attrs[21] = params[24];
        attrs[36] = params[35];
        attrs[39] = params[36];
        attrs[35] = params[37];
        attrs[38] = params[38];
        attrs[37] = params[39];
        attrs[12] = params[48];
        attrs[18] = params[49];
        attrs[13] = params[50];
        attrs[19] = params[51];
        attrs[14] = params[52];
        attrs[20] = params[53];
        attrs[4] = attrs[5] = params[44];
        attrs[10] = params[45];
        attrs[42] = params[31];
        attrs[40] = params[30];
        attrs[41] = params[32];
        attrs[43] = params[29];
        attrs[44] = params[46];
        attrs[45] = params[57];
        attrs[46] = params[58];
        super.loadState();

    }

    public final void applyFrame() {
        int dir = 0;
        switch (params[3]) {
        case 5:
            dir = attackType;
            break;

        case 6:
            dir = attackPhase;
            break;

        default:
            break;
        }
        // Attack rows hold four frames per direction, one block for each attack type or phase. For
        // example, state 5 with type 2 facing 1 uses index 9.
        super.setAnimation(animTable[params[3]][(dir << 2) + params[15]]);

    }

    public final boolean updateMovement() {

        // out of life
        if (attrs[4] <= 0) {
            if ((params[3] != 8)) {
                setState((short) 8);
            }
        }
        if (super.updateMovement()) {
            // already handled
            return true;
        }

        short frame, map;
        boolean tmpbl;
        switch (params[3]) {
        case 11:
            ticks++;

            // Turns to face the player on the first tick or when the animation ends, but only when
            // castTimer has run out.
            if (((ticks == 1) || (isAnimDone())) && (castTimer == 0)) {
                face(directionTo(Game.player));
                castTimer = (byte) attrs[39];
            }
            tmpbl = tryMove(params[15]);
            if (!isPlayerInRange() || !tmpbl) {
                waitTimer = 15;
                setState((short) 0);
            }

            if (!isPlayerNear() || (cooldown != 0)) {
                // When the player is far or the cooldown is running, a roll may make it retreat:
                // rangedPending makes decide() start state 15.
                if (MathUtil.inFacingRange(
                        Actor.directionMask(params[15]),
                        params[8], params[9],
                        attrs[42], attrs[40],
                        Game.player.params[8],
                        Game.player.params[9]) && MathUtil.chance(attrs[41])) {
                    rangedPending = true;
                    setState((short) 0);
                } else if (isPlayerInRange() && (cooldown == 0)) {
                    if (attrs[44] > 0) {
                        if (MathUtil.chance(attrs[35])) {
                            if (isAnimDone()) {
                                attackType = 2;
                                setState((short) 5);
                            }
                        }
                    }
                }
            } else {

                // attrs[44] > 0 limits close attacks to types 0 and 1. Without it, a roll on
                // attrs[35] can pick the type-2 attack first.
                if (attrs[44] > 0) {
                    if (MathUtil.chance(50))
                        attackType = 1;
                    else
                        attackType = 0;
                } else {
                    if (MathUtil.chance(attrs[35])) {
                        if (isAnimDone()) {
                            attackType = 2;
                            setState((short) 5);
                        }
                    } else {
                        if (MathUtil.chance(50)) {

                            attackType = 1;
                        } else {

                            attackType = 0;
                        }
                    }
                }

                setState((short) 5);
            }
            return true;
        case 12:
            return true;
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
            map = params[6];
            Sprite2 mObj = Game.sprites[map];
            // Move speed follows the current frame during the retreat. The saved stance speed is
            // put back when the animation ends.
            frame = animTable[params[3]][params[15]];
            attrs[2] = mObj.frameSpeed(
                    frame, animPos[0]);
            tryMove(params[15]);

            if (this.isAnimDone()) {
                attrs[2] = stance;
                // Turns back round after retreating so it faces the player again.
                params[15] = (short) reverseDirection();
                setState((short) 0);
            }
            break;

        default:
            break;
        }

        return false;
    }

    public final void decide() {
        if (rangedPending) {
            rangedPending = false;
            stance = attrs[2];
            // Retreats facing away from the player; stance keeps the speed to put back later.
            params[15] = (short) Actor.opposite(directionTo(Game.player));
            setState((short) 15);
        } else if (waitTimer > 0) {
            waitTimer--;
        } else if (isPlayerInRange()) {
            setState((short) 11);
        } else {
            setState((short) 1);
        }
    }

    public final void idleCheck() {
        boolean tmpbl = tryMove(
                params[15]);

        if (!tmpbl) {
            // Blocked: turn round and wait 10 ticks before walking again.
            face((short) reverseDirection());
            waitTimer = 10;
            setState((short) 0);
        }

        if (isPlayerInRange()) {
            setState((short) 11);
        } else if (isAnimDone()) {
            face((short) MathUtil.random(4));
            waitTimer = 10;
            setState((short) 0);
        }
    }

    public final void updateCombat() {
        // Until a hit lands, extra animation ticks are added to the second position counter.
        if (!hasHit && (extraAnimTicks() > 0)) {

            animPos[1] += extraAnimTicks();
        }
        if (isActionFrame()) {
            onActionFrame();
            if (isHitFrame()) {
                int hit = 0;
                for (int i = 0; i < Game.heroes.length; i++) {
                    if (Game.heroes[i] != null && MathUtil.intersects(attackBox(),
                            Game.heroes[i].hitBox())) {
                        if (Game.heroes[i].canTarget(this)) {
                            hit = 1;
                        }
                    }
                }
                hasHit = (hit == 1);
                // Type 2 with attrs[44] equal to 1 also fires a missile from the attack box, aimed
                // 18 pixels above the first hero's position.
                if ((attackType == 2) && (attrs[44] == 1)) {
                    short p[] = attackBox();
                    // launch missile
                    int len = MathUtil.angle(
                            Game.heroes[0].params[8] - p[0],
                            Game.heroes[0].params[9] - (18) - p[1]);
                    int nd = Actor.angleToDirection(len, 16) + 47;
                    Projectile.spawn(null, 5, params[6],
                            nd, 39, p[0], p[1], 0, 0, len, 13, attrs[8], this, false);
                }
            }
        }
        if (this.isAnimDone()) {
            // Cooldown starts only when the attack animation ends.
            cooldown = (short) attrs[36];
            setState((short) 0);
        }
        super.updateCombat();
    }

    public final void guard() {
        ticks++;

        if (ticks == 1) {
            showText(-1, "防御");
        }
        // Speed is swapped to the frame speed only for the step back, then put back.
        short tr = (short) attrs[2];
        attrs[2] = Game.sprites[params[6]].frameSpeed(params[7], animPos[0]);
        tryMove(reverseDirection());
        attrs[2] = tr;
        if (this.isAnimDone()) {
            if (MathUtil.chance(attrs[38])) {
                attackType = 0;
                setState((short) 5);
            } else {
                setState((short) 0);
            }
        }
    }

    public final void runAttackState() {
        ticks++;
        boolean done = false;
        switch (attackPhase) {
        case 0:
            runReadyPhase();
            break;
        case 1:
            runActPhase();
            break;
        case 2:
            runActPhase();
            // Phase 2 can loop past its last frame. After 20 ticks it has a 1 in 100 chance per
            // tick to end early.
            if ((animPos[0] + 1) >= Game.sprites[params[6]].frameCounts[params[7]]) { // done animation
                if (animPos[1] > 20) {
                    if (MathUtil.chanceOf(1, 100)) {
                        done = true;
                    }
                }
            }
            break;
        }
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

            // Each drop is rolled on its own with the same chance. The third drop needs an id
            // above zero; the first two accept zero.
            if (MathUtil.chance(params[40]) && (params[42] >= 0)) {
                Monster.spawn((byte) 0, params[42]);

            }

            if (MathUtil.chance(params[40]) && (params[41] >= 0)) {

                Monster.spawn((byte) 1, params[41]);
            }
            if (MathUtil.chance(params[40]) && (params[43] > 0)) {

                Monster.spawn((byte) 2, params[43]);
            }

            spawnProjectiles(0, attrs[45]);
            spawnProjectiles(1, attrs[46]);
        }

        // Clears this actor's mark in layer 1 at its position.
        TileMap.setLayerValue((byte) 1, params[8],
                params[9], (byte) -1);
        super.activate();
    }

    /**
     * Spawns n projectiles scattered 10 to 60 pixels on each axis around the actor. All take the
     * angle toward the first hero, and speed comes from attrs[2].
     */
    private void spawnProjectiles(int kind, int n) {
        short p[] = hitBox();

        // launch missile
        int len = MathUtil.angle(
                (Game.heroes[0].params[8] - p[0]),
                (Game.heroes[0].params[9] - (18) - p[1]));
        for (int i = 0; i < n; i++) {
            int x = 1, y = 1;
            if (MathUtil.chance(50)) {
                x = -1;
            }
            if (MathUtil.chance(50)) {
                y = -1;
            }
            // frozen projectiles that home in; burned ones for kind 1
            int flags = 1281;
            if (kind == 1) {
                flags = 2305;
            }
            Projectile.spawn(null, flags, 0,
                    7 + (kind << 1),
                    8 + (kind << 1),
                    params[8] + (x * MathUtil.randomRange(10, 60)),
                    (params[9] + (y * MathUtil.randomRange(10, 60))), 0, 0, len,
                    attrs[2], 0, this, false);
        }
    }

    public final boolean isPlayerInRange() {
        return MathUtil.inFacingRange(Actor.directionMask(params[15]), params[8],
                params[9],
                attrs[31],
                attrs[32],
                Game.player.params[8],
                Game.player.params[9]);
    }

    public final boolean isPlayerNear() {
        return MathUtil.inFacingRange(Actor.directionMask(params[15]), params[8],
                params[9],
                attrs[33],
                attrs[34],
                Game.player.params[8],
                Game.player.params[9]);
    }

    public final boolean canTarget(Actor attacker) {
        int r;

        if (!this.hasFlag(16)) {
            return false;
        }
        // Death, guard, and states 9 and 10 cannot be hit, nor state 6 during invulnerability.
        if ((params[3] == 7)
                || (params[3] == 2)
                || (params[3] == 9)
                || (params[3] == 10)
                || ((params[3] == 6) && (invulnTimer > 0))) {
            return false;
        } else {
            // Block chance is full when facing the player, a third from behind, and two thirds
            // from the side. Status 2 stops any blocking.
            if (directionTo(Game.player) == params[15]) {
                r = attrs[37];
            } else {
                if (reverseDirection() == directionTo(Game.player)) {
                    r = attrs[37] / 3;
                } else {
                    r = ((attrs[37] / 3) << 1);
                }
            }
            if (MathUtil.chance(r) && !statusEffects[2]) {

                face(directionTo(attacker)); // orient towards attacker
                setState((short) 7);

                return false;
            }
            // A hit during the retreat turns it back to face forward.
            if (params[3] == 15) {
                params[15] = (short) reverseDirection();
            }
            return super.canTarget(attacker);
        }
    }

    public final boolean canHitProjectile(Projectile proj) {
        int r;

        if ((params[3] == 7)
                || (params[3] == 2)
                || ((params[3] == 6) && (invulnTimer > 0))) {
            return false;
        } else {
            if (directionTo(Game.player) == params[15]) {
                r = attrs[37];
            } else {
                if (reverseDirection() == directionTo(Game.player)) {
                    r = attrs[37] / 3;
                } else {
                    r = ((attrs[37] / 3) << 1);
                }
            }

            if (MathUtil
                    .chance(r) && !statusEffects[2]) {
                setState((short) 7);
                return false;
            }

            return super.canHitProjectile(proj);
        }
    }

    public final void paint(Graphics g, int _offX, int _offY) {
        super.paint(g, _offX, _offY);

    }

}
