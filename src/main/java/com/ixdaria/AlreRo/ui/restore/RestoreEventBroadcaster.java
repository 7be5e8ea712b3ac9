/*
 * Sends start and finish notifications to registered listeners in the order they were added, with
 * no removal. This lets one panel signal several observers of a restore step.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class RestoreEventBroadcaster
	implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	/**
	 * Every listener must be a RestoreEventListener, or the cast throws ClassCastException and the
	 * remaining listeners are not called.
	 */
	public final void fireStart()
	{
		for (EventListener listener : listeners)
		{
			((RestoreEventListener) listener).onStart();
		}
	}

	public final void fireFinish()
	{
		for (EventListener listener : listeners)
		{
			((RestoreEventListener) listener).onFinish();
		}
	}

	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
