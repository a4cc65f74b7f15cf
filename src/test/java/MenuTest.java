/*
 * Plays the in-game menu screens through emulator key taps, reading SaveData's private flags by
 * reflection to see which popup is open. The test equips and unequips a weapon, uses and sells
 * potions, upgrades a weapon, spends skill points and visits the other grid screens. alive then
 * confirms that the frame loop's thread still runs, so no screen threw along the way.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The in-game menu and its screens, played with the keys. */
public class MenuTest {

	/**
	 * Raw soft-key codes, sent as they are; keys maps only non-negative values through the
	 * canvas's game actions.
	 */
	static final int F1 = -6, F2 = -7;

	static void keys(int... codes) throws Exception {
		for (int c : codes) {
			Host.tap(c < 0 ? c : Host.code(c));
		}
		Host.frames(1);
	}

	static Object f(String name) throws Exception {
		Field x = SaveData.class.getDeclaredField(name);
		x.setAccessible(true);
		return x.get(null);
	}

	/** The frame loop still runs: no screen has thrown. */
	static boolean alive() {
		// Returns the state of the first GameThread found, or false if none is running.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof GameThread) {
				return t.isAlive();
			}
		}
		return false;
	}

	static void menu(int... codes) throws Exception {
		// F1 opens the menu, and eight frames pass before the first key is sent.
		keys(F1);
		Host.frames(8);
		keys(codes);
	}

	@Test
	public void equipUseSellUpgradeAndSpendSkillPoints() throws Exception {
		final int R = Canvas.RIGHT, L = Canvas.LEFT, U = Canvas.UP, D = Canvas.DOWN, OK = Canvas.FIRE;
		Host.newGame();
		Hero2 h = World.hero;
		h.addItem(Item.create((short) 0, (short) 2));
		// The path selects weapon 2, but level 1 is too low, so a popup opens and the weapon slot
		// stays at -1, meaning none.
		menu(R, OK, D, OK, OK);
		assertTrue("level too low", (Boolean) f("levelLowOpen"));
		assertEquals(-1, h.vars[29]);
		keys(F2);
		h.setLevel((short) 2, false);
		int atk = h.vars[8];
		keys(OK, OK);
		assertEquals(2, h.vars[29]);
		// Weapon 2 raises attack by 12.
		assertEquals(atk + 12, h.vars[8]);
		keys(U, L, OK);
		assertTrue("asks first", (Boolean) f("confirmOpen"));
		keys(OK);
		assertEquals(-1, h.vars[29]);
		assertEquals(atk, h.vars[8]);

		for (int i = 0; i < 3; i++) {
			h.addBuff(Item.create((short) 1, (short) 0));
		}
		// A potion at 50 below the maximum heals only up to the maximum, and the stack of 3 drops
		// to 2.
		h.vars[4] = h.vars[5] - 50;
		keys(D, R, D, OK, OK);
		assertEquals("a potion heals up to the maximum", h.vars[5], h.vars[4]);
		assertEquals(2, ((Item) h.buffs.get("4096")).getLevel());
		keys(OK, D, OK, R, OK);
		assertNull("both sold", h.buffs.get("4096"));
		// The two sold potions bring gold from 0 to 20.
		assertEquals(20, h.vars[11]);

		for (int i = 7; i <= 9; i++) {
			h.addBuff(Item.create((short) 1, (short) i));
		}
		keys(F2);
		Host.frames(8);
		// Picks weapon 2 and materials 7, 8 and 9 for its recipe, which turns it into weapon 29.
		keys(R, OK, OK, OK, R, OK, OK, R, OK, D, OK, R, OK, D, OK);
		assertTrue((Boolean) f("upgradeConfirmOpen"));
		keys(OK);
		Host.frames(10);
		assertNull(h.items.get("2"));
		assertEquals("the upgraded weapon", 1, ((Item) h.items.get("29")).getLevel());
		assertTrue("materials used up", h.buffs.isEmpty());

		keys(F2);
		Host.frames(8);
		keys(R, OK, OK);
		assertTrue("no points", SaveData.active && (Boolean) f("notEnoughPoints"));
		Host.frames(6);
		keys(OK);
		// Exp set to the threshold makes checkLevelUp raise the level and give 168 skill points.
		h.vars[10] = h.vars[23];
		h.checkLevelUp();
		assertEquals(168, h.vars[24]);
		CMIDlet.canvas.keyPressed(Host.code(OK));
		Host.waitFor("the level-up popup", () -> SaveData.active);
		CMIDlet.canvas.keyReleased(Host.code(OK));
		assertEquals(2, Skills.data[0]);
		// Learning the skill costs 100, so 68 remain.
		assertEquals("the surplus comes back", 168 - 100, h.vars[24]);
		assertEquals(0, h.vars[51]);
		Host.frames(6);
		keys(OK);
		Skills.data[1] = 0;
		keys(D, OK);
		assertTrue((Boolean) f("skillNotLearnedOpen"));
		Host.frames(6);
		keys(OK);
		// With skill 0 at 4, choosing it again opens the maxed popup.
		Skills.data[0] = 4;
		keys(U, OK);
		assertTrue((Boolean) f("skillMaxed"));
		Host.frames(6);
		keys(OK, F2);

		Host.frames(8);
		keys(R, OK);
		// This grid entry switches the game to state 7, and the next selection returns it to 4.
		assertEquals(7, World.state);
		keys(U, OK);
		assertEquals(4, World.state);
		menu(R, OK);
		assertEquals(11, f("currentMenu"));
		assertEquals(0, SaveData.unlockFlags[World.getMapCell()]);
		keys(F2);
		Host.frames(8);
		keys(R, OK);
		assertEquals("the grid wraps to status", 3, f("currentMenu"));
		keys(F2);
		Host.frames(8);
		keys(F2);
		Host.frames(8);
		assertEquals(4, World.state);
		assertTrue(alive());
	}
}
