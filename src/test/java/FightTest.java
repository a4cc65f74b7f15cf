/*
 * Holds fire frame by frame against an archer in the running game until it is removed, then checks
 * the combo, the level-up and the drops. The hero is moved back beside the archer only while it is
 * idle and the archer is still standing, and the highest attack sub-state seen shows how far the
 * combo chained.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The attack key kills an archer, the hero levels up and the archer leaves drops. */
public class FightTest {

	@Test
	public void theComboKillsAnArcherTheHeroLevelsUpAndTheArcherDrops() throws Exception {
		Host.newGame();
		Hero2 hero = World.hero;
		Actor archer = World.findActor(10);
		archer.params[40] = 100;
		// 60 exp plus the archer's 40 reaches exactly the threshold of 100, so the level-up leaves
		// 0.
		hero.vars[10] = 60;
		int fire = Host.code(Canvas.FIRE), maxSub = 0;
		// Up to 400 frames, stopping as soon as flag 256 marks the archer removed.
		for (int i = 0; i < 400 && !archer.hasFlag(256); i++) {
			if (hero.params[3] == 0 && !archer.hasFlag(128)) {
				hero.setPosition((short) (archer.params[8] - 22), archer.params[9]);
				hero.setDirection((short) 1);
			}
			CMIDlet.canvas.keyPressed(fire);
			Host.frames(1);
			// Counts the sub-state only while the hero is in attack state 5.
			maxSub = Math.max(maxSub, hero.params[3] == 5 ? hero.getSubState() : 0);
			CMIDlet.canvas.keyReleased(fire);
		}
		assertTrue("the archer fell and was removed", archer.hasFlag(256));
		assertTrue("held fire chains the combo", maxSub >= 2);
		assertEquals("60 + 40 exp reach level 2", 2, hero.vars[0]);
		assertEquals(0, hero.vars[10]);
		assertEquals(155, hero.vars[23]);
		int drops = 0;
		for (int i = 0; i < World.monsters.length; i++) {
			if (World.monsters[i] != null) {
				drops++;
			}
		}
		assertEquals("weapon, potion and gold, each once", 3, drops);
	}
}
