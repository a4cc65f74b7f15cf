/*
 * Drives the menu classes directly, without the game thread, on a hero built by hand. key runs one
 * frame of the menu state: it sends the input and then updates and draws either the open popup or
 * the menu stack. The tests cover the pager's wrapping, scrolling and refilling, gold caps,
 * upgrade recipes picked slot by slot through fill, and which keys a popup answers.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the menus rest on: the pager, gold limits, upgrade recipes, popup keys. */
public class MenuRulesTest {

	static Graphics g;
	/**
	 * The pager is one shared instance, so each test's setCategory call resets what the previous
	 * test left.
	 */
	static InventoryPager p = InventoryPager.instance;

	/** One frame of World's menu state with a key pressed in it (0 for none). */
	static void key(int bit) {
		// Press and release come before update, and the edge still reaches this frame, as
		// MoveRulesTest shows.
		Input.keyPressed(bit);
		Input.keyReleased(bit);
		Input.update();
		// An open popup takes the frame alone; the menu underneath is updated only when no popup
		// is open.
		if (SaveData.active) {
			SaveData.update();
		} else {
			SaveData.updateMenu();
		}
		SaveData.drawMenu(g);
	}

	static Hero2 hero() throws Exception {
		Host.device();
		// A 240 by 320 off-screen image gives drawMenu something to draw into.
		g = Image.createImage(240, 320).getGraphics();
		Hero2 h = World.hero = new Hero2();
		h.params = new short[60];
		h.loadState();
		SaveData.setPlayer(h);
		// Reads SaveData's private stack top by reflection and pops until it is below zero, so no
		// menu is left from an earlier test.
		while ((Integer) MenuTest.f("stackTop") >= 0) {
			SaveData.popMenu();
		}
		return h;
	}

	@Test
	public void thePagerWrapsScrollsAndKeepsItsWindowFilledWhenTheListShrinks() throws Exception {
		Hero2 h = hero();
		for (int i = 0; i < 13; i++) {
			h.addWeapon((short) i);
		}
		p.setCategory(6, true);
		assertEquals(13, p.getSize());
		// 13 weapons with 12 rows visible leaves one row to scroll.
		assertEquals(12, p.getVisibleCount());
		key(1);
		p.moveCursor();
		assertEquals("back from the first wraps to the last", 12, p.getAbsoluteIndex());
		// Wrapping to index 12 moves the window top to 1 so that the last item shows.
		assertEquals(1, p.getTopIndex());
		key(2);
		p.moveCursor();
		assertEquals(0, p.getAbsoluteIndex());
		for (int i = 0; i < 12; i++) {
			key(8);
			p.moveCursor();
		}
		// Twelve steps from index 0 reach index 12 again, this time by scrolling, with the top at
		// 1 and the cursor on row 11.
		assertEquals("the window scrolls", 1, p.getTopIndex());
		assertEquals(11, p.getCursorIndex());

		p.setCategory(6, true);
		for (int i = 0; i < 12; i++) {
			key(2);
			p.moveCursor();
		}
		for (int i = 0; i < 11; i++) {
			key(1);
			p.moveCursor();
		}
		// Twelve steps forward to index 12 and eleven back land on index 1, with the window top
		// still at 1.
		assertEquals(1, p.getAbsoluteIndex());
		h.removeItemCount(p.getCurrent(), 1);
		p.refresh();
		// With 12 items left, all fit, so the top drops to 0 while the cursor stays on absolute
		// index 1.
		assertEquals(0, p.getTopIndex());
		assertEquals("the same place", 1, p.getAbsoluteIndex());
		assertNotNull(p.getItem(p.getTopIndex() + p.getVisibleCount() - 1));
	}

	@Test
	public void goldIsCappedAtBothEnds() throws Exception {
		Hero2 h = hero();
		// Gold is clamped to 999999 above and to 0 below.
		h.addGold(2000000);
		assertEquals(999999, h.vars[11]);
		h.addGold(-2000000);
		assertEquals(0, h.vars[11]);
	}

	/** Fills the four upgrade slots: materials in 0, 2, 3 and the weapon in 1. */
	static void fill(int... codes) {
		for (int s = 0; s < 4; s++) {
			key(16384);
			// Material codes are 4096 plus the item number, matching the buff keys such as "4104";
			// the picker steps until the current item has the wanted code.
			while (p.getCurrent().getCode() != codes[s]) {
				key(2);
			}
			key(16384);
			// No move follows the last slot.
			if (s < 3) {
				key(8);
			}
		}
	}

	@Test
	public void anUpgradeTakesTheWeaponsOwnRecipeAndUsesItUp() throws Exception {
		Hero2 h = hero();
		h.addWeapon((short) 27);
		h.addWeapon((short) 28);
		h.addBuff(Item.create((short) 1, (short) 7));
		for (int i = 0; i < 4; i++) {
			h.addBuff(Item.create((short) 1, (short) 8));
		}
		SaveData.pushMenu(15);
		// Weapon 28 with materials 8, 8 and 7 does not match its own recipe.
		fill(4096 + 8, 28, 4096 + 8, 4096 + 7);
		assertTrue("28 takes 7 and 9", (Boolean) MenuTest.f("materialMissing"));
		// Backing out leaves weapon 28 in the items.
		key(8192);
		assertNotNull(h.items.get("28"));
		fill(4096 + 8, 27, 4096 + 8, 4096 + 7);
		assertTrue((Boolean) MenuTest.f("upgradeConfirmOpen"));
		key(16384);
		// Eight empty frames let the upgrade play out before its results are read.
		for (int i = 0; i < 8; i++) {
			key(0);
		}
		assertNull(h.items.get("27"));
		assertNotNull(h.items.get("31"));
		// Two of the four 8s are used, leaving 2, and the single 7 is used up.
		assertEquals(2, ((Item) h.buffs.get("4104")).getLevel());
		assertNull(h.buffs.get("4103"));
	}

	@Test
	public void popupsAnswerOnlyTheKeysTheyLabel() throws Exception {
		hero();
		SaveData.open("?", "a", "", 0);
		// Six empty frames pass before the popup answers keys.
		for (int i = 0; i < 6; i++) {
			key(0);
		}
		key(8192);
		assertTrue("no right label", SaveData.active);
		key(16384);
		assertFalse(SaveData.active);
		// Fire closes a kind 0 popup with result 3.
		assertEquals(3, MenuTest.f("result"));
		SaveData.open("?", "a", "b", 3);
		for (int i = 0; i < 6; i++) {
			key(0);
		}
		key(16384);
		assertTrue("kind 3 takes no fire", SaveData.active);
		key(8192);
		// The right key closes a kind 3 popup with result 2.
		assertEquals(2, MenuTest.f("result"));
	}
}
