/*
 * Checks the movement building blocks in isolation: tile collision on map 0, the camera clamped to
 * the map and centred on a target, and the input edges that make presses, holds and double taps.
 * The collision and camera tests need the emulator device for loading; the input test uses Input's
 * static state alone, so the order of its calls is the test.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The rules walking rests on: map collision, the camera's clamping, key edges and double taps. */
public class MoveRulesTest {

	@Test
	public void collisionBlocksWallsWaterAndTheOutsideOfTheMap() throws Exception {
		Host.device();
		TileMap.load(0);
		// 640 pixels at 16 per tile is 40 columns.
		assertEquals(640, TileMap.getWidth());
		assertEquals(0, TileMap.collisionAt(40, 40));
		assertEquals("grass", 0, TileMap.collisionAt(4 * 16, 3 * 16));
		assertTrue("wall", TileMap.collisionAt(0, 40) != 0);
		assertTrue("water", TileMap.collisionAt(14 * 16 + 2, 7 * 16 + 2) != 0);
		assertTrue("outside", TileMap.collisionAt(-1, 40) != 0);
		// The map is 480 pixels high, so y 480 is already outside.
		assertTrue("outside", TileMap.collisionAt(40, 480) != 0);
	}

	@Test
	public void theViewIsClampedToTheMapAndCentresOnItsTarget() throws Exception {
		Host.device();
		TileMap.load(0);
		Camera.setBounds((short) 0, (short) 0, (short) 240, (short) 320);
		Camera.setDefaultBounds(0, 0, TileMap.getWidth(), TileMap.getHeight());
		Camera.follow(null, false);
		Camera.setViewPosition((short) -50, (short) 900);
		assertEquals(0, Camera.getViewX());
		// x -50 clamps to 0, and y 900 clamps to 480 - 320 = 160, the bottom of the map.
		assertEquals(480 - 320, Camera.getViewY());
		Hero2 hero = new Hero2();
		short[] p = new short[60];
		p[8] = 320;
		p[9] = 200;
		p[16] = 3;
		hero.restoreState(p);
		Camera.setTarget(hero, true);
		// Centring on x 320 in a 240-wide view gives 320 - 120 = 200; the y of 200 gives 40.
		assertEquals(320 - 120, Camera.getViewX());
		assertEquals(40, Camera.getViewY());
	}

	@Test
	public void pressesAreEdgesThatSurviveAQuickReleaseAndTwoPressesMakeADoubleTap() {
		// The release comes before any update, yet the press is still an edge for one frame,
		// though not a hold.
		Input.keyPressed(8);
		Input.keyReleased(8);
		Input.update();
		assertTrue(Input.isPressed(8));
		assertFalse(Input.isHeld(8));
		assertFalse(Input.isDoubleTapped(8));
		Input.update();
		assertFalse("an edge lasts one frame", Input.isPressed(8));
		// A second press one frame after the first counts as a double tap.
		Input.keyPressed(8);
		Input.update();
		assertTrue(Input.isDoubleTapped(8));
		assertTrue(Input.isHeld(8));
		assertTrue("any bit of the mask", Input.isPressed(4 | 8));
		// clear drops edges and holds at once.
		Input.clear();
		assertFalse(Input.isPressed(8));
		Input.keyReleased(8);
		// Ten frames pass before the next press, too long for the two presses to count as a double
		// tap.
		for (int i = 0; i < 10; i++) {
			Input.update();
		}
		Input.keyPressed(8);
		Input.update();
		assertFalse("too late for a double tap", Input.isDoubleTapped(8));
	}
}
