/*
 * Runs the real frame loop of a new game and watches actors on the start map. NPC 3 turns its
 * facing (params[7]) from 4 to 3 as the hero moves past it. Walker 10 follows path 0, sampled
 * while in state 9. Cave zone 20 sets switch 12 and starts archer 11 on entry, and keeps the hero
 * inside until archer 11 falls. That resolves the zone with switches 11 and 85 and starts archer
 * 17. Camera zone 21 takes the view inside the hut.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** On the start map: the NPC turns, a path is walked, the cave holds the hero, the hut takes the view. */
public class ZoneTest {

	@Test
	public void theCaveHoldsTheHeroUntilItsArcherFallsAndTheHutTakesTheView() throws Exception {
		Host.newGame();
		Hero2 h = World.hero;
		Actor npc = World.findActor(3), walker = World.findActor(10), zone = World.findActor(20);
		Host.frames(2);
		assertEquals("the NPC faces the hero on its left", 4, npc.params[7]);
		h.setPosition((short) 300, (short) 80);
		Host.frames(2);
		assertEquals(3, npc.params[7]);

		int maxX = 0;
		// The loop runs on its own thread, so the walker is polled with short sleeps and its
		// largest x is kept.
		while (walker.params[3] == 9) {
			maxX = Math.max(maxX, walker.params[8]);
			Thread.sleep(10);
		}
		assertEquals("path 0: three tiles right", 23, maxX / 16);
		assertEquals("and back", 20, walker.params[8] / 16);

		h.setPosition((short) 410, (short) 340);
		Host.hold(Host.code(Canvas.RIGHT), 12);
		assertEquals(1, zone.params[3]);
		assertEquals("enter switch", 1, World.switches[12]);
		assertTrue("mode 1 starts", World.findActor(11).params[3] != 10);
		Host.hold(Host.code(Canvas.LEFT), 8);
		// x 432 is where the zone holds the hero while archer 17 still waits in state 10.
		assertTrue("held inside", h.params[8] >= 432);
		assertEquals(10, World.findActor(17).params[3]);
		// Emptying archer 11's vars[4] makes it fall, which resolves the zone linked to it.
		World.findActor(11).vars[4] = 0;
		Host.waitFor("the zone resolves", () -> zone.hasFlag(256));
		assertEquals(1, World.switches[11]);
		assertEquals(1, World.switches[85]);
		Host.waitFor("mode 3 starts", () -> World.findActor(17).params[3] != 10);
		CMIDlet.canvas.keyPressed(Host.code(Canvas.LEFT));
		Host.waitFor("free to leave", () -> h.params[8] < 432);
		CMIDlet.canvas.keyReleased(Host.code(Canvas.LEFT));

		h.setPosition((short) 536, (short) 140);
		Host.hold(Host.code(Canvas.UP), 12);
		Host.frames(6);
		assertEquals(1, World.findActor(21).params[3]);
		assertEquals(1, World.switches[67]);
		// 592 - 240 = 352 puts the hut's right wall at the right edge of a 240-pixel-wide view.
		assertEquals("the hut's right wall at the screen edge", 592 - 240, Camera.getViewX());
		Host.hold(Host.code(Canvas.DOWN), 12);
		Host.frames(6);
		assertEquals(0, World.findActor(21).params[3]);
		assertEquals(400, Camera.getViewX());
	}
}
