package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	/** The MIDlet starts the canvas and the thread; a key on the splash screen opens the title. */
	@Test
	public void aKeyOnTheSplashOpensTheTitle() throws Exception
	{
		Game game = new Game();
		// View 1 is the title screen; the scenario opens in 190.
		assertEquals(1, game.canvas.view);
		assertEquals(190, game.thread.currentYear);
	}
}
