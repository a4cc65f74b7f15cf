import javax.microedition.lcdui.Canvas;

/**
 * Key state as bit masks: 1 up, 2 down, 4 left, 8 right, 16, 32, 64, 128, 256, 512, 1024,
 * 4096 left soft, 8192 right soft, 16384 fire, 32768 alternative cancel. The canvas feeds
 * keyPressed/keyReleased; the game loop calls update() once a frame to latch the presses.
 */
public final class Input {

	/** Frames within which a second press of a key counts as a double tap. */
	private static final int DOUBLE_TAP_FRAMES = 6;

	private static int held;
	private static int down;
	private static int pending;
	private static int pressed;
	private static int doubleTapped;
	private static int frame;
	private static final int[] lastPress = new int[16];

	static {
		for (int i = 0; i < 16; i++) {
			// Starts every key more than DOUBLE_TAP_FRAMES in the past, so a first press is never
			// a double tap.
			lastPress[i] = -DOUBLE_TAP_FRAMES - 1;
		}
	}

	private Input() {
	}

	public static boolean isPressed(int mask) {
		return (pressed & mask) != 0;
	}

	public static boolean isHeld(int mask) {
		return (held & mask) != 0;
	}

	public static boolean isDoubleTapped(int mask) {
		return (doubleTapped & mask) != 0;
	}

	/** Drops this frame's presses; keys still down stay held. */
	public static synchronized void clear() {
		pressed = 0;
		doubleTapped = 0;
	}

	public static synchronized void keyPressed(int bit) {
		// pending keeps the press until update, so a tap released within one frame is not lost.
		pending |= bit;
		down |= bit;
	}

	public static synchronized void keyReleased(int bit) {
		// A release does not remove a press still pending.
		down &= ~bit;
	}

	/**
	 * Latches the keys down and the presses that arrived since the last frame, even ones already
	 * released, so that a frame sees a press and its hold together.
	 */
	public static synchronized void update() {
		frame++;
		held = down;
		pressed = pending;
		pending = 0;
		doubleTapped = 0;
		// Tracks bits 0 to 15, which covers every mask up to 32768.
		for (int i = 0; i < 16; i++) {
			if ((pressed & (1 << i)) != 0) {
				// Counted in update calls: a second press 1 to 6 frames after the first counts as
				// a double tap.
				if (frame - lastPress[i] <= DOUBLE_TAP_FRAMES) {
					doubleTapped |= 1 << i;
					// a third press starts a new pair
					lastPress[i] = frame - DOUBLE_TAP_FRAMES - 1;
				} else {
					lastPress[i] = frame;
				}
			}
		}
	}

	/** Maps a MIDP key code (digits, '*', '#' and soft keys first) or its game action to a bit. */
	public static int keyBit(int keyCode, int gameAction) {
		// Key codes win over game actions, so the digits 2, 4, 6 and 8 give their own bits, not
		// directions.
		switch (keyCode) {
		case Canvas.KEY_NUM1: return 16;
		case Canvas.KEY_NUM2: return 32;
		case Canvas.KEY_NUM3: return 64;
		case Canvas.KEY_NUM4: return 128;
		case Canvas.KEY_NUM5: return 16384;
		case Canvas.KEY_NUM6: return 256;
		case Canvas.KEY_NUM7: return 512;
		case Canvas.KEY_NUM8: return 1024;
		// Returns at once with no bit, so 9's game action is never looked at.
		case Canvas.KEY_NUM9: return 0;
		case Canvas.KEY_NUM0: return 32768;
		case Canvas.KEY_STAR: return 4096;
		case Canvas.KEY_POUND: return 8192;
		// -6 and -7 are the soft-key codes on many handsets, mapped like '*' and '#'.
		case -6: return 4096;
		case -7: return 8192;
		}
		switch (gameAction) {
		case Canvas.UP: return 1;
		case Canvas.DOWN: return 2;
		case Canvas.LEFT: return 4;
		case Canvas.RIGHT: return 8;
		case Canvas.FIRE: return 16384;
		}
		return 0;
	}
}
