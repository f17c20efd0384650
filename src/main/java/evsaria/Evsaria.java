/*
 * Sets up the game on first start: links a GameCanvas and a BattleThread both ways, shows the
 * canvas and starts the thread.
 */
package evsaria;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleThread;
import unnamed.GameCanvas;

public class Evsaria extends MIDlet
{
	public final void startApp()
	{
		// startApp also runs on each resume, so this check keeps a second canvas and thread from
		// being built.
		if (Display.getDisplay(this).getCurrent() == null)
		{
			GameCanvas canvas = new GameCanvas(this);
			BattleThread thread = new BattleThread();
			thread.setDisplay(canvas);
			canvas.battleThread = thread;
			canvas.setScreen((byte)0);
			Display.getDisplay(this).setCurrent(canvas);
			thread.start();
		}
	}

	public final void pauseApp()
	{
	}

	public final void destroyApp(boolean unconditional)
	{
	}

	public final void exitApp()
	{
		notifyDestroyed();
	}
}
