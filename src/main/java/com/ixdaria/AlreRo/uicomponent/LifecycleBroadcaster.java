/*
 * Broadcasts start, stop and close to LifecycleListeners kept in its own list, separate from the
 * parent's. fireStart calls onStart, fireAction calls onStop, and fireRefresh calls onClose.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class LifecycleBroadcaster extends ActionEventBroadcaster implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public final void fireStart()
	{
		for (EventListener e : listeners)
		{
			((LifecycleListener) e).onStart();
		}
	}

	public final void fireAction()
	{
		for (EventListener e : listeners)
		{
			((LifecycleListener) e).onStop();
		}
	}

	public final void fireRefresh()
	{
		for (EventListener e : listeners)
		{
			((LifecycleListener) e).onClose();
		}
	}

	public final void addListener(EventListener listener)
	{
		// Registration goes only to this class's list, which each fire method here walks.
		listeners.add(listener);
	}
}
