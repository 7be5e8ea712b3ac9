/*
 * Stores listeners in insertion order, and fireAction calls onAction on each of them on the
 * caller's thread. Every entry must be an ActionEventListener because firing casts it, and a
 * listener added twice runs twice.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public final class ActionListenerList implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public final void fireAction()
	{
		Iterator<EventListener> iter = listeners.iterator();
		while (iter.hasNext())
		{
			ActionEventListener listener = (ActionEventListener) iter.next();
			listener.onAction();
		}
	}

	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
