import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The title's third entry leaves: the frame loop and the MIDlet end. */
public class TitleTest {

	@Test
	public void leavingFromTheTitleEndsTheLoopAndTheMidlet() throws Exception {
		Host.start();
		// Two steps down reach the title's third entry.
		Host.tap(Host.code(Canvas.DOWN));
		Host.tap(Host.code(Canvas.DOWN));
		Host.tap(Host.code(Canvas.FIRE));
		Host.waitFor("the MIDlet to end", () -> World.getProgress() >= 100 && CMIDlet.midlet == null);
	}
}
