/*
 * Sets a game canvas as the current display and maps the MIDlet lifecycle onto the canvas's worker
 * thread. Start creates or resumes the thread, pause suspends it and destroy stops it.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class BaseMidlet extends MIDlet
{

	public static BaseMidlet instance;

	public static CodeEntryCanvas canvas;

	public BaseMidlet(CodeEntryCanvas canvas)
	{
		instance = this;
		BaseMidlet.canvas = canvas;
		Display.getDisplay(this).setCurrent(canvas);
	}

	protected void startApp()
	{
		synchronized (canvas.lock)
		{
			// A new thread is built only when none exists and running is still set. Every other
			// case is handed to resumeThread.
			if (canvas.thread != null || canvas.running == false)
			{
				canvas.resumeThread();
			}
			else
			{
				canvas.threadState = 0;
				canvas.thread = new Thread(canvas);
				canvas.thread.start();
			}
		}
	}

	protected void pauseApp()
	{
		canvas.pauseThread();
	}

	protected void destroyApp(boolean unconditional)
	{
		canvas.stopThread(true);
	}

}
