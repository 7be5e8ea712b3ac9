/*
 * Stores result listeners in insertion order, and fireResult passes the same License to onResult
 * of each on the caller's thread. Every entry must be a ResultEventListener because firing casts
 * it; duplicates run once per addition.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.alrero.backup.EventSource;
import com.alrero.backup.License;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public final class ResultListenerList implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public final void fireResult(License license)
	{
		Iterator<EventListener> iter = listeners.iterator();
		while (iter.hasNext())
		{
			ResultEventListener listener = (ResultEventListener) iter.next();
			listener.onResult(license);
		}
	}

	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
