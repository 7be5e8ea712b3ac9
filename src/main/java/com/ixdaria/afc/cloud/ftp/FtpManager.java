/*
 * Base for FTP managers that runs a daemon keep-alive thread from construction until shutdown2.
 * The thread calls the subclass's sendKeepAlive through a PeriodicAction.
 */
package com.ixdaria.afc.cloud.ftp;

import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.afc.util.PeriodicAction;
import com.alrero.backup.Cache;

import java.io.File;

public abstract class FtpManager extends CloudManager
{
	/**
	 * Volatile because the keep-alive thread reads it while shutdown2 sets it from another thread.
	 */
	protected volatile boolean closed = false;
	private PeriodicAction keepAlive = new PeriodicAction( 5000L )
	{
		@Override
		public final void doAction()
		{
			// Skips the send if a tick fires after shutdown2 set the flag but before the action
			// was stopped.
			if( closed )
			{
				return;
			}

			sendKeepAlive();
		}
	};

	public abstract Cache getDelegate();

	protected abstract void sendKeepAlive();

	protected FtpManager( File repository, ConcurrencyManager concurrencyManager, CloudEventSource eventSource, BandwidthThrottle throttle )
	{
		super( repository, concurrencyManager, eventSource, throttle );
		Thread keepAliveThread = new Thread( threadGroup, keepAlive, "[FtpManager.KeepAlive]@" + hashCode() );
		keepAliveThread.setDaemon( true );
		keepAliveThread.start();
	}

	@Override
	public void shutdown2()
	{
		try
		{
			super.shutdown2();
		}
		finally
		{
			// Set in finally so the keep-alive stops even when the base shutdown throws.
			closed = true;
			keepAlive.stop();
		}
	}

}
