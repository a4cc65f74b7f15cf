import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * An animation set: actions made of frames, each frame naming a frame of a Sprite sheet with its
 * duration in ticks, its move speed, its flags (1 action frame, 2 hit frame), extra ticks and
 * its body and attack boxes (corners relative to the anchor, facing left). Frames are drawn with
 * the anchor at the bottom centre. Read from the resource /spr<id>.bin; a set whose first byte
 * names another set is a palette variant that shares that set's actions and frames.
 */
public final class Sprite2 {

	public short[] frameCounts;
	private byte[][][] frames;
	private Sprite sheet;

	public static Sprite2 load(int id, Sprite2[] loaded) {
		try {
			DataInputStream dis = new DataInputStream(Sprite2.class.getResourceAsStream("/spr" + id + ".bin"));
			Sprite2 s = new Sprite2();
			// A non-negative first byte is the index of the base set in loaded, which must already
			// be loaded; a negative one starts a full set.
			int base = dis.readByte();
			if (base >= 0) {
				int palette = dis.readByte();
				// The variant shares the base set's arrays, so a change to its actions or frames
				// changes the base set too.
				s.frameCounts = loaded[base].frameCounts;
				s.frames = loaded[base].frames;
				s.sheet = Sprite.read(dis);
				s.sheet.copyFrom(loaded[base].sheet, palette);
			} else {
				int n = dis.readShort();
				s.frameCounts = new short[n];
				s.frames = new byte[n][][];
				for (int a = 0; a < n; a++) {
					// The count is a signed byte, so an action has at most 127 frames; a negative
					// count throws.
					s.frameCounts[a] = dis.readByte();
					// Each frame record is 13 bytes: 0 sheet frame, 1 duration, 2 speed, 3 flags,
					// 4 extra ticks, 5 to 8 body box, 9 to 12 attack box.
					s.frames[a] = new byte[s.frameCounts[a]][13];
					for (int f = 0; f < s.frameCounts[a]; f++) {
						dis.readFully(s.frames[a][f]);
					}
				}
				s.sheet = Sprite.read(dis);
			}
			dis.close();
			return s;
		} catch (java.io.IOException e) {
			throw new RuntimeException("cannot read sprite " + id);
		}
	}

	public final void release() {
		sheet.release();
	}

	private byte[] frame(int action, int frame) {
		byte[][] actionFrames = frames[action];
		// An index past the end reads the action's last frame, so a stale frame number still
		// draws.
		return actionFrames[frame < actionFrames.length ? frame : actionFrames.length - 1];
	}

	public final int duration(int action, int frame) {
		return frame(action, frame)[1];
	}

	public final int frameSpeed(int action, int frame) {
		return frame(action, frame)[2];
	}

	public final int flags(int action, int frame) {
		return frame(action, frame)[3];
	}

	public final int extraTicks(int action, int frame) {
		return frame(action, frame)[4];
	}

	/**
	 * Advances state {frame, tick} of action by one tick; after the last tick of the last frame
	 * the state goes back to {0, 0}, which callers read as finished.
	 */
	public final void advanceFrame(int action, short[] state) {
		// A frame whose duration is 0 or less lasts a single tick.
		if (++state[1] >= duration(action, state[0])) {
			state[1] = 0;
			if (++state[0] >= frameCounts[action]) {
				state[0] = 0;
			}
		}
	}

	/**
	 * Box type 1 is the body, 2 the attack; a new array, all zero when the frame has none.
	 */
	public final short[] getBox(byte type, int action, int frame) {
		byte[] f = frame(action, frame);
		// Any type other than 2 reads the body box.
		int o = type == 2 ? 9 : 5;
		return new short[] { f[o], f[o + 1], f[o + 2], f[o + 3] };
	}

	public final void drawFrame(Graphics g, int action, int frame, int x, int y, boolean flip) {
		int f = frame(action, frame)[0];
		// With the anchor at the bottom centre, a 32x48 frame drawn at (100, 200) has its top-left
		// corner at (84, 152).
		sheet.draw(g, f, x - sheet.getFrameWidth(f) / 2, y - sheet.getFrameHeight(f), 240, flip ? 1 : 0);
	}

	/**
	 * Draws frame of action for the actor whose animation state is given (the status screen's
	 * portrait); the frame is the one its own state reached.
	 */
	public final void draw(Graphics g, int action, int frame, int x, int y, boolean flip, short[] state) {
		drawFrame(g, action, frame, x, y, flip);
	}
}
