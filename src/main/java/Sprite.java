import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	private boolean compressed;
	private short frameCount;
	private short[] srcRects;
	private short[] dstRects;
	private byte paletteCount;
	private short rowsPerPalette;
	private byte[] pixelData;
	private byte[] pngData;
	private Image[] paletteCache;
	private Image[] frameImages;
	private int currentPalette;
	private Image image;

	/**
	 * Palette images are built lazily and cached per index. Once every palette is cached, the
	 * source bytes are dropped.
	 */
	private void setPalette(int palette) {
		// Sprites stored as a single PNG have no palette rows, so palette switching does nothing
		// for them.
		if (rowsPerPalette <= 0)
			return;
		if (palette == currentPalette)
			return;
		// The range check comes after the equality test, so the initial currentPalette of -1 is
		// never compared against paletteCount.
		if (palette < 0 || palette >= paletteCount)
			throw new IllegalArgumentException(
					"ContractionMLG->setPallette():Pallette index is illegal!");
		if (palette != currentPalette) {
			currentPalette = palette;
			image = null;
			if (paletteCache[currentPalette] != null) {
				image = paletteCache[currentPalette];
				return;
			}
			// This patches pngData in place, so each palette overwrites the previous PLTE bytes
			// before decoding.
			injectPalette(pngData, pixelData, currentPalette, rowsPerPalette);
			image = paletteCache[currentPalette] = Image.createImage(pngData,
					0, pngData.length);
			// pixelData and pngData are released only after all paletteCount images exist, because
			// any missing palette still needs them.
			for (int i = 0; i < paletteCount; i++) {
				if (paletteCache[i] == null) {
					return;
				}
			}
			pixelData = null;
			pngData = null;
		}
	}

	// Copies the chosen palette into the PNG's PLTE chunk and rewrites the chunk CRC.
	private static void injectPalette(byte png[], byte pal[], int pidx, int plen) {
		// Chunk walking starts at offset 8, right after the PNG signature. Each chunk is a 4-byte
		// length, a 4-byte type, the data and a 4-byte CRC.
		for (int r = 8;;) {
			int len = ((png[r] & 0xff) << 24) + ((png[r + 1] & 0xff) << 16)
					+ ((png[r + 2] & 0xff) << 8) + (png[r + 3] & 0xff);
			if (png[r + 4] == 'P' && png[r + 5] == 'L' && png[r + 6] == 'T'
					&& png[r + 7] == 'E') {
				// len bytes are copied from the palette block, so each palette entry in pal must
				// be at least as long as the PLTE chunk data.
				System.arraycopy(pal, pidx * plen, png, r + 4 + 4, len);
				int pos = r + 4;
				byte[] buf = png;
				// The CRC covers the chunk type plus its data, which is len + 4 bytes starting at
				// the type field.
				int n = len + 4;
				int off = pos;

				int c_crc = -1;

				// The CRC-32 table (reflected polynomial 0xEDB88320) is built once on first use
				// and shared by all sprites.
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

				for (int i = off; i < (off + n); i++) {
					c_crc = crcTable[(c_crc ^ buf[i]) & 0xff] ^ (c_crc >>> 8);
				}

				// The final complement completes standard CRC-32. The result is stored big-endian
				// right after the chunk data.
				c_crc = ~c_crc;
				buf[pos + n] = (byte) ((c_crc & 0xff000000) >> 24);
				buf[pos + n + 1] = (byte) ((c_crc & 0x00ff0000) >> 16);
				buf[pos + n + 2] = (byte) ((c_crc & 0x0000ff00) >> 8);
				buf[pos + n + 3] = (byte) ((c_crc & 0x000000ff));

				break;
			}
			// The next chunk starts at r + 12 + len. For example, a 768-byte chunk at 8 puts the
			// next one at 788.
			r += (len + 8 + 4);
		}
	}

	private static int[] crcTable;

	public final void copyFrom(Sprite sprite, int palidx) {
		if (!compressed) {
			srcRects = sprite.srcRects;
			dstRects = sprite.dstRects;
			setPalette(palidx);
		}
	}

	public final void draw(Graphics g, int frame, int offx, int offy,
			int screenW, int screenH) {
		// Frames are stored as interleaved pairs, so frame f uses entries 2f and 2f+1.
		short x1 = srcRects[frame << 1], y1 = srcRects[(frame << 1) + 1];
		// With no current image, a per-frame image array is indexed by frame + frameCount *
		// palette.
		if (image == null) {
			World.drawSprite(g,
					frameImages[frame + frameCount * currentPalette], 0, 0, x1,
					y1, offx, offy, Graphics.TOP | Graphics.LEFT, screenH);
		} else {
			short x0 = dstRects[frame << 1], y0 = dstRects[(frame << 1) + 1];
			World.drawSprite(g, image, x0, y0, x1, y1, offx, offy,
					Graphics.TOP | Graphics.LEFT, screenH);
		}
	}

	public final int getSrcX(int frame) {
		return srcRects[frame << 1];
	}

	public final int getSrcY(int frame) {
		return srcRects[(frame << 1) + 1];
	}

	public static Sprite read(DataInputStream dis) {
		try {
			Sprite sp = new Sprite();
			// A leading zero byte marks a compressed sprite, and only those carry rect tables.
			sp.compressed = dis.readByte() == 0;
			sp.frameCount = dis.readShort();
			if (sp.compressed) {
				sp.srcRects = new short[sp.frameCount << 1];
				for (int i = 0; i < sp.frameCount; i++) {
					sp.srcRects[i << 1] = dis.readShort();
					sp.srcRects[(i << 1) + 1] = dis.readShort();
				}
				sp.dstRects = new short[sp.frameCount << 1];
				for (int i = 0; i < sp.frameCount; i++) {
					sp.dstRects[i << 1] = dis.readShort();
					sp.dstRects[(i << 1) + 1] = dis.readShort();
				}
			}
			sp.paletteCount = dis.readByte();
			sp.paletteCache = new Image[sp.paletteCount];
			sp.rowsPerPalette = dis.readShort();
			if (sp.rowsPerPalette > 0) {
				// The palette block holds paletteCount * rowsPerPalette bytes, one run per
				// palette.
				sp.pixelData = new byte[sp.paletteCount * sp.rowsPerPalette];
				dis.readFully(sp.pixelData);
				sp.pngData = new byte[dis.readInt()];
				dis.readFully(sp.pngData);
				sp.frameImages = new Image[sp.frameCount * sp.paletteCount];
				// currentPalette starts at -1 so setPalette(0) is not skipped as already current.
				sp.currentPalette = -1;
				sp.setPalette(0);
			} else {
				byte[] buf = new byte[dis.readInt()];
				dis.readFully(buf);
				sp.image = Image.createImage(buf, 0, buf.length);
			}

			return sp;
		} catch (Throwable t) {
			// Checked exceptions propagate unchanged through the unchecked rethrow.
			throw rethrow(t);
		}
	}

	public final void release() {
		srcRects = null;
		dstRects = null;
		pixelData = null;
		pngData = null;
		paletteCache = null;
		frameImages = null;
		pixelData = null;
		pngData = null;
		image = null;
		frameImages = null;
	}

	// Rethrows any throwable, checked or not, without wrapping it.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
