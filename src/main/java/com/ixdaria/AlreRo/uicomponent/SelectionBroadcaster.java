/*
 * Hands a list of selected items and a job ID to each registered SelectionListener, in
 * registration order.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.alrero.backup.EventSource;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.LinkedList;

public final class SelectionBroadcaster implements EventSource
{
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public final void fireSelection(ArrayList<String> selectedItems, int jobID)
	{
		// Every listener gets the same list object, so changes one listener makes are seen by the
		// listeners after it.
		for (EventListener e : listeners)
		{
			((SelectionListener) e).onSelection(selectedItems, jobID);
		}
	}

	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
