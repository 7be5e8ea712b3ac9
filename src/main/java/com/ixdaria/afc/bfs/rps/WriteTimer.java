package com.ixdaria.afc.bfs.rps;

import com.ixdaria.afc.util.PeriodicAction;

/**
 * Interrupts a thread of {@link RpsHandler} whose write does not end within the timeout.
 */
final class WriteTimer extends PeriodicAction
{
	private long startTime = -1;

	private Thread targetThread;
	
	private RpsHandler handler;

	/**
	 * Checks the write of handler once a second.
	 */
	WriteTimer(RpsHandler handler)
	{
		super(1000L);
		this.handler = handler;
	}

	public final synchronized void start(Thread thread)
	{
		this.targetThread = thread;
		this.startTime = System.currentTimeMillis();
	}

	public final synchronized void reset()
	{
		this.targetThread = null;
		this.startTime = -1;
	}

	@Override
	public final synchronized void doAction()
	{
		if (this.startTime < 0)
		{
			return; // timer not currently set
		}

		// A write running five minutes or longer has its thread interrupted.
		if ((System.currentTimeMillis() - this.startTime) < 300000)
		{
			return; // timer not yet reached
		}

		// targetThread is set together with startTime, so it is not null past the check above.
		this.targetThread.interrupt();

		if (IRps.DEBUG_TIME_USED)
		{
			RpsHandler.broadcasterOf(handler).dispatchEvent("[RPSHandler.WriteTimer.doAction] " +
				"Thread='" + targetThread.getName() + "' doesn't end within timeout. It has been interrupted.");
		}
	}
}
