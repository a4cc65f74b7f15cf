import javax.microedition.lcdui.Graphics;

/**
 * The base of every thing on a map. params holds the spawn record and live state (0 kind, 1 id,
 * 2 flag bits, 3 state, 6 animation set, 7 animation, 8/9 position, 10-13 box, 15 facing),
 * vars the stats (2 speed, 4/5 HP, 6/7 rage, 8 attack, 9 defence, 10 exp). updateMovement runs
 * once a frame and hands each state to its hook.
 */
public abstract class Actor {

	public short[] params;
	public int[] vars;
	public short[] offsets = new short[2];
	public byte subState, attackPhase;
	public int ticks;
	public short cooldown;
	public byte castTimer;
	public int waitTimer;
	public boolean dirty;
	public int invulnTimer;
	public boolean noDrops;
	public boolean[] statusEffects = new boolean[4];
	public boolean activated, triggered;
	public short spawnX, spawnY, prevX, prevY;
	public int fixedX = -1, fixedY = -1;
	public boolean waitingForCamera;
	public short previousState, lastPreviousState, lastState;
	public boolean hasDeathEffect;
	public int deathEffectTimer;
	public short[] markerRect, markerFrame = new short[2];
	public short targetDir;
	public short[] extraData;
	public boolean finished;
	private short delay, limit;
	private int statusTimer;
	private short[] push;
	private String message;
	private int messageTimer, messageColor;

	/**
	 * Installs a spawn record and lets the class read its settings.
	 */
	public void restoreState(short[] p) {
		params = p;
		spawnX = p[8];
		spawnY = p[9];
		loadState();
	}

	public void loadState() {
	}

	public void updateAnimation() {
	}

	public void updateAi() {
	}

	public void checkCondition() {
	}

	/**
	 * State 2 waits out the delay from setDelay, one tick a frame, and then goes back to state 0.
	 */
	public void finish() {
		if (delay > 0) {
			delay--;
		} else {
			setState((short) 0);
		}
	}

	public void updateCombat() {
	}

	/**
	 * State 6, the hurt reaction. Phase 0 pushes for 3 ticks and phase 1 (knockdown) for 6. ticks
	 * is raised first, so the first call sees 1.
	 */
	public void startRecover() {
		ticks++;
		if (attackPhase == 0) {
			runReadyPhase();
		} else {
			runActPhase();
		}
		// The state never ends on its first tick, even if the animation already counts as done; it
		// returns to 0 from the second tick on.
		if (ticks > 1 && isAnimDone()) {
			attackPhase = 0;
			setState((short) 0);
		}
	}

	public void guard() {
		if (isAnimDone()) {
			setState((short) 0);
		}
	}

	/**
	 * State 8: once the fall animation has played out, the actor is marked activated and
	 * destroyed, and its map cell is cleared.
	 */
	public void activate() {
		if (isAnimDone()) {
			activated = true;
			destroy(true);
		}
	}

	public void forceActivate() {
		activated = true;
		destroy(true);
	}

	/**
	 * Counts the timers down, plays the animation one tick and runs the hook of states 0 to 8;
	 * false for the states a subclass handles itself.
	 */
	public boolean updateMovement() {
		if (cooldown > 0) {
			cooldown--;
		}
		if (castTimer > 0) {
			castTimer--;
		}
		if (invulnTimer > 0) {
			invulnTimer--;
		}
		// The status flag clears only on the tick the timer runs from 1 to 0. A timer already at 0
		// leaves statusEffects[2] as it is.
		if (statusTimer > 0 && --statusTimer == 0) {
			statusEffects[2] = false;
		}
		if (deathEffectTimer > 0) {
			deathEffectTimer--;
		}
		Sprite2 s = sprite();
		if (s != null) {
			// Frames advance when the tick count reaches the frame's duration. The last frame
			// never wraps: its tick count keeps growing, so isAnimDone stays true until
			// setAnimation resets it.
			if (offsets[0] < s.frameCounts[params[7]] - 1) {
				if (++offsets[1] >= s.duration(params[7], offsets[0])) {
					offsets[0]++;
					offsets[1] = 0;
				}
			} else {
				offsets[1]++;
			}
		}
		// States 3, 4 and 9 and up fall through to false, and the subclass handles them after the
		// timers and animation have already ticked.
		switch (params[3]) {
		case 0:
			updateAi();
			return true;
		case 1:
			checkCondition();
			return true;
		case 2:
			finish();
			return true;
		case 5:
			updateCombat();
			return true;
		case 6:
			startRecover();
			return true;
		case 7:
			guard();
			return true;
		case 8:
			activate();
			return true;
		}
		return false;
	}

	public void updateLogic() {
		updateMovement();
	}

	/**
	 * Setting the state it already has still resets ticks, marks dirty and reruns updateAnimation.
	 */
	public void setState(short s) {
		previousState = params[3];
		params[3] = s;
		ticks = 0;
		dirty = true;
		// Entering state 8 resets the sub-state. With a death effect it also starts a 50-tick
		// effect and sets World.effectTimer to 10.
		if (s == 8) {
			setSubState((short) 0);
			if (hasDeathEffect) {
				deathEffectTimer = 50;
				World.effectTimer = 10;
			}
		}
		lastState = s;
		lastPreviousState = previousState;
		// Runs last, so the hook sees the new state with ticks at 0.
		updateAnimation();
	}

	public void setSubState(short s) {
		subState = (byte) s;
	}

	public int getSubState() {
		return subState;
	}

	public void setAnimation(short a) {
		params[7] = a;
		// A new animation always starts at its first frame and tick.
		offsets[0] = offsets[1] = 0;
	}

	private Sprite2 sprite() {
		// An animation set outside World.sprites counts as no sprite. Then nothing animates or
		// draws, isAnimDone is always true and frame boxes are all zero.
		return params[6] < 0 || params[6] >= World.sprites.length ? null : World.sprites[params[6]];
	}

	public boolean isAnimDone() {
		Sprite2 s = sprite();
		// Done on the last tick of the last frame. With 3 frames of 4 ticks, that is frame 2, tick
		// 3.
		return s == null || offsets[0] >= s.frameCounts[params[7]] - 1
				&& offsets[1] >= s.duration(params[7], offsets[0]) - 1;
	}

	public boolean isActionFrame() {
		Sprite2 s = sprite();
		return s != null && (s.flags(params[7], offsets[0]) & 1) != 0;
	}

	/**
	 * The hit test of an action runs on the first tick of its hit frame.
	 */
	public boolean isHitFrame() {
		Sprite2 s = sprite();
		return s != null && (s.flags(params[7], offsets[0]) & 2) != 0 && offsets[1] == 0;
	}

	public int extraTicks() {
		Sprite2 s = sprite();
		return s == null ? 0 : s.extraTicks(params[7], offsets[0]);
	}

	public int frameSpeed() {
		Sprite2 s = sprite();
		return s == null ? 0 : s.frameSpeed(params[7], offsets[0]);
	}

	/**
	 * An action frame with a speed steps the actor forward by it.
	 */
	public void advanceAttack() {
		int speed = frameSpeed();
		if (speed > 0) {
			// vars[2] is borrowed as tryMove's step and then restored, so the walk speed is
			// unchanged.
			int saved = vars[2];
			vars[2] = speed;
			tryMove(params[15]);
			vars[2] = saved;
		}
	}

	public void setFlag(int f) {
		params[2] |= f;
	}

	public void clearFlag(int f) {
		params[2] &= ~f;
	}

	public boolean hasFlag(int f) {
		return (params[2] & f) != 0;
	}

	/**
	 * Bits of the kind's type flags: 1 can be hit, 2 can be taken by the clone, 4 cannot.
	 */
	public boolean hasTypeFlag(int f) {
		// typeFlags is indexed by the kind in params[0].
		return (World.typeFlags[params[0]] & f) != 0;
	}

	/**
	 * Marks the fall as handled (the hero's companion revive is queued); the actor stays drawn and
	 * updated.
	 */
	public void setActivated(boolean on) {
		activated = on;
	}

	public void setDirection(short d) {
		params[15] = d;
		updateAnimation();
	}

	public short directionTo(Actor a) {
		return directionToPoint(a.params[8], a.params[9]);
	}

	/**
	 * Facing toward a point: 0 left, 1 right, 2 up, 3 down.
	 */
	public short directionToPoint(int x, int y) {
		int dx = x - params[8], dy = y - params[9];
		// Ties go horizontal, and the actor's own point gives 1 (right).
		if (Math.abs(dx) >= Math.abs(dy)) {
			return (short) (dx < 0 ? 0 : 1);
		}
		return (short) (dy < 0 ? 2 : 3);
	}

	public int reverseDirection() {
		return opposite(params[15]);
	}

	public static int opposite(int dir) {
		// The facings pair up as 0/1 and 2/3, so flipping the low bit swaps left with right and up
		// with down.
		return dir ^ 1;
	}

	/**
	 * A facing as an angle of 256 units a turn.
	 */
	public static short directionAngle(short dir) {
		// Right (1) and any unknown value give 0. Down is 64 because angles grow toward +y.
		switch (dir) {
		case 0:
			return 128;
		case 2:
			return 192;
		case 3:
			return 64;
		default:
			return 0;
		}
	}

	public static short angleToFrame(int angle, int sectors) {
		// Rounds to the nearest of sectors equal slices, with slice 0 centred on angle 0. With 4
		// sectors, 200 gives (232 * 4) >> 8 = 3 and 250 wraps to 26, giving 0.
		return (short) ((((angle + 128 / sectors) & 255) * sectors) >> 8);
	}

	/**
	 * Steps vars[2] pixels toward dir; false when a wall, the map edge or the active trigger zone
	 * stops it.
	 */
	public boolean tryMove(int dir) {
		// A dir other than 0 to 3 leaves the target unchanged but still runs every check.
		int x = params[8], y = params[9], k = vars[2];
		switch (dir) {
		case 0:
			x -= k;
			break;
		case 1:
			x += k;
			break;
		case 2:
			y -= k;
			break;
		case 3:
			y += k;
			break;
		}
		return moveTo(x, y);
	}

	private boolean moveTo(int x, int y) {
		// Probes three points around the target: 5 px to each side and 5 px above.
		if (TileMap.collisionAt(x - 5, y) != 0 || TileMap.collisionAt(x + 5, y) != 0
				|| TileMap.collisionAt(x, y - 5) != 0) {
			return false;
		}
		if (TriggerZone.active != null && !TriggerZone.active.canPass(this, x, y)) {
			return false;
		}
		// Read at the old position, before it changes. Layer 1 follows the actor only while it
		// holds this actor's id.
		int cell = TileMap.getCell(1, params[8], params[9]);
		if (cell == params[1]) {
			TileMap.setCell(1, params[8], params[9], -1);
			TileMap.setCell(1, x, y, cell);
		}
		params[8] = (short) x;
		params[9] = (short) y;
		return true;
	}

	public void setPosition(short x, short y) {
		params[8] = x;
		params[9] = y;
	}

	public int posX() {
		return params[8];
	}

	public int posY() {
		return params[9];
	}

	/**
	 * The box of the spawn record (params 10 to 13 around the position) or, without one, the body
	 * box of the current frame; corners.
	 */
	public short[] getBounds() {
		// Equal params[10] and params[12] (zero width) means no spawn box, and so does a record of
		// 13 or fewer entries.
		if (params.length > 13 && params[10] != params[12]) {
			return new short[] { (short) (params[8] + params[10]), (short) (params[9] + params[11]),
					(short) (params[8] + params[12]), (short) (params[9] + params[13]) };
		}
		return frameBox((byte) 1);
	}

	public short[] hitBox() {
		return getBounds();
	}

	public short[] getAttackBox() {
		return frameBox((byte) 2);
	}

	/**
	 * A box of the current frame in map coordinates, mirrored when facing right; all zero when
	 * the frame has none.
	 */
	private short[] frameBox(byte type) {
		Sprite2 s = sprite();
		// An all-zero box is returned unshifted, so "no box" stays recognisable.
		short[] b = s == null ? new short[4] : s.getBox(type, params[7], offsets[0]);
		if (b[0] == 0 && b[1] == 0 && b[2] == 0 && b[3] == 0) {
			return b;
		}
		// Mirroring keeps the corners ordered: x -4..10 becomes -10..4.
		if (params[15] == 1) {
			short x1 = b[0];
			b[0] = (short) -b[2];
			b[2] = (short) -x1;
		}
		MathUtil.offsetBox(b, params[8], params[9]);
		return b;
	}

	public boolean overlaps(Actor a) {
		// Tests only a's position point against this actor's bounds, not box against box.
		return a != null && MathUtil.pointInRect(a.params[8], a.params[9], getBounds());
	}

	public boolean isNear(Actor a) {
		// Within 32 px on both axes, which is a square, not a circle.
		return a != null && Math.abs(a.params[8] - params[8]) < 32 && Math.abs(a.params[9] - params[9]) < 32;
	}

	/**
	 * Damage of an attack against a defence; it is taken from HP, and flag 128 marks the fall.
	 */
	public int applyDamage(int atk, int def) {
		// At least 1 damage: attack 5 against defence 9 deals 1. HP stops at 0.
		int d = atk - def;
		if (d < 1) {
			d = 1;
		}
		vars[4] -= d;
		if (vars[4] <= 0) {
			vars[4] = 0;
			setFlag(128);
		}
		return d;
	}

	/**
	 * Takes a melee hit: true when it landed.
	 */
	public boolean takeMeleeHit(Actor attacker) {
		// No hit on an actor without flag 16 (destroy clears it), one already fallen (flag 128),
		// or one in state 8.
		if (!hasFlag(16) || hasFlag(128) || params[3] == 8) {
			return false;
		}
		return takeDamage(attacker, attacker.getAttack());
	}

	/** The attack a melee hit deals with. */
	public int getAttack() {
		return vars[8];
	}

	public boolean takeProjectileHit(Projectile p) {
		if (!hasFlag(16) || hasFlag(128) || params[3] == 8) {
			return false;
		}
		return takeDamage(p.owner, p.stats[16]);
	}

	private boolean takeDamage(Actor attacker, int atk) {
		int d = applyDamage(atk, vars[9]);
		// The '$' prefix makes showMessage pick red, and paint strips it, so a 3-point hit shows
		// "-3".
		showMessage(0, "$" + String.valueOf(-d));
		if (hasFlag(128)) {
			setState((short) 8);
			if (World.hero != null && this != World.hero) {
				World.hero.gainExp(this);
			}
		} else {
			// The attacker's sub-state is the hit mode, where 2 knocks down. With no attacker,
			// mode is 0 and there is no push.
			applyHit(attacker, (byte) (attacker == null ? 0 : attacker.getSubState()));
			setState((short) 6);
		}
		return true;
	}

	/**
	 * Sets up the hurt reaction: a heavy blow (mode 2) knocks down, and the push follows the
	 * attacker's facing.
	 */
	public void applyHit(Actor attacker, byte mode) {
		attackPhase = (byte) (mode == 2 ? 1 : 0);
		invulnTimer = 6;
		push = null;
		if (attacker != null) {
			int dir = attacker.directionTo(this);
			// dir points from the attacker to this actor, so the push is 4 px a tick away from it:
			// 12 px in phase 0, 24 px in phase 1. Ticks where a wall stops moveTo are lost.
			push = new short[] { (short) (dir == 0 ? -4 : dir == 1 ? 4 : 0), (short) (dir == 2 ? -4 : dir == 3 ? 4 : 0) };
		}
	}

	public void runReadyPhase() {
		if (push != null && ticks <= 3) {
			moveTo(params[8] + push[0], params[9] + push[1]);
		}
	}

	public void runActPhase() {
		if (push != null && ticks <= 6) {
			moveTo(params[8] + push[0], params[9] + push[1]);
		}
	}

	public void setKnockback(short[] v) {
		moveTo(params[8] + v[0], params[9] + v[1]);
	}

	public void applyStatus(int duration) {
		statusEffects[2] = true;
		// The duration is in units of 6 ticks, so applyStatus(5) lasts 30 ticks.
		statusTimer = duration * 6;
	}

	public void addHp(int d) {
		vars[4] = Math.max(0, Math.min(vars[5], vars[4] + d));
	}

	public void addRage(int d) {
		vars[6] = Math.max(0, Math.min(vars[7], vars[6] + d));
	}

	/**
	 * Only lowers current values to their maximum and never raises them.
	 */
	public void refreshStats() {
		if (vars[4] > vars[5]) {
			vars[4] = vars[5];
		}
		if (vars[6] > vars[7]) {
			vars[6] = vars[7];
		}
	}

	public void setDelay(short d) {
		delay = d;
	}

	public void setLimit(short l) {
		limit = l;
	}

	public void destroy(boolean clearCell) {
		// Stops drawing (8) and hits (16) and sets 256. The cell is cleared only while it still
		// holds this id.
		clearFlag(8);
		clearFlag(16);
		setFlag(256);
		if (clearCell && TileMap.getCell(1, params[8], params[9]) == params[1]) {
			TileMap.setCell(1, params[8], params[9], -1);
		}
	}

	public void cleanupSelf() {
		destroy(true);
	}

	/**
	 * Kind 0 shows text in white, -1 in yellow; a leading '$' marks a damage number (red).
	 */
	public void showMessage(int kind, String s) {
		message = s;
		messageTimer = 16;
		// A leading '$' wins over kind.
		messageColor = s.startsWith("$") ? 0xff3030 : kind < 0 ? 0xffff40 : 0xffffff;
	}

	/**
	 * Draws the frame with the anchor at screen x, y, then any floating text.
	 */
	public void paint(Graphics g, int x, int y) {
		Sprite2 s = sprite();
		if (s != null && hasFlag(8)) {
			s.drawFrame(g, params[7], offsets[0], x, y, params[15] == 1);
		}
		if (messageTimer > 0) {
			messageTimer--;
			String t = message.startsWith("$") ? message.substring(1) : message;
			// messageTimer counts paints, not updates. The text starts 31 px above y and rises 1
			// px a paint to 46 px.
			MathUtil.drawOutlinedText(g, t, x, y - 30 - (16 - messageTimer), Graphics.BOTTOM | Graphics.HCENTER,
					messageColor, 0);
		}
	}
}
