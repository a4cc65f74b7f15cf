/*
 * Draws sprite sets and text into offscreen images and reads single pixels back with at() to check
 * colours, frame placement, mirroring, wrapping and clipping. Every test first calls
 * Host.device(). The expected colour is either a fixed value or the pixel from a second drawing of
 * the same thing. Sprite2.load receives the array of sets already loaded, which is how a set can
 * reach frames held by another.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The sheets' palettes, shared frames and mirroring, and the wrapping of text. */
public class SpriteTextTest {

	/**
	 * A single shared buffer, reused by every at() call.
	 */
	static int[] pixel = new int[1];

	static int at(Image img, int x, int y) {
		img.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so the result compares against plain 0xRRGGBB values.
		return pixel[0] & 0xffffff;
	}

	@Test
	public void aVariantDrawsTheFramesOfItsBaseInItsOwnPaletteAndFlipMirrors() throws Exception {
		Host.device();
		Sprite2[] sets = new Sprite2[6];
		// Each pair gives a set id and the colour expected at (20, 20) when frame 0 is drawn
		// anchored at (20, 30).
		int[][] colours = { { 1, 0x3050d0 }, { 2, 0xc03020 }, { 4, 0x8a5a2a }, { 5, 0x4a7a2a } };
		for (int i = 0; i < colours.length; i++) {
			int id = colours[i][0];
			sets[id] = Sprite2.load(id, sets);
			Image img = Image.createImage(40, 40);
			sets[id].drawFrame(img.getGraphics(), 0, 0, 20, 30, false);
			assertEquals("set " + id, colours[i][1], at(img, 20, 20));
			// y 31 lies below the anchor, so it keeps the white that a new mutable image starts
			// with. That shows the frame ends at its bottom anchor.
			assertEquals("a frame is 16 by 24 at the bottom centre", 0xffffff, at(img, 20, 31));
		}

		Image two = Image.createImage(2, 1);
		Graphics g = two.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, 1, 1);
		Image out = Image.createImage(2, 1);
		// The source has red on its left pixel only; with the last argument 1 the red comes out on
		// the right and the left stays white.
		World.drawSprite(out.getGraphics(), two, 0, 0, 2, 1, 0, 0, Graphics.TOP | Graphics.LEFT, 1);
		assertEquals(0xffffff, at(out, 0, 0));
		assertEquals(0xff0000, at(out, 1, 0));
	}

	@Test
	public void aSheetIsReadWholeFromAStreamThatDeliversItInChunks() throws Exception {
		Host.device();
		Sprite2[] sets = new Sprite2[2];
		for (int id = 0; id < 2; id++) {
			sets[id] = Sprite2.load(id, sets);
			// Reaches the sheet inside spr<id>.bin by skipping one byte, then n groups, each a
			// count byte followed by count records of 13 bytes.
			final DataInputStream all = new DataInputStream(getClass().getResourceAsStream("/spr" + id + ".bin"));
			all.readByte();
			for (int n = all.readShort(); n > 0; n--) {
				all.skipBytes(13 * all.readByte());
			}
			// Each bulk read returns at most 64 bytes, so Sprite.read gets the sheet whole only if
			// it keeps reading until its buffers are full.
			Sprite sheet = Sprite.read(new DataInputStream(new InputStream() {
				public int read() throws IOException {
					return all.read();
				}

				public int read(byte[] b, int off, int len) throws IOException {
					return all.read(b, off, Math.min(len, 64));
				}
			}));
			Image whole = Image.createImage(40, 40), chunked = Image.createImage(40, 40);
			sets[id].drawFrame(whole.getGraphics(), 0, 0, 20, 30, false);
			// The frame's top-left is set to 20 minus half its width and 30 minus its height,
			// which matches drawFrame's bottom-centre anchor at (20, 30).
			sheet.draw(chunked.getGraphics(), 0, 20 - sheet.getFrameWidth(0) / 2, 30 - sheet.getFrameHeight(0), 240, 0);
			assertEquals("sheet " + id, at(whole, 20, 26), at(chunked, 20, 26));
		}
	}

	@Test
	public void textBreaksAtAmpersandsAndBeforeTheCharacterThatPassesTheWidth() throws Exception {
		Host.device();
		Image img = Image.createImage(240, 100);
		Graphics g = img.getGraphics();
		Font f = UiText.defaultFont;
		g.setFont(f);
		int line = f.getHeight() + 1, w = 4 * UiText.CHAR_WIDTH;
		// The result is the height drawn, one line being font height + 1. "&" forces a break,
		// giving two lines. Four characters exactly fill the 4-character width, giving one. Ten
		// characters wrap as 4 + 4 + 2, giving three.
		assertEquals(2 * line, TextRenderer.drawWrappedText(g, "ab&cd", 0, 0, 0, w, 100, 0, 0, -1));
		assertEquals(line, TextRenderer.drawWrappedText(g, "\u5bbd\u5bbd\u5bbd\u5bbd", 0, 0, 0, w, 100, 0, 0, -1));
		String ten = "\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd";
		g.setColor(0);
		g.fillRect(0, 0, 240, 100);
		assertEquals(3 * line, TextRenderer.drawWrappedText(g, ten, 0, 10, 0, w, 100, Graphics.TOP | Graphics.LEFT,
				0xffffff, -1));
		// The text starts at x 10 and the box is w wide, so every pixel from 10 + w rightward in
		// those three lines must stay black.
		for (int x = 10 + w; x < 240; x++) {
			for (int y = 0; y < 3 * line; y++) {
				assertEquals("nothing right of the box", 0, at(img, x, y));
			}
		}
	}

	@Test
	public void aLineWiderThanItsBoxScrollsInsideItAndStartsAgainForNewText() throws Exception {
		Host.device();
		Image img = Image.createImage(100, 20);
		Graphics g = img.getGraphics();
		// The box is x, y, width, height, so x runs 10 to 49, and the checks at 9 and 50 fall just
		// outside it.
		short[] box = { 10, 0, 40, 20 };
		String wide = "\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd\u5bbd";
		int[] first = new int[100 * 20], later = new int[100 * 20];
		g.setColor(0);
		g.fillRect(0, 0, 100, 20);
		MathUtil.drawTextInBox(g, wide, box, Graphics.HCENTER, 0xffffff, -1);
		img.getRGB(first, 0, 100, 0, 0, 100, 20);
		// Three more drawings of the same text must show it shifted, so drawTextInBox keeps a
		// scroll position between calls.
		for (int i = 0; i < 3; i++) {
			g.setColor(0);
			g.fillRect(0, 0, 100, 20);
			MathUtil.drawTextInBox(g, wide, box, Graphics.HCENTER, 0xffffff, -1);
		}
		img.getRGB(later, 0, 100, 0, 0, 100, 20);
		assertFalse("the text moved", java.util.Arrays.equals(first, later));
		for (int y = 0; y < 20; y++) {
			assertEquals("clipped to the box", 0, at(img, 9, y));
			assertEquals("clipped to the box", 0, at(img, 50, y));
		}
		g.setColor(0);
		g.fillRect(0, 0, 100, 20);
		// Drawing a different string in between restarts the scroll, and the next drawing of the
		// original matches the first capture pixel for pixel.
		MathUtil.drawTextInBox(g, wide + "!", box, Graphics.HCENTER, 0xffffff, -1);
		g.setColor(0);
		g.fillRect(0, 0, 100, 20);
		MathUtil.drawTextInBox(g, wide, box, Graphics.HCENTER, 0xffffff, -1);
		img.getRGB(later, 0, 100, 0, 0, 100, 20);
		assertTrue("new text starts from its beginning", java.util.Arrays.equals(first, later));
	}
}
