/*
 * Drives a new game by key presses through one quest, the quest log, a shop and a teleport,
 * checking the shared static World and hero state after each step. talk() places the hero at a
 * given x on the top row and presses fire, so the chosen x decides which NPC answers. The sections
 * run in order on that shared state, and each one relies on the one before it leaving the game
 * back in play (state 4).
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The quest giver and the quest log, the shop, the teleport. */
public class NpcTest {

	static final int OK = Canvas.FIRE;

	/** Fire in front of the NPC at x on the top row. */
	static void talk(int x) throws Exception {
		World.hero.setPosition((short) x, (short) 80);
		MenuTest.keys(OK);
	}

	@Test
	public void aQuestIsGivenLoggedAndHandedInTheShopSellsAndTheTeleportMovesTheHero() throws Exception {
		Host.newGame();
		Hero2 h = World.hero;
		talk(264);
		// Talking at x 264 sets switch 10 and moves quest 0 from 0 to 1.
		assertEquals(1, World.switches[10]);
		assertEquals(1, World.questStates[0]);
		// State is 9 while the log and its detail are open, and back to 4 after two F2 presses.
		MenuTest.keys(MenuTest.F2, OK);
		assertEquals(9, World.state);
		assertTrue((Boolean) MenuTest.f("detailOpen"));
		MenuTest.keys(MenuTest.F2, MenuTest.F2);
		assertEquals(4, World.state);
		// Setting switch 11 meets the quest's goal; two frames let the game move it to 99, and
		// only talking to the giver again moves it to 100.
		World.switches[11] = 1;
		Host.frames(2);
		assertEquals("done, not handed in", 99, World.questStates[0]);
		talk(264);
		assertEquals(100, World.questStates[0]);
		MenuTest.keys(MenuTest.F2, Canvas.RIGHT);
		assertEquals(1, ((String[][]) MenuTest.f("listEntries")).length);
		MenuTest.keys(MenuTest.F2);

		// At x 200 the first purchase fails on an empty purse; after 25 gold are added the same
		// entry leaves gold (vars[11]) at 5 and gives buff "4096" at level 1, and the entry to its
		// right cannot be paid from those 5.
		talk(200);
		MenuTest.keys(OK, OK);
		assertTrue("no gold", (Boolean) MenuTest.f("insufficientGoldOpen"));
		MenuTest.keys(MenuTest.F2);
		h.addGold(25);
		MenuTest.keys(OK, OK);
		assertEquals(5, h.vars[11]);
		assertEquals(1, ((Item) h.buffs.get("4096")).getLevel());
		MenuTest.keys(OK, Canvas.RIGHT, OK);
		assertTrue((Boolean) MenuTest.f("insufficientGoldOpen"));
		assertEquals(5, h.vars[11]);
		MenuTest.keys(MenuTest.F2, MenuTest.F2);
		assertEquals(4, World.state);

		// With the companion item equipped and switch 85 set, the NPC at x 232 sends the hero to
		// (328, 328) on map 36, and actor 2 lands within 33 pixels of that point.
		Item companionItem = Item.create((short) 0, (short) 23);
		h.addItem(companionItem);
		assertTrue(h.equipItem(companionItem));
		World.switches[85] = 1;
		talk(232);
		MenuTest.keys(OK);
		Host.waitFor("map 36", () -> World.mapId == 36 && World.state == 4);
		assertEquals(328, h.params[8]);
		assertEquals(328, h.params[9]);
		Actor companion = World.findActor(2);
		assertTrue("the companion came along", Math.abs(companion.params[8] - 328) <= 33
				&& Math.abs(companion.params[9] - 328) <= 33);
		// Menu 16 is opened after the hero has been moved away, and confirming it puts the hero
		// back at x 328 without leaving map 36.
		h.setPosition((short) 200, (short) 200);
		SaveData.pushMenu(16);
		World.setState((byte) 9);
		MenuTest.keys(OK);
		assertEquals(4, World.state);
		assertEquals(36, World.mapId);
		assertEquals("moved in place", 328, h.params[8]);
		assertTrue(MenuTest.alive());
	}
}
