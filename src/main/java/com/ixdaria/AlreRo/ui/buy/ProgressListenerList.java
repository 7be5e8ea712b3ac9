/*
 * Stores progress listeners in insertion order, and fireProgress passes the same License to
 * onProgress of each on the caller's thread. Every entry must be a ProgressEventListener because
 * firing casts it; duplicates run once per addition.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.alrero.backup.EventSource;
import com.alrero.backup.License;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public final class ProgressListenerList implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public final void fireProgress(License license)
	{
		Iterator<EventListener> iter = listeners.iterator();
		while (iter.hasNext())
		{
			ProgressEventListener listener = (ProgressEventListener) iter.next();
			listener.onProgress(license);
		}
	}

	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
