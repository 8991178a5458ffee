package unnamed;

/**
 * Tracks a worker thread through threadState values 0 to 3, changed only while holding lock.
 * pauseThread records the first pause time and calls onPauseRequest. It then marks a running
 * thread as 1 unless the state is 2. resumeThread turns a pending 1 into 3, leaves 3 alone, and
 * otherwise resets to 0 and calls notifyAll. hideNotify sets the global suspended flag before
 * pausing, and showNotify resumes only while that flag is clear.
 */
public abstract class GameLoop extends PersistentData
	implements Runnable
{
	byte[] lock;
	volatile int threadState;
	Thread thread;
	long pauseTime;
	volatile boolean running;

	protected GameLoop()
	{
		super();
		// A zero-length array serves only as the monitor for state changes and notifyAll.
		this.lock = new byte[0];
		this.pauseTime = -1L;
		this.threadState = 0;
	}

	public abstract void onPauseRequest();

	public final void resumeThread()
	{
		synchronized(this.lock)
		{
			if( this.threadState == 1 )
			{
				// A pending pause (1) becomes 3 without waking anything, and a state already at 3
				// is left unchanged.
				this.threadState = 3;
			}
			else if( this.threadState == 3 )
			{
				return;
			}
			else
			{
				this.threadState = 0;
				this.lock.notifyAll();
			}
		}
	}

	public final void pauseThread()
	{
		synchronized(this.lock)
		{
			// -1 marks the time as unset, so pauseTime records only the first pause.
			if( this.pauseTime == -1L )
			{
				this.pauseTime = System.currentTimeMillis();
			}
			onPauseRequest();
			if( this.running && this.threadState != 2 )
			{
				this.threadState = 1;
			}
		}
	}

	public abstract void onStop();

	public abstract void onPause();

	public final void stopThread( boolean flag )
	{
		// running is cleared before resumeThread, so by the time of the notify the flag already
		// reads false.
		this.running = false;
		resumeThread();
		onDestroy();
	}

	public final void showNotify()
	{
		// Once hideNotify has set suspended, showing again does nothing until that flag is
		// cleared.
		if( BaseGameCanvas.suspended )
		{
			return;
		}
		resumeThread();
	}

	public final void hideNotify()
	{
		BaseGameCanvas.suspended = true;
		pauseThread();
	}

	public abstract void onStopped();

	public abstract void onPauseEnded( long pausedAt, long pausedFor );

	public abstract void onDestroy();
}
