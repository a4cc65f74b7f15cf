/*
 * Builds trigger zones, archers and cameras directly from 60-short state arrays with restoreState
 * and steps them by calling updateMovement, with no frame loop. Before each test, sets 0 to 3 are
 * loaded, map 0 is loaded with no hero, every switch is set to -1, and the hero is placed at (200,
 * 240) with the camera on it. zone() and archer() write their fields from index 15 onward. The
 * tests then read params[3] as the state: 1 while a zone is active and 8 once resolved, 10 while
 * an archer waits, and 9 while it walks.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules of trigger zones, camera zones and moving actors, driven frame by frame on the start map. */
public class ZoneRulesTest {

	@Before
	public void startMap() throws Exception {
		Host.device();
		for (int i = 0; i < 4; i++) {
			World.sprites[i] = Sprite2.load(i, World.sprites);
		}
		// With the hero cleared, loadMap creates a new one and sets World.hero, which the next
		// lines use.
		World.hero = null;
		World.loadMap(0, true);
		// All switches start at -1, so a value of 1 or 0 can only come from the code under test.
		for (int i = 0; i < World.switches.length; i++) {
			World.switches[i] = -1;
		}
		World.hero.setPosition((short) 200, (short) 240);
		Camera.setTarget(World.hero, true);
	}

	/** A zone id 30 of 64x64 around the hero: condition, its parameter, linked actor, exit rule. */
	static TriggerZone zone(int cond, int param, int linked, int rule) {
		// The box spans x 168 to 231 and y 208 to 271, so the hero at (200, 240) starts inside it.
		// The values 5, 6 and 7 are the switches the tests read back.
		short[] p = spawn(11, 30, -1, 168, 208);
		short[] v = { 1, (short) cond, (short) param, (short) linked, 5, 6, (short) rule, 1, 1, 1, 1, 7 };
		System.arraycopy(v, 0, p, 15, v.length);
		p[12] = p[13] = 64;
		TriggerZone z = new TriggerZone();
		World.actors[30] = z;
		z.restoreState(p);
		// One update lets the zone see the hero inside, so it returns already active (state 1).
		z.updateMovement();
		return z;
	}

	/** An archer: start mode, vars[24], trigger, owning zone, path, facing. */
	static Archer archer(int id, int x, int y, int mode, int v24, int trigger, int owner, int path, int dir) {
		short[] p = spawn(2, id, 4, x, y);
		short[] v = { (short) mode, (short) v24, (short) trigger, (short) owner, 0, (short) path, (short) dir, 2 };
		System.arraycopy(v, 0, p, 15, v.length);
		p[44] = 50;
		Archer a = new Archer();
		World.actors[id] = a;
		a.restoreState(p);
		return a;
	}

	/**
	 * Fills only kind, id, sprite set and position; every other slot stays 0.
	 */
	static short[] spawn(int kind, int id, int set, int x, int y) {
		short[] p = new short[60];
		p[0] = (short) kind;
		p[1] = (short) id;
		p[6] = (short) set;
		p[8] = (short) x;
		p[9] = (short) y;
		return p;
	}

	static void run(Actor a, int frames) {
		for (int i = 0; i < frames; i++) {
			a.updateMovement();
		}
	}

	@Test
	public void eachConditionHoldsTheZoneUntilItIsMetThenSetsItsSwitches() {
		// Both archers stand inside the zone, which is linked to actor 31. Condition 1 resolves as
		// soon as 31 is forced active. Condition 2 also waits until actor 32 is gone from the
		// world. Condition 3 waits for switch 9, which reads 0 once the zone resolves. Condition 4
		// resolves on the next frame.
		for (int cond = 1; cond <= 4; cond++) {
			TriggerZone.clearActive();
			for (int i = 5; i < 10; i++) {
				World.switches[i] = -1;
			}
			Archer a = archer(31, 190, 230, 6, 0, -1, -1, -1, 0), b = archer(32, 210, 230, 6, 0, -1, -1, -1, 0);
			TriggerZone z = zone(cond, cond == 3 ? 9 : 2, 31, 0);
			assertEquals(1, z.params[3]);
			assertSame(z, TriggerZone.active);
			assertEquals("enter switch", 1, World.switches[5]);
			run(z, 22);
			a.forceActivate();
			assertEquals("condition " + cond, cond == 1 ? 8 : 1, z.params[3]);
			if (cond == 2) {
				run(z, 1);
				assertEquals("b is still alive", 1, z.params[3]);
				// b leaves the world: it holds the zone no longer
				World.actors[32] = null;
			} else if (cond == 3) {
				World.switches[9] = 1;
			}
			run(z, 1);
			assertEquals("condition " + cond, 8, z.params[3]);
			// Resolving clears the active zone and sets switches 6 and 7; flag 256 is set one
			// frame later.
			assertNull(TriggerZone.active);
			assertEquals(1, World.switches[6]);
			assertEquals(1, World.switches[7]);
			assertEquals(cond == 3 ? 0 : -1, World.switches[9]);
			run(z, 1);
			assertTrue(z.hasFlag(256));
		}
	}

	@Test
	public void eachExitRuleHoldsItsActorsAtTheEdge() {
		// per rule: the hero, an actor the zone owns, one waiting for it to fire, any other
		boolean[][] held = { { true, false, false, false }, { false, true, false, false }, { false, false, true, false },
				{ true, true, true, true }, { false, false, false, false } };
		// Each actor is tested at 232 + vars[2], just past the zone's right edge at 231. Rule 0
		// holds only the hero, rule 1 the actor the zone owns, rule 2 the actor whose trigger is
		// the zone, rule 3 all of them, and rule 4 none.
		for (int rule = 0; rule <= 4; rule++) {
			TriggerZone.clearActive();
			Actor[] a = { World.hero, archer(31, 232, 230, 0, 0, -1, 30, -1, 1), archer(32, 232, 230, 1, 0, 30, -1, -1, 1),
					archer(33, 232, 230, 0, 0, -1, -1, -1, 1) };
			TriggerZone z = zone(3, 9, -1, rule);
			World.hero.setPosition((short) 232, (short) 230);
			World.hero.params[15] = 1;
			for (int i = 0; i < a.length; i++) {
				assertEquals("rule " + rule + " actor " + i, held[rule][i], !z.canPass(a[i], 232 + a[i].vars[2], 230));
			}
			a[3].setPosition((short) 240, (short) 230);
			assertTrue("outside, nobody is held", z.canPass(a[3], 242, 230));
			World.hero.setPosition((short) 200, (short) 240);
		}
	}

	@Test
	public void eachStartModeWaitsForItsConditionAndSixNeverStarts() {
		// Rule 4 holds no one. The test sets the zone's state and activated flag itself, so
		// condition 3 never decides anything here.
		TriggerZone z = zone(3, 9, -1, 4);
		// per mode: frames it still waits after its condition is met (-1 never)
		int[] after = { 0, 0, 0, 0, 10, 0, -1 };
		for (int mode = 0; mode <= 6; mode++) {
			Archer a = archer(31, 600, 440, mode, mode == 4 ? 1 : mode == 5 ? 40 : 0, 30, -1, -1, 0);
			// With the zone at 0 and not activated, every mode except 0 is still in state 10 after
			// three frames.
			z.params[3] = 0;
			z.activated = false;
			run(a, 3);
			assertEquals("mode " + mode + " waits", mode != 0, a.params[3] == 10);
			a.setState((short) 10);
			z.params[3] = 1;
			// Beyond the zone reaching 1: mode 2 also waits for the actor to be at (100, 100),
			// mode 3 for the zone to be activated, and mode 5 for switch 40 (its vars[24]) to read
			// 1, not 0.
			if (mode == 2) {
				a.setPosition((short) 100, (short) 100);
			} else if (mode == 3) {
				z.activated = true;
			} else if (mode == 5) {
				World.switches[40] = 0;
				run(a, 2);
				assertEquals("a cleared switch is not set", 10, a.params[3]);
				World.switches[40] = 1;
			}
			// Mode 4 with vars[24] 1 waits 10 more frames. Mode 6 is still waiting after 40 + 2
			// frames.
			run(a, after[mode] < 0 ? 40 : after[mode]);
			assertEquals("mode " + mode, 10, a.params[3]);
			run(a, 2);
			assertEquals("mode " + mode + " starts", after[mode] < 0, a.params[3] == 10);
			World.switches[40] = -1;
		}
	}

	@Test
	public void aPathRunsEachWaypointItsRepeatsCarriesItsCellAndStopsAtWalls() {
		Archer a = archer(31, 200, 200, 0, 0, -1, -1, 1, 3), b = archer(32, 200, 100, 0, 0, -1, -1, 2, 3),
				w = archer(33, 600, 200, 0, 0, -1, -1, 0, 1);
		// The walker's cell on layer 1 is marked 31. Each step checks that the mark is under the
		// walker, so it moves with it.
		TileMap.setCell(1, 200, 200, 31);
		// 200 / 16 = 12 is the starting row. bottoms counts each new arrival at row 14.
		int bottoms = 0, lastTile = 12;
		for (int i = 0; i < 200; i++) {
			if (a.params[3] != 0) {
				run(a, 1);
				int tile = a.params[9] / 16;
				if (tile == 14 && lastTile != 14) {
					bottoms++;
				}
				lastTile = tile;
				assertEquals(31, TileMap.getCell(1, a.params[8], a.params[9]));
			}
			if (b.params[3] != 0) {
				run(b, 1);
			}
			run(w, 1);
		}
		assertEquals("path 1 repeats its down-and-up three times", 3, bottoms);
		assertEquals(12, lastTile);
		assertEquals(0, a.params[3]);
		// From row 100 / 16 = 6: 6 + 2 - 2 - 2 = 4, after which the walker idles in state 0.
		assertEquals("path 2: two down, then twice two up", 4, b.params[9] / 16);
		assertEquals(0, b.params[3]);
		// Starting at column 600 / 16 = 37, the walker is stopped at column 38 but keeps its
		// walking state 9.
		assertEquals("the wall holds the other walker on its path", 9, w.params[3]);
		assertEquals(38, w.params[8] / 16);
	}

	@Test
	public void aFallenActorReleasesItsWaitersChecksTheZoneAndRespawnsAfterItsDelay() {
		TriggerZone z = zone(1, 0, 31, 0);
		Archer a = archer(31, 200, 200, 0, 1, -1, -1, -1, 0), waiter = archer(32, 300, 200, 3, 0, 31, -1, -1, 0);
		a.vars[29] = 1;
		run(a, 2);
		a.params[40] = 0;
		a.setPosition((short) 220, (short) 210);
		a.vars[4] = 0;
		// Capped at 60 frames; the loop ends when the fallen archer re-enters state 10.
		for (int i = 0; i < 60 && a.params[3] != 10; i++) {
			run(a, 1);
		}
		assertEquals("the zone linked to it resolves", 8, z.params[3]);
		assertTrue("mode 3 on it starts", waiter.params[3] != 10);
		assertEquals("back at its spawn point", 200, a.params[8]);
		assertEquals(50, a.vars[4]);
		assertFalse(a.activated);
		// After 12 frames the archer still waits; within the next 3 it starts.
		run(a, 12);
		assertEquals("waits its delay again", 10, a.params[3]);
		run(a, 3);
		assertTrue(a.params[3] != 10);
	}

	@Test
	public void aCameraZoneTakesTheViewInsideItsEdgesAndMarginsAndGivesItBack() {
		// box x, y, w, h, edge flags top, bottom, left, right, margins x, y; hero; view
		int[][] rows = { { 100, 100, 200, 280, 1, 1, 1, 1, 0, 0, 150, 200, 80, 80 },
				{ 100, 100, 300, 300, 1, 1, 1, 1, 0, 20, 380, 350, 160, 100 },
				{ 100, 100, 300, 280, 0, 0, 1, 1, 0, 0, 380, 370, 160, 160 } };
		for (int r = 0; r < rows.length; r++) {
			int[] v = rows[r];
			short[] p = spawn(10, 40, -1, v[0], v[1]);
			for (int i = 2; i < 10; i++) {
				// Copies width and height into p[12] and p[13], the four edge flags into p[15] to
				// p[18], and the margins into p[21] and p[22]. p[19] and p[20] name the switches
				// set on entering (11) and on leaving (12).
				p[i < 4 ? i + 10 : i < 8 ? i + 11 : i + 13] = (short) v[i];
			}
			p[19] = 11;
			p[20] = 12;
			Camera c = new Camera();
			c.restoreState(p);
			World.hero.setPosition((short) v[10], (short) v[11]);
			c.updateMovement();
			// Each check follows a single panStep(true), so the view is expected to reach its
			// target in that one call.
			Camera.panStep(true);
			assertEquals("row " + r, v[12], Camera.getViewX());
			assertEquals("row " + r, v[13], Camera.getViewY());
			assertEquals(1, World.switches[11]);
			// Moving the hero out returns the zone to 0, sets switch 12, and hands the view back
			// to x 0.
			World.hero.setPosition((short) 20, (short) 20);
			c.updateMovement();
			assertEquals(0, c.params[3]);
			assertEquals(1, World.switches[12]);
			Camera.panStep(true);
			assertEquals(0, Camera.getViewX());
			World.switches[11] = World.switches[12] = -1;
		}
	}
}
