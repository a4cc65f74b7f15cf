import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Angles are 256 units a turn: 0 is +x and angles grow toward +y of the arguments. Actor boxes
 * are corner form (x1, y1, x2, y2); UI rects are (x, y, w, h).
 */
public final class MathUtil {

	/** Reset by the slot screens when the selection moves. */
	public static int scrollX;
	public static int scrollY;

	private static final Random random = new Random();
	/** sin of each angle, times 1024. */
	private static final int[] SIN = new int[256];
	/** tan of the angles 0..32 (0 to 45 degrees), times 1024. */
	private static final int[] TAN = new int[33];

	static {
		for (int i = 0; i < 256; i++) {
			// Rounded to nearest, so angle 64 is exactly 1024.
			SIN[i] = (int) Math.floor(Math.sin(i * Math.PI / 128) * 1024 + 0.5);
		}
		for (int i = 0; i <= 32; i++) {
			// TAN[32] is 1024, the 45-degree end of the table.
			TAN[i] = (int) Math.floor(Math.tan(i * Math.PI / 128) * 1024 + 0.5);
		}
	}

	private MathUtil() {
	}

	public static int angle(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		// Short side over long side, times 1024, so from 0 to 1024. The long keeps the shift from
		// overflowing.
		int r = (int) (((long) Math.min(ax, ay) << 10) / Math.max(ax, ay));
		int k = 0;
		// Nearest table entry; a tie keeps the lower angle.
		for (int i = 1; i <= 32; i++) {
			if (Math.abs(TAN[i] - r) < Math.abs(TAN[k] - r)) {
				k = i;
			}
		}
		// Steeper than 45 degrees mirrors to 64 - k. (0, 5) gives 64, (-3, 0) gives 128 and (0,
		// -5) gives 192.
		int a = (ay <= ax) ? k : 64 - k;
		if (dx < 0) {
			a = 128 - a;
		}
		if (dy < 0) {
			a = 256 - a;
		}
		// Masks the 256 that dy < 0 produces when a is 0: (100, -1) gives 0.
		return a & 0xff;
	}

	public static int vectorX(int mag, int ang) {
		// cos is sin shifted a quarter turn (64), and +512 rounds the >> 10. vectorX(10, 0) = 10,
		// and vectorY(10, 192) = -10.
		return (mag * SIN[(ang + 64) & 0xff] + 512) >> 10;
	}

	public static int vectorY(int mag, int ang) {
		return (mag * SIN[ang & 0xff] + 512) >> 10;
	}

	public static int distance(int dx, int dy) {
		// Doubles keep large squares from overflowing; the result is rounded to nearest.
		return (int) Math.floor(Math.sqrt((double) dx * dx + (double) dy * dy) + 0.5);
	}

	public static boolean chance(int pct) {
		return random(100) < pct;
	}

	public static boolean chanceOf(int num, int den) {
		return random(den) < num;
	}

	/** Uniform in [0, n); 0 when n <= 0. */
	public static int random(int n) {
		return n <= 0 ? 0 : random.nextInt(n);
	}

	/** Uniform in [lo, hi], both ends included. */
	public static int randomRange(int lo, int hi) {
		// hi <= lo returns lo without using the generator.
		return hi <= lo ? lo : lo + random.nextInt(hi - lo + 1);
	}

	public static boolean pointInRect(int x, int y, int x1, int y1, int x2, int y2) {
		// Edges count as inside.
		return x >= x1 && x <= x2 && y >= y1 && y <= y2;
	}

	public static boolean pointInRect(int x, int y, short[] c) {
		return pointInRect(x, y, c[0], c[1], c[2], c[3]);
	}

	public static boolean intersects(short[] a, short[] b) {
		// Boxes that only touch count as intersecting.
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	public static void offsetBox(short[] c, int dx, int dy) {
		c[0] += dx;
		c[2] += dx;
		c[1] += dy;
		c[3] += dy;
	}

	/**
	 * True if (tx, ty) lies in the zone reaching depth px from (x, y) along the facing angle and
	 * width px across it (width / 2 to each side).
	 */
	public static boolean inFacingRange(int angle, int x, int y, int depth, int width, int tx,
			int ty) {
		int dx = tx - x;
		int dy = ty - y;
		int c = SIN[(angle + 64) & 0xff];
		int s = SIN[angle & 0xff];
		// Both projections are scaled by 1024, and width << 9 is half the width times 1024. At
		// angle 0 with width 10, (15, 4) is in and (15, 6) is out; points behind (along < 0) never
		// are.
		long along = (long) dx * c + (long) dy * s;
		long across = (long) dy * c - (long) dx * s;
		return along >= 0 && along <= ((long) depth << 10)
				&& Math.abs(across) <= ((long) width << 9);
	}

	// Arrays are written as their length then the elements; a null array is written as length -1
	// and read back as null.

	public static void writeShorts(short[] a, DataOutputStream out) throws IOException {
		if (a == null) {
			// An empty array writes length 0 and reads back as an empty array, not null.
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeShort(a[i]);
		}
	}

	public static short[] readShorts(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		short[] a = new short[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readShort();
		}
		return a;
	}

	public static void writeInts(int[] a, DataOutputStream out) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		for (int i = 0; i < a.length; i++) {
			out.writeInt(a[i]);
		}
	}

	public static int[] readInts(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		int[] a = new int[n];
		for (int i = 0; i < n; i++) {
			a[i] = in.readInt();
		}
		return a;
	}

	public static void writeBytes(byte[] a, DataOutputStream out) throws IOException {
		if (a == null) {
			out.writeInt(-1);
			return;
		}
		out.writeInt(a.length);
		out.write(a, 0, a.length);
	}

	public static byte[] readBytes(DataInputStream in) throws IOException {
		int n = in.readInt();
		if (n < 0) {
			return null;
		}
		byte[] a = new byte[n];
		// readFully throws EOFException on a short stream instead of returning a partial array.
		in.readFully(a);
		return a;
	}

	/** Alpha-blended fill of an (x, y, w, h) rect with an ARGB colour. */
	public static void fillRect(Graphics g, short[] r, int argb) {
		int w = r[2];
		int h = r[3];
		int alpha = argb >>> 24;
		// An empty rect or a fully transparent colour draws nothing.
		if (w <= 0 || h <= 0 || alpha == 0) {
			return;
		}
		// Opaque colours need no image; a plain fill is used.
		if (alpha == 0xff) {
			g.setColor(argb & 0xffffff);
			g.fillRect(r[0], r[1], w, h);
			return;
		}
		// An RGB image, not drawRGB: MicroEmulator's drawRGB copies the pixels without blending.
		int[] pixels = new int[w * h];
		for (int i = 0; i < pixels.length; i++) {
			pixels[i] = argb;
		}
		// createRGBImage with processAlpha true keeps the alpha, so drawImage blends.
		g.drawImage(Image.createRGBImage(pixels, w, h, true), r[0], r[1], Graphics.TOP
				| Graphics.LEFT);
	}

	/** An 8 px push from the attack box centre toward the hit box centre, on the dominant axis. */
	public static short[] pushVector(short[] attackBox, short[] hitBox) {
		int dx = (hitBox[0] + hitBox[2]) / 2 - (attackBox[0] + attackBox[2]) / 2;
		int dy = (hitBox[1] + hitBox[3]) / 2 - (attackBox[1] + attackBox[3]) / 2;
		short[] v = new short[2];
		// Ties go to x. Equal centres give {0, 0}.
		if (Math.abs(dx) >= Math.abs(dy)) {
			v[0] = (short) (dx < 0 ? -8 : (dx > 0 ? 8 : 0));
		} else {
			v[1] = (short) (dy < 0 ? -8 : 8);
		}
		return v;
	}

	// Text and panels. The text helpers set UiText.defaultFont and leave it set.

	/**
	 * Wrapped text (breaks at '&' and at w), moved down by yOff and clipped to the box; returns
	 * the height of the lines. shadow below zero means no outline.
	 */
	public static int drawScrollTextColored(Graphics g, String s, int yOff, int x, int y, int w,
			int h, int align, int color, int shadow) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		g.setFont(UiText.defaultFont);
		return TextRenderer.drawWrappedText(g, s, yOff, x, y, w, h, align, color, shadow);
	}

	public static int drawScrollText(Graphics g, String s, int yOff, int x, int y, int w, int h,
			int align) {
		// Uses the current colour, with no outline.
		return drawScrollTextColored(g, s, yOff, x, y, w, h, align, g.getColor(), -1);
	}

	public static int drawScrollTextInBox(Graphics g, String s, int yOff, short[] r, int align,
			int color, int shadow) {
		return drawScrollTextColored(g, s, yOff, r[0], r[1], r[2], r[3], align, color, shadow);
	}

	/**
	 * One line in the box; a line wider than the box scrolls through TextRenderer.drawMarquee,
	 * which starts again from the beginning when the text changes.
	 */
	public static void drawTextInBox(Graphics g, String s, short[] r, int align, int color,
			int shadow) {
		if (s == null || s.length() == 0) {
			return;
		}
		g.setFont(UiText.defaultFont);
		int textWidth = UiText.defaultFont.stringWidth(s);
		// Only text wider than the box scrolls; equal width fits.
		if (textWidth > r[2]) {
			TextRenderer.drawMarquee(g, s, new Rect(r[0], r[1], r[2], r[3]), color, shadow, 1);
			return;
		}
		int x = r[0];
		if ((align & Graphics.HCENTER) != 0) {
			// HCENTER is checked before RIGHT.
			x += (r[2] - textWidth) / 2;
		} else if ((align & Graphics.RIGHT) != 0) {
			x += r[2] - textWidth;
		}
		drawOutlinedText(g, s, x, r[1], Graphics.TOP | Graphics.LEFT, color, shadow);
	}

	/** Text with a one-pixel outline; outline below zero draws none. */
	public static void drawOutlinedText(Graphics g, String s, int x, int y, int anchor, int color,
			int outline) {
		if (s == null) {
			return;
		}
		g.setFont(UiText.defaultFont);
		if (outline >= 0) {
			g.setColor(outline);
			// Four copies shifted 1 px make the outline, and the main text is drawn last on top.
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x, y + 1, anchor);
			g.drawString(s, x, y - 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * A box centred on the 240x320 screen, filled with back and framed in fore, holding the
	 * wrapped message and the soft-key labels in the lower corners (either may be null).
	 */
	public static void drawMessageBox(Graphics g, String msg, String left, String right,
			int back, int fore) {
		g.setFont(UiText.defaultFont);
		int w = 200;
		int textHeight = measureText(g, msg, w - 16);
		// Text plus 20 px padding plus one line for the soft-key labels.
		int h = textHeight + 20 + UiText.defaultFont.getHeight();
		int x = (240 - w) / 2;
		int y = (320 - h) / 2;
		fillPanel(g, x, y, w, h, back);
		g.setColor(fore);
		g.drawRect(x, y, w - 1, h - 1);
		drawScrollTextColored(g, msg, 0, x + 8, y + 6, w - 16, textHeight, Graphics.TOP
				| Graphics.HCENTER, fore, -1);
		if (left != null) {
			drawOutlinedText(g, left, x + 6, y + h - 3, Graphics.BOTTOM | Graphics.LEFT, fore, -1);
		}
		if (right != null) {
			drawOutlinedText(g, right, x + w - 6, y + h - 3, Graphics.BOTTOM | Graphics.RIGHT,
					fore, -1);
		}
	}

	/**
	 * A bubble above the point (x, y) pointing down at it, at least minW by minH and at most
	 * maxW wide, kept on the 240x320 screen.
	 */
	public static void drawTooltip(Graphics g, String text, int minW, int x, int y, int minH,
			int maxW) {
		if (text == null || text.length() == 0) {
			return;
		}
		g.setFont(UiText.defaultFont);
		// maxW wins over minW when they conflict.
		int w = Math.min(Math.max(UiText.defaultFont.stringWidth(text) + 8, minW), maxW);
		int h = Math.max(measureText(g, text, w - 8) + 8, minH);
		// Kept inside the screen width. The top is clamped at 0, where the bubble may overlap the
		// point.
		int bx = Math.min(Math.max(x - w / 2, 0), 240 - w);
		int by = Math.max(y - h - 6, 0);
		fillPanel(g, bx, by, w, h, 0xFFFFE0);
		// The pointer is drawn in the panel colour, which fillPanel left set, before the colour
		// changes to black.
		g.fillTriangle(x - 5, by + h, x + 5, by + h, x, by + h + 6);
		g.setColor(0);
		g.drawRect(bx, by, w - 1, h - 1);
		drawScrollTextColored(g, text, 0, bx + 4, by + 4, w - 8, h - 8, Graphics.TOP
				| Graphics.LEFT, 0, -1);
	}

	/** Opaque fill; the top byte of color is ignored. */
	public static void fillPanel(Graphics g, int x, int y, int w, int h, int color) {
		g.setColor(color & 0xffffff);
		g.fillRect(x, y, w, h);
	}

	/** Height the wrapped text takes; align 0 makes drawWrappedText measure without drawing. */
	private static int measureText(Graphics g, String s, int w) {
		if (s == null || s.length() == 0) {
			return 0;
		}
		return TextRenderer.drawWrappedText(g, s, 0, 0, 0, w, 0, 0, 0, -1);
	}
}
