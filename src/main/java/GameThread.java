/**
 * Loops until World progress reaches 100; a pass in mode 1 only resets the mode, while any other
 * pass updates the map and frame, draws, reads input, then syncs and ticks by 100.
 */
final class GameThread extends Thread
{
	public final void run()
	{
		try
		{
			while (World.getProgress() < 100)
			{
				if (World.getMode() == 1)
				{
					World.resetMode();
					continue ;
				}
				TileMap.update();
				World.updateFrame( World.bufferGraphics, World.frameTime );
				World.drawFrame( World.bufferGraphics );
				World.processInput( World.bufferGraphics );
				World.syncFrame( 100 );
				World.tickTimers( 100 );
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}
}
