/*
 * Delivers file-level info, error and system-info notices to a listener chosen by origin and file,
 * rather than to the inherited listener list. Each fire method builds the lookup key
 * originDest|file, looks it up in a map of listeners, prints a message to standard output when no
 * entry exists, and otherwise prints the match only when its debug property is true. All public
 * methods here synchronize on the instance, so firing and clearing never overlap.
 */
package com.ixdaria.afc.event;

import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.LogListener;

import java.text.MessageFormat;
import java.util.EventListener;
import java.util.HashMap;

public final class FileValidatorEvent
	extends GeneralEvent
{
	/**
	 * Read once when the class loads; changing the system property later has no effect on debug.
	 */
	private static String debugProperty = System.getProperty("com.ixdaria.afc.event.FileValidatorEvent.debug");

	private static boolean debug = "true".equalsIgnoreCase(FileValidatorEvent.debugProperty);

	/**
	 * Keyed by originDest + '|' + file; values are cast to LogListener when looked up, so an entry
	 * of another EventListener type fails with ClassCastException.
	 */
	private HashMap<String, EventListener> listeners2 = new HashMap<String, EventListener>();

	public FileValidatorEvent()
	{
	}

	public final synchronized void fireFileInfoEvent(Object obj, String originDest, String file)
	{
		// obj must be non-null here, as its toString feeds the message; the count shown is the
		// keyed map size, not the inherited list.
		if (FileValidatorEvent.debug)
		{
			String msg = MessageFormat.format(
				"{0} [FileValidatorEvent.fireInfoEvent] " +
				"TotalListeners=''{3}'' " +
				"Thread=''{1}'' " +
				"obj=''{2}''",
				LogUtil.getTimestamp(),
				Thread.currentThread().getName(),
				obj.toString(),
				Integer.toString(this.listeners2.size())
			);
			System.out.println(msg);
		}

		FiredEvent fired = new FiredEvent(this, obj);
		// Example: originDest "src" and file "a.txt" give the key "src|a.txt"; a null argument
		// becomes the text "null" in the key.
		String key = originDest + '|' + file;
		LogListener lsn = (LogListener) this.listeners2.get(key);
		// This report is printed whether or not debug is on, so each unmatched key shows up in
		// standard output.
		if (lsn == null) // Incorrect key
		{
			String msg = MessageFormat.format("{0} [FileValidatorEvent.fireInfoEvent] Incorrect listener key ''{1}''", LogUtil.getTimestamp(), key);
			System.out.println(msg);
			return;
		}
		else
		{
			if (FileValidatorEvent.debug)
			{
				String msg = MessageFormat.format("{0} [FileValidatorEvent.fireInfoEvent] Listener=''{1}''", LogUtil.getTimestamp(), key);
				System.out.println(msg);
			}
		}
	}

	public final synchronized void fireFileErrorEvent(Object obj, String originDest, String file)
	{
		if (FileValidatorEvent.debug)
		{
			String msg = MessageFormat.format(
				"{0} [FileValidatorEvent.fireErrorEvent] " +
				"TotalListeners=''{3}'' " +
				"Thread=''{1}'' " +
				"obj=''{2}''",
				LogUtil.getTimestamp(),
				Thread.currentThread().getName(),
				obj.toString(),
				Integer.toString(this.listeners2.size())
			);
			System.out.println(msg);
		}

		FiredEvent fired = new FiredEvent(this, obj);
		String key = originDest + '|' + file;
		LogListener lsn = (LogListener) this.listeners2.get(key);
		if (lsn == null) // Incorrect key
		{
			String msg = MessageFormat.format("{0} [FileValidatorEvent.fireErrorEvent] Incorrect listener key ''{1}''", LogUtil.getTimestamp(), key);
			System.out.println(msg);
			return;
		}
		else
		{
			if (FileValidatorEvent.debug)
			{
				String msg = MessageFormat.format("{0} [FileValidatorEvent.fireErrorEvent] Listener=''{1}''", LogUtil.getTimestamp(), key);
				System.out.println(msg);
			}
		}
	}

	public final synchronized void fireFileSystemInfoEvent(Object obj, String originDest, String file)
	{
		if (FileValidatorEvent.debug)
		{
			String msg = MessageFormat.format(
				"{0} [FileValidatorEvent.fireSystemInfoEvent] " +
				"TotalListeners=''{3}'' " +
				"Thread=''{1}'' " +
				"obj=''{2}''",
				LogUtil.getTimestamp(),
				Thread.currentThread().getName(),
				obj.toString(),
				Integer.toString(this.listeners2.size())
			);
			System.out.println(msg);
		}

		FiredEvent fired = new FiredEvent(this, obj);
		String key = originDest + '|' + file;
		LogListener lsn = (LogListener) this.listeners2.get(key);
		if (lsn == null) // Incorrect key
		{
			String msg = MessageFormat.format("{0} [FileValidatorEvent.fireSystemInfoEvent] Incorrect listener key ''{1}''", LogUtil.getTimestamp(), key);
			System.out.println(msg);
			return;
		}
		else
		{
			if (FileValidatorEvent.debug)
			{
				String msg = MessageFormat.format("{0} [FileValidatorEvent.fireSystemInfoEvent] Listener=''{1}''", LogUtil.getTimestamp(), key);
				System.out.println(msg);
			}
		}
	}

	/**
	 * Clears only the keyed map; the inherited list from AbstractEvent keeps its listeners.
	 */
	@Override
	public final synchronized void removeAllListeners()
	{
		if (FileValidatorEvent.debug)
		{
			String msg = MessageFormat.format(
				"{0} [FileValidatorEvent.removeAllListeners] " +
				"TotalListeners=''{2}'' " +
				"Thread=''{1}''",
				LogUtil.getTimestamp(),
				Thread.currentThread().getName(),
				Integer.toString(this.listeners2.size())
			);
			System.out.println(msg);
		}

		this.listeners2.clear();
	}
}
