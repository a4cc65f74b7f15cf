/*
 * Drives the player-controlled actor. Each frame updateMovement reads Input and picks a nextAction
 * and nextFacing for the current form in params[3], lets the Actor superclass advance, then hands
 * off to updateAi, checkCondition, handleMove or a form-specific case, while updateCombat runs
 * attack chains and attackNearby applies hits to other World.actors. Stats live in the vars array:
 * setLevel, equipItem, unequip and removeBuff change them and then call refreshStats. Items and
 * buffs are Hashtables keyed by the decimal string of each item's code, with the stack count in
 * header[2]. Several fields are static and so shared by every instance, a clone included, and save
 * and load must write and read the same field order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Hero2 extends Actor {

    /**
     * The gold in vars[11] is clamped to 0..999999; this method never fails.
     */
    public final boolean addGold(int amount) {
        final int v = vars[11];
        // Worked example: with 999990 stored, adding 20 gives 1000010, which is cut to 999999;
        // with 30 stored, adding -50 gives -20, which becomes 0.
        int newValue = v + amount;
        if (newValue > 999999) {
            newValue = 999999;
        } else if (newValue < 0) {
            newValue = 0;
        }
        vars[11] = newValue;
        return true;
    }

    /**
     * Resets the hero to a fresh level-1 state. Base values come from params[16] to params[20],
     * every equipment slot from vars[25] to vars[30] is set to -1, and all 15 entries of slots are
     * emptied.
     */
    public final void loadState() {
        // loadState replaces the whole vars array, so any stats set earlier are lost. setLevel
        // must run after the base stats are copied in.
        vars = new int[55];
        vars[2] = params[16];
        vars[34] = params[19];
        vars[10] = 0;
        vars[3] = params[17];
        vars[21] = params[18];
        vars[29] = -1;
        vars[26] = (vars[27] = (vars[30] = -1));
        vars[25] = (vars[28] = -1);
        // vars[31] and vars[32] are the amounts updateMovement passes to addHp and addRage once
        // every 12 ticks, so a new hero starts with no HP change and a drop of 2 each time.
        vars[31] = 0;
        vars[32] = -2;

        vars[33] = 0;
        vars[38] = 100;
        vars[12] = (vars[13] = (vars[14] = 0));
        vars[18] = (vars[19] = (vars[20] = 0));
        vars[15] = (vars[16] = (vars[17] = 0));
        // vars[41] starts at its cap vars[42]; takeMeleeHit and attackNearby raise it and clamp it
        // to vars[42].
        vars[41] = 100;
        vars[42] = 100;

        vars[48] = (vars[46] = 3);
        vars[42] = 100;
        // initial=true skips subtracting the previous level, because vars[0] is still 0 at this
        // point.
        setLevel((short) 1, true);
        int i = 0;

        while (i < slots.length) {
            slots[i] = -1;
            ++i;
        }
        vars[35] = params[20];
        vars[36] = 0;
        vars[37] = 15;
        // A vars[40] of -1 means no effect is drawing, because paint only draws it while it is 0
        // or above.
        vars[40] = -1;
    }

    /**
     * Any negative id makes paint skip the effect; paint itself writes -1 here once the effect's
     * frame state reaches zero.
     */
    public final void setEffectId(final int id) {
        vars[40] = id;
    }

    public final void applyEffect(final byte id, final short a, final short b) {
        // Starts the drawn effect of itemTable row id and adds b to vars[a], as removeBuff adds
        // through Item.attributeVars.
        setEffectId(GameData.itemTable[id][0]);
        // An a of -1 leaves every stat unchanged, yet the effect still starts and refreshStats
        // still runs.
        if (a != -1) {
            vars[a] += b;
        }
        refreshStats();
    }

    /**
     * Drawing order is the clone first, then the effect in vars[40], then the actor itself through
     * super.paint, and the level-up effect last so that it lies on top.
     */
    public final void paint(final Graphics graphics, final int x, final int y) {
        if (clone != null) {
            // The clone's params[8] and params[9] are world positions, so the camera view origin
            // is subtracted to get the screen position passed to its paint.
            final int cloneX = clone.params[8] - Camera.getViewX();
            final int cloneY = clone.params[9] - Camera.getViewY();
            clone.paint(graphics, cloneX, cloneY);
        }
        if (vars[40] >= 0) {
            final Sprite2 sprite = World.sprites[1];
            // advanceFrame updates the two-entry skillEffect state in place. When both entries
            // come back as 0 the animation has ended, and vars[40] is cleared so that it is not
            // drawn again.
            sprite.advanceFrame((short) vars[40], skillEffect);
            if (skillEffect[0] == 0 && skillEffect[1] == 0) {
                vars[40] = -1;
            } else {
                sprite.drawFrame(graphics, vars[40], skillEffect[0], x, y, false);
            }
        }
        super.paint(graphics, x, y);
        // showLevelUp is set by checkLevelUp. levelUpEffect works like skillEffect but with the
        // fixed animation 50, and the early return only skips drawing an effect that has finished.
        if (showLevelUp) {
            final Sprite2 sprite = World.sprites[1];
            sprite.advanceFrame(50, levelUpEffect);
            if (levelUpEffect[0] == 0 && levelUpEffect[1] == 0) {
                showLevelUp = false;
                return;
            }
            sprite.drawFrame(graphics, 50, levelUpEffect[0], x, y, false);
        }
    }

    /**
     * vars[24] is clamped to 0..999999 in the same way as addGold.
     */
    public final boolean addExp(final int amount) {
        // getExp reads this entry back, and checkLevelUp adds to it directly without this clamp.
        final int v = vars[24];
        int newValue = v + amount;
        if (newValue > 999999) {
            newValue = 999999;
        } else if (newValue < 0) {
            newValue = 0;
        }
        vars[24] = newValue;
        return true;
    }

    public final int getExp() {
        return vars[24];
    }

    /**
     * Returns true when the hit is accepted, which attackNearby needs before it applies knockback
     * and its own gains. Only the forms listed in the switch accept hits, and form 5 ignores them
     * while subState is 5 to 8.
     */
    public final boolean takeMeleeHit(final Actor enemy) {
        if (params[3] == 5 && (subState == 5 || subState == 6 || subState == 7 || subState == 8)) {
            return false;
        }
        switch (params[3]) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 9:
            case 12:
            case 13:
            case 14: {
                // When bit 0x1000 of params[2] is set, no damage is taken and no reaction plays.
                // vars[41] is still raised and the hit still counts as landed.
                if ((params[2] & 0x1000) != 0x1000) {
                    // applyDamage gets the attacker's vars[8] and this hero's vars[9]. Only a
                    // positive result is shown, as "$" followed by the negated amount, so 12
                    // damage shows "$-12".
                    final int damage = applyDamage(enemy.vars[8], vars[9]);
                    if (damage > 0) {
                        showMessage(0, "$" + String.valueOf(-damage));
                    }
                    // With flag 128 set the hero goes straight to state 8. Otherwise the
                    // attacker's facing and subState are stored in targetDir and the static
                    // hitMode before state 6 starts; startRecover later reads hitMode to pick its
                    // phase.
                    if (hasFlag(128)) {
                        setState((short) 8);
                    } else {
                        targetDir = enemy.params[15];
                        hitMode = (byte) enemy.getSubState();
                        applyHit(enemy, hitMode);
                        setState((short) 6);
                    }
                }
                vars[41] += 2;
                // vars[41] rises by 2 per hit received and is capped at vars[42].
                vars[41] = Math.min(vars[41], vars[42]);
                // Each accepted melee hit also adds 5 through addRage, whether or not damage was
                // taken.
                addRage(5);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Accepts projectiles in the same set of forms as takeMeleeHit but has no subState test, so
     * form 5 skills do not block them here; the superclass decides the rest.
     */
    public final boolean takeProjectileHit(final Projectile projectile) {
        return (params[3] == 0 || params[3] == 12 || params[3] == 1 || params[3] == 13 || params[3] == 14 || params[3] == 9 || params[3] == 3 || params[3] == 5) && super.takeProjectileHit(projectile);
    }

    public final void setState(short action) {
        // While reversed, the idle, move and dash actions map to 12, 13 and 14, which have their
        // own handling in updateMovement.
        if (reverseSkills) {
            switch (action) {
                case 1: {
                    action = 13;
                    break;
                }
                case 9: {
                    action = 14;
                    break;
                }
                case 0: {
                    action = 12;
                    break;
                }
            }
        }
        // Every state change clears pendingAttack, including the setState that updateCombat uses
        // to advance the chain, so each chain step needs a fresh attack input during the step
        // before it.
        super.setState(action);
        pendingAttack = false;
        // dirty is set on every change. updateCombat only adds extraTicks to offsets[1] while
        // dirty is false, and attackNearby overwrites it on hit frames.
        dirty = true;
    }

    /**
     * Picks the animation id from animTable by form and column, and does nothing at all while the
     * static frozen flag is set.
     */
    public final void updateAnimation() {
        byte column = 0;
        switch (params[3]) {
            case 5: {
                column = subState;
                break;
            }
            case 6: {
                column = attackPhase;
                break;
            }
            case 15: {
                column = 0;
                break;
            }
        }
        // For example, form 5 in subState 2 facing 1 uses index (2 << 2) + 1 = 9, which holds 15
        // in row 5.
        if (!Hero2.frozen) {
            // The index is (column << 2) + facing, so each row holds four facings per column; form
            // 5 uses subState as the column (up to 9 columns, 36 entries), form 6 uses attackPhase,
            // and every other form uses column 0. A form whose row is empty would throw here.
            super.setAnimation(Hero2.animTable[params[3]][(column << 2) + params[15]]);
        }
    }

    /**
     * Holds one row per form, 18 rows in all, and is read only by updateAnimation.
     */
    private static short[][] animTable;

    static {
        // Rows are indexed by the form in params[3]; forms 10 to 15 have no frames of their own, so
        // updateAnimation must not run while one of them is current.
        animTable = new short[][]{{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}, {9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29, 33, 33, 33, 33, 30, 30, 31, 32}, {34, 34, 35, 36, 37, 37, 38, 39}, {0, 0, 1, 2}, {43, 43, 44, 45}, {6, 6, 7, 8}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], {40, 40, 41, 42}, {79, 79, 79, 79}};
    }

    /**
     * Returns true when this frame's movement is fully handled: when finished is set, when the
     * superclass reports it, or in forms 9, 10, 11 and 12, which return early.
     */
    public final boolean updateMovement() {

        // The clone is stepped before the finished check, so it keeps moving even after this hero
        // has finished.
        if (clone != null) {
            clone.updateMovement();
        }
        if (finished) {
            return true;
        }
        // comboTimer and hitFlag are static, and hitFlag is cleared only once comboTimer has
        // counted down to 0.
        if (Hero2.comboTimer > 0) {
            --Hero2.comboTimer;
        } else {
            Hero2.hitFlag = false;
        }
        // Each skill cooldown drops by one per call and stops at 0; useSkill refuses a skill and
        // draw shades its icon while the count is above 0.
        for (int i = 0; i < cooldowns.length; ++i) {
            if (cooldowns[i] > 0) {
                --cooldowns[i];
            }
        }
        // Flags 128 and 256 suspend the 12-tick step, all input and the doubled-state check,
        // though super.updateMovement still runs below.
        if (!hasFlag(128) && !hasFlag(256)) {
            ++tickCount;
            // HP and rage change by vars[31] and vars[32] once every 12 ticks, not every frame.
            if (tickCount % 12 == 0) {
                addHp(vars[31]);
                addRage(vars[32]);
            }
            // nextAction goes back to -1, meaning no command, every tick, so a command lasts only
            // for the tick in which its key was read. nextFacing is reset only when input is
            // allowed.
            this.nextAction = -1;
            if ((this.params[2] & 0x2000) != 0x2000 && !statusEffects[2]) {

                this.nextAction = -1;
                nextFacing = -1;
                // a pressed skill key selects the skill of the current form
                int k = 0;
                int skill;
                while (true) {
                    // The loop ends with skill -1 when no skill key whose slotBinds entry is 0 or
                    // more is pressed. Both skillKeys entries are 64, so whichever bound entry
                    // comes first ends the loop.
                    if (k >= Hero2.skillKeys.length) {
                        skill = -1;
                        break;
                    }
                    if (Input.isPressed(Hero2.skillKeys[k]) && Hero2.slotBinds[k] >= 0) {
                        // Both keys resolve to the same skill index: 0 while params[6] is 2,
                        // otherwise 1. k only decides whether some bound key was pressed.
                        skill = (isDoubled() ? 0 : 1);
                        break;
                    }
                    ++k;
                }
                // Key checks run in priority order and the first match ends the case. In forms 0
                // and 12 a double tap gives action 2, a held key gives action 1 (action 2 in form
                // 12), and a plain press only sets a facing; keys 1, 2, 4 and 8 map to facings 2,
                // 3, 0 and 1.
                switch (params[3]) {
                    case 0:
                    case 12:
                        // Keys 32, 256 and 512 give actions 12, 13 and 14, which updateAi turns
                        // into the clone commands. They need World.switches[67] above 0; without
                        // it the press ends the case with no action.
                        if (Input.isPressed(32)) {
                            if (World.switches[67] > 0) {
                                nextAction = 12;
                                nextFacing = params[15];
                                break;
                            }
                            break;
                        } else if (Input.isPressed(256)) {
                            if (World.switches[67] > 0) {
                                nextAction = 13;
                                nextFacing = params[15];
                                break;
                            }
                            break;
                        } else if (Input.isPressed(512)) {
                            if (World.switches[67] > 0) {
                                nextAction = 14;
                                nextFacing = params[15];
                                break;
                            }
                            break;
                        } else if (Input.isPressed(1024)) {
                            nextAction = 11;
                            nextFacing = params[15];
                            break;
                        } else if (Input.isPressed(16384) || Input.isHeld(16384)) {
                            nextAction = 3;
                            nextFacing = params[15];
                            break;
                        } else if (Input.isDoubleTapped(1)) {
                            nextAction = 2;
                            nextFacing = 2;
                            break;
                        } else if (Input.isDoubleTapped(2)) {
                            nextAction = 2;
                            nextFacing = 3;
                            break;
                        } else if (Input.isDoubleTapped(4)) {
                            nextAction = 2;
                            nextFacing = 0;
                            break;
                        } else if (Input.isDoubleTapped(8)) {
                            nextAction = 2;
                            nextFacing = 1;
                            break;
                        } else {
                            // Only form 12 reaches the action 2 branches. Holding key 1 in form 12
                            // gives action 2 with facing 2, while in form 0 it gives action 1 with
                            // facing 2.
                            if (Input.isHeld(1)) {
                                if (params[3] == 12) {
                                    nextAction = 2;
                                    nextFacing = 2;
                                } else {
                                    nextAction = 1;
                                    nextFacing = 2;
                                }
                                break;
                            }
                            if (Input.isHeld(2)) {
                                if (params[3] == 12) {
                                    nextAction = 2;
                                    nextFacing = 3;
                                } else {
                                    nextAction = 1;
                                    nextFacing = 3;
                                }
                                break;
                            }
                            if (Input.isHeld(4)) {
                                if (params[3] == 12) {
                                    nextAction = 2;
                                    nextFacing = 0;
                                } else {
                                    nextAction = 1;
                                    nextFacing = 0;
                                }
                                break;
                            }
                            if (Input.isHeld(8)) {
                                if (params[3] == 12) {
                                    nextAction = 2;
                                    nextFacing = 1;
                                } else {
                                    nextAction = 1;
                                    nextFacing = 1;
                                }
                                break;
                            }
                            // A press with no hold only turns the hero: nextAction stays -1, and
                            // updateAi applies nextFacing alone.
                            if (Input.isPressed(1)) {
                                nextFacing = 2;
                                break;
                            }
                            if (Input.isPressed(2)) {
                                nextFacing = 3;
                                break;
                            }
                            if (Input.isPressed(4)) {
                                nextFacing = 0;
                                break;
                            }
                            if (Input.isPressed(8)) {
                                nextFacing = 1;
                                break;
                            }
                            // A skill is used only when no movement, attack or command key matched
                            // in this tick.
                            if (skill >= 0) {
                                useSkill(skill);
                                break;
                            }
                            break;
                        }
                    case 1:
                    case 13:
                        // In forms 1 and 13 key 128 also starts an attack, alongside 16384.
                        if (Input.isPressed(128) || Input.isPressed(16384)) {
                            nextAction = 3;
                            nextFacing = params[15];
                            break;
                        } else if (Input.isHeld(1)) {
                            nextAction = 1;
                            nextFacing = 2;
                            break;
                        } else if (Input.isHeld(2)) {
                            nextAction = 1;
                            nextFacing = 3;
                            break;
                        } else if (Input.isHeld(4)) {
                            nextAction = 1;
                            nextFacing = 0;
                            break;
                        } else if (Input.isHeld(8)) {
                            nextAction = 1;
                            nextFacing = 1;
                            break;
                        } else if (skill >= 0) {
                            useSkill(skill);
                        }
                        break;
                    case 5:
                        // Holding or pressing 16384 during subStates 0 to 3 queues action 4, which
                        // updateCombat turns into pendingAttack for the next step of the chain.
                        if (Input.isHeld(16384) || Input.isPressed(16384)) {
                            if (subState == 0 || subState == 1 || subState == 2 || subState == 3) {
                                nextAction = 4;
                                nextFacing = params[15];
                            }
                        }
                        // Turning and skills are allowed only in subStates 0 to 4.
                        if (subState == 0 || subState == 1 || subState == 2 || subState == 3 || subState == 4) {
                            if (Input.isPressed(1)) {
                                nextFacing = 2;
                            } else if (Input.isPressed(2)) {
                                nextFacing = 3;
                            } else if (Input.isPressed(8)) {
                                nextFacing = 1;
                            } else if (Input.isPressed(4)) {
                                nextFacing = 0;
                            } else if (skill >= 0) {
                                useSkill(skill);
                            }
                            // nextFacing is -1 when no direction key was pressed, so no turn
                            // happens then.
                            if (params[15] != nextFacing && nextFacing != -1) {
                                // turning must not disturb the current offsets
                                final short savedOffset1 = offsets[1];
                                final short savedOffset0 = offsets[0];
                                setDirection(nextFacing);
                                offsets[1] = savedOffset1;
                                offsets[0] = savedOffset0;
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    default:
                        break;
                }
                // Key 16 is read in every form once input is allowed.
                if (Input.isPressed(16)) {
                    // World.phase alternates between 0 and 1 on each press.
                    if (++World.phase > 1) {
                        World.phase = 0;
                    }
                    switch (World.phase) {
                        case 0: {
                            World.toggled = false;
                            break;
                        }
                        case 1: {
                            World.toggled = false;
                            break;
                        }
                    }
                }
            }
            // The doubled state ends automatically once vars[6] runs out.
            if (params[6] == 2 && vars[6] <= 0) {
                setRecalled(true);
            }
        }
        // When the superclass reports the frame as handled, none of the per-form cases below run.
        if (super.updateMovement()) {
            return true;
        }
        switch (params[3]) {
            // Form 16 is entered from startRecover when attackPhase is nonzero, and it returns to
            // idle when its animation ends.
            case 16: {
                if (isAnimDone()) {
                    setState((short) 0);
                    break;
                }
                break;
            }
            // Forms 10 and 11 switch reverseSkills on and off when their animation ends, which
            // changes how setState maps actions 0, 1 and 9 from then on.
            case 10: {
                if (isAnimDone()) {
                    reverseSkills = true;
                    setState((short) 0);
                }
                return true;
            }
            case 11: {
                if (isAnimDone()) {
                    reverseSkills = false;
                    setState((short) 0);
                }
                return true;
            }
            case 17: {
                // Until the animation is done the hero stays in form 17, and the stats are doubled
                // only at its end.
                if (isAnimDone()) {
                    params[6] = 2;
                    // The current stat values are stored as bonuses and then added, which doubles
                    // the three stats while params[6] is 2. setRecalled subtracts the same bonuses,
                    // so the statics must not change between the two calls.
                    Hero2.bonusAttack = vars[8];
                    Hero2.bonusDefence = vars[9];
                    Hero2.bonusCritical = vars[33];
                    vars[8] += Hero2.bonusAttack;
                    vars[9] += Hero2.bonusDefence;
                    vars[33] += Hero2.bonusCritical;
                    setState((short) 0);
                    break;
                }
                break;
            }
            // Form 12 is what idle becomes while reversed, and updateAi handles its commands.
            case 12: {
                updateAi();
                return true;
            }
            // Form 13 is the reversed state 1, run by checkCondition; form 14 is the reversed
            // state 9, run by handleMove like form 9, but only form 9 returns true.
            case 13: {
                checkCondition();
                break;
            }
            case 14: {
                handleMove();
                break;
            }
            case 9: {
                handleMove();
                return true;
            }
        }
        return false;
    }

    /**
     * Turns nextAction into a state change. Actions 1, 2 and 3 start states 1, 9 and 5; actions 5,
     * 6, 7 and 10 start form 5 at subState 5, 6, 7 and 8; action 11 starts form 17; and actions 12
     * to 14 create the clone, drop it or jump to it. Flag 16384 blocks every attack start.
     */
    public final void updateAi() {
        if (nextFacing != -1 && params[15] != nextFacing) {
            setDirection(nextFacing);
        }
        // With the frozen tests in the cases below, a frozen hero can still turn and enter state 1
        // but starts no attack: action 3 passes this filter and is then stopped by its own test.
        if (frozen && nextAction != 1 && nextAction != 3) {
            nextAction = -1;
        }
        switch (nextAction) {
            case 1:
                setState((short) 1);
                return;
            case 2:
                setState((short) 9);
                return;
            case 3:
                if (!hasFlag(16384)) {
                    if (!frozen) {
                        subState = 0;
                        setState((short) 5);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 5:
                if (!hasFlag(16384)) {
                    if (!frozen) {
                        subState = 5;
                        setState((short) 5);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 6:
                if (!hasFlag(16384)) {
                    if (!frozen) {
                        subState = 6;
                        setState((short) 5);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 7:
                if (!hasFlag(16384)) {
                    if (!frozen) {
                        subState = 7;
                        setState((short) 5);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 10:
                if (!hasFlag(16384)) {
                    if (!frozen) {
                        subState = 8;
                        setState((short) 5);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 11: {
                // Flag 32768 blocks form 17 entirely and shows no message.
                if (hasFlag(32768)) {
                    return;
                }
                // Form 17 costs at least 60 of vars[6]. It starts only when params[6] is 1, which
                // resets vars[41]; otherwise the hero returns to idle.
                if (vars[6] >= 60) {
                    if (params[6] == 1) {
                        vars[41] = 0;
                        setState((short) 17);
                        return;
                    }
                    setState((short) 0);
                    return;
                } else {
                    if (!hasFlag(32768) && vars[6] < 60) {
                        showMessage(0, "怒气不足");
                        return;
                    }
                    return;
                }
            }
            case 12: {
                // The static cloneActive allows only one clone at a time across all instances;
                // while it is set, action 12 does nothing.
                if (!Hero2.cloneActive) {
                    // targets holds up to 10 actor indexes. Every entry is reset to -1 here, and
                    // matches beyond the tenth are dropped.
                    for (int i = 0; i < targets.length; ++i) {
                        targets[i] = -1;
                    }

                    final short dir = Actor.directionAngle(params[15]);
                    // collect the targets in front of the hero
                    for (int j = 0; j < World.actorCount; ++j) {
                        // A candidate must be non-null, have flags 16 and 8, have type flag 2 but
                        // not type flag 4, and pass MathUtil.inFacingRange from the hero's facing
                        // and position with the arguments 128 and 150.
                        if (World.actors[World.matchIndex[j]] != null && World.actors[World.matchIndex[j]].hasFlag(16) && World.actors[World.matchIndex[j]].hasFlag(8) && World.actors[World.matchIndex[j]].hasTypeFlag(2) && !World.actors[World.matchIndex[j]].hasTypeFlag(4) && MathUtil.inFacingRange(dir, params[8], params[9], 128, 150, World.actors[World.matchIndex[j]].params[8], World.actors[World.matchIndex[j]].params[9])) {
                            final short index = World.matchIndex[j];

                            for (int k = 0; k < targets.length; ++k) {
                                if (targets[k] == -1) {
                                    targets[k] = index;
                                    break;
                                }
                            }
                        }
                    }
                    // Only targets[0] is used, as firstTarget; -1 there means nothing was found
                    // and no clone is made.
                    if (targets[0] == -1) {
                        firstTarget = -1;
                    } else {
                        firstTarget = targets[0];
                    }
                    if (firstTarget != -1) {
                        Hero2.cloneActive = true;
                        // The clone gets its own arrays, first through restoreState and then by
                        // copying again into clone.params and clone.vars, which requires those
                        // arrays to be at least as long as this hero's.
                        final short[] paramsCopy = new short[params.length];
                        final int[] varsCopy = new int[vars.length];
                        System.arraycopy(params, 0, paramsCopy, 0, paramsCopy.length);
                        System.arraycopy(vars, 0, varsCopy, 0, varsCopy.length);
                        clone = new Hero2();
                        clone.restoreState(paramsCopy);
                        System.arraycopy(params, 0, clone.params, 0, params.length);
                        System.arraycopy(vars, 0, clone.vars, 0, vars.length);
                        // The clone is placed on the target, and the target is given flag 128,
                        // state 8 and noDrops.
                        clone.params[8] = World.actors[firstTarget].params[8];
                        clone.params[9] = World.actors[firstTarget].params[9];
                        World.actors[firstTarget].setFlag(128);
                        World.actors[firstTarget].setState((short) 8);
                        World.actors[firstTarget].noDrops = true;
                        return;
                    }
                    return;
                }
                return;
            }
            case 13: {
                // Action 13 drops the clone without moving the hero.
                Hero2.cloneActive = false;
                clone = null;
                return;
            }
            case 14: {
                Hero2.cloneActive = false;
                // Action 14 moves the hero to the clone's position before dropping it; with no
                // clone it only clears cloneActive.
                if (clone != null) {
                    params[8] = clone.params[8];
                    params[9] = clone.params[9];
                    Hero2.cloneActive = false;
                    clone = null;
                    return;
                }
                return;
            }
            default:
        }
    }

    /**
     * True only while params[6] is 2, the doubled state that form 17 sets and setRecalled clears.
     */
    private boolean isDoubled() {
        if (params[6] == 2) {
            return true;
        }
        return false;
    }

    /**
     * Leaves the hero unchanged in forms 3 and 4 and whenever b is false. Otherwise it sets
     * params[6] back to 1 and returns the hero to idle.
     */
    public final void setRecalled(final boolean b) {
        if (params[3] != 4 && params[3] != 3) {
            if (!b) {
                return;
            }
            params[6] = 1;
            // This undoes the doubling applied on entry into form 17. It relies on bonusAttack,
            // bonusDefence and bonusCritical still holding the amounts that were added.
            vars[8] -= Hero2.bonusAttack;
            vars[9] -= Hero2.bonusDefence;
            vars[33] -= Hero2.bonusCritical;
            this.setState((short) 0);
        }
    }

    /**
     * Runs each tick in form 13. No command returns to idle, an attack command starts form 5 at
     * subState 0, and any other command keeps moving in the current or new facing.
     */
    public final void checkCondition() {
        switch (nextAction) {
            case -1: {
                this.setState((short) 0);
                break;
            }
            case 3: {
                if (!hasFlag(16384)) {
                    subState = 0;
                    this.setState((short) 5);
                    break;
                }
                break;
            }
        }
        // setState has already changed params[3] if a new state started, so the move below runs
        // only while the hero is still in form 1 or 13.
        if (params[3] != 1 && params[3] != 13) {
            return;
        }
        if (nextFacing != -1 && params[15] != nextFacing) {
            setDirection(nextFacing);
        }
        this.tryMove(params[15]);
    }

    /**
     * Runs each tick in forms 9 and 14: it turns, moves on action frames and strikes on hit
     * frames.
     */
    private void handleMove() {

        ++ticks;
        switch (nextAction) {
            case 3: {
                if (!hasFlag(16384)) {
                    subState = 0;
                    setState((short) 5);
                    break;
                }
                break;
            }
        }
        if (nextFacing != -1 && params[15] != nextFacing) {
            setDirection(nextFacing);
        }
        // With no command the hero stays in this form until the animation ends, then goes idle.
        if (nextAction == -1 && isAnimDone()) {
            setState((short) 0);
        }
        if (isActionFrame()) {
            final int speed = frameSpeed();
            // vars[2] is swapped temporarily so that tryMove uses the computed frame, then it is
            // restored.
            final int savedValue = vars[2];
            vars[2] = speed;
            tryMove(params[15]);
            vars[2] = savedValue;
            // The result of attackNearby replaces dirty, so dirty is true after a landed hit and
            // false after a miss.
            if (isHitFrame()) {
                dirty = attackNearby();
            }
        }
    }

    public final void cleanup() {
        this.updateLogic();
    }

    /**
     * Runs each tick of an attack. It can switch into a skill, pushes offsets[1] by extraTicks,
     * advances the attack on action frames, and in form 5 either continues the chain or returns to
     * idle.
     */
    public final void updateCombat() {
        ++ticks;
        if (frozen) {
            nextAction = -1;
        }
        // Action 4 comes from holding or pressing 16384 in form 5 during subStates 0 to 3.
        if (nextAction == 4 && !hasFlag(16384)) {
            pendingAttack = true;
        }
        switch (nextAction) {
            case 5: {
                if (!hasFlag(16384) && !frozen) {
                    subState = 5;
                    setState((short) 5);
                    return;
                }
                break;
            }
            case 6: {
                if (!hasFlag(16384) && !frozen) {
                    subState = 6;
                    setState((short) 5);
                    return;
                }
                break;
            }
            case 7: {
                if (!hasFlag(16384) && !frozen) {
                    subState = 7;
                    setState((short) 5);
                    return;
                }
                break;
            }
            case 10: {
                if (!hasFlag(16384) && !frozen) {
                    subState = 8;
                    setState((short) 5);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
        // For example, with dirty false and extraTicks returning 3, offsets[1] grows by 3 this
        // tick.
        if (!dirty && extraTicks() > 0) {
            offsets[1] += extraTicks();
        }
        if (isActionFrame()) {
            advanceAttack();
            if (isHitFrame()) {
                dirty = attackNearby();
            }
        }
        // Forms other than 5 stop here, so only form 5 reaches super.updateCombat.
        if (params[3] != 5) {
            return;
        }
        if (params[6] == 2) {
            pendingAttack = false;
        }
        // While a follow-up attack is pending, each finished step moves to the next subState.
        // Without one, the attack ends and the hero returns to idle. The doubled state
        // (params[6]==2) cancels any chain.
        if (pendingAttack) {
            // For example, in subState 1 with pendingAttack set, the finished step moves to
            // subState 2; setState then clears pendingAttack, so reaching subState 3 needs another
            // input.
            if (isAnimDone()) {
                ++subState;
                setState((short) 5);
            }
        } else if (isAnimDone()) {
            dirty = true;
            setState((short) 0);
        }
        super.updateCombat();
    }

    /**
     * Runs while recovering from a hit. A hitMode of 2, taken from the attacker's subState in
     * takeMeleeHit, selects runActPhase, and every other value selects runReadyPhase.
     */
    public final void startRecover() {
        switch (hitMode) {
            case 2: {
                runActPhase();
                break;
            }
            default: {
                runReadyPhase();
                break;
            }
        }
        // When the animation ends, an attackPhase of 0 returns to idle and any other value goes to
        // form 16; attackPhase and subState are then both reset to 0.
        if (isAnimDone()) {
            if (attackPhase == 0) {
                setState((short) 0);
            } else {
                setState((short) 16);
            }
            attackPhase = (subState = 0);
        }
    }

    /**
     * Clearing flag 128 first means the hero leaves that state, unless the animation is done and
     * reviveCharges is 0 or below, which sets it again.
     */
    public final void activate() {
        clearFlag(128);
        if (isAnimDone()) {
            // The companion bonus is used once per ready state, and each use takes one point from
            // reviveCharges. Once reviveCharges reaches 0, flag 128 is kept.
            if (Hero.reviveCharges > 0 && vars[25] != -1 && bonusReady) {
                --Hero.reviveCharges;
                // reviveQueued and reviveCharges are static fields of Hero, and setActivated(true)
                // runs once per use.
                Hero.reviveQueued = true;
                bonusReady = false;
                setActivated(true);
            } else if (Hero.reviveCharges <= 0) {
                setFlag(128);
            }
        }
    }

    /**
     * Returns the last level passed to setLevel, or -1 when vars[10] was below the threshold
     * vars[23] from the start.
     */
    public final int checkLevelUp() {
        short level = -1;
        // This can loop several times when a single gain covers more than one threshold. If
        // vars[23] is zero or negative the loop stops at once, so an unset threshold never spins
        // forever.
        while (vars[10] >= vars[23] && vars[23] > 0) {
            // For example, with vars[10] at 250 and vars[23] at 100, the first pass leaves 150 and
            // raises the level. setLevel then recomputes vars[23] from the growth table, because
            // statIndexes maps it, so the next pass compares 150 with the new threshold.
            vars[10] -= vars[23];
            // The level is re-read after each setLevel, so repeated passes step up by one level
            // each time. At level 45 it is not incremented, and setLevel(45) again re-applies the
            // same growth.
            level = (short) vars[0];
            if (level < 45) {
                showMessage(0, "升至" + String.valueOf(++level) + "级");
                showLevelUp = true;
            } else {
                showMessage(0, "已升至最高45等级");
            }
            // Both branches call setLevel, so vars[4], vars[6] and vars[7] are refilled on every
            // pass, even at the cap.
            this.setLevel(level, false);
            showLevelUp = true;
            // Each pass adds 168 directly to vars[24], without the 999999 clamp of addExp.
            vars[24] += 168;
        }
        return level;
    }

    /**
     * Applies the growth table for a one-based level. With initial false it first subtracts the
     * polynomial for the level in vars[0], then adds the one for the new level, so any bonuses
     * from items and buffs stay in place.
     */
    public final void setLevel(final short level, final boolean initial) {
        final short newLevel = (short) (level - 1);
        // stats grow as a cubic polynomial of the level; remove the old level's share first
        if (!initial) {
            // statIndexes maps column i of StatTable.growth[0] to a vars entry: columns 2, 5, 6, 9
            // and 11 feed vars[5], vars[8], vars[9], vars[33] and vars[23], and -1 skips a column.
            for (int i = 0; i < Hero2.statIndexes.length; ++i) {
                if (Hero2.statIndexes[i] != -1) {
                    final int oldLevel = vars[0] - 1;
                    final short c3 = StatTable.growth[0][i][0];
                    final short c2 = StatTable.growth[0][i][1];
                    final short c1 = StatTable.growth[0][i][2];
                    final short c0 = StatTable.growth[0][i][3];
                    int delta;
                    // This uses the same formula as the adding loop below, applied to oldLevel.
                    // Only the upper bound is clamped, so a negative delta passes through
                    // unchanged.
                    if ((delta = c3 * oldLevel * oldLevel * oldLevel / 100 + c2 * oldLevel * oldLevel / 100 + c1 * oldLevel / 100 + c0 / 100) > 32767) {
                        delta = 32767;
                    }
                    vars[Hero2.statIndexes[i]] -= delta;
                }
            }
        }
        for (int j = 0; j < Hero2.statIndexes.length; ++j) {
            if (Hero2.statIndexes[j] != -1) {
                final short c3 = StatTable.growth[0][j][0];
                final short c2 = StatTable.growth[0][j][1];
                final short c1 = StatTable.growth[0][j][2];
                final short c0 = StatTable.growth[0][j][3];
                int delta;
                // Each term is divided by 100 on its own, so fractions are dropped per term. With
                // c3=1, c2=2, c1=3, c0=400 and level index 9, the terms 729/100=7, 162/100=1,
                // 27/100=0 and 400/100=4 give 12.
                if ((delta = c3 * newLevel * newLevel * newLevel / 100 + c2 * newLevel * newLevel / 100 + c1 * newLevel / 100 + c0 / 100) > 32767) {
                    delta = 32767;
                }
                vars[Hero2.statIndexes[j]] += delta;
            }
        }
        // After the stats change, vars[4] is filled from the new vars[5], and vars[6] and vars[7]
        // are reset to 100.
        vars[4] = vars[5];
        vars[7] = 100;
        vars[6] = 100;
        // vars[0] stores the level one-based, so the next call's oldLevel = vars[0] - 1
        // matches the newLevel used here.
        vars[0] = newLevel + 1;
    }

    /**
     * Strikes every matching actor whose hit box overlaps getAttackBox and whose position lies
     * inside Camera.viewRect. Returns true if at least one of them accepted the hit.
     */
    private boolean attackNearby() {
        boolean hit = false;
        final short[] attackBox = getAttackBox();
        for (int i = 0; i < World.actorCount; ++i) {
            final Actor actor;
            // Candidates need flag 8 and bit 1 of World.typeFlags for their type params[0], and
            // must have neither flag 128 nor flag 256.
            if ((actor = World.actors[World.matchIndex[i]]) != null && actor.hasFlag(8) && (World.typeFlags[actor.params[0]] & 0x1) == 0x1 && !actor.hasFlag(128) && !actor.hasFlag(256)) {
                final short[] hitBox = actor.hitBox();
                // Targets with a zero-width or zero-height hit box are skipped before the overlap
                // test. The target's takeMeleeHit is called last, so it only runs once every other
                // check has passed.
                if ((hitBox[0] != hitBox[2] && hitBox[1] != hitBox[3]) && MathUtil.intersects(attackBox, hitBox) && MathUtil.pointInRect(actor.posX(), actor.posY(), Camera.viewRect) && actor.takeMeleeHit(this)) {
                    hit = true;
                    // Only Enemy targets get knockback, with a push vector computed from the two
                    // boxes.
                    if (actor instanceof Enemy) {
                        actor.setKnockback(MathUtil.pushVector(attackBox, hitBox));
                    }
                    if (actor.hasFlag(128)) {
                        addRage(10);
                        // A hit that puts the target into flag 128 gains 8 for vars[41], again
                        // capped at vars[42].
                        vars[41] += 8;
                        vars[41] = Math.min(vars[41], vars[42]);
                    }
                }
            }
        }
        return hit;
    }

    /**
     * Checks run in a fixed order and the first failure ends the call: unlocked, flag 16384,
     * cooldown, an index below 5, then a cost of at most vars[6]. A call that passes them all sets
     * a cooldown, and skills 0 to 3 also queue an action and pay their cost.
     */
    private void useSkill(final int skill) {
        if (!Skills.isUnlocked(skill)) {
            return;
        }
        if (hasFlag(16384)) {
            showMessage(-1, "当前地图不能攻击");
        }
        if (hasFlag(16384)) {
            return;
        }
        if (cooldowns[skill] > 0) {
            showMessage(-1, "技能未就绪");
            return;
        }
        if (skill / 5 != 0) {
            showMessage(-1, "当前不能使用这个技能");
            return;
        }
        if (vars[6] < Skills.getCost((byte) skill)) {
            showMessage(0, "怒气不足");
            return;
        }
        // Parameter 12 is scaled by 1000 / World.frameTime in integer division. For example, a
        // parameter of 3 with a frameTime of 50 gives 3 * 20 = 60 ticks, which updateMovement
        // counts down.
        cooldown = (short) (Skills.getParam((byte) skill, 12) * (1000L / World.frameTime));
        nextFacing = params[15];
        switch (skill) {
            case 0: {
                nextAction = 5;
                vars[6] -= Skills.getCost((byte) skill);
                break;
            }
            case 1: {
                nextAction = 6;
                vars[6] -= Skills.getCost((byte) skill);
                break;
            }
            case 2: {
                nextAction = 7;
                vars[6] -= Skills.getCost((byte) skill);
                break;
            }
            case 3: {
                // Skill 3 used while facing 1 is aimed at facing 3 instead.
                if (params[15] == 1) {
                    nextFacing = 3;
                }
                nextAction = 10;
                vars[6] -= Skills.getCost((byte) skill);
                break;
            }
        }
        // cooldowns has two entries, matching the skill indexes 0 and 1 that updateMovement passes
        // in.
        cooldowns[skill] = cooldown;
    }

    /**
     * The defeated actor's vars[10] is added to this hero's vars[10], doubled while the static
     * doubleExp is set, and checkLevelUp then turns it into levels.
     */
    public final void gainExp(final Actor actor) {
        int gained = actor.vars[10];
        if (Hero2.doubleExp) {
            gained *= 2;
        }
        vars[10] += gained;
        this.checkLevelUp();
    }

    /**
     * Writes params, vars, tickCount, the items with header and attributes, the buffs with header
     * only, a marker byte with extraData, Skills.data and frozen; load reads in this same order.
     */
    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        MathUtil.writeShorts(params, dataOutputStream);
        MathUtil.writeInts(vars, dataOutputStream);
        dataOutputStream.writeInt(tickCount);
        // The item and buff tables are written from World.hero, not from this instance, so this
        // method should only be called on that hero. Hashtable order is not fixed, so the saved
        // order may differ between runs.
        final Enumeration itemKeys = World.hero.items.keys();
        dataOutputStream.writeInt(World.hero.items.size());
        while (itemKeys.hasMoreElements()) {
            final Item item = (Item) World.hero.items.get(itemKeys.nextElement());
            MathUtil.writeShorts(item.header, dataOutputStream);
            MathUtil.writeShorts(item.attributes, dataOutputStream);
        }
        final Enumeration buffKeys = World.hero.buffs.keys();
        dataOutputStream.writeInt(World.hero.buffs.size());
        while (buffKeys.hasMoreElements()) {
            final Item buff = (Item) World.hero.buffs.get(buffKeys.nextElement());
            MathUtil.writeShorts(buff.header, dataOutputStream);
        }
        // The marker is 1 when extraData is present and -1 when it is null.
        if (extraData != null) {
            dataOutputStream.writeByte(1);
            MathUtil.writeShorts(extraData, dataOutputStream);
        } else {
            dataOutputStream.writeByte(-1);
        }
        MathUtil.writeBytes(Skills.data, dataOutputStream);
        dataOutputStream.writeBoolean(Hero2.frozen);
    }

    /**
     * Replaces params, vars, items and buffs outright, and also the static Skills.data and frozen.
     */
    public final void load(final DataInputStream dataInputStream) throws IOException {
        params = MathUtil.readShorts(dataInputStream);
        vars = MathUtil.readInts(dataInputStream);
        tickCount = dataInputStream.readInt();
        final int itemCount = dataInputStream.readInt();
        items = new Hashtable();
        for (int i = 0; i < itemCount; ++i) {
            final Item item = new Item();
            item.header = MathUtil.readShorts(dataInputStream);
            item.attributes = MathUtil.readShorts(dataInputStream);
            // Keys are built as the decimal text of getCode, the same form String.valueOf gives in
            // addItem and removeItem, so lookups by code still find loaded items.
            items.put(new StringBuffer().append(item.getCode()).append("").toString(), item);
        }
        final int buffCount = dataInputStream.readInt();
        buffs = new Hashtable();
        for (int j = 0; j < buffCount; ++j) {
            final Item buff = new Item();
            buff.header = MathUtil.readShorts(dataInputStream);
            buffs.put(new StringBuffer().append(buff.getCode()).append("").toString(), buff);
        }
        // Only a non-negative marker reads extraData; with -1 the current extraData is kept.
        if (dataInputStream.readByte() >= 0) {
            extraData = MathUtil.readShorts(dataInputStream);
        }
        Skills.data = MathUtil.readBytes(dataInputStream);
        Hero2.frozen = dataInputStream.readBoolean();
    }

    /**
     * Lists the forms in which the hero may move; form 4 is included here, although takeMeleeHit
     * does not accept hits in it.
     */
    public final boolean canMove() {
        switch (params[3]) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 9:
            case 12:
            case 13:
            case 14: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Used as the attack value. For example, in subState 6 it returns vars[8] plus parameter 5 of
     * skill 1.
     */
    public final int getAttack() {
        if (subState >= 5) {
            // During a skill (subState 5 and above), the attack includes the skill's bonus,
            // which is parameter 5 of skill subState-5.
            return vars[8] + Skills.getParam((byte) (subState - 5), 5);
        }
        return vars[8];
    }

    /**
     * Fills four slot rectangles from MotionTables.getRect(8, 3) to getRect(8, 6); draw reads only
     * as many as slotBinds has entries.
     */
    public static void initSlotRects() {
        Hero2.slotRects = new short[4][4];
        for (int i = 0; i < Hero2.slotRects.length; ++i) {
            Hero2.slotRects[i] = MotionTables.getRect(8, i + 3);
        }
    }

    /**
     * Writes slotBinds, then four shorts from savedSlots, with -1 for an unset entry.
     */
    public static void saveSlots(final DataOutputStream dataOutputStream) throws IOException {
        MathUtil.writeInts(Hero2.slotBinds, dataOutputStream);
        for (int i = 0; i < Hero2.savedSlots.length; ++i) {
            if (Hero2.savedSlots[i] != -1) {
                dataOutputStream.writeShort(Hero2.savedSlots[i]);
            } else {
                dataOutputStream.writeShort(-1);
            }
        }
    }

    /**
     * Reads the layout that saveSlots writes. A negative short leaves that savedSlots entry as it
     * was, so a -1 in the stream never overwrites it.
     */
    public final void loadSlots(final DataInputStream dataInputStream) throws IOException {
        Hero2.slotBinds = MathUtil.readInts(dataInputStream);
        for (int i = 0; i < Hero2.savedSlots.length; ++i) {
            final short value;
            if ((value = dataInputStream.readShort()) >= 0) {
                Hero2.savedSlots[i] = value;
            }
        }
    }

    /**
     * For each bound, unlocked and visible slot, draws the skill icon at 1500 plus its binding, a
     * cooldown shade and, for bindings of 5 or more, an overlay. Any other slot gets icon 1502
     * plus its binding, or plus the slot index when it is unbound.
     */
    public final void draw(final Graphics graphics) {
        for (int i = 0; i < Hero2.slotBinds.length; ++i) {
            // Slot 1 is hidden while params[6] is 2, and slot 0 is hidden otherwise, so only the
            // skill of the current form is shown.
            if (Hero2.slotBinds[i] != -1 && Skills.isUnlocked(i) && (!this.isDoubled() || i != 1) && (this.isDoubled() || i != 0)) {
                MotionTables.drawIcon(graphics, 1500 + Hero2.slotBinds[i], Hero2.slotRects[i]);
                if (cooldowns[Hero2.slotBinds[i]] > 0) {
                    final int total;
                    // total is the full cooldown, computed as in useSkill. A total of 0 or less
                    // skips the shade and also the clip reset below for this slot.
                    if ((total = (int) (Skills.getParam(Hero2.slotBinds[i], 12) * (1000L / World.frameTime))) <= 0) {
                        continue;
                    }
                    // The shade covers the fraction remaining / total of the rect height, measured
                    // up from the bottom: with a height of 32, remaining 30 and total 60, it is 16
                    // tall and starts 16 below the rect top.
                    final int remaining = cooldowns[Hero2.slotBinds[i]];
                    // shade the part of the icon that is still cooling down
                    MathUtil.fillRect(graphics, new short[]{Hero2.slotRects[i][0], (short) (Hero2.slotRects[i][1] + Hero2.slotRects[i][3] - Hero2.slotRects[i][3] * remaining / total), Hero2.slotRects[i][2], (short) (Hero2.slotRects[i][3] * remaining / total)}, -1879048192);
                }
                // The clip is set to a 240 by 320 rectangle after the shade and before the
                // overlay.
                graphics.setClip(0, 0, 240, 320);
                if (Hero2.slotBinds[i] / 5 != 0) {
                    MathUtil.fillRect(graphics, Hero2.slotRects[i], -2130706433);
                }
            } else {
                MotionTables.drawIcon(graphics, 1502 + (Hero2.slotBinds[i] != -1 ? Hero2.slotBinds[i] : i), Hero2.slotRects[i]);
            }
        }
    }

    /**
     * Returns false only when Item.create gives null; otherwise it returns whatever addItem
     * returns.
     */
    public final boolean addWeapon(final short index) {
        boolean added = false;
        final Item item;
        if ((item = Item.create((short) 0, index)) != null) {
            added = this.addItem(item);
        }
        return added;
    }

    /**
     * Stacks onto the first stored item that Item.sameName matches, adding one to its count in
     * header[2]. Otherwise the new item's own count goes up by one and it is stored under its
     * code. Unlike addBuff, there is no upper bound.
     */
    public final boolean addItem(final Item item) {
        final Enumeration keys = items.keys();
        while (keys.hasMoreElements()) {
            final String s;
            final Item stored;
            if (Item.sameName(stored = (Item) items.get(s = (String) keys.nextElement()), item)) {
                ++stored.header[2];
                return true;
            }
        }
        ++item.header[2];
        items.put(String.valueOf(item.getCode()), item);
        return true;
    }

    /**
     * Subtracts count from the stack, and a result of 0 or less removes the entry; a stack of 5
     * with a count of 2 leaves 3. Returns false for a negative id or for a code not in items.
     */
    public final boolean removeItem(final int id, final int count) {
        if (id < 0) {
            return false;
        }
        final Item item;
        if ((item = (Item) items.get(String.valueOf(id))) != null) {
            final int left = item.header[2] - count;
            if (left > 0) {
                item.header[2] = (short) left;
            } else {
                items.remove(String.valueOf(id));
            }
            return true;
        }
        return false;
    }

    /**
     * A null item gives false without a lookup.
     */
    public final boolean removeItemCount(final Item item, final int count) {
        return item != null && this.removeItem(item.getCode(), count);
    }

    /**
     * Compares the item with whatever is equipped in its slot. Kinds 0 to 3 use vars[29],
     * vars[25], vars[30] and vars[27], and kind 4 uses vars[28] when stat 8 is 1, otherwise
     * vars[26]. A new attribute of 12 against an equipped 8 gives 4.
     */
    public final short[] getItemDelta(final Item item) {
        int slot = -1;
        switch (item.getKind()) {
            case 0: {
                slot = 29;
                break;
            }
            case 1: {
                slot = 25;
                break;
            }
            case 2: {
                slot = 30;
                break;
            }
            case 3: {
                slot = 27;
                break;
            }
            case 4: {
                if (item.getStat(8) == 1) {
                    slot = 28;
                    break;
                }
                slot = 26;
                break;
            }
        }
        final short[] stats = item.getAttributes();
        final short[] copy = new short[stats.length];
        if (slot != -1) {
            final Item equipped;
            // With an empty slot, or a slot holding a code not in items, the item's own attribute
            // array is returned.
            if ((equipped = (Item) items.get(String.valueOf(vars[slot]))) == null) {
                return stats;
            }
            final short[] equippedStats = equipped.getAttributes();
            final short[] delta = new short[stats.length];
            // The loop runs over the equipped item's length and indexes stats with the same i, so
            // stats must be at least that long.
            for (int i = 0; i < equippedStats.length; ++i) {
                delta[i] = (short) (stats[i] - equippedStats[i]);
            }
            return delta;
        } else {
            // Kinds outside 0 to 4 return a copy of the attributes rather than a delta.
            System.arraycopy(stats, 0, copy, 0, stats.length);
            return copy;
        }
    }

    /**
     * Equips an item already stored in items: its code must be a key there, and vars[0] must be at
     * least the item's stat 2. Any item already in the slot is unequipped first so that its
     * attributes come off, then the new attributes are added through Item.attributeVars and
     * refreshStats runs.
     */
    public final boolean equipItem(final Item target) {
        if (target == null) {
            return false;
        }
        final short id = target.getCode();
        final Item item;
        if (vars[0] < (item = (Item) items.get(String.valueOf(id))).getStat(2)) {
            return false;
        }
        int slot = -1;
        switch (item.getKind()) {
            case 0: {
                slot = 29;
                break;
            }
            case 1: {
                slot = 25;
                break;
            }
            case 2: {
                slot = 30;
                break;
            }
            case 3: {
                slot = 27;
                break;
            }
            case 4: {
                if (item.getStat(8) == 1) {
                    slot = 28;
                    break;
                }
                slot = 26;
                break;
            }
        }
        if (slot == -1) {
            return false;
        }
        if (vars[slot] != -1) {
            unequip(vars[slot]);
        }
        vars[slot] = id;
        // Slot 25 also links through Hero.linkTo with vars[35], and unequip undoes this with
        // Hero.unlink.
        if (slot == 25) {
            Hero.linkTo(vars[35], this);
        }
        final short[] stats = item.getAttributes();
        for (int i = 0; i < stats.length; ++i) {
            if (stats[i] != 0) {
                if (Item.attributeVars[i] != -1) {
                    vars[Item.attributeVars[i]] += stats[i];
                }
            }
        }
        refreshStats();
        return true;
    }

    /**
     * Compares the code against all six slots, vars[25] to vars[30].
     */
    public final boolean isEquipped(final Item item) {
        return item.getCode() == vars[29] || item.getCode() == vars[26] || item.getCode() == vars[25] || item.getCode() == vars[28] || item.getCode() == vars[30] || item.getCode() == vars[27];
    }

    /**
     * Reverses equipItem: it unlinks for slot 25, clears the slot and subtracts each nonzero
     * attribute. Returns false when the code is not in items.
     */
    private boolean unequip(final int id) {
        final Item item;
        if ((item = (Item) items.get(String.valueOf(id))) == null) {
            return false;
        }
        int slot = -1;
        switch (item.getKind()) {
            case 0: {
                slot = 29;
                break;
            }
            case 1: {
                slot = 25;
                break;
            }
            case 2: {
                slot = 30;
                break;
            }
            case 3: {
                slot = 27;
                break;
            }
            case 4: {
                if (item.getStat(8) == 1) {
                    slot = 28;
                    break;
                }
                slot = 26;
                break;
            }
        }
        if (slot == 25) {
            Hero.unlink(vars[35]);
        }
        vars[slot] = -1;
        final short[] stats = item.getAttributes();
        for (int i = 0; i < stats.length; ++i) {
            if (stats[i] != 0) {
                if (Item.attributeVars[i] != -1) {
                    vars[Item.attributeVars[i]] -= stats[i];
                }
            }
        }
        this.refreshStats();
        return true;
    }

    public final boolean unequipItem(final Item item) {
        return item != null && this.unequip(item.getCode());
    }

    /**
     * Works like addItem, but a count stacked onto an existing entry is capped at 999.
     */
    public final boolean addBuff(final Item item) {
        final Enumeration keys = buffs.keys();
        while (keys.hasMoreElements()) {
            final String s;
            final Item stored;
            if (Item.sameName(stored = (Item) buffs.get(s = (String) keys.nextElement()), item)) {
                ++stored.header[2];
                if (stored.header[2] > 999) {
                    stored.header[2] = 999;
                }
                return true;
            }
        }
        ++item.header[2];
        buffs.put(String.valueOf(item.getCode()), item);
        return true;
    }

    /**
     * Uses one charge of the buff: its nonzero attributes are added to vars through
     * Item.attributeVars, and the entry is removed once its count reaches 0. Returns false when
     * the buff is missing or its count is already 0 or less.
     */
    public final boolean removeBuff(final Item target) {
        final short id = target.getCode();
        final Item buff;
        if ((buff = (Item) buffs.get(String.valueOf(id))) != null && buff.header[2] > 0) {
            --buff.header[2];
            final short[] stats = buff.getAttributes();
            for (int i = 0; i < stats.length; ++i) {
                if (stats[i] != 0) {
                    if (Item.attributeVars[i] != -1) {
                        vars[Item.attributeVars[i]] += stats[i];
                    }
                }
            }
            refreshStats();
            if (buff.header[2] <= 0) {
                buffs.remove(String.valueOf(id));
            }
            return true;
        }
        return false;
    }

    /**
     * Subtracts count without applying the buff; a result of 0 or less is written and the entry
     * removed, so 3 minus 5 removes it. Returns false when the id is not in buffs.
     */
    public final boolean reduceBuff(final int id, final int count) {
        final Item buff;
        if ((buff = (Item) buffs.get(String.valueOf(id))) == null) {
            return false;
        }
        final int left = buff.header[2] - count;
        if (left > 0) {
            buff.header[2] = (short) left;
        } else {
            buff.header[2] = (short) left;
            buffs.remove(String.valueOf(id));
        }
        return true;
    }

    public final boolean reduceBuffBy(final Item item, final int count) {
        return this.reduceBuff(item.getCode(), count);
    }

    /**
     * The clone's cleanupSelf runs before this hero's own.
     */
    public final void cleanupSelf() {
        if (clone != null) {
            clone.cleanupSelf();
        }
        super.cleanupSelf();
    }

    /**
     * Inventory keyed by the decimal string of each item's code; each Item holds its stack count
     * in header[2].
     */
    public Hashtable items;
    /**
     * Same layout as items, used for buffs; save writes only their headers.
     */
    public Hashtable buffs;
    /**
     * Static, so every Hero2 shares it, clones included; while set it blocks a second clone.
     */
    public static boolean cloneActive;
    public Hero2 clone;
    /**
     * Up to 10 actor indexes gathered by updateAi action 12, with -1 for an empty entry.
     */
    private int[] targets;
    private int firstTarget;
    /**
     * Counts ticks for the 12-tick step in updateMovement, and is saved and loaded.
     */
    private int tickCount;
    /**
     * -1 means no command. updateMovement fills it from input, and updateAi, checkCondition,
     * handleMove and updateCombat act on it.
     */
    private short nextAction;
    private short nextFacing;
    private boolean showLevelUp;
    private short[] levelUpEffect;
    /**
     * Static, written by save and restored by load. While true, updateAnimation keeps the current
     * animation and attack starts are refused.
     */
    private static boolean frozen;
    public static boolean doubleExp;
    /**
     * Two-entry frame state that Sprite2.advanceFrame updates in place for the effect in vars[40].
     */
    private short[] skillEffect;
    public static boolean hitFlag;
    public static int comboTimer;
    private boolean rewardPending;
    private boolean reverseSkills;
    /**
     * Amounts added on entry into form 17 and subtracted again by setRecalled.
     */
    public static int bonusAttack;
    public static int bonusDefence;
    public static int bonusCritical;
    private boolean pendingAttack;
    boolean bonusReady;
    private static final short[] statIndexes;
    private short[] slots;
    /**
     * Keys polled for skills, where entry k pairs with slotBinds[k]; both hold 64.
     */
    private static int[] skillKeys;
    private static int[] savedSlots;
    /**
     * Skill index bound to each slot, or -1 when unbound; draw and the key loop in updateMovement
     * read it.
     */
    private static int[] slotBinds;
    private static short[][] slotRects;
    /**
     * Static copy of the last attacker's subState, set in takeMeleeHit and read by startRecover.
     */
    private static byte hitMode;
    /**
     * Remaining ticks for each skill index, set by useSkill.
     */
    private int[] cooldowns;

    static {
        Hero2.frozen = false;
        Hero2.doubleExp = false;
        Hero2.hitFlag = false;
        Hero2.comboTimer = 0;
        Hero2.bonusAttack = 0;
        Hero2.bonusDefence = 0;
        Hero2.bonusCritical = 0;
        statIndexes = new short[]{-1, -1, 5, -1, -1, 8, 9, -1, -1, 33, -1, 23};
        Hero2.skillKeys = new int[]{64, 64};
        Hero2.savedSlots = new int[4];
        // Slot 0 binds skill 0 and slot 1 binds skill 1, matching the two entries of cooldowns.
        Hero2.slotBinds = new int[]{0, 1};
        int[][] table = {{-1, 1, 1, 0}, {1, 2, 3, 3}};
        Hero2.hitMode = 0;
        Hero2.cloneActive = false;
    }

    /**
     * Sets up the per-instance tables and arrays: slots has 15 entries, cooldowns 2 and targets
     * 10, and bonusReady starts true so that activate can use one bonus.
     */
    public Hero2() {
        this.items = new Hashtable();
        this.buffs = new Hashtable();
        this.clone = null;
        this.rewardPending = false;
        this.pendingAttack = false;
        this.bonusReady = true;
        this.slots = new short[15];
        this.cooldowns = new int[2];
        this.skillEffect = new short[2];
        this.levelUpEffect = new short[2];
        this.reverseSkills = false;
        this.targets = new int[10];
        this.firstTarget = -1;
    }
}
