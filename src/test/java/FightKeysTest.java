/*
 * Plays a running game against the archer to check the fight keys. Key 3 starts skill 1, costs
 * rage, deals attack plus skill bonus less defence, and then cools down. Fire gives a plain hit,
 * key 8 enters the rage form until rage runs out, and keys 2 and 7 make a clone in the archer's
 * place and then swap the hero onto it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The skill key, the rage form and the clone keys. */
public class FightKeysTest {

	@Test
	public void skillRageFormAndCloneKeys() throws Exception {
		Host.newGame();
		Hero2 hero = World.hero;
		Actor archer = World.findActor(10);
		Host.waitFor("the archer walks", () -> archer.hasFlag(16));
		archer.vars[37] = 0;
		hero.setPosition((short) (archer.params[8] - 22), archer.params[9]);
		// The hero is placed once to draw the archer off its path and placed again after it moves,
		// so it is still 22 pixels away.
		Host.waitFor("the archer leaves its path", () -> archer.params[3] != 9);
		hero.setPosition((short) (archer.params[8] - 22), archer.params[9]);
		hero.setDirection((short) 1);
		int rage = hero.vars[6], hp = archer.vars[4];
		Host.tap(Canvas.KEY_NUM3);
		assertEquals("skill 1 of the normal form", 6, hero.getSubState());
		assertEquals(5, hero.params[3]);
		// The last argument allows a difference of 2, since rage drifts down while the frames
		// pass.
		assertEquals("its rage cost (rage also drifts down)", rage - 30, hero.vars[6], 2);
		Host.waitFor("the skill hits", () -> archer.vars[4] < hp);
		// 10 + 15 - 2 = 23 damage.
		assertEquals("attack 10 + skill bonus 15 - defence 2", hp - 23, archer.vars[4]);
		Host.waitFor("the skill ends", () -> hero.params[3] == 0);
		Host.tap(Canvas.KEY_NUM3);
		// A second press during the cooldown leaves the hero idle in state 0.
		assertEquals("cooling down", 0, hero.params[3]);
		int hp2 = archer.vars[4];
		Host.waitFor("the archer can be hit", () -> archer.params[3] != 6);
		hero.setPosition((short) (archer.params[8] - 22), archer.params[9]);
		Host.tap(Host.code(Canvas.FIRE));
		Host.waitFor("the plain hit", () -> archer.vars[4] < hp2);
		assertEquals("a plain hit: attack 10 - defence 2", hp2 - 8, archer.vars[4]);
		Host.waitFor("the attack ends", () -> hero.params[3] == 0);

		Host.tap(Canvas.KEY_NUM8);
		// Key 8 puts the hero into state 17, which leads to form 2 with attack raised from 10 to
		// 20.
		assertEquals(17, hero.params[3]);
		Host.waitFor("the rage form", () -> hero.params[6] == 2);
		assertEquals(20, hero.vars[8]);
		assertEquals(10, hero.vars[9]);
		// Rage emptied by hand ends the form, and attack returns to 10.
		hero.vars[6] = 0;
		Host.waitFor("rage runs out", () -> hero.params[6] == 1);
		assertEquals(10, hero.vars[8]);

		// Switch 67 is set before the clone key is tried.
		World.switches[67] = 1;
		hero.setPosition((short) (archer.params[8] - 60), archer.params[9]);
		Host.tap(Host.code(Canvas.RIGHT));
		Host.tap(Canvas.KEY_NUM2);
		assertNotNull("a clone takes the archer's place", hero.clone);
		assertEquals(8, archer.params[3]);
		// The archer is felled in state 8 with noDrops set, so the clone leaves no drops.
		assertTrue(archer.noDrops);
		int x = hero.clone.params[8];
		Host.tap(Canvas.KEY_NUM7);
		assertNull(hero.clone);
		assertEquals("the hero swapped to the clone", x, hero.params[8]);
	}
}
