import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class Hero2 extends Actor {

    /**
     * values[11] is clamped to 0..999999; this method never fails.
     */
    public final boolean addCapped(int i) {
        final Hero2 hero = this;
        final int v = hero.values[11];
        int newValue = v + i;
        if (newValue > 999999) {
            newValue = 999999;
        } else if (newValue < 0) {
            newValue = 0;
        }
        hero.values[11] = newValue;
        return true;
    }

    public final void initState() {
        // initState replaces the whole values array, so any stats set earlier are lost. setLevel
        // must run after the base stats are copied in.
        values = new int[55];
        values[2] = attrs[16];
        values[34] = attrs[19];
        attrs[15] = attrs[15];
        values[10] = 0;
        values[3] = attrs[17];
        values[21] = attrs[18];
        values[29] = -1;
        values[26] = (values[27] = (values[30] = -1));
        values[25] = (values[28] = -1);
        values[31] = 0;
        values[32] = -2;

        values[33] = 0;
        values[38] = 100;
        values[12] = (values[13] = (values[14] = 0));
        values[18] = (values[19] = (values[20] = 0));
        values[15] = (values[16] = (values[17] = 0));
        values[41] = 100;
        values[42] = 100;

        values[48] = (values[46] = 3);
        values[42] = 100;
        // initial=true skips subtracting the previous level, because values[0] is still 0 at this
        // point.
        setLevel((short) 1, true);
        int i = 0;

        final Hero2 _this = this;
        while (i < _this.slots.length) {
            _this.slots[i] = -1;
            ++i;
        }
        values[35] = attrs[20];
        values[36] = 0;
        values[37] = 15;
        values[40] = -1;
    }

    public final void setEffectId(final int id) {
        values[40] = id;
    }

    public final void draw(final Graphics graphics, final int x, final int y) {
        if (clone != null) {
            final Hero2 hero2 = clone;
            final int cloneX = clone.attrs[8] - Camera.getViewX();
            final int cloneY = clone.attrs[9] - Camera.getViewY();
            hero2.draw(graphics, cloneX, cloneY);
        }
        if (values[40] >= 0) {
            final Sprite sprite = Game.sprites[1];
            sprite.getFrame((short) values[40], skillEffect);
            if (skillEffect[0] == 0 && skillEffect[1] == 0) {
                values[40] = -1;
            } else {
                sprite.drawFrame(graphics, values[40], skillEffect[0], x, y, false);
            }
        }
        super.draw(graphics, x, y);
        if (showLevelUp) {
            final Sprite s = Game.sprites[1];
            s.getFrame((short) 50, levelUpEffect);
            if (levelUpEffect[0] == 0 && levelUpEffect[1] == 0) {
                showLevelUp = false;
                return;
            }
            s.drawFrame(graphics, 50, levelUpEffect[0], x, y, false);
        }
    }

    /**
     * values[24] is clamped to 0..999999 in the same way as addCapped.
     */
    public final boolean addExp(final int i) {
        final Hero2 hero = this;
        final int v = hero.values[24];
        int newValue = v + i;
        if (newValue > 999999) {
            newValue = 999999;
        } else if (newValue < 0) {
            newValue = 0;
        }
        hero.values[24] = newValue;
        return true;
    }

    public final int getExp() {
        return values[24];
    }

    public final boolean takeHit(final Actor enemy) {
        // In form 5 with subState 5 to 8, the hero ignores hits entirely.
        if (attrs[3] == 5 && (subState == 5 || subState == 6 || subState == 7 || subState == 8)) {
            return false;
        }
        switch (attrs[3]) {
            case 0:
            case 1:
            case 3:
            case 5:
            case 9:
            case 12:
            case 13:
            case 14: {
                // When bit 0x1000 of attrs[2] is set, no damage is taken and no reaction plays.
                // values[41] is still raised and the hit still counts as landed.
                if ((attrs[2] & 0x1000) != 0x1000) {
                    final int calcCost = calcCost(enemy.values[8], values[9]);
                    if (calcCost > 0) {
                        showMessage(0, "$" + String.valueOf(-calcCost));
                    }
                    if (hasFlag(128)) {
                        setAction((short) 8);
                    } else {
                        targetDir = enemy.attrs[15];
                        _mode = (byte) enemy.getSubState();
                        applyHit(enemy, _mode);
                        setAction((short) 6);
                    }
                }
                values[41] += 2;
                // values[41] rises by 2 per hit received and is capped at values[42].
                values[41] = Math.min(values[41], values[42]);
                shiftY(5);
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public final boolean canAttackWith(final Projectile projectile) {
        return (attrs[3] == 0 || attrs[3] == 12 || attrs[3] == 1 || attrs[3] == 13 || attrs[3] == 14 || attrs[3] == 9 || attrs[3] == 3 || attrs[3] == 5) && super.canAttackWith(projectile);
    }

    public final void setAction(short action) {
        // While reversed, the idle, move and dash actions map to 12, 13 and 14, which have their
        // own handling in update.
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
        super.setAction(action);
        // Any change of action drops a queued combo step and marks the state dirty.
        pendingAttack = false;
        dirty = true;
    }

    public final void updateFrame() {
        byte b = 0;
        switch (attrs[3]) {
            case 5: {
                b = subState;
                break;
            }
            case 6: {
                b = subFrame;
                break;
            }
            case 15: {
                b = 0;
                break;
            }
        }
        if (!Hero2.frozen) {
            // The index is (column << 2) + facing, so each row holds four facings per column; form
            // 5 uses subState as the column (up to 9 columns, 36 entries), form 6 uses subFrame,
            // and every other form uses column 0. A form whose row is empty would throw here.
            super.setFrame(Hero2.FRAME_INDEX[attrs[3]][(b << 2) + attrs[15]]);
        }
    }

    private static short[][] FRAME_INDEX;

    static {
        // Rows are indexed by the form in attrs[3]; forms 10 to 15 have no frames of their own, so
        // updateFrame must not run while one of them is current.
        FRAME_INDEX = new short[][]{{0, 0, 1, 2}, {3, 3, 4, 5}, {0, 0, 1, 2}, {0, 0, 1, 2}, {3, 3, 4, 5}, {9, 9, 10, 11, 12, 12, 13, 14, 15, 15, 16, 17, 18, 18, 19, 20, 21, 21, 22, 23, 24, 24, 25, 26, 27, 27, 28, 29, 33, 33, 33, 33, 30, 30, 31, 32}, {34, 34, 35, 36, 37, 37, 38, 39}, {0, 0, 1, 2}, {43, 43, 44, 45}, {6, 6, 7, 8}, new short[0], new short[0], new short[0], new short[0], new short[0], new short[0], {40, 40, 41, 42}, {79, 79, 79, 79}};
    }

    /**
     * The clone is updated before the finished check, so it keeps running even after the hero
     * stops.
     */
    public final boolean update() {

        if (clone != null) {
            clone.update();
        }
        if (finished) {
            return true;
        }
        if (Hero2.comboTimer > 0) {
            --Hero2.comboTimer;
        } else {
            Hero2.hitFlag = false;
        }
        for (int i = 0; i < cooldowns.length; ++i) {
            if (cooldowns[i] > 0) {
                --cooldowns[i];
            }
        }
        if (!hasFlag(128) && !hasFlag(256)) {
            final Hero2 _this = this;
            ++_this.tickCount;
            // The drift in values[31] and values[32] is applied once every 12 ticks, not every
            // frame.
            if (_this.tickCount % 12 == 0) {
                _this.shiftX(_this.values[31]);
                _this.shiftY(_this.values[32]);
            }
            this.nextAction = -1;
            if ((this.attrs[2] & 0x2000) != 0x2000 && !flagSet[2]) {

                final Hero2 _this2 = this;
                this.nextAction = -1;
                _this2.actionTarget = -1;
                final Hero2 hero2 = _this2;
                // a pressed skill key selects the skill of the current form
                int k = 0;
                int skill;
                while (true) {
                    if (k >= Hero2.cooldownLimits.length) {
                        skill = -1;
                        break;
                    }
                    if (Input.isPressed(Hero2.cooldownLimits[k]) && Hero2.slotBinds[k] >= 0) {
                        // Both keys resolve to the same skill index: 0 while attrs[6] is 2,
                        // otherwise 1. k only decides whether some bound key was pressed.
                        skill = (hero2.isCloned() ? 0 : 1);
                        break;
                    }
                    ++k;
                }
                final Hero2 _this3 = _this2;
                switch (_this3.attrs[3]) {
                    case 0:
                    case 12:
                        if (Input.isPressed(32)) {
                            if (Game.counters[67] > 0) {
                                _this3.nextAction = 12;
                                _this3.actionTarget = _this3.attrs[15];
                                break;
                            }
                            break;
                        } else if (Input.isPressed(256)) {
                            if (Game.counters[67] > 0) {
                                _this3.nextAction = 13;
                                _this3.actionTarget = _this3.attrs[15];
                                break;
                            }
                            break;
                        } else if (Input.isPressed(512)) {
                            if (Game.counters[67] > 0) {
                                _this3.nextAction = 14;
                                _this3.actionTarget = _this3.attrs[15];
                                break;
                            }
                            break;
                        } else if (Input.isPressed(1024)) {
                            _this3.nextAction = 11;
                            _this3.actionTarget = _this3.attrs[15];
                            break;
                        } else if (Input.isPressed(16384) || Input.isHeld(16384)) {
                            _this3.nextAction = 3;
                            _this3.actionTarget = _this3.attrs[15];
                            break;
                        } else if (Input.isDoubleTapped(1)) {
                            _this3.nextAction = 2;
                            _this3.actionTarget = 2;
                            break;
                        } else if (Input.isDoubleTapped(2)) {
                            _this3.nextAction = 2;
                            _this3.actionTarget = 3;
                            break;
                        } else if (Input.isDoubleTapped(4)) {
                            _this3.nextAction = 2;
                            _this3.actionTarget = 0;
                            break;
                        } else if (Input.isDoubleTapped(8)) {
                            _this3.nextAction = 2;
                            _this3.actionTarget = 1;
                            break;
                        } else {
                            if (Input.isHeld(1)) {
                                if (_this3.attrs[3] == 12) {
                                    _this3.nextAction = 2;
                                    _this3.actionTarget = 2;
                                } else {
                                    _this3.nextAction = 1;
                                    _this3.actionTarget = 2;
                                }
                                break;
                            }
                            if (Input.isHeld(2)) {
                                if (_this3.attrs[3] == 12) {
                                    _this3.nextAction = 2;
                                    _this3.actionTarget = 3;
                                } else {
                                    _this3.nextAction = 1;
                                    _this3.actionTarget = 3;
                                }
                                break;
                            }
                            if (Input.isHeld(4)) {
                                if (_this3.attrs[3] == 12) {
                                    _this3.nextAction = 2;
                                    _this3.actionTarget = 0;
                                } else {
                                    _this3.nextAction = 1;
                                    _this3.actionTarget = 0;
                                }
                                break;
                            }
                            if (Input.isHeld(8)) {
                                if (_this3.attrs[3] == 12) {
                                    _this3.nextAction = 2;
                                    _this3.actionTarget = 1;
                                } else {
                                    _this3.nextAction = 1;
                                    _this3.actionTarget = 1;
                                }
                                break;
                            }
                            if (Input.isPressed(1)) {
                                _this3.actionTarget = 2;
                                break;
                            }
                            if (Input.isPressed(2)) {
                                _this3.actionTarget = 3;
                                break;
                            }
                            if (Input.isPressed(4)) {
                                _this3.actionTarget = 0;
                                break;
                            }
                            if (Input.isPressed(8)) {
                                _this3.actionTarget = 1;
                                break;
                            }
                            if (skill >= 0) {
                                _this3.useSkill(skill);
                                break;
                            }
                            break;
                        }
                    case 1:
                    case 13:
                        if (Input.isPressed(128) || Input.isPressed(16384)) {
                            _this3.nextAction = 3;
                            _this3.actionTarget = _this3.attrs[15];
                            break;
                        } else if (Input.isHeld(1)) {
                            _this3.nextAction = 1;
                            _this3.actionTarget = 2;
                            break;
                        } else if (Input.isHeld(2)) {
                            _this3.nextAction = 1;
                            _this3.actionTarget = 3;
                            break;
                        } else if (Input.isHeld(4)) {
                            _this3.nextAction = 1;
                            _this3.actionTarget = 0;
                            break;
                        } else if (Input.isHeld(8)) {
                            _this3.nextAction = 1;
                            _this3.actionTarget = 1;
                            break;
                        } else if (skill >= 0) {
                            _this3.useSkill(skill);
                        }
                        break;
                    case 5:
                        if (Input.isHeld(16384) || Input.isPressed(16384)) {
                            if (_this3.subState == 0 || _this3.subState == 1 || _this3.subState == 2 || _this3.subState == 3) {
                                _this3.nextAction = 4;
                                _this3.actionTarget = _this3.attrs[15];
                            }
                        }
                        if (_this3.subState == 0 || _this3.subState == 1 || _this3.subState == 2 || _this3.subState == 3 || _this3.subState == 4) {
                            if (Input.isPressed(1)) {
                                _this3.actionTarget = 2;
                            } else if (Input.isPressed(2)) {
                                _this3.actionTarget = 3;
                            } else if (Input.isPressed(8)) {
                                _this3.actionTarget = 1;
                            } else if (Input.isPressed(4)) {
                                _this3.actionTarget = 0;
                            } else if (skill >= 0) {
                                _this3.useSkill(skill);
                            }
                            if (_this3.attrs[15] != _this3.actionTarget && _this3.actionTarget != -1) {
                                // turning must not disturb the current offsets
                                final short savedOffset1 = _this3.offsets[1];
                                final short savedOffset0 = _this3.offsets[0];
                                _this3.setDirection(_this3.actionTarget);
                                _this3.offsets[1] = savedOffset1;
                                _this3.offsets[0] = savedOffset0;
                                break;
                            }
                            break;
                        } else {
                            break;
                        }
                    default:
                        break;
                }
                if (Input.isPressed(16)) {
                    // Game.phase alternates between 0 and 1 on each press.
                    if (++Game.phase > 1) {
                        Game.phase = 0;
                    }
                    switch (Game.phase) {
                        case 0: {
                            Game.toggled = false;
                            break;
                        }
                        case 1: {
                            Game.toggled = false;
                            break;
                        }
                    }
                }
            }
            final Hero2 _this4 = this;
            // The doubled state ends automatically once values[6] runs out.
            if (attrs[6] == 2 && _this4.values[6] <= 0) {
                _this4.setRecalled(true);
            }
        }
        if (super.update()) {
            return true;
        }
        final Hero2 _this5 = this;
        switch (_this5.attrs[3]) {
            case 16: {
                if (_this5.isTimeUp()) {
                    _this5.setAction((short) 0);
                    break;
                }
                break;
            }
            case 10: {
                if (_this5.isTimeUp()) {
                    _this5.reverseSkills = true;
                    _this5.setAction((short) 0);
                }
                return true;
            }
            case 11: {
                if (_this5.isTimeUp()) {
                    _this5.reverseSkills = false;
                    _this5.setAction((short) 0);
                }
                return true;
            }
            case 17: {
                if (_this5.isTimeUp()) {
                    _this5.attrs[6] = 2;
                    // The current stat values are stored as offsets and then added, which doubles
                    // the three stats while attrs[6] is 2. setRecalled subtracts the same offsets,
                    // so the statics must not change between the two calls.
                    Hero2.offsetX = _this5.values[8];
                    Hero2.offsetY = _this5.values[9];
                    Hero2.offsetZ = _this5.values[33];
                    _this5.values[8] += Hero2.offsetX;
                    _this5.values[9] += Hero2.offsetY;
                    _this5.values[33] += Hero2.offsetZ;
                    _this5.setAction((short) 0);
                    break;
                }
                break;
            }
            case 12: {
                _this5.handleAction();
                return true;
            }
            case 13: {
                _this5.handleIdle();
                break;
            }
            case 14: {
                _this5.handleMove();
                break;
            }
            case 9: {
                _this5.handleMove();
                return true;
            }
        }
        return false;
    }

    public final void handleAction() {
        if (actionTarget != -1 && attrs[15] != actionTarget) {
            setDirection(actionTarget);
        }
        // While frozen, only moving (1) and the normal attack (3) are accepted.
        if (frozen && nextAction != 1 && nextAction != 3) {
            nextAction = -1;
        }
        switch (nextAction) {
            case 1:
                setAction((short) 1);
                return;
            case 2:
                setAction((short) 9);
                return;
            case 3:
                if (!hasFlag(16384)) {
                    if (!frozen) {
                        subState = 0;
                        setAction((short) 5);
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
                        setAction((short) 5);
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
                        setAction((short) 5);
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
                        setAction((short) 5);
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
                        setAction((short) 5);
                        return;
                    }
                    return;
                } else {
                    return;
                }
            case 11: {
                final Hero2 _this = this;
                if (_this.hasFlag(32768)) {
                    return;
                }
                // Form 17 costs at least 60 of values[6]. It starts only when attrs[6] is 1, which
                // resets values[41]; otherwise the hero returns to idle.
                if (_this.values[6] >= 60) {
                    if (_this.attrs[6] == 1) {
                        final Hero2 _this2 = _this;
                        _this.values[41] = 0;
                        _this2.setAction((short) 17);
                        return;
                    }
                    _this.setAction((short) 0);
                    return;
                } else {
                    if (!_this.hasFlag(32768) && _this.values[6] < 60) {
                        _this.showMessage(0, "怒气不足");
                        return;
                    }
                    return;
                }
            }
            case 12: {
                // Only one clone can exist at a time, tracked by the static cloneActive flag.
                if (!Hero2.cloneActive) {
                    final Hero2 _this = this;
                    for (int i = 0; i < _this.targets.length; ++i) {
                        _this.targets[i] = -1;
                    }

                    final Hero2 _this2 = _this;
                    final short dir = Actor.dirToIndex(_this.attrs[15]);
                    // collect the targets in front of the hero
                    for (int j = 0; j < Game.matchCount; ++j) {
                        if (Game.actors[Game.matchIndex[j]] != null && Game.actors[Game.matchIndex[j]].hasFlag(16) && Game.actors[Game.matchIndex[j]].hasFlag(8) && Game.actors[Game.matchIndex[j]].isSet(2) && !Game.actors[Game.matchIndex[j]].isSet(4) && Util.inRange(dir, _this.attrs[8], _this.attrs[9], 128, 150, Game.actors[Game.matchIndex[j]].attrs[8], Game.actors[Game.matchIndex[j]].attrs[9])) {
                            final short index = Game.matchIndex[j];

                            final Hero2 _this3 = _this2;
                            // Targets beyond the capacity of the targets array (10) are dropped.
                            for (int k = 0; k < _this3.targets.length; ++k) {
                                if (_this3.targets[k] == -1) {
                                    _this3.targets[k] = index;
                                    break;
                                }
                            }
                        }
                    }
                    final Hero2 _this4 = _this2;
                    // Only the first collected target is used; the other targets are recorded but
                    // not read here.
                    if (_this2.targets[0] == -1) {
                        _this4.firstTarget = -1;
                    } else {
                        _this4.firstTarget = _this4.targets[0];
                    }
                    if (firstTarget != -1) {
                        Hero2.cloneActive = true;
                        final short[] copyP = new short[_this4.attrs.length];
                        final int[] copyQ = new int[_this4.values.length];
                        System.arraycopy(_this4.attrs, 0, copyP, 0, copyP.length);
                        System.arraycopy(_this4.values, 0, copyQ, 0, copyQ.length);
                        _this4.clone = new Hero2();
                        _this4.clone.restoreState(copyP);
                        // The clone gets the hero's arrays copied after restoreState, so it starts
                        // with the same state and then moves to the target's position.
                        System.arraycopy(_this4.attrs, 0, _this4.clone.attrs, 0, _this4.attrs.length);
                        System.arraycopy(_this4.values, 0, _this4.clone.values, 0, _this4.values.length);
                        _this4.clone.attrs[8] = Game.actors[firstTarget].attrs[8];
                        _this4.clone.attrs[9] = Game.actors[firstTarget].attrs[9];
                        Game.actors[firstTarget].setFlag(128);
                        Game.actors[firstTarget].setAction((short) 8);
                        Game.actors[firstTarget].spawnFlag = true;
                        return;
                    }
                    return;
                }
                return;
            }
            case 13: {
                final Hero2 _this = this;
                Hero2.cloneActive = false;
                _this.clone = null;
                return;
            }
            case 14: {
                final Hero2 _this = this;
                Hero2.cloneActive = false;
                if (_this.clone != null) {
                    // The hero moves to the clone's position before the clone is discarded. Form
                    // 13 discards the clone without moving.
                    _this.attrs[8] = _this.clone.attrs[8];
                    _this.attrs[9] = _this.clone.attrs[9];
                    Hero2.cloneActive = false;
                    _this.clone = null;
                    return;
                }
                return;
            }
            default:
        }
    }

    private boolean isCloned() {
        if (attrs[6] == 2) {
            return true;
        }
        return false;
    }

    public final void setRecalled(final boolean b) {
        // Forms 3 and 4 ignore the recall, so the doubled stats stay until a later call made
        // outside those forms.
        if (attrs[3] != 4 && attrs[3] != 3) {
            if (!b) {
                return;
            }
            attrs[6] = 1;
            // This undoes the doubling applied on entry into form 17. It relies on offsetX,
            // offsetY and offsetZ still holding the amounts that were added.
            values[8] -= Hero2.offsetX;
            values[9] -= Hero2.offsetY;
            values[33] -= Hero2.offsetZ;
            this.setAction((short) 0);
        }
    }

    public final void handleIdle() {
        switch (nextAction) {
            case -1: {
                this.setAction((short) 0);
                break;
            }
            case 3: {
                if (!hasFlag(16384)) {
                    subState = 0;
                    this.setAction((short) 5);
                    break;
                }
                break;
            }
        }
        if (attrs[3] != 1 && attrs[3] != 13) {
            return;
        }
        if (actionTarget != -1 && attrs[15] != actionTarget) {
            setDirection(actionTarget);
        }
        this.turnTo(attrs[15]);
    }

    private void handleMove() {

        ++timer;
        switch (nextAction) {
            case 3: {
                if (!hasFlag(16384)) {
                    subState = 0;
                    setAction((short) 5);
                    break;
                }
                break;
            }
        }
        if (actionTarget != -1 && attrs[15] != actionTarget) {
            setDirection(actionTarget);
        }
        if (nextAction == -1 && isTimeUp()) {
            setAction((short) 0);
        }
        if (isActing()) {
            final int calculateNextFrame = computeFrame();
            // values[2] is swapped temporarily so that turnTo uses the computed frame, then it is
            // restored.
            final int savedValue = values[2];
            values[2] = calculateNextFrame;
            turnTo(attrs[15]);
            values[2] = savedValue;
            if (isLooping()) {
                dirty = attackNearby();
            }
        }
    }

    public final void cleanup() {
        this.updateLogic();
    }

    public final void updateAnim() {
        ++timer;
        if (frozen) {
            nextAction = -1;
        }
        // Input action 4 queues the next combo step, but only on maps where attacking is allowed.
        if (nextAction == 4 && !hasFlag(16384)) {
            pendingAttack = true;
        }
        switch (nextAction) {
            case 5: {
                if (!hasFlag(16384) && !frozen) {
                    subState = 5;
                    setAction((short) 5);
                    return;
                }
                break;
            }
            case 6: {
                if (!hasFlag(16384) && !frozen) {
                    subState = 6;
                    setAction((short) 5);
                    return;
                }
                break;
            }
            case 7: {
                if (!hasFlag(16384) && !frozen) {
                    subState = 7;
                    setAction((short) 5);
                    return;
                }
                break;
            }
            case 10: {
                if (!hasFlag(16384) && !frozen) {
                    subState = 8;
                    setAction((short) 5);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (!dirty && getSpeed() > 0) {
            offsets[1] += getSpeed();
        }
        if (isActing()) {
            advanceFrame();
            if (isLooping()) {
                dirty = attackNearby();
            }
        }
        if (attrs[3] != 5) {
            return;
        }
        if (attrs[6] == 2) {
            pendingAttack = false;
        }
        // While a follow-up attack is pending, each finished step moves to the next subState.
        // Without one, the attack ends and the hero returns to idle. Clone mode (attrs[6]==2)
        // cancels any chain.
        if (pendingAttack) {
            if (isTimeUp()) {
                ++subState;
                setAction((short) 5);
            }
        } else if (isTimeUp()) {
            dirty = true;
            setAction((short) 0);
        }
        super.updateAnim();
    }

    public final void handleSkill() {
        switch (_mode) {
            case 2: {
                handleSpecial();
                break;
            }
            default: {
                handleIdleFrame();
                break;
            }
        }
        if (isTimeUp()) {
            if (subFrame == 0) {
                setAction((short) 0);
            } else {
                setAction((short) 16);
            }
            // Both counters are cleared together, so the next reaction starts fresh.
            subFrame = (subState = 0);
        }
    }

    public final void useCharge() {
        clearFlag(128);
        if (isTimeUp()) {
            // The companion bonus is used once per ready state, and each use takes one point from
            // moveSpeed. Once moveSpeed reaches 0, flag 128 is kept.
            if (Companion.moveSpeed > 0 && values[25] != -1 && bonusReady) {
                --Companion.moveSpeed;
                Companion.attackQueued = true;
                bonusReady = false;
                setFlagState(true);
            } else if (Companion.moveSpeed <= 0) {
                setFlag(128);
            }
        }
    }

    public final int checkLevelUp() {
        short n = -1;
        // This can loop several times when a single gain covers more than one threshold. If
        // values[23] is zero or negative the loop stops at once, so an unset threshold never spins
        // forever.
        while (values[10] >= values[23] && values[23] > 0) {
            values[10] -= values[23];
            // The level is re-read after each setLevel, so repeated passes step up by one level
            // each time. At level 45 n is not incremented, and setLevel(45) again re-applies the
            // same growth.
            n = (short) values[0];
            if (n < 45) {
                showMessage(0, "升至" + String.valueOf(++n) + "级");
                showLevelUp = true;
            } else {
                showMessage(0, "已升至最高45等级");
            }
            this.setLevel(n, false);
            showLevelUp = true;
            // The 168 added here bypasses the clamp used in addExp.
            values[24] += 168;
        }
        // The return value is -1 when no threshold was crossed; otherwise it is the last level
        // passed to setLevel.
        return n;
    }

    public final void setLevel(final short level, final boolean initial) {
        // The growth polynomial is zero-based: level 1 uses newLevel 0, which gives only c0/100.
        final short newLevel = (short) (level - 1);
        // stats grow as a cubic polynomial of the level; remove the old level's share first
        if (!initial) {
            for (int i = 0; i < Hero2.statIndexes.length; ++i) {
                if (Hero2.statIndexes[i] != -1) {
                    final int oldLevel = values[0] - 1;
                    final short c3 = StatTable.growth[0][i][0];
                    final short c2 = StatTable.growth[0][i][1];
                    final short c1 = StatTable.growth[0][i][2];
                    final short c0 = StatTable.growth[0][i][3];
                    int delta;
                    // Integer division by 100 is applied to each term separately, so the sum can
                    // be a few points below the exact value. For example, with c3=1, c2=0, c1=150,
                    // c0=250 at oldLevel 4, the sum is 64/100 + 600/100 + 250/100 = 0 + 6 + 2 = 8.
                    if ((delta = c3 * oldLevel * oldLevel * oldLevel / 100 + c2 * oldLevel * oldLevel / 100 + c1 * oldLevel / 100 + c0 / 100) > 32767) {
                        delta = 32767;
                    }
                    values[Hero2.statIndexes[i]] -= delta;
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
                if ((delta = c3 * newLevel * newLevel * newLevel / 100 + c2 * newLevel * newLevel / 100 + c1 * newLevel / 100 + c0 / 100) > 32767) {
                    delta = 32767;
                }
                values[Hero2.statIndexes[j]] += delta;
            }
        }
        values[4] = values[5];
        values[7] = 100;
        values[6] = 100;
        // values[0] stores the level one-based, so the next call's oldLevel = values[0] - 1
        // matches the newLevel used here.
        values[0] = newLevel + 1;
    }

    private boolean attackNearby() {
        boolean b = false;
        final short[] attackBox = getAttackBox();
        for (int i = 0; i < Game.actorCount; ++i) {
            final Actor actor;
            if ((actor = Game.actors[Game.actorOrder[i]]) != null && actor.hasFlag(8) && (Game.typeFlags[actor.attrs[0]] & 0x1) == 0x1 && !actor.hasFlag(128) && !actor.hasFlag(256)) {
                final short[] hitBox = actor.getHitBox();
                // Targets with a zero-width or zero-height hit box are skipped before the overlap
                // test. The target's takeHit is called last, so it only runs once every other
                // check has passed.
                if ((hitBox[0] != hitBox[2] && hitBox[1] != hitBox[3]) && Util.overlaps(attackBox, hitBox) && Util.inView(actor.getCenterX(), actor.getCenterY(), Camera.viewRect) && actor.takeHit(this)) {
                    b = true;
                    if (actor instanceof Enemy) {
                        actor.setKnockback(Util.pushVector(attackBox, hitBox));
                    }
                    if (actor.hasFlag(128)) {
                        shiftY(10);
                        // A hit that puts the target into flag 128 gains 8 for values[41], again
                        // capped at values[42].
                        values[41] += 8;
                        values[41] = Math.min(values[41], values[42]);
                    }
                }
            }
        }
        return b;
    }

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
        // Only skill indexes 0 to 4 pass this check; any higher index is refused.
        if (skill / 5 != 0) {
            showMessage(-1, "当前不能使用这个技能");
            return;
        }
        if (values[6] < Skills.getCost((byte) skill)) {
            showMessage(0, "怒气不足");
            return;
        }
        // The cooldown is given in seconds and converted to frames. For example, a parameter of 3
        // with a frameTime of 50 ms gives 3 * (1000/50) = 60 frames; frameTime must be nonzero and
        // at most 1000.
        cooldown = (short) (Skills.getParam((byte) skill, 12) * (1000L / Game.frameTime));
        actionTarget = attrs[15];
        switch (skill) {
            case 0: {
                nextAction = 5;
                values[6] -= Skills.getCost((byte) skill);
                break;
            }
            case 1: {
                nextAction = 6;
                values[6] -= Skills.getCost((byte) skill);
                break;
            }
            case 2: {
                nextAction = 7;
                values[6] -= Skills.getCost((byte) skill);
                break;
            }
            case 3: {
                // Skill 3 redirects facing 1 to facing 3 before the action starts.
                if (attrs[15] == 1) {
                    actionTarget = 3;
                }
                nextAction = 10;
                values[6] -= Skills.getCost((byte) skill);
                break;
            }
        }
        cooldowns[skill] = cooldown;
    }

    public final void gainExp(final Actor actor) {
        int gained = actor.values[10];
        if (Hero2.doubleExp) {
            gained *= 2;
        }
        values[10] += gained;
        this.checkLevelUp();
    }

    public final void save(final DataOutputStream dataOutputStream) throws IOException {
        Util.writeShorts(attrs, dataOutputStream);
        Util.writeInts(values, dataOutputStream);
        dataOutputStream.writeInt(tickCount);
        // The item and buff tables are written from Game.hero, not from this instance, so this
        // method should only be called on that hero. Hashtable order is not fixed, so the saved
        // order may differ between runs.
        final Enumeration elements = Game.hero.items.keys();
        dataOutputStream.writeInt(Game.hero.items.size());
        while (elements.hasMoreElements()) {
            final Item item = (Item) Game.hero.items.get(elements.nextElement());
            Util.writeShorts(item.data, dataOutputStream);
            Util.writeShorts(item.extra, dataOutputStream);
        }
        final Enumeration elements2 = Game.hero.buffs.keys();
        dataOutputStream.writeInt(Game.hero.buffs.size());
        while (elements2.hasMoreElements()) {
            final Item item2 = (Item) Game.hero.buffs.get(elements2.nextElement());
            Util.writeShorts(item2.data, dataOutputStream);
        }
        if (extraData != null) {
            dataOutputStream.writeByte(1);
            Util.writeShorts(extraData, dataOutputStream);
        } else {
            // The byte here must stay negative so that load treats the extra data as absent.
            dataOutputStream.writeByte(-1);
        }
        Util.writeBytes(Skills.data, dataOutputStream);
        dataOutputStream.writeBoolean(Hero2.frozen);
    }

    public final void load(final DataInputStream dataInputStream) throws IOException {
        attrs = Util.readShorts(dataInputStream);
        values = Util.readInts(dataInputStream);
        tickCount = dataInputStream.readInt();
        final int itemCount = dataInputStream.readInt();
        items = new Hashtable();
        for (int i = 0; i < itemCount; ++i) {
            final Item item = new Item();
            item.data = Util.readShorts(dataInputStream);
            item.extra = Util.readShorts(dataInputStream);
            // Keys are rebuilt from the item id as strings, matching the String.valueOf keys used
            // in addItem.
            items.put(new StringBuffer().append(item.getId()).append("").toString(), item);
        }
        final int buffCount = dataInputStream.readInt();
        buffs = new Hashtable();
        for (int j = 0; j < buffCount; ++j) {
            final Item item2 = new Item();
            item2.data = Util.readShorts(dataInputStream);
            buffs.put(new StringBuffer().append(item2.getId()).append("").toString(), item2);
        }
        // The marker byte is 1 when extra data is present and -1 when it is absent. When absent,
        // extraData keeps its earlier value.
        if (dataInputStream.readByte() >= 0) {
            extraData = Util.readShorts(dataInputStream);
        }
        Skills.data = Util.readBytes(dataInputStream);
        Hero2.frozen = dataInputStream.readBoolean();
    }

    public final boolean canMove() {
        switch (attrs[3]) {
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

    public final int getX() {
        if (subState >= 5) {
            // During a skill (subState 5 and above), the X position includes the skill's offset,
            // which is parameter 5 of skill subState-5.
            return values[8] + Skills.getParam((byte) (subState - 5), 5);
        }
        return values[8];
    }

    public static void initSlotRects() {
        Hero2.slotRects = new short[4][4];
        for (int i = 0; i < Hero2.slotRects.length; ++i) {
            Hero2.slotRects[i] = Ui.getRect(8, i + 3);
        }
    }

    public static void saveSlots(final DataOutputStream dataOutputStream) throws IOException {
        Util.writeInts(Hero2.slotBinds, dataOutputStream);
        for (int i = 0; i < Hero2.savedSlots.length; ++i) {
            if (Hero2.savedSlots[i] != -1) {
                dataOutputStream.writeShort(Hero2.savedSlots[i]);
            } else {
                dataOutputStream.writeShort(-1);
            }
        }
    }

    public final void loadSlots(final DataInputStream dataInputStream) throws IOException {
        Hero2.slotBinds = Util.readInts(dataInputStream);
        for (int i = 0; i < Hero2.savedSlots.length; ++i) {
            final short value;
            // Negative entries keep the current slot value instead of overwriting it.
            if ((value = dataInputStream.readShort()) >= 0) {
                Hero2.savedSlots[i] = value;
            }
        }
    }

    public final void draw(final Graphics graphics) {
        for (int i = 0; i < Hero2.slotBinds.length; ++i) {
            // Slot 1 is hidden while attrs[6] is 2, and slot 0 is hidden otherwise, so only the
            // skill of the current form is shown.
            if (Hero2.slotBinds[i] != -1 && Skills.isUnlocked(i) && (!this.isCloned() || i != 1) && (this.isCloned() || i != 0)) {
                Ui.drawImage(graphics, 1500 + Hero2.slotBinds[i], Hero2.slotRects[i]);
                if (cooldowns[Hero2.slotBinds[i]] > 0) {
                    final int total;
                    // A total of zero or less is skipped, because the shading below divides by it.
                    if ((total = (int) (Skills.getParamAt(Hero2.slotBinds[i], 12) * (1000L / Game.frameTime))) <= 0) {
                        continue;
                    }
                    final int remaining = cooldowns[Hero2.slotBinds[i]];
                    // shade the part of the icon that is still cooling down
                    Util.fillRect(graphics, new short[]{Hero2.slotRects[i][0], (short) (Hero2.slotRects[i][1] + Hero2.slotRects[i][3] - Hero2.slotRects[i][3] * remaining / total), Hero2.slotRects[i][2], (short) (Hero2.slotRects[i][3] * remaining / total)}, -1879048192);
                }
                // The clip is reset to the full 240x320 screen after the shading.
                graphics.setClip(0, 0, 240, 320);
                if (Hero2.slotBinds[i] / 5 != 0) {
                    Util.fillRect(graphics, Hero2.slotRects[i], -2130706433);
                }
            } else {
                Ui.drawImage(graphics, 1502 + Hero2.slotBinds[i], Hero2.slotRects[i]);
            }
        }
    }

    public final boolean useItemById(final short id) {
        boolean addItem = false;
        final Item create;
        if ((create = Item.create((short) 0, id)) != null) {
            addItem = this.addItem(create);
        }
        return addItem;
    }

    public final boolean addItem(final Item item) {
        final Enumeration keys = items.keys();
        while (keys.hasMoreElements()) {
            final String s;
            final Item item2;
            // Stacking matches on the item name, not the id, so a new item with the same name as a
            // stored one only raises the stored count.
            if (Item.sameName(item2 = (Item) items.get(s = (String) keys.nextElement()), item)) {
                ++item2.data[2];
                return true;
            }
        }
        ++item.data[2];
        items.put(String.valueOf(item.getId()), item);
        return true;
    }

    public final boolean removeItem(final int id, final int count) {
        if (id < 0) {
            return false;
        }
        final Item item;
        // The stack is removed as soon as its count reaches zero or below, so requesting more than
        // is held simply removes it.
        if ((item = (Item) items.get(String.valueOf(id))) != null) {
            final int left = item.data[2] - count;
            if (left > 0) {
                item.data[2] = (short) left;
            } else {
                items.remove(String.valueOf(id));
            }
            return true;
        }
        return false;
    }

    public final boolean removeItemCount(final Item item, final int count) {
        return item != null && this.removeItem(item.getId(), count);
    }

    public final short[] getItemDelta(final Item item) {
        int slot = -1;
        switch (item.getType()) {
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
                if (item.getAttr(8) == 1) {
                    slot = 28;
                    break;
                }
                slot = 26;
                break;
            }
        }
        final short[] stats = item.getStats();
        final short[] array = new short[stats.length];
        if (slot != -1) {
            final Item equipped;
            // If nothing is equipped in the matching slot, the raw stats are returned. Stat types
            // that have no slot get a copy.
            if ((equipped = (Item) items.get(String.valueOf(values[slot]))) == null) {
                return stats;
            }
            final short[] equippedStats = equipped.getStats();
            final short[] delta = new short[stats.length];
            for (int i = 0; i < equippedStats.length; ++i) {
                delta[i] = (short) (stats[i] - equippedStats[i]);
            }
            return delta;
        } else {
            System.arraycopy(stats, 0, array, 0, stats.length);
            return array;
        }
    }

    public final boolean equipItem(final Item target) {
        if (target == null) {
            return false;
        }
        final short id = target.getId();
        final Hero2 hero;
        final Item item;
        // An item that is not in the inventory causes a NullPointerException here; the level
        // requirement comes from attribute 2.
        if ((hero = this).values[0] < (item = (Item) items.get(String.valueOf(id))).getAttr(2)) {
            return false;
        }
        int slot = -1;
        switch (item.getType()) {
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
                if (item.getAttr(8) == 1) {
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
        // The previous item is unequipped first, so its stats are removed before the new item's
        // stats are added.
        if (hero.values[slot] != -1) {
            hero.unequip(hero.values[slot]);
        }
        hero.values[slot] = (short) id;
        if (slot == 25) {
            Companion.linkTo(hero.values[35], hero);
        }
        final short[] stats = item.getStats();
        for (int i = 0; i < stats.length; ++i) {
            if (stats[i] != 0) {
                if (Item.costs[i] != -1) {
                    hero.values[Item.costs[i]] += stats[i];
                }
            }
        }
        hero.refreshStats();
        return true;
    }

    public final boolean isEquipped(final Item item) {
        return item.getId() == values[29] || item.getId() == values[26] || item.getId() == values[25] || item.getId() == values[28] || item.getId() == values[30] || item.getId() == values[27];
    }

    private boolean unequip(final int id) {
        final Item item;
        if ((item = (Item) items.get(String.valueOf(id))) == null) {
            return false;
        }
        int slot = -1;
        switch (item.getType()) {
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
                if (item.getAttr(8) == 1) {
                    slot = 28;
                    break;
                }
                slot = 26;
                break;
            }
        }
        if (slot == 25) {
            Companion.resetFrames(values[35]);
        }
        values[slot] = -1;
        final short[] stats = item.getStats();
        for (int i = 0; i < stats.length; ++i) {
            if (stats[i] != 0) {
                if (Item.costs[i] != -1) {
                    values[Item.costs[i]] -= stats[i];
                }
            }
        }
        this.refreshStats();
        return true;
    }

    public final boolean unequipItem(final Item item) {
        return item != null && this.unequip(item.getId());
    }

    public final boolean addBuff(final Item item) {
        final Enumeration keys = buffs.keys();
        while (keys.hasMoreElements()) {
            final String s;
            final Item item2;
            if (Item.sameName(item2 = (Item) buffs.get(s = (String) keys.nextElement()), item)) {
                ++item2.data[2];
                // A buff stack is capped at 999, but a newly added buff is not capped.
                if (item2.data[2] > 999) {
                    item2.data[2] = 999;
                }
                return true;
            }
        }
        ++item.data[2];
        buffs.put(String.valueOf(item.getId()), item);
        return true;
    }

    public final boolean removeBuff(final Item target) {
        final short id = target.getId();
        final Hero2 hero;
        final Item buff;
        // Each removal uses up one charge and applies that charge's stats; the buff entry is
        // dropped when its count reaches zero.
        if ((buff = (Item) (hero = this).buffs.get(String.valueOf(id))) != null && buff.data[2] > 0) {
            --buff.data[2];
            final short[] stats = buff.getStats();
            for (int i = 0; i < stats.length; ++i) {
                if (stats[i] != 0) {
                    if (Item.costs[i] != -1) {
                        hero.values[Item.costs[i]] += stats[i];
                    }
                }
            }
            hero.refreshStats();
            if (buff.data[2] <= 0) {
                hero.buffs.remove(String.valueOf(id));
            }
            return true;
        }
        return false;
    }

    public final boolean reduceBuff(final int id, final int count) {
        final Item buff;
        if ((buff = (Item) buffs.get(String.valueOf(id))) == null) {
            return false;
        }
        final int left = buff.data[2] - count;
        if (left > 0) {
            buff.data[2] = (short) left;
        } else {
            // The count may be stored as negative just before the entry is removed.
            buff.data[2] = (short) left;
            buffs.remove(String.valueOf(id));
        }
        return true;
    }

    public final boolean reduceBuffBy(final Item item, final int count) {
        return this.reduceBuff(item.getId(), count);
    }

    /**
     * The clone is cleaned up before the hero, so it never outlives the hero.
     */
    public final void cleanupSelf() {
        if (clone != null) {
            clone.cleanupSelf();
        }
        super.cleanupSelf();
    }

    public Hashtable items;
    public Hashtable buffs;
    public static boolean cloneActive;
    public Hero2 clone;
    private int[] targets;
    private int firstTarget;
    private int tickCount;
    private short nextAction;
    private short actionTarget;
    private boolean showLevelUp;
    private short[] levelUpEffect;
    private static boolean frozen;
    public static boolean doubleExp;
    private short[] skillEffect;
    public static boolean hitFlag;
    public static int comboTimer;
    private boolean rewardPending;
    private boolean reverseSkills;
    public static int offsetX;
    public static int offsetY;
    public static int offsetZ;
    private boolean pendingAttack;
    boolean bonusReady;
    private static final short[] statIndexes;
    private short[] slots;
    private static int[] cooldownLimits;
    private static int[] savedSlots;
    private static int[] slotBinds;
    private static short[][] slotRects;
    private static byte _mode;
    private int[] cooldowns;

    static {
        Hero2.frozen = false;
        Hero2.doubleExp = false;
        Hero2.hitFlag = false;
        Hero2.comboTimer = 0;
        Hero2.offsetX = 0;
        Hero2.offsetY = 0;
        Hero2.offsetZ = 0;
        statIndexes = new short[]{-1, -1, 5, -1, -1, 8, 9, -1, -1, 33, -1, 23};
        Hero2.cooldownLimits = new int[]{64, 64};
        Hero2.savedSlots = new int[4];
        Hero2.slotBinds = new int[]{0, 1};
        int[][] table = {{-1, 1, 1, 0}, {1, 2, 3, 3}};
        Hero2._mode = 0;
        Hero2.cloneActive = false;
    }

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
