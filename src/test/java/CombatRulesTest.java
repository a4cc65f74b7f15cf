/*
 * Drives the combat classes directly on map 0, without the frame loop, to check hit damage,
 * invulnerability, blocking, level growth, drops and projectile hits. startMap loads the sprite
 * sets and the map before each test and points the camera at the hero. ready fetches an actor and
 * puts it into a known state, and tick steps one actor's movement by hand. The tests share World's
 * static state, so each one expects the map exactly as startMap leaves it.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** The rules fights rest on: damage, blocking, level growth, drops and projectile hits. */
public class CombatRulesTest {

	private Hero2 hero;

	@Before
	public void startMap() throws Exception {
		// Host.device builds the emulator only while its static field is still null, so calling it
		// before every test sets up the device once per JVM.
		Host.device();
		for (int i = 0; i < 4; i++) {
			// Sets 0 to 3 must be filled before loadMap runs; each load is handed the array it
			// goes into.
			World.sprites[i] = Sprite2.load(i, World.sprites);
		}
		World.loadMap(0, true);
		hero = World.hero;
		// The second argument is passed as true, so the view lands on the hero before any test
		// reads or moves it.
		Camera.setTarget(hero, true);
	}

	private static Actor ready(int id) {
		Actor a = World.findActor(id);
		// Flag 16 and state 0 are forced so each test starts the actor from the same point,
		// whatever the map load left in it.
		a.setFlag(16);
		a.setState((short) 0);
		return a;
	}

	private static void tick(Actor a, int n) {
		// The loop stops early once flag 256 is set, so extra steps on an actor that is already
		// gone do nothing.
		for (int i = 0; i < n && !a.hasFlag(256); i++) {
			a.updateMovement();
		}
	}

	@Test
	public void hitsTakeAttackMinusDefenceAndAFallGivesExpRemovesTheEnemyAndDropsOnce() {
		Actor archer = ready(18);
		archer.params[40] = 100;
		archer.vars[37] = 0;
		assertTrue(archer.takeMeleeHit(hero));
		// The archer has 25 HP; the hero's attack of 10 less the archer's defence of 1 takes 9,
		// leaving 16.
		assertEquals("25 - (10 - 1)", 25 - 9, archer.vars[4]);
		// State 6 is the reaction to a hit, the same state the key tests wait out before hitting
		// again.
		assertEquals(6, archer.params[3]);
		assertFalse("invulnerable right after a hit", archer.takeMeleeHit(hero));
		// Eight steps let the hit state pass, so the next hit is not refused as it was just above.
		tick(archer, 8);
		// At 1 HP, the 9 damage of the next hit fells the archer, so it should go to state 8 and
		// set flag 128.
		archer.vars[4] = 1;
		archer.vars[29] = 0;
		archer.takeMeleeHit(hero);
		assertEquals(8, archer.params[3]);
		assertTrue(archer.hasFlag(128));
		// The hero's exp field gets the archer's reward of 20.
		assertEquals(20, hero.vars[10]);
		assertEquals("no hit on the fallen", false, archer.takeMeleeHit(hero));
		// The fall plays out over up to 40 steps before flag 256 marks the archer removed.
		tick(archer, 40);
		assertTrue("removed after its fall", archer.hasFlag(256));
		// The potion and the gold take monster slots 0 and 1, so the first free slot is 2.
		assertEquals("potion and gold", 2, World.findFreeSlot());

		int rage = hero.vars[6] = 50;
		assertTrue(hero.takeMeleeHit(archer));
		// The archer's attack of 6 less the hero's defence of 5 leaves 1.
		assertEquals("max HP - (6 - 5), at least 1", hero.vars[5] - 1, hero.vars[4]);
		assertEquals(rage + 5, hero.vars[6]);
		// State 5 with sub-state 6 is the skill state that the key tests reach with the skill key.
		hero.setState((short) 5);
		hero.setSubState((short) 6);
		assertFalse("a skill ignores hits", hero.takeMeleeHit(archer));
	}

	@Test
	public void anArcherBlocksFacingHitsUnlessStunned() {
		Actor archer = ready(10);
		archer.vars[37] = 100;
		// The hero stands 20 to the archer's left at the same height, and direction 0 sets the
		// facing that makes this a frontal hit.
		hero.setPosition((short) (archer.params[8] - 20), archer.params[9]);
		archer.setDirection((short) 0);
		assertFalse(archer.takeMeleeHit(hero));
		// A blocked hit returns false, puts the archer in state 7 and costs it no HP.
		assertEquals(7, archer.params[3]);
		assertEquals(archer.vars[5], archer.vars[4]);
		archer.setState((short) 0);
		// Status effect 2 is the one a frozen shot sets on the hero below; with it set, the same
		// frontal hit lands.
		archer.statusEffects[2] = true;
		assertTrue(archer.takeMeleeHit(hero));
	}

	@Test
	public void aHitDuringTheRetreatPutsBackTheArchersWalkingSpeed() {
		Actor archer = ready(10);
		archer.vars[41] = 100;
		archer.vars[37] = 0;
		hero.setPosition((short) (archer.params[8] - 40), archer.params[9]);
		// State 11 leads into the retreat: after two steps the archer is in state 15, and the next
		// step sets its speed from the frame.
		archer.setState((short) 11);
		tick(archer, 2);
		assertEquals("it backs off", 15, archer.params[3]);
		tick(archer, 1);
		assertEquals("at the frame's speed", 4, archer.vars[2]);
		assertTrue(archer.takeMeleeHit(hero));
		// The hit sets the speed back to the walking value, 2, not the retreat frame's 4.
		assertEquals("its walking speed again", 2, archer.vars[2]);
	}

	@Test
	public void levelsGrowByTheStatTableAndOneGainCanCrossTwoThresholds() {
		// 100 exp reaches level 2, 155 more reaches level 3, and 7 is left over, so one
		// checkLevelUp call crosses both thresholds.
		hero.vars[10] = 100 + 155 + 7;
		hero.vars[4] = 1;
		hero.checkLevelUp();
		assertEquals(3, hero.vars[0]);
		assertEquals(7, hero.vars[10]);
		// L = 2: c3 L^3/100 + c2 L^2/100 + c1 L/100 + c0/100, each term rounded down
		assertEquals(0 + 2 + 40 + 100, hero.vars[5]);
		// The same four-term sum at L = 2 gives attack 16, field 9 as 9, and 221 for the next
		// threshold.
		assertEquals(0 + 0 + 6 + 10, hero.vars[8]);
		assertEquals(0 + 0 + 4 + 5, hero.vars[9]);
		assertEquals(1 + 20 + 100 + 100, hero.vars[23]);
		assertEquals("a level-up refills HP", hero.vars[5], hero.vars[4]);
	}

	@Test
	public void dropsDriftFromTheHeroAndArePickedUpByWalkingOverThem() {
		// Each drop spawns on the hero's position and takes the next free monster slot in spawn
		// order, so g sits in slot 2.
		Monster w = Monster.spawn((byte) 0, 3), p = Monster.spawn((byte) 1, 24), g = Monster.spawn((byte) 2, 30);
		assertEquals(hero.params[8], w.params[8]);
		assertSame(g, World.monsters[2]);
		tick(w, 6);
		tick(p, 6);
		tick(g, 6);
		// Six steps carry the drop more than 16 pixels, counted as the sum of the x and y
		// distances, away from the hero.
		assertTrue("drifted", Math.abs(w.params[8] - hero.params[8]) + Math.abs(w.params[9] - hero.params[9]) > 16);
		tick(w, 1);
		assertSame("not picked up from afar", w, World.monsters[0]);
		// HP is set to 10 so the potion's healing shows as a rise.
		int hp = hero.vars[4] = 10, gold = hero.vars[11];
		Monster[] all = { w, p, g };
		for (int i = 0; i < 3; i++) {
			// Standing the hero on each drop and stepping it once picks it up and frees its slot.
			hero.setPosition(all[i].params[8], all[i].params[9]);
			tick(all[i], 1);
			assertNull(World.monsters[i]);
		}
		// The type 0 drop with code 3 lands in the hero's items under the key "3".
		assertNotNull(hero.items.get("3"));
		assertTrue("potion 24 heals at once", hero.vars[4] > hp);
		// The potion is used at once, so nothing is added to the buffs.
		assertTrue(hero.buffs.isEmpty());
		assertEquals(gold + 10, hero.vars[11]);
		// The earlier pickups freed slot 0, so this drop takes it; left lying for 190 steps, it
		// clears the slot itself.
		Monster late = Monster.spawn((byte) 2, 5);
		tick(late, 190);
		assertNull("a drop left lying expires", World.monsters[0]);
	}

	@Test
	public void shotsHitTheHeroOnceAndFrozenShotsStunIt() {
		Actor turret = World.findActor(13);
		int x = hero.params[8], y = hero.params[9] - 8;
		// The shot starts 8 pixels above the hero, so one update carries it onto the hero.
		Projectile shot = Projectile.spawn(null, 5, 6, 17, 12, x, y, 0, 0, 64, 1, 40, turret, false);
		Projectile.updateAll();
		// The shot's 40 less the hero's defence of 5 costs 35 HP.
		assertEquals("max HP - (40 - 5)", hero.vars[5] - 35, hero.vars[4]);
		assertEquals(6, hero.params[3]);
		// After the hit the shot is finishing, not gone, so it cannot hit a second time.
		assertEquals("finishing", 1, shot.stats[1]);
		Projectile frost = Projectile.spawn(null, 1281, 0, 7, 8, x, y, 0, 0, 0, 2, 0, turret, false);
		Projectile.updateAll();
		assertTrue(hero.statusEffects[2]);
		// A stats[0] below zero marks a free pool slot; the frozen shot frees its slot as soon as
		// it hits.
		assertEquals(-1, frost.stats[0]);
		// Eight more updates let the first shot finish and free its slot.
		for (int i = 0; i < 8; i++) {
			Projectile.updateAll();
		}
		// Spawning hands out slots from index 0 upward, so three spawns get slots 0, 1 and 2 in
		// turn, and no slot is given twice.
		assertSame("both slots free again, each once", Projectile.pool[0], Projectile.spawn(null, 5, 6, 17, 12, x, y, 0, 0, 0, 1, 1, turret, false));
		assertSame(Projectile.pool[1], Projectile.spawn(null, 5, 6, 17, 12, x, y, 0, 0, 0, 1, 1, turret, false));
		assertSame(Projectile.pool[2], Projectile.spawn(null, 5, 6, 17, 12, x, y, 0, 0, 0, 1, 1, turret, false));
	}
}
