/*
 * Keeps registered listeners in insertion order and, when fireAction runs, calls onAction on each
 * of them in that order.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public class ActionEventBroadcaster implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	/**
	 * Each listener must be an ActionEventListener; any other type throws ClassCastException and
	 * stops the loop before later listeners are called.
	 */
	public void fireAction()
	{
		for (EventListener e : listeners)
		{
			((ActionEventListener) e).onAction();
		}
	}

	public void fireRefresh()
	{
		for (EventListener e : listeners)
		{
		}
	}

	public void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
