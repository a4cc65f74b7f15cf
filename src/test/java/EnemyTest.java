/*
 * Plays the running game to watch each enemy kind act: the turret fires and hits, the archer walks
 * its path and strikes, a box breaks into drops, a chest opens, and on map 36 both bosses attack.
 * until polls a check once per frame, shotsOf counts the live shots an actor owns, drops counts
 * filled monster slots, and fire presses fire once.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Each enemy kind acts by its own code in the running game. */
public class EnemyTest {

	private static void until(String what, Host.Check c) throws Exception {
		// Gives a check up to 600 frames before it fails.
		for (int i = 0; i < 600 && !c.ok(); i++) {
			Thread.sleep(World.frameTime);
		}
		assertTrue(what, c.ok());
	}

	private static int shotsOf(Actor owner) {
		int n = 0;
		for (int i = 0; i < Projectile.pool.length; i++) {
			// Slots with stats[0] below zero are free, so only live shots of this owner count.
			n += Projectile.pool[i].stats[0] >= 0 && Projectile.pool[i].owner == owner ? 1 : 0;
		}
		return n;
	}

	private static int drops() {
		int n = 0;
		for (int i = 0; i < World.monsters.length; i++) {
			n += World.monsters[i] != null ? 1 : 0;
		}
		return n;
	}

	private static boolean fire() {
		CMIDlet.canvas.keyPressed(Host.code(Canvas.FIRE));
		CMIDlet.canvas.keyReleased(Host.code(Canvas.FIRE));
		// Returns true so fire can lead an && chain in a check and press fire again on every poll.
		return true;
	}

	@Test
	public void archerTurretBoxesAndBothBossesAct() throws Exception {
		Host.newGame();
		Hero2 hero = World.hero;
		// 5000 HP keeps the hero standing through all the hits that follow.
		hero.vars[4] = hero.vars[5] = 5000;
		Actor turret = World.findActor(13);
		hero.setPosition((short) 392, (short) 160);
		// Near the turret, three live shots at once show a full volley.
		until("the turret fires three shots", () -> shotsOf(turret) == 3);
		until("a shot hits", () -> hero.vars[4] < 5000);

		Actor archer = World.findActor(10);
		until("the archer walks its path", () -> archer.params[3] == 9);
		until("the archer strikes the hero", () -> {
			// Whenever the hero is idle, it is put back 20 pixels left of the archer, so the
			// archer stays in reach to strike.
			if (hero.params[3] == 0) {
				hero.setPosition((short) (archer.params[8] - 20), archer.params[9]);
			}
			return hero.params[3] == 6 && archer.params[3] == 5;
		});

		Actor box = World.findActor(14);
		hero.setPosition((short) 140, (short) 200);
		hero.setDirection((short) 0);
		// Fire is pressed on every poll until the box is broken and both of its drops are lying.
		until("a hit breaks the box and it drops a potion and gold", () -> fire() && drops() == 2 && box.hasFlag(128));
		Actor chest = World.findActor(15);
		hero.setPosition((short) 600, (short) 440);
		// The chest adds two drops to the box's two, making four.
		until("fire opens the chest: a weapon and gold", () -> fire() && drops() == 4 && chest.params[3] == 2);

		World.nextMapId = 36;
		World.nextX = 168;
		World.nextY = 190;
		World.setState((byte) 16);
		until("map 36", () -> World.mapId == 36 && World.state == 4);
		Actor boss = World.findActor(10), rider = World.findActor(11);
		Effect strike = (Effect) World.findActor(12);
		boss.vars[33] = 100;
		until("the boss calls its strike from above", () -> strike.active && boss.params[3] == 15);
		assertTrue(strike.params[9] < hero.params[9]);
		// A non-null markerRect is taken as the sign that the boss is free again.
		until("the strike lands and frees the boss", () -> boss.params[3] == 16 && boss.markerRect != null);
		// After the strike the boss shares the rider's x, and the rider shows a frame from 15 to
		// 18.
		assertEquals(rider.params[8], boss.params[8]);
		assertTrue(rider.params[7] >= 15 && rider.params[7] <= 18);

		Actor jumper = World.findActor(13);
		jumper.vars[38] = 6;
		until("the jumping boss lands on its special point", () -> jumper.params[8] == 328 && jumper.params[9] == 260);
		// The jumping boss fires eight shots at once from its landing point.
		until("and fires a ring of eight", () -> shotsOf(jumper) == 8);
	}
}
