/*
 * Keeps listeners in the order they were added and broadcasts three kinds of explorer change
 * events to them. Each fire method walks the list and casts every entry to ExplorerListener.
 * addListener accepts any EventListener, but any other type throws ClassCastException when an
 * event is fired.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public final class ExplorerListenerSupport implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();


	public ExplorerListenerSupport()
	{}


	public final void fireChanged(ExplorerTreeNode node)
	{
		EventListener eventListener = null;
		
		// The LinkedList iterator is fail-fast, so adding a listener from inside a callback throws
		// ConcurrentModificationException.
		for (Iterator iter = listeners.iterator(); iter.hasNext();)
		{
			eventListener = (EventListener) iter.next();
			((ExplorerListener) eventListener).onChanged(node);
		}
	}


	public final void fireChanged()
	{
		EventListener eventListener = null;

		for (Iterator iter = listeners.iterator(); iter.hasNext();)
		{
			eventListener = (EventListener) iter.next();
			((ExplorerListener) eventListener).onChanged();
		}
	}


	public final void fireValueChanged(Object entity)
	{
		EventListener eventListener = null;

		for (Iterator iter = listeners.iterator(); iter.hasNext();)
		{
			eventListener = (EventListener) iter.next();
			((ExplorerListener) eventListener).onValueChanged(entity);
		}
	}


	public final void addListener(EventListener listener)
	{
		// Duplicates are not checked, so a listener added twice is notified twice per event.
		listeners.add(listener);
	}
}
