/*
 * Posts a request through a ServerRequest and, on any failure, retries with a doubling delay until
 * it succeeds, the user interrupts or a time window runs out. For the length of each call an
 * interrupt listener sits on the restore option's status listener. It sets the cancelled flag and
 * signals the gate, so a pending wait ends at once instead of running its full delay.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.rset.file.RestoreOption;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Wrapper class to retry when the send request fail.
 */
public final class RetryingRequestSender
{
	/**
	 * The debug property shrinks the retry window from six hours to one minute.
	 */
	private static boolean debug =
	("true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rpc.SendRequestHandler.debug")));

	private ObcRes resource = ProjectInfo.getResource();

	/**
	 * Kept per instance, so a later call on the same sender starts from the delay the last call
	 * reached.
	 */
	private long retryDelay = 5 * 1000L; // starts at 5 seconds
	private boolean cancelled;
	private ServerRequest sender;
	private SignalGate waiter = new SignalGate();
	private String url;
	private HashMap<String, String> headers;

	public RetryingRequestSender(ServerRequest sender)
	{
		this.sender = sender;
	}

	public RetryingRequestSender(ServerRequest sender, String url, HashMap<String, String> headers)
	{
		this(sender);
		this.url = url;
		this.headers = headers;
	}

	public final InputStream sendWithRetry(RestoreOption ro)
	throws RestoreException, IOException
	{
		EventAdapter statusListener = new EventAdapter()
		{
			public final void onInterrupt()
			{
				// Signalling first wakes a wait already in progress; the flag then stops the next
				// attempt or turns the next failure into a rethrow.
				waiter.signal();
				cancelled = true;
			}
		};
		ro.statusListener.addListener(statusListener);
		try
		{
			long stopOn = (debug)? (System.currentTimeMillis() + 60000L): // 1 minute
					(System.currentTimeMillis() + 6 * 3600000L); // 6 hours
			while (System.currentTimeMillis() <= stopOn)
			{
				if (cancelled)
				{
					throw new RestoreException(resource.getMessage("USER_INTERRUPTED"));
				}
				try
				{
					return sender.doPost(url, headers);
				}
				catch (Exception softError)
				{
					// A failure after an interrupt is rethrown unchanged rather than retried.
					if (cancelled)
					{
						throw softError;
					}
					ro.statusListener.fireMessage(resource.getMessage(softError.getMessage()), "", -1);
					String msg = resource.getMessage("BS_RETRY_BLOCK", new Long(this.retryDelay/1000));
					ro.statusListener.fireMessage(msg, "", -1);
					// Returns early when the interrupt listener signals the gate.
					this.waiter.await(this.retryDelay);
					RetryingRequestSender.totalRetryDelay += this.retryDelay;
					// Delays run 5, 10, 20, 40, 80, 160 s, then 320 s is capped to 300 s, which
					// the inequality keeps from doubling again.
					if (this.retryDelay != 5*60*1000L)
					{
						// double the delay up to 5 minutes
						this.retryDelay <<= 1;
						if (this.retryDelay > 5*60*1000L)
						{
							this.retryDelay = 5*60*1000L;
						}
					}
				}
			}
			if (!cancelled)
			{
				throw new IOException("Send request Fail");
			}
		}
		finally
		{
			ro.statusListener.removeListener(statusListener);
		}
		// Reached only when the window ran out with the cancelled flag already set.
		return null;
	}
	/**
	 * Single attempt through the plain send path, with no retry and no listener.
	 */
	public final InputStream sendRequest()
	throws IOException
	{
		return sender.send();
	}
	/**
	 * Static, so it sums the waits of every instance until resetRetryTotal clears it.
	 */
	private static long totalRetryDelay = 0L;
	public static void resetRetryTotal()
	{
		totalRetryDelay = 0L;
	}
}
