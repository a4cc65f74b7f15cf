import javax.microedition.lcdui.Graphics;

/**
 * Movement tables of MovingActor, and the UI layout: every screen is a list of parts
 * {x, y, w, h, style} on the 240x320 screen. Parts are drawn as plain panels (no art).
 */
public final class MotionTables {

	/**
	 * paths[path][waypoint] = {move, repeat, animation}: the waypoint runs move row `move`
	 * `repeat` times while the actor plays `animation`.
	 */
	public static short[][][] paths = {
		{ { 0, 1, 3 }, { 1, 1, 3 } },
		{ { 4, 3, 5 } },
		{ { 2, 1, 5 }, { 3, 2, 4 } },
	};

	/**
	 * moves[move] = {dx0, dy0, dx1, dy1, ...}: step k (from 1; pair 0 is never read) aims at the
	 * tile centre (dx, dy) pixels away from the centre of the tile the actor stands on.
	 */
	public static short[][] moves = {
		{ 0, 0, 16, 0, 16, 0, 16, 0 },
		{ 0, 0, -16, 0, -16, 0, -16, 0 },
		{ 0, 0, 0, 16, 0, 16 },
		{ 0, 0, 0, -16, 0, -16 },
		{ 0, 0, 0, 16, 0, 16, 0, -16, 0, -16 },
	};

	/** Part styles (column 4 of a part). */
	private static final short NONE = 0;
	private static final short PANEL = 1;
	private static final short HILITE = 2;
	private static final short FRAME = 3;
	private static final short TEXT = 4;
	private static final short GRID = 5;
	private static final short TABS = 6;
	private static final short MARKER = 7;
	private static final short OPEN = 8;
	private static final short CLOSE = 9;
	private static final short FLASH = 10;
	/** A cell that is drawn together with part 1 of its screen. */
	private static final short SLOT = 11;
	/** A cell that is drawn only when asked for. */
	private static final short CELL = 12;

	private static final int PANEL_FILL = 0xE8D8B0;
	private static final int PANEL_LINE = 0x6A4A20;
	private static final int HILITE_FILL = 0xFFF0A0;
	private static final int HILITE_LINE = 0xC05000;
	private static final int FRAME_LINE = 0xC8A060;
	private static final int SLOT_FILL = 0x5A4630;
	private static final int SLOT_LINE = 0x2A1A0E;
	private static final int MARKER_LINE = 0xFF3030;
	private static final int CURSOR_LINE = 0xFFD800;
	private static final int TEXT_COLOR = 0x481B00;

	/** Frames of the one-shot animations (13,2), (13,3) and (17,2). */
	private static final int ANIM_LENGTH = 6;
	/**
	 * Each entry is {screen, part}; animFrames holds one counter per entry, in the same order.
	 */
	private static final short[][] anims = { { 13, 2 }, { 13, 3 }, { 17, 2 } };
	/**
	 * Counters start at 0, and drawPart raises one to 1 before the first frame is drawn.
	 */
	private static final byte[] animFrames = new byte[3];

	/** screens[screen][part] = {x, y, w, h, style}. */
	private static final short[][][] screens = {
		// 0: skills
		{
			{ 0, 0, 0, 0, NONE },
			{ 20, 30, 200, 260, PANEL },
			{ 28, 60, 184, 40, HILITE },
			{ 28, 106, 184, 40, HILITE },
			{ 0, 0, 0, 0, NONE },
			{ 0, 0, 0, 0, NONE },
			{ 128, 72, 80, 18, NONE },
			{ 128, 118, 80, 18, NONE },
			{ 128, 164, 80, 18, NONE },
			{ 128, 210, 80, 18, NONE },
			{ 32, 72, 92, 18, NONE },
			{ 32, 118, 92, 18, NONE },
			{ 0, 0, 0, 0, NONE },
			{ 0, 0, 0, 0, NONE },
			{ 100, 264, 108, 18, NONE },
		},
		// 1: shop
		{
			{ 0, 0, 0, 0, NONE },
			{ 20, 30, 200, 260, PANEL },
			{ 28, 206, 184, 54, NONE },
			{ 100, 264, 108, 18, NONE },
			{ 32, 54, 40, 40, SLOT },
			{ 78, 54, 40, 40, SLOT },
			{ 124, 54, 40, 40, SLOT },
			{ 170, 54, 40, 40, SLOT },
			{ 32, 98, 40, 40, SLOT },
			{ 78, 98, 40, 40, SLOT },
			{ 124, 98, 40, 40, SLOT },
			{ 170, 98, 40, 40, SLOT },
			{ 32, 142, 40, 40, SLOT },
			{ 78, 142, 40, 40, SLOT },
			{ 124, 142, 40, 40, SLOT },
			{ 170, 142, 40, 40, SLOT },
			{ 28, 186, 112, 18, NONE },
			{ 140, 186, 68, 18, NONE },
		},
		// 2: unused
		{},
		// 3: tab bar
		{
			{ 2, 300, 18, 18, PANEL },
			{ 0, 0, 0, 0, NONE },
			{ 22, 300, 60, 18, HILITE },
			{ 0, 0, 0, 0, NONE },
			{ 2, 300, 18, 18, PANEL },
			{ 0, 0, 0, 0, NONE },
			{ 0, 0, 0, 0, NONE },
			{ 2, 300, 18, 18, PANEL },
			{ 0, 0, 0, 0, NONE },
			{ 22, 300, 60, 18, HILITE },
			{ 0, 0, 0, 0, NONE },
			{ 22, 300, 60, 18, HILITE },
		},
		// 4: load and save
		{
			{ 0, 0, 0, 0, NONE },
			{ 34, 58, 172, 204, FRAME },
			{ 34, 62, 172, 22, NONE },
			{ 44, 96, 152, 60, NONE },
			{ 44, 166, 152, 60, NONE },
			{ 50, 102, 140, 48, NONE },
			{ 50, 172, 140, 48, NONE },
			{ 40, 234, 160, 22, PANEL },
			{ 40, 88, 160, 2, PANEL },
		},
		// 5: unused
		{},
		// 6: item action popup (2 and 3 are the highlighted option)
		{
			{ 70, 120, 100, 76, PANEL },
			{ 70, 120, 100, 20, PANEL },
			{ 76, 146, 88, 20, HILITE },
			{ 76, 170, 88, 20, HILITE },
			{ 76, 146, 88, 20, TEXT },
			{ 76, 170, 88, 20, TEXT },
		},
		// 7: quantity prompt
		{
			{ 50, 110, 140, 96, PANEL },
			{ 50, 110, 140, 20, PANEL },
			{ 58, 140, 20, 20, PANEL },
			{ 162, 140, 20, 20, PANEL },
			{ 82, 140, 76, 20, HILITE },
			{ 58, 172, 124, 22, TEXT },
			{ 82, 140, 76, 20, NONE },
			{ 110, 174, 70, 18, NONE },
		},
		// 8: HUD (bars 12-14 top left, skill slots 3-6 bottom right)
		{
			{ 0, 0, 0, 0, NONE },
			{ 3, 3, 82, 28, FRAME },
			{ 88, 3, 26, 20, PANEL },
			{ 186, 293, 24, 24, SLOT },
			{ 213, 293, 24, 24, SLOT },
			{ 186, 266, 24, 24, NONE },
			{ 213, 266, 24, 24, NONE },
			{ 0, 0, 0, 0, NONE },
			{ 88, 3, 26, 20, NONE },
			{ 0, 0, 0, 0, NONE },
			{ 184, 291, 55, 28, FRAME },
			{ 87, 2, 28, 22, FRAME },
			{ 6, 6, 76, 6, NONE },
			{ 6, 15, 76, 6, NONE },
			{ 6, 24, 76, 4, NONE },
		},
		// 9, 10, 11: unused
		{},
		{},
		{},
		// 12: quest log
		{
			{ 0, 0, 0, 0, NONE },
			{ 20, 30, 200, 260, TABS },
			{ 0, 0, 0, 0, NONE },
			{ 0, 0, 0, 0, NONE },
			{ 0, 0, 0, 0, NONE },
			{ 150, 264, 60, 18, NONE },
			{ 26, 58, 188, 22, HILITE },
			{ 26, 82, 188, 22, HILITE },
			{ 26, 106, 188, 22, HILITE },
			{ 26, 130, 188, 22, HILITE },
			{ 26, 154, 188, 22, HILITE },
			{ 30, 60, 180, 18, NONE },
			{ 30, 84, 180, 18, NONE },
			{ 30, 108, 180, 18, NONE },
			{ 30, 132, 180, 18, NONE },
			{ 30, 156, 180, 18, NONE },
			{ 0, 0, 0, 0, NONE },
			{ 26, 58, 188, 200, PANEL },
			{ 32, 64, 176, 188, NONE },
		},
		// 13: main menu (1 the 2x3 grid, 2 opening, 3 closing)
		{
			{ 0, 0, 0, 0, NONE },
			{ 30, 70, 180, 180, GRID },
			{ 30, 70, 180, 180, OPEN },
			{ 30, 70, 180, 180, CLOSE },
		},
		// 14: status
		{
			{ 0, 0, 0, 0, NONE },
			{ 20, 30, 200, 260, PANEL },
			{ 30, 58, 80, 100, SLOT },
			{ 156, 60, 56, 18, NONE },
			{ 156, 84, 56, 18, NONE },
			{ 156, 108, 56, 18, NONE },
			{ 156, 132, 56, 18, NONE },
			{ 64, 170, 50, 18, NONE },
			{ 158, 170, 50, 18, NONE },
			{ 64, 196, 50, 18, NONE },
			{ 158, 196, 50, 18, NONE },
			{ 64, 222, 50, 18, NONE },
		},
		// 15: equipment
		{
			{ 0, 0, 0, 0, NONE },
			{ 20, 30, 200, 260, PANEL },
			{ 62, 88, 56, 16, NONE },
			{ 154, 88, 56, 16, NONE },
			{ 62, 106, 56, 16, NONE },
			{ 154, 106, 56, 16, NONE },
			{ 62, 124, 56, 16, NONE },
			{ 154, 124, 56, 16, NONE },
			{ 62, 144, 100, 16, NONE },
			{ 28, 54, 28, 28, SLOT },
			{ 59, 54, 28, 28, SLOT },
			{ 90, 54, 28, 28, SLOT },
			{ 121, 54, 28, 28, SLOT },
			{ 152, 54, 28, 28, SLOT },
			{ 183, 54, 28, 28, SLOT },
			{ 28, 188, 30, 30, SLOT },
			{ 59, 188, 30, 30, SLOT },
			{ 90, 188, 30, 30, SLOT },
			{ 121, 188, 30, 30, SLOT },
			{ 152, 188, 30, 30, SLOT },
			{ 183, 188, 30, 30, SLOT },
			{ 28, 220, 30, 30, SLOT },
			{ 59, 220, 30, 30, SLOT },
			{ 90, 220, 30, 30, SLOT },
			{ 121, 220, 30, 30, SLOT },
			{ 152, 220, 30, 30, SLOT },
			{ 183, 220, 30, 30, SLOT },
			{ 28, 164, 58, 18, PANEL },
			{ 90, 164, 58, 18, PANEL },
			{ 152, 164, 58, 18, PANEL },
		},
		// 16: world map (2-30 cells, 31 the current-cell marker)
		{
			{ 0, 0, 0, 0, NONE },
			{ 20, 30, 200, 260, PANEL },
			{ 32, 60, 28, 28, CELL },
			{ 62, 60, 28, 28, CELL },
			{ 92, 60, 28, 28, CELL },
			{ 122, 60, 28, 28, CELL },
			{ 152, 60, 28, 28, CELL },
			{ 182, 60, 28, 28, CELL },
			{ 32, 92, 28, 28, CELL },
			{ 62, 92, 28, 28, CELL },
			{ 92, 92, 28, 28, CELL },
			{ 122, 92, 28, 28, CELL },
			{ 152, 92, 28, 28, CELL },
			{ 182, 92, 28, 28, CELL },
			{ 32, 124, 28, 28, CELL },
			{ 62, 124, 28, 28, CELL },
			{ 92, 124, 28, 28, CELL },
			{ 122, 124, 28, 28, CELL },
			{ 152, 124, 28, 28, CELL },
			{ 182, 124, 28, 28, CELL },
			{ 32, 156, 28, 28, CELL },
			{ 62, 156, 28, 28, CELL },
			{ 92, 156, 28, 28, CELL },
			{ 122, 156, 28, 28, CELL },
			{ 152, 156, 28, 28, CELL },
			{ 182, 156, 28, 28, CELL },
			{ 32, 188, 28, 28, CELL },
			{ 62, 188, 28, 28, CELL },
			{ 92, 188, 28, 28, CELL },
			{ 122, 188, 28, 28, CELL },
			{ 152, 188, 28, 28, CELL },
			{ 0, 0, 28, 28, MARKER },
		},
		// 17: weapon upgrade (2 animation, 3-6 slots, 7-18 bag)
		{
			{ 0, 0, 0, 0, NONE },
			{ 20, 30, 200, 260, PANEL },
			{ 28, 58, 184, 64, FLASH },
			{ 36, 64, 32, 32, SLOT },
			{ 80, 64, 32, 32, SLOT },
			{ 124, 64, 32, 32, SLOT },
			{ 168, 64, 32, 32, SLOT },
			{ 32, 126, 40, 40, SLOT },
			{ 78, 126, 40, 40, SLOT },
			{ 124, 126, 40, 40, SLOT },
			{ 170, 126, 40, 40, SLOT },
			{ 32, 172, 40, 40, SLOT },
			{ 78, 172, 40, 40, SLOT },
			{ 124, 172, 40, 40, SLOT },
			{ 170, 172, 40, 40, SLOT },
			{ 32, 218, 40, 40, SLOT },
			{ 78, 218, 40, 40, SLOT },
			{ 124, 218, 40, 40, SLOT },
			{ 170, 218, 40, 40, SLOT },
		},
		// 18: map teleport (2-6 names)
		{
			{ 0, 0, 0, 0, NONE },
			{ 20, 30, 200, 260, PANEL },
			{ 40, 64, 160, 24, NONE },
			{ 40, 94, 160, 24, NONE },
			{ 40, 124, 160, 24, NONE },
			{ 40, 154, 160, 24, NONE },
			{ 40, 184, 160, 24, NONE },
		},
	};

	private MotionTables() {
	}

	/** A fresh copy of the part's rect {x, y, w, h}; callers may change it. */
	public static short[] getRect(int screen, int part) {
		// Screens 2, 5 and 9 to 11 have no parts, so any part index there throws
		// ArrayIndexOutOfBoundsException.
		short[] r = screens[screen][part];
		// Copied so that callers' changes never alter the layout table.
		return new short[] { r[0], r[1], r[2], r[3] };
	}

	public static void drawPart(Graphics g, int screen, int part, int option) {
		short[] r = screens[screen][part];
		int k = animIndex(screen, part);
		if (k >= 0) {
			// Each call advances one frame. After frame 6 the next call wraps to frame 1, so the
			// animation loops while it is drawn.
			if (animFrames[k] >= ANIM_LENGTH) {
				animFrames[k] = 0;
			}
			animFrames[k]++;
			drawAnim(g, r, animFrames[k]);
			return;
		}
		drawStyled(g, r[0], r[1], r[2], r[3], r[4], option);
		// Drawing part 1 (the panel) also draws every SLOT part of the screen on top of it, which
		// is why SLOT parts need no separate call. CELL parts are not included.
		if (part == 1) {
			short[][] parts = screens[screen];
			for (int i = 0; i < parts.length; i++) {
				if (parts[i][4] == SLOT) {
					drawStyled(g, parts[i][0], parts[i][1], parts[i][2], parts[i][3], SLOT, -1);
				}
			}
		}
	}

	/**
	 * Whether the part's one-shot animation has played to its end. Reading the end starts the
	 * animation over; parts without an animation are always finished.
	 */
	public static boolean isFinished(int screen, int part) {
		int k = animIndex(screen, part);
		if (k < 0) {
			return true;
		}
		// Reading the end resets the counter, so a second call right after returns false until six
		// more draws.
		if (animFrames[k] >= ANIM_LENGTH) {
			animFrames[k] = 0;
			return true;
		}
		return false;
	}

	public static void drawPartAt(Graphics g, int screen, int part, short[] rect, int option) {
		// The rect comes from the caller; only the style comes from the table.
		drawStyled(g, rect[0], rect[1], rect[2], rect[3], screens[screen][part][4], option);
	}

	/** Draws s in the part's box; the three -1 arguments of the callers are not used. */
	public static void drawPartText(Graphics g, int screen, int part, int unused1, int unused2,
			int color, String s, int unused3) {
		short[] r = screens[screen][part];
		drawLine(g, s, r[0], r[1], r[2], r[3], color, -1, true);
	}

	/** Mode 0 draws a wrapped paragraph, mode 1 one line that scrolls when it is too long. */
	public static void drawPartParagraph(Graphics g, String s, int screen, int part, int color,
			int shadow, int mode) {
		if (s == null) {
			return;
		}
		short[] r = screens[screen][part];
		g.setFont(UiText.defaultFont);
		if (mode == 0) {
			TextRenderer.drawWrappedText(g, s, 0, r[0], r[1], r[2], r[3], Graphics.TOP | Graphics.LEFT,
					color, shadow);
			return;
		}
		int width = UiText.defaultFont.stringWidth(s);
		// Fits with a 4 px margin. A marquee is inset 2 px and centred vertically.
		if (width <= r[2] - 4) {
			drawLine(g, s, r[0], r[1], r[2], r[3], color, shadow, false);
			return;
		}
		TextRenderer.drawMarquee(g, s, new Rect(r[0] + 2, r[1] + (r[3] - UiText.defaultFont.getHeight()) / 2,
				r[2] - 2, r[3]), color, shadow, 1);
	}

	/**
	 * Draws s in rect: align 1 centred, 3 a small count at the bottom right (over an icon),
	 * anything else left aligned. A null s draws nothing.
	 */
	public static void drawLabel(Graphics g, String s, short[] rect, int align) {
		if (s == null) {
			return;
		}
		if (align == 3) {
			g.setFont(UiText.defaultFont);
			// Anchored at the rect's bottom-right corner, in white with a black outline.
			MathUtil.drawOutlinedText(g, s, rect[0] + rect[2], rect[1] + rect[3], Graphics.BOTTOM | Graphics.RIGHT,
					0xFFFFFF, 0);
			return;
		}
		drawLine(g, s, rect[0], rect[1], rect[2], rect[3], TEXT_COLOR, -1, align == 1);
	}

	/**
	 * Placeholder icons: a filled square, one colour per family (1500-1501 skill ready,
	 * 1502-1999 skill locked, 2000-2499 equipment, 2500 and up potions and materials).
	 */
	public static void drawIcon(Graphics g, int id, short[] rect) {
		int color;
		// Checked from the highest range down. Ids below 1500 draw nothing.
		if (id >= 2500) {
			color = 0x30B040;
		} else if (id >= 2000) {
			color = 0xD08030;
		} else if (id >= 1502) {
			color = 0x808080;
		} else if (id >= 1500) {
			color = 0x3080FF;
		} else {
			return;
		}
		// A square 6 px smaller than the shorter side, at least 2: a 40x40 rect gets a 34 px
		// square.
		int size = Math.min(rect[2], rect[3]) - 6;
		if (size < 2) {
			size = 2;
		}
		g.setColor(color);
		g.fillRect(rect[0] + (rect[2] - size) / 2, rect[1] + (rect[3] - size) / 2, size, size);
	}

	/** A two-pixel selection frame just around rect. */
	public static void drawCursor(Graphics g, short[] rect) {
		g.setColor(CURSOR_LINE);
		// drawRect(x, y, w, h) covers w + 1 pixels, so these frames sit exactly 1 and 2 px outside
		// the rect.
		g.drawRect(rect[0] - 1, rect[1] - 1, rect[2] + 1, rect[3] + 1);
		g.drawRect(rect[0] - 2, rect[1] - 2, rect[2] + 3, rect[3] + 3);
	}

	/** The part drawn in its selected look. */
	public static void drawHighlight(Graphics g, int screen, int part) {
		short[] r = screens[screen][part];
		drawStyled(g, r[0], r[1], r[2], r[3], HILITE, -1);
	}

	private static int animIndex(int screen, int part) {
		for (int i = 0; i < anims.length; i++) {
			if (anims[i][0] == screen && anims[i][1] == part) {
				return i;
			}
		}
		return -1;
	}

	/** Frame f (1..ANIM_LENGTH) of an animated part. */
	private static void drawAnim(Graphics g, short[] r, int f) {
		int w = r[2];
		int h = r[3];
		if (r[4] == FLASH) {
			// Odd frames are filled and even frames outlined, so the part blinks three times over
			// 6 frames.
			if ((f & 1) == 1) {
				fillBox(g, r[0], r[1], w, h, HILITE_FILL, HILITE_LINE);
			} else {
				g.setColor(HILITE_LINE);
				g.drawRect(r[0], r[1], w, h);
			}
			return;
		}
		// OPEN grows from 1/6 to full size and CLOSE shrinks from 5/6 to nothing. A 180 px part is
		// 30 px wide at OPEN frame 1.
		int scale = r[4] == OPEN ? f : ANIM_LENGTH - f;
		int sw = w * scale / ANIM_LENGTH;
		int sh = h * scale / ANIM_LENGTH;
		// CLOSE's last frame has size 0 and draws nothing.
		if (sw <= 0 || sh <= 0) {
			return;
		}
		fillBox(g, r[0] + (w - sw) / 2, r[1] + (h - sh) / 2, sw, sh, PANEL_FILL, PANEL_LINE);
	}

	private static void drawStyled(Graphics g, int x, int y, int w, int h, int style, int option) {
		switch (style) {
		case NONE:
			return;
		case PANEL:
			fillBox(g, x, y, w, h, PANEL_FILL, PANEL_LINE);
			break;
		case HILITE:
			fillBox(g, x, y, w, h, HILITE_FILL, HILITE_LINE);
			break;
		case FRAME:
			g.setColor(FRAME_LINE);
			g.drawRect(x, y, w, h);
			break;
		case TEXT:
			break;
		case GRID: {
			fillBox(g, x, y, w, h, PANEL_FILL, PANEL_LINE);
			// 2 columns and 3 rows with 4 px gaps: 180x180 gives 84x54 cells. option picks a cell
			// row-major from 0 to 5; any other value highlights none.
			int cw = (w - 12) / 2;
			int ch = (h - 16) / 3;
			for (int i = 0; i < 6; i++) {
				int cx = x + 4 + (i % 2) * (cw + 4);
				int cy = y + 4 + (i / 2) * (ch + 4);
				if (i == option) {
					fillBox(g, cx, cy, cw, ch, HILITE_FILL, HILITE_LINE);
				} else {
					g.setColor(PANEL_LINE);
					g.drawRect(cx, cy, cw, ch);
				}
			}
			break;
		}
		case TABS: {
			fillBox(g, x, y, w, h, PANEL_FILL, PANEL_LINE);
			// Two tabs of 20 px height along the top; option 0 or 1 is highlighted.
			int tw = (w - 12) / 2;
			for (int i = 0; i < 2; i++) {
				int tx = x + 4 + i * (tw + 4);
				if (i == option) {
					fillBox(g, tx, y + 4, tw, 20, HILITE_FILL, HILITE_LINE);
				} else {
					g.setColor(PANEL_LINE);
					g.drawRect(tx, y + 4, tw, 20);
				}
			}
			break;
		}
		case MARKER:
			g.setColor(MARKER_LINE);
			g.drawRect(x, y, w, h);
			g.drawRect(x + 1, y + 1, w - 2, h - 2);
			break;
		case SLOT:
		case CELL:
			fillBox(g, x, y, w, h, SLOT_FILL, SLOT_LINE);
			break;
		// FLASH, OPEN and CLOSE draw nothing here; only drawAnim draws them.
		default:
			return;
		}
	}

	private static void fillBox(Graphics g, int x, int y, int w, int h, int fill, int line) {
		g.setColor(fill);
		g.fillRect(x, y, w, h);
		g.setColor(line);
		// The outline reaches 1 px further right and down than the fill.
		g.drawRect(x, y, w, h);
	}

	/**
	 * One line of text in a box, clipped to it: centred when it fits and centre is asked for,
	 * otherwise from the left edge. shadow below 0 draws no outline.
	 */
	private static void drawLine(Graphics g, String s, int x, int y, int w, int h, int color,
			int shadow, boolean centre) {
		if (s == null) {
			return;
		}
		g.setFont(UiText.defaultFont);
		// The clip is saved and restored, because clipRect can only narrow it.
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		g.clipRect(x, y, w, h);
		int ty = y + (h - UiText.defaultFont.getHeight()) / 2;
		// Text too wide to centre is drawn from the left edge and clipped.
		if (centre && UiText.defaultFont.stringWidth(s) <= w) {
			MathUtil.drawOutlinedText(g, s, x + w / 2, ty, Graphics.TOP | Graphics.HCENTER, color, shadow);
		} else {
			MathUtil.drawOutlinedText(g, s, x + 2, ty, Graphics.TOP | Graphics.LEFT, color, shadow);
		}
		g.setClip(cx, cy, cw, ch);
	}
}
