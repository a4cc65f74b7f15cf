/*
 * Steers the hero with taps and held keys on a new game and reads position (params[8], params[9]),
 * facing (params[15]) and state (params[3]). It checks that a tap only turns, a held key walks,
 * and row 0's wall stops upward travel. A quick second press starts a dash, and after it the view
 * scrolls so the hero stays inside the 240-pixel-wide window.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Walking, turning, dashing, walls and the view that follows. */
public class WalkTest {

	@Test
	public void theHeroWalksTurnsDashesStopsAtWallsAndTheViewFollows() throws Exception {
		Host.newGame();
		Hero2 hero = World.hero;
		int x = hero.params[8], y = hero.params[9];

		Host.tap(Host.code(Canvas.UP));
		assertEquals("a press only turns", 2, hero.params[15]);
		assertEquals(y, hero.params[9]);

		Host.hold(Host.code(Canvas.RIGHT), 8);
		assertEquals(1, hero.params[15]);
		assertTrue("held, the hero walks", hero.params[8] > x + 10);
		assertEquals(y, hero.params[9]);

		// Forty frames up must stop at or below y 16 on a tile whose collision value is 0.
		Host.hold(Host.code(Canvas.UP), 40);
		assertTrue("the wall of row 0 stops the hero", hero.params[9] >= 16 && hero.params[9] < y);
		assertEquals(0, TileMap.collisionAt(hero.params[8], hero.params[9]));

		Host.frames(3);
		// Tap then press again: this second press starts the dash (state 9).
		Host.tap(Host.code(Canvas.RIGHT));
		CMIDlet.canvas.keyPressed(Host.code(Canvas.RIGHT));
		Host.waitFor("the dash", () -> hero.params[3] == 9);
		int before = hero.params[8];
		Host.frames(3);
		// At least 18 pixels in three frames, an average of 6 or more per frame.
		assertTrue("a dash is faster than walking", hero.params[8] - before >= 3 * 6);
		Host.frames(50);
		CMIDlet.canvas.keyReleased(Host.code(Canvas.RIGHT));
		Host.frames(2);
		assertTrue("the view follows", Camera.getViewX() > 0);
		assertTrue(hero.params[8] > Camera.getViewX() && hero.params[8] < Camera.getViewX() + 240);
	}
}
