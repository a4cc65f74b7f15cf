/*
 * Loads a sprite sheet from a stream and draws its frames. read parses optional frame sizes and
 * positions, then either a plain PNG or a palettized PNG plus a block of palettes. For the
 * palettized form, setPalette patches the chosen palette into the PNG's PLTE chunk, rebuilds the
 * image and caches one image per palette. draw cuts a frame out of the current image by its stored
 * position and size, and copyFrom lets a sprite without its own frame tables share another's.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	/**
	 * True when the stream's first byte is 0; only then are frame sizes and positions read from
	 * the stream.
	 */
	private boolean compressed;
	private short frameCount;
	/**
	 * Two shorts per frame: width at frame*2 and height at frame*2+1, e.g. frame 3 uses entries 6
	 * and 7; framePositions holds x and y the same way.
	 */
	private short[] frameSizes;
	private short[] framePositions;
	private byte paletteCount;
	private short paletteLength;
	private byte[] paletteData;
	private byte[] pngData;
	private Image[] paletteCache;
	private Image[] frameImages;
	/**
	 * Index of the palette the current image was built with.
	 */
	private int currentPalette;
	private Image image;

	private void setPalette(int palette) {
		if (paletteLength <= 0)
			return;
		if (palette == currentPalette)
			return;
		// Valid palettes run from 0 to paletteCount-1; any other index throws before any state
		// changes.
		if (palette < 0 || palette >= paletteCount)
			throw new IllegalArgumentException(
					"ContractionMLG->setPallette():Pallette index is illegal!");
		if (palette != currentPalette) {
			currentPalette = palette;
			image = null;
			// A cached palette image is reused without touching pngData.
			if (paletteCache[currentPalette] != null) {
				image = paletteCache[currentPalette];
				return;
			}
			// pngData is patched in place, so each new palette overwrites the previous palette
			// bytes before the image is recreated.
			injectPalette(pngData, paletteData, currentPalette, paletteLength);
			image = paletteCache[currentPalette] = Image.createImage(pngData,
					0, pngData.length);
			// paletteData and pngData are released only after all paletteCount images exist,
			// because any missing palette still needs them.
			for (int i = 0; i < paletteCount; i++) {
				if (paletteCache[i] == null) {
					return;
				}
			}
			paletteData = null;
			pngData = null;
		}
	}

	// Copies the chosen palette into the PNG's PLTE chunk and rewrites the chunk CRC.
	private static void injectPalette(byte png[], byte palettes[], int palette, int paletteLength) {
		// Chunks start after the 8-byte PNG signature; each is a 4-byte big-endian length, a
		// 4-byte type, len data bytes and a 4-byte CRC, which is why the scan advances by len +
		// 12.
		for (int r = 8;;) {
			int len = ((png[r] & 0xff) << 24) + ((png[r + 1] & 0xff) << 16)
					+ ((png[r + 2] & 0xff) << 8) + (png[r + 3] & 0xff);
			if (png[r + 4] == 'P' && png[r + 5] == 'L' && png[r + 6] == 'T'
					&& png[r + 7] == 'E') {
				// len bytes are copied from the palette block, so each palette entry in palettes
				// must be at least as long as the PLTE chunk data.
				System.arraycopy(palettes, palette * paletteLength, png, r + 4 + 4, len);
				// The CRC covers the 4 type bytes plus the data, starting at r + 4, so n = len +
				// 4.
				int pos = r + 4;
				int n = len + 4;

				// The PNG CRC-32: start at all ones, update through the table for each byte, and
				// invert at the end.
				int crc = -1;

				// The 256-entry table is built on first use and shared by all sprites.
				if (crcTable == null) {
					crcTable = new int[256];

					for (int i = 0; i < 256; i++) {
						int ci = i;
						for (int j = 0; j < 8; j++) {
							if ((ci & 0x00000001) == 1)
								ci = (0xedb88320) ^ (ci >>> 1);
							else
								ci = (ci >>> 1);
						}
						crcTable[i] = ci;
					}
				}

				for (int i = pos; i < (pos + n); i++) {
					crc = crcTable[(crc ^ png[i]) & 0xff] ^ (crc >>> 8);
				}

				crc = ~crc;
				// The CRC is written big-endian directly after the chunk data.
				png[pos + n] = (byte) ((crc & 0xff000000) >> 24);
				png[pos + n + 1] = (byte) ((crc & 0x00ff0000) >> 16);
				png[pos + n + 2] = (byte) ((crc & 0x0000ff00) >> 8);
				png[pos + n + 3] = (byte) ((crc & 0x000000ff));

				break;
			}
			r += (len + 8 + 4);
		}
	}

	private static int[] crcTable;

	public final void copyFrom(Sprite sprite, int palette) {
		if (!compressed) {
			frameSizes = sprite.frameSizes;
			framePositions = sprite.framePositions;
			setPalette(palette);
		}
	}

	public final void draw(Graphics g, int frame, int offx, int offy,
			int screenW, int flip) {
		// With no shared image, a frame comes from frameImages at frame + frameCount *
		// currentPalette; e.g. frame 2 of palette 1 with 10 frames is index 12.
		short w = frameSizes[frame << 1], h = frameSizes[(frame << 1) + 1];
		if (image == null) {
			World.drawSprite(g,
					frameImages[frame + frameCount * currentPalette], 0, 0, w,
					h, offx, offy, Graphics.TOP | Graphics.LEFT, flip);
		} else {
			short sx = framePositions[frame << 1], sy = framePositions[(frame << 1) + 1];
			World.drawSprite(g, image, sx, sy, w, h, offx, offy,
					Graphics.TOP | Graphics.LEFT, flip);
		}
	}

	public final int getFrameWidth(int frame) {
		return frameSizes[frame << 1];
	}

	public final int getFrameHeight(int frame) {
		return frameSizes[(frame << 1) + 1];
	}

	public static Sprite read(DataInputStream dis) {
		try {
			Sprite sp = new Sprite();
			sp.compressed = dis.readByte() == 0;
			sp.frameCount = dis.readShort();
			if (sp.compressed) {
				sp.frameSizes = new short[sp.frameCount << 1];
				for (int i = 0; i < sp.frameCount; i++) {
					sp.frameSizes[i << 1] = dis.readShort();
					sp.frameSizes[(i << 1) + 1] = dis.readShort();
				}
				sp.framePositions = new short[sp.frameCount << 1];
				for (int i = 0; i < sp.frameCount; i++) {
					sp.framePositions[i << 1] = dis.readShort();
					sp.framePositions[(i << 1) + 1] = dis.readShort();
				}
			}
			// Palette count and length follow in both layouts, and a paletteLength of 0 means a
			// plain PNG comes next.
			sp.paletteCount = dis.readByte();
			sp.paletteCache = new Image[sp.paletteCount];
			sp.paletteLength = dis.readShort();
			if (sp.paletteLength > 0) {
				// The palette block holds paletteCount * paletteLength bytes, one run per
				// palette.
				sp.paletteData = new byte[sp.paletteCount * sp.paletteLength];
				dis.readFully(sp.paletteData);
				// The PNG length is a 4-byte int ahead of its bytes.
				sp.pngData = new byte[dis.readInt()];
				dis.readFully(sp.pngData);
				sp.frameImages = new Image[sp.frameCount * sp.paletteCount];
				// Starting at -1 makes setPalette(0) build the first image instead of returning
				// early as unchanged.
				sp.currentPalette = -1;
				sp.setPalette(0);
			} else {
				byte[] buf = new byte[dis.readInt()];
				dis.readFully(buf);
				sp.image = Image.createImage(buf, 0, buf.length);
			}

			return sp;
		} catch (Throwable t) {
			// Any failure, including IOException, passes through rethrow unwrapped; rethrow itself
			// throws, so the outer throw is never reached.
			throw rethrow(t);
		}
	}

	/**
	 * Drops every array and image so they can be collected; draws and frame-size queries cannot
	 * work afterwards.
	 */
	public final void release() {
		frameSizes = null;
		framePositions = null;
		paletteData = null;
		pngData = null;
		paletteCache = null;
		frameImages = null;
		image = null;
	}

	// Rethrows any throwable, checked or not, without wrapping it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
