package com.ixdaria.afc.event;

import com.ixdaria.afc.util.LogUtil;
import com.alrero.backup.EventSource;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.EventListener;
import java.util.LinkedList;

/**
 * The AbstractEvent class is the basic EventSource component that keeps
 * the listeners attached to this object. Subclasses fire the different
 * levels of events to those listeners.
 */
public abstract class AbstractEvent
	implements EventSource
{
	/**
	 * Read once at class load. When true, every add and remove is printed to standard output.
	 */
	private static boolean debug = "true".equalsIgnoreCase(
		System.getProperty("com.ixdaria.afc.event.AbstractEvent.debug")
	);

	/**
	 * The listeners shared with all subclasses.
	 */
	protected final LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	/**
	 * Provide the hook to read all listeners added to this event source
	 * @return An iterable collection of all event listeners
	 */
	public final Collection getListeners()
	{
		// Returns the live list itself rather than a copy. Callers iterating it should synchronize
		// on it as the fire methods do.
		return this.listeners;
	}

	/**
	 * Add a listener to the chain of event listeners. Notice, a
	 * listener that is being added more than once will be ignored.
	 * @param listener A listener that reacts accordingly
	 */
	public void addListener(EventListener listener)
	{
		// Null is ignored silently, so the list never holds null.
		if (listener == null)
		{
			return;
		}

		synchronized (this.listeners)
		{
			if (AbstractEvent.debug)
			{
				String msg = MessageFormat.format(
					"{0} [AbstractEvent.addListener] " +
					"TotalListeners=''{3}'' " +
					"Thread=''{1}'' " +
					"EventListener=''{2}(@{4})''",
					new String[] {
						LogUtil.getTimestamp(),
						Thread.currentThread().getName(),
						listener.toString(),
						Integer.toString(this.listeners.size()),
						Integer.toString(listener.hashCode())
					}
				);
				System.out.println(msg);
			}

			// Duplicates are detected with equals, which costs a linear scan per add.
			if (!this.listeners.contains(listener))
			{
				this.listeners.add(listener);
			}
		}
	}

	/**
	 * Remove a single listener from the chain.
	 * @param listener A interested listener
	 */
	public void removeListener(EventListener listener)
	{
		if (listener == null)
		{
			return;
		}

		synchronized (this.listeners)
		{
			if (AbstractEvent.debug)
			{
				String msg = MessageFormat.format(
					"{0} [AbstractEvent.removeListener] " +
					"TotalListeners=''{3}'' " +
					"Thread=''{1}'' " +
					"EventListener=''{2}(@{4})''",
					new String[] {
						LogUtil.getTimestamp(),
						Thread.currentThread().getName(),
						listener.toString(),
						Integer.toString(this.listeners.size()),
						Integer.toString(listener.hashCode())
					}
				);
				System.out.println(msg);
			}

			// Removes only the first equal entry. This is enough because addListener never stores
			// duplicates.
			this.listeners.remove(listener);
		}
	}

	/**
	 * Remove all listeners.
	 */
	public void removeAllListeners()
	{
		synchronized (this.listeners)
		{
			if (AbstractEvent.debug)
			{
				String msg = MessageFormat.format(
					"{0} [AbstractEvent.removeAllListeners] " +
					"TotalListeners=''{2}'' " +
					"Thread=''{1}''",
					new String[] {
						LogUtil.getTimestamp(),
						Thread.currentThread().getName(),
						Integer.toString(this.listeners.size())
					}
				);
				System.out.println(msg);
			}

			this.listeners.clear();
		}
	}
}
