/*
 * Moves a running game to map 36 and sets the boss as done, then checks that the ending shows its
 * lines one per fire press and that a key leads back to the title and into a new game. Sprite sets
 * follow the map: a set the map does not use is dropped, and a set the hero shares stays the same
 * object.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** On map 36 the boss's end sets the ending switch; the ending's lines, then the title. */
public class EndingTest {

	@Test
	public void theBossFallsTheEndingIsShownLineByLineThenTheTitle() throws Exception {
		Host.newGame();
		Sprite2 hero = World.sprites[1];
		assertNotNull(World.sprites[4]);
		World.nextMapId = 36;
		World.nextX = World.nextY = 328;
		// State 16 moves the game to nextMapId at nextX and nextY.
		World.setState((byte) 16);
		Host.waitFor("map 36", () -> World.mapId == 36 && World.state == 4);
		assertNull("a set the map does not use is released", World.sprites[4]);
		assertNotNull(World.sprites[7]);
		assertSame(hero, World.sprites[1]);

		World.findActor(10).forceActivate(); // the boss is done
		Host.waitFor("the ending", () -> World.state == 20);
		// The loop starts at 1, so it taps once for each line after the first; the ending state
		// holds throughout.
		for (int i = 1; i < UiText.endingTexts[0].length; i++) {
			Host.tap(Host.code(Canvas.FIRE));
			assertEquals(20, World.state);
		}
		// Key code -7 is the raw soft-key code that MenuTest calls F2; here it leaves the ending
		// for the title.
		Host.tap(-7);
		assertEquals(2, World.state);
		Host.tap(Host.code(Canvas.FIRE));
		Host.waitFor("a new game", () -> World.state == 4 && World.mapId == 0);
		assertNull(World.sprites[7]);
		assertNotNull("the variant is read again over its base", World.sprites[5]);
	}
}
