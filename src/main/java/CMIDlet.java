/*
 * MIDlet entry point: startApp creates the single World canvas once and shows it on every start,
 * and destroyApp signals exit and drops both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet
{
	public static World canvas;
	
	public static CMIDlet midlet;

	public CMIDlet()
	{
		midlet = this;
	}

	public void startApp()
	{
		if (canvas == null)
		{
			canvas = new World();
		}
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	public void pauseApp()
	{
	}

	public void destroyApp( boolean unconditional )
	{
		midlet.notifyDestroyed();
		midlet = null;
		canvas = null;
	}
}
