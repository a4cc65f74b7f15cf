/*
 * Plays a new game through the emulator to check the companion. Equipping the companion item links
 * and shows the companion, which then follows the hero. When the hero falls, a revive charge
 * brings it back at full HP, and the hero answers keys again. With no charge left, the game
 * returns to the title state.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The companion item links the companion; it follows and revives the fallen hero. */
public class CompanionTest {

	@Test
	public void theLinkedCompanionFollowsRevivesTheHeroAndWithoutChargesTheGameEnds() throws Exception {
		Host.newGame();
		Hero2 hero = World.hero;
		Actor companion = World.findActor(2);
		assertFalse(companion.hasFlag(8));
		// Item 23 of type 0 is the companion item.
		Item item = Item.create((short) 0, (short) 23);
		hero.addItem(item);
		assertTrue(hero.equipItem(item));
		assertTrue("linked and shown", companion.hasFlag(8));
		// Holding right for 15 frames walks the hero away, so the companion must move to stay
		// within 33 pixels.
		Host.hold(Host.code(Canvas.RIGHT), 15);
		Host.frames(10);
		assertTrue("it follows", Math.abs(companion.params[8] - hero.params[8]) <= 33);

		hero.vars[4] = 1;
		// At 1 HP next to the turret's position, the hero falls to the turret's first shot.
		hero.setPosition((short) 392, (short) 160);
		Host.waitFor("a turret shot fells the hero", () -> hero.params[3] == 8);
		Host.waitFor("the companion revives the hero", () -> hero.params[3] == 0);
		assertEquals(hero.vars[5], hero.vars[4]);
		// One revive lowers the charge count to 2.
		assertEquals("one charge used", 2, Hero.reviveCharges);
		assertFalse(hero.hasFlag(256));

		Hero.reviveCharges = 1;
		hero.vars[4] = 1;
		Host.waitFor("the hero falls again", () -> hero.params[3] == 8);
		Host.waitFor("the last charge revives the hero", () -> hero.params[3] == 0);
		assertEquals(0, Hero.reviveCharges);
		assertFalse("the hero is up, not doomed", hero.hasFlag(128));
		int x = hero.params[8];
		Host.hold(Host.code(Canvas.LEFT), 10);
		assertTrue("and takes keys", hero.params[8] < x);

		hero.vars[4] = 1;
		hero.setPosition((short) 392, (short) 160);
		Host.waitFor("the hero falls with no charge left", () -> hero.params[3] == 8);
		// State 2 is the title, the same state Host.start waits for.
		Host.waitFor("no charge: back to the title", () -> World.state == 2);
	}
}
