import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** A game saved from the system menu comes back when it is loaded from the title. */
public class SaveLoadTest {

	static void keys(int... codes) throws Exception {
		for (int c : codes) {
			Host.tap(c);
			// The menu key gets 12 frames to open its screen, any other key one frame.
			Host.frames(c == -6 ? 12 : 1);
		}
	}

	/** Waits for the popup to open and to grow, then answers it with the key. */
	static void answer(int key) throws Exception {
		// The popup takes six frames to grow after it opens, and only then does it answer a key.
		Host.waitFor("a popup", () -> SaveData.active);
		Host.frames(6);
		keys(key);
	}

	@Test
	public void aSavedGameComesBackWhenLoadedFromTheTitle() throws Exception {
		Host.newGame();
		Hero2 hero = World.hero;
		int fire = Host.code(Canvas.FIRE), down = Host.code(Canvas.DOWN);
		Host.hold(Host.code(Canvas.RIGHT), 8);
		int x = hero.params[8], y = hero.params[9];
		hero.addGold(1234);
		hero.addWeapon((short) 2);
		hero.addBuff(Item.create((short) 1, (short) 0));
		Skills.data[1] = 3;
		World.switches[40] = 5;
		World.questStates[0] = 99;
		SaveData.unlockFlags[20] = 0;

		keys(-6, down, down, fire, fire, fire); // menu, system, save, slot 1
		answer(fire);
		assertEquals("\u767d\u539f\u6751 Lv1", World.getSlotLabels()[0]);
		keys(-7, down, down, fire); // back to the system menu, then to the title
		assertEquals(2, World.state);

		// Without the hero and the static slot rects, the load has to rebuild both.
		World.hero = null; // as in a fresh start: no hero and no HUD slot rects
		Field rects = Hero2.class.getDeclaredField("slotRects");
		rects.setAccessible(true);
		rects.set(null, null);
		// These values are reset from what was saved, so the checks after the load show they came
		// back from the record.
		Skills.data[1] = 0;
		World.switches[40] = -1;
		World.questStates[0] = 0;
		SaveData.unlockFlags[20] = -1;
		keys(down, fire);
		assertEquals("the load screen", 13, World.state);
		keys(fire);
		Host.waitFor("play", () -> World.state == 4);
		// The load builds a new hero rather than keeping the old one, and registers it as actor 1.
		assertNotSame(hero, World.hero);
		assertSame(World.hero, World.findActor(1));
		assertEquals(x, World.hero.params[8]);
		assertEquals(y, World.hero.params[9]);
		assertEquals(1234, World.hero.vars[11]);
		assertNotNull(World.hero.items.get("2"));
		assertNotNull(World.hero.buffs.get("4096"));
		assertEquals(3, Skills.data[1]);
		assertEquals(5, World.switches[40]);
		assertEquals(99, World.questStates[0]);
		assertEquals(0, SaveData.unlockFlags[20]);
		assertEquals(0, World.mapId);
		Host.hold(Host.code(Canvas.RIGHT), 4);
		assertTrue("the loaded game runs", World.hero.params[8] > x);
	}
}
