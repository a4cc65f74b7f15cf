/*
 * Starts a new game from the title and checks the canvas is on screen, the hero is both actor 1
 * and heroes[0], and each map actor id is built as its expected class. It then runs five frames to
 * show the loop stays in play state 4.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

/** A new game from the title builds the start map. */
public class StartTest {

	@Test
	public void newGameCreatesTheHeroTheCompanionAndTheMapActorsByKind() throws Exception {
		Host.newGame();
		assertSame(CMIDlet.canvas, Display.getDisplay(CMIDlet.midlet).getCurrent());
		Hero2 hero = World.hero;
		assertSame(hero, World.findActor(1));
		assertSame(hero, World.heroes[0]);
		assertEquals(1, hero.vars[0]);
		// vars[5] starts as the growth table entry [0][2][3] divided by 100, and vars[4] equals
		// it.
		assertEquals(StatTable.growth[0][2][3] / 100, hero.vars[5]);
		assertEquals(hero.vars[5], hero.vars[4]);
		assertTrue(World.findActor(2) instanceof Hero);
		assertTrue(World.findActor(3) instanceof FacingActor);
		assertTrue(World.findActor(10) instanceof Archer);
		assertTrue(World.findActor(13) instanceof Patroller);
		assertTrue(World.findActor(14) instanceof Tower);
		assertTrue(World.findActor(20) instanceof TriggerZone);
		assertTrue(World.findActor(21) instanceof Camera);
		Host.frames(5);
		assertEquals("the frame loop keeps running", 4, World.state);
		assertTrue(World.actorCount > 10);
	}
}
