import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's headless J2SE device with a memory record store, and the keys a
 * player gives, sent through the canvas's key events. Each test class runs in its own JVM.
 */
final class Host {

	/**
	 * Built once and shared by every test in the JVM.
	 */
	private static Common emulator;

	/** The device alone (fonts, images, record stores), for tests that drive classes directly. */
	static void device() throws Exception {
		if (emulator == null) {
			Headless h = new Headless();
			// Headless keeps its Common in a private field, read here by reflection.
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			emulator = (Common) f.get(h);
			// A memory record store keeps saves out of the disk; the system class loader lets the
			// tests see the MIDlet's own statics, such as World.
			List params = new ArrayList();
			params.add("--rms");
			params.add("memory");
			params.add("--appclassloader");
			params.add("system");
			emulator.initParams(params, new DeviceEntry("Default device", null,
					"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		}
	}

	/** Starts the MIDlet in the host as the start command does, and waits for the title. */
	static void start() throws Exception {
		device();
		// The same device parameters, with the MIDlet class added so it is started.
		List params = new ArrayList();
		params.add("--rms");
		params.add("memory");
		params.add("--appclassloader");
		params.add("system");
		params.add("CMIDlet");
		emulator.initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		// State 2 is the title.
		waitFor("the title", () -> CMIDlet.canvas != null && World.state == 2);
	}

	static int code(int gameAction) {
		return CMIDlet.canvas.getKeyCode(gameAction);
	}

	/** A key pressed and released within a frame. */
	static void tap(int keyCode) throws Exception {
		CMIDlet.canvas.keyPressed(keyCode);
		CMIDlet.canvas.keyReleased(keyCode);
		// Two frames after the release let the game see the tap.
		frames(2);
	}

	static void hold(int keyCode, int frames) throws Exception {
		CMIDlet.canvas.keyPressed(keyCode);
		frames(frames);
		CMIDlet.canvas.keyReleased(keyCode);
		frames(1);
	}

	static void frames(int n) throws Exception {
		// 20 ms over n frames absorbs timing jitter.
		Thread.sleep(n * World.frameTime + 20);
	}

	interface Check {
		boolean ok();
	}

	static void waitFor(String what, Check c) throws Exception {
		// 200 polls of 25 ms: about 5 s before failing.
		for (int i = 0; i < 200; i++) {
			if (c.ok()) {
				return;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	static void newGame() throws Exception {
		start();
		// Fire on the title starts a new game.
		tap(code(Canvas.FIRE));
		waitFor("play", () -> World.state == 4 && World.hero != null);
	}
}
