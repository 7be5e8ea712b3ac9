/*
 * Adds one firing method to GeneralEvent for a corrupted-index notice, printing to standard output
 * when its own debug property is true.
 */
package com.ixdaria.afc.event;

import com.ixdaria.afc.util.LogUtil;

import java.text.MessageFormat;

public final class CorruptedIndexEvent
	extends GeneralEvent
{
	private static String debugProperty = System.getProperty("com.ixdaria.afc.event.CorruptedIndexEvent.debug");

	private static boolean debug = "true".equalsIgnoreCase(CorruptedIndexEvent.debugProperty);

	public CorruptedIndexEvent()
	{
	}

	/**
	 * Locks the instance and then the inherited listener list, the same lock addListener and
	 * removeListener take; obj must be non-null when debug is on, as its toString is called.
	 */
	public final synchronized void fireCorruptedIndexEvent(Object obj)
	{
		synchronized (super.listeners)
		{
			if (CorruptedIndexEvent.debug)
			{
				String msg = MessageFormat.format(
					"{0} [CorruptedIndexEvent.fireCorruptedIndexEvent] " +
					"TotalListeners=''{3}'' " +
					"Thread=''{1}'' " +
					"obj=''{2}''",
					new String[] { LogUtil.getTimestamp(), Thread.currentThread().getName(), obj.toString(), Integer.toString(super.listeners.size()) });
				System.out.println(msg);
			}

			FiredEvent fired = new FiredEvent(this, obj);
			for (Object o : super.listeners)
			{
				// no callback is invoked on the listeners
			}
		}
	}
}
