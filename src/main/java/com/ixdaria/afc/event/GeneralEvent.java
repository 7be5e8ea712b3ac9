/*
 * Adds six event levels on top of AbstractEvent's listener list: each fire method wraps its
 * argument in a FiredEvent with this object as source and calls the matching GeneralListener
 * callback on every registered listener in insertion order. Every fire method holds the same list
 * lock that addListener, removeListener and removeAllListeners take, so registration from other
 * threads waits until delivery ends. A separate volatile interrupted flag can be set and read, but
 * the fire methods do not consult it.
 */
package com.ixdaria.afc.event;

import com.ixdaria.afc.util.LogUtil;

import java.text.MessageFormat;
import java.util.LinkedList;

public class GeneralEvent
	extends AbstractEvent
{
	/**
	 * Read once at class load; when true, each fire method prints to standard output and returns
	 * early on an empty list.
	 */
	private final static boolean debug = "true".equalsIgnoreCase( System.getProperty("com.ixdaria.afc.event.GeneralEvent.debug"));

	/**
	 * volatile so a flag set on one thread is seen by another without locking; nothing here resets
	 * it to false.
	 */
	private volatile boolean interrupted = false;

	public GeneralEvent()
	{
	}

	/**
	 * Indicate whether the interrupted flag has been set.
	 */
	public boolean isInterrupted()
	{
		return this.interrupted;
	}

	/**
	 * Set the interrupted flag as true
	 */
	public void setInterrupted()
	{
		this.interrupted = true;
	}

	public void fireDebugEvent(Object obj)
	{
		// The lock is reentrant, so a callback that adds or removes a listener on this source from
		// the same thread gets in, and changing the list mid-loop makes the iteration throw
		// ConcurrentModificationException.
		synchronized (super.listeners)
		{
			if (GeneralEvent.debug)
			{
				// Example: three listeners on thread main give TotalListeners='3' Thread='main';
				// each doubled quote in the pattern prints one quote, and obj must be non-null
				// because toString is called.
				String msg = MessageFormat.format(
					"{0} [GeneralEvent.fireDebugEvent] " +
					"TotalListeners=''{3}'' " +
					"Thread=''{1}'' " +
					"obj=''{2}''",
					new String[] {
						LogUtil.getTimestamp(),
						Thread.currentThread().getName(),
						obj.toString(),
						Integer.toString(super.listeners.size())
					}
				);
				System.out.println(msg);
			}

			if (GeneralEvent.debug)
			{
				// With debug off this check is skipped, but the loop below then runs zero times,
				// so an empty list delivers nothing either way; only the printed note differs.
				if (super.listeners.size() == 0) // no listeners
				{
					System.out.println("[GeneralEvent.fireDebugEvent] No listeners added, obj=" + obj.toString());
					return;
				}
			}

			FiredEvent fired = new FiredEvent(this, obj);
			// The list is declared as EventListener, so this double cast lets the loop call
			// GeneralListener methods; a registered listener that is not a GeneralListener throws
			// ClassCastException when reached, after earlier listeners were already called.
			for (GeneralListener lsn : (LinkedList<GeneralListener>) (LinkedList) super.listeners)
			{
				// One FiredEvent is shared by all listeners; an exception from a callback stops
				// delivery to those after it and reaches the caller.
				lsn.onDebug(fired);
			}
		}
	}

	public void fireInfoEvent(Object obj)
	{
		synchronized (super.listeners)
		{
			if (GeneralEvent.debug)
			{
				String msg = MessageFormat.format(
					"{0} [GeneralEvent.fireInfoEvent] " +
					"TotalListeners=''{3}'' " +
					"Thread=''{1}'' " +
					"obj=''{2}''",
					new String[] {
						LogUtil.getTimestamp(),
						Thread.currentThread().getName(),
						obj.toString(),
						Integer.toString(super.listeners.size())
					}
				);
				System.out.println(msg);
			}

			if (GeneralEvent.debug)
			{
				if (super.listeners.size() == 0) // no listeners
				{
					System.out.println("[GeneralEvent.fireInfoEvent] No listeners added, obj=" + obj.toString());
					return;
				}
			}

			FiredEvent fired = new FiredEvent(this, obj);
			for (GeneralListener lsn : (LinkedList<GeneralListener>) (LinkedList) super.listeners)
			{
				lsn.onInfo(fired);
			}
		}
	}

	public void fireWarnEvent(Object obj)
	{
		synchronized (super.listeners)
		{
			if (GeneralEvent.debug)
			{
				String msg = MessageFormat.format(
					"{0} [GeneralEvent.fireWarnEvent] " +
					"TotalListeners=''{3}'' " +
					"Thread=''{1}'' " +
					"obj=''{2}''",
					new String[] {
						LogUtil.getTimestamp(),
						Thread.currentThread().getName(),
						obj.toString(),
						Integer.toString(super.listeners.size())
					}
				);
				System.out.println(msg);
			}

			if (GeneralEvent.debug)
			{
				if (super.listeners.size() == 0) // no listeners
				{
					System.out.println("[GeneralEvent.fireWarnEvent] No listeners added, obj=" + obj.toString());
					return;
				}
			}

			FiredEvent fired = new FiredEvent(this, obj);
			for (GeneralListener lsn : (LinkedList<GeneralListener>) (LinkedList) super.listeners)
			{
				lsn.onWarn(fired);
			}
		}
	}

	public void fireErrorEvent(Object obj)
	{
		synchronized (super.listeners)
		{
			if (GeneralEvent.debug)
			{
				String msg = MessageFormat.format(
					"{0} [GeneralEvent.fireErrorEvent] " +
					"TotalListeners=''{3}'' " +
					"Thread=''{1}'' " +
					"obj=''{2}''",
					new String[] {
						LogUtil.getTimestamp(),
						Thread.currentThread().getName(),
						obj.toString(),
						Integer.toString(super.listeners.size())
					}
				);
				System.out.println(msg);
			}

			if (GeneralEvent.debug)
			{
				if (super.listeners.size() == 0) // no listeners
				{
					System.out.println("[GeneralEvent.fireErrorEvent] No listeners added, obj=" + obj.toString());
					return;
				}
			}

			FiredEvent fired = new FiredEvent(this, obj);
			for (GeneralListener lsn : (LinkedList<GeneralListener>) (LinkedList) super.listeners)
			{
				lsn.onError(fired);
			}
		}
	}

	public void fireSystemInfoEvent(Object obj)
	{
		synchronized (super.listeners)
		{
			if (GeneralEvent.debug)
			{
				String msg = MessageFormat.format(
					"{0} [GeneralEvent.fireSystemInfoEvent] " +
					"TotalListeners=''{3}'' " +
					"Thread=''{1}'' " +
					"obj=''{2}''",
					new String[] {
						LogUtil.getTimestamp(),
						Thread.currentThread().getName(),
						obj.toString(),
						Integer.toString(super.listeners.size())
					}
				);
				System.out.println(msg);
			}

			if (GeneralEvent.debug)
			{
				if (super.listeners.size() == 0) // no listeners
				{
					System.out.println("[GeneralEvent.fireSystemInfoEvent] No listeners added, obj=" + obj.toString());
					return;
				}
			}

			FiredEvent fired = new FiredEvent(this, obj);
			for (GeneralListener lsn : (LinkedList<GeneralListener>) (LinkedList) super.listeners)
			{
				lsn.onSystemInfo(fired);
			}
		}
	}

	public void fireSystemErrorEvent(Object obj)
	{
		synchronized (super.listeners)
		{
			if (GeneralEvent.debug)
			{
				String msg = MessageFormat.format(
					"{0} [GeneralEvent.fireSystemErrorEvent] " +
					"TotalListeners=''{3}'' " +
					"Thread=''{1}'' " +
					"obj=''{2}''",
					new String[] {
						LogUtil.getTimestamp(),
						Thread.currentThread().getName(),
						obj.toString(),
						Integer.toString(super.listeners.size())
					}
				);
				System.out.println(msg);
			}

			if (GeneralEvent.debug)
			{
				if (super.listeners.size() == 0) // no listeners
				{
					System.out.println("[GeneralEvent.fireSystemErrorEvent] No listeners added, obj=" + obj.toString());
					return;
				}
			}

			FiredEvent fired = new FiredEvent(this, obj);
			for (GeneralListener lsn : (LinkedList<GeneralListener>) (LinkedList) super.listeners)
			{
				// Same steps as fireDebugEvent, differing only in this callback and the log tag.
				lsn.onSystemError(fired);
			}
		}
	}
}
