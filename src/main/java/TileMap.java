import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The current map: a grid of tiles read from the resource /map<id>.txt, its collision, the
 * occupancy cells of layer 1 and the projectile marks of the frame. Coordinates are pixels
 * unless a name says tiles.
 */
public final class TileMap {

	/**
	 * Tiles are square; the tile and hit sizes all return this.
	 */
	private static final int TILE = 16;
	private static int cols, rows;
	private static byte[] tiles;
	private static byte[][] layers;
	/**
	 * Tile characters; a tile's collision code is its column in blocking (0 = passable).
	 */
	private static final String kinds = ".,#~";
	private static final byte[] blocking = { 0, 0, 1, 1 };
	private static final int[] colours = { 0x6b8e4e, 0x7fa35c, 0x5a4a3a, 0x2f5f9f };
	private static short[] marks = new short[40];
	private static int markCount;
	public static int scrollX, scrollY;

	/**
	 * Reads the grid of map id and returns the lines that follow it (the map's records). The
	 * first line holds the width and height in tiles, then one line of tile characters per row.
	 */
	public static String[] load(int id) {
		String[] lines = readLines("/map" + id + ".txt");
		// The size line is split at its first space, and a line with no space throws.
		int sp = lines[0].indexOf(' ');
		cols = Integer.parseInt(lines[0].substring(0, sp).trim());
		rows = Integer.parseInt(lines[0].substring(sp + 1).trim());
		tiles = new byte[cols * rows];
		layers = new byte[2][cols * rows];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				// A character missing from kinds reads as tile 0 with no collision. A row shorter
				// than cols throws.
				int k = kinds.indexOf(lines[1 + y].charAt(x));
				tiles[y * cols + x] = (byte) (k < 0 ? 0 : k);
				layers[0][y * cols + x] = blocking[k < 0 ? 0 : k];
				// -1 marks an empty occupancy cell.
				layers[1][y * cols + x] = -1;
			}
		}
		markCount = 0;
		// Everything after the grid is returned as records. readLines has already dropped blank
		// and comment lines, so they never count as rows.
		String[] records = new String[lines.length - 1 - rows];
		System.arraycopy(lines, 1 + rows, records, 0, records.length);
		return records;
	}

	static String[] readLines(String name) {
		try {
			InputStream in = TileMap.class.getResourceAsStream(name);
			byte[] buf = new byte[1024];
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			for (int n; (n = in.read(buf)) > 0;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			String text = new String(bytes.toByteArray(), "UTF-8");
			Vector v = new Vector();
			int start = 0;
			for (int i = 0; i <= text.length(); i++) {
				if (i == text.length() || text.charAt(i) == '\n') {
					// The trim drops a carriage return before the newline, so CRLF files read the
					// same.
					String line = text.substring(start, i).trim();
					// Blank lines and lines that start with '/' are dropped.
					if (line.length() > 0 && line.charAt(0) != '/') {
						v.addElement(line);
					}
					start = i + 1;
				}
			}
			String[] lines = new String[v.size()];
			v.copyInto(lines);
			return lines;
		} catch (Exception e) {
			throw new RuntimeException("cannot read " + name);
		}
	}

	public static void update() {
		markCount = 0;
	}

	public static int getWidth() {
		return cols * TILE;
	}

	public static int getHeight() {
		return rows * TILE;
	}

	public static int tileWidth() {
		return TILE;
	}

	public static int tileHeight() {
		return TILE;
	}

	public static int hitWidth() {
		return TILE;
	}

	public static int hitHeight() {
		return TILE;
	}

	private static int index(int x, int y) {
		// The negative checks are needed because -5 / 16 is 0 in Java, so x = -5 would otherwise
		// land in column 0. -1 means off the map.
		if (x < 0 || y < 0 || x >= cols * TILE || y >= rows * TILE) {
			return -1;
		}
		// With cols = 20, pixel (35, 50) is tile (2, 3), at index 3 * 20 + 2 = 62.
		return (y / TILE) * cols + x / TILE;
	}

	/**
	 * Collision code at a pixel; outside the map counts as blocked.
	 */
	public static int collisionAt(int x, int y) {
		int i = index(x, y);
		return i < 0 ? 1 : layers[0][i];
	}

	public static int getCell(int layer, int x, int y) {
		int i = index(x, y);
		return i < 0 ? -1 : layers[layer][i];
	}

	public static void setCell(int layer, int x, int y, int v) {
		int i = index(x, y);
		if (i >= 0) {
			// Cells are bytes, so values above 127 wrap.
			layers[layer][i] = (byte) v;
		}
	}

	/**
	 * Records projectile id for this frame's drawing; layer and time are the caller's.
	 */
	public static void mark(int id, int layer, int x, int y, int time) {
		// At most 40 marks are kept a frame; later ones and ones off the map are dropped.
		if (markCount < marks.length && index(x, y) >= 0) {
			marks[markCount++] = (short) id;
		}
	}

	public static void updateView(int x, int y, boolean force) {
		scrollX = x;
		scrollY = y;
	}

	/**
	 * Draws the tiles in view and then the projectiles marked this frame.
	 */
	public static void draw(Graphics g) {
		int x0 = scrollX / TILE, y0 = scrollY / TILE;
		// This covers the 240x320 screen plus one tile for a partial scroll: 16 columns by 21
		// rows.
		for (int y = y0; y < rows && y <= y0 + 320 / TILE; y++) {
			for (int x = x0; x < cols && x <= x0 + 240 / TILE; x++) {
				g.setColor(colours[tiles[y * cols + x]]);
				g.fillRect(x * TILE - scrollX, y * TILE - scrollY, TILE, TILE);
			}
		}
	}

	public static void drawMarks(Graphics g) {
		for (int i = 0; i < markCount; i++) {
			Projectile.drawProjectile(g, marks[i]);
		}
	}
}
