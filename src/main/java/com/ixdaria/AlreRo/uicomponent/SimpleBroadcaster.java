/*
 * Calls onEvent on each registered SimpleListener in registration order.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class SimpleBroadcaster implements EventSource
{
	private LinkedList listeners = new LinkedList();

	public final void fireEvent()
	{
		// The size is read again on each pass, so a listener added during fireEvent is called in
		// that same pass.
		for (int i = 0; i < listeners.size(); i++)
		{
			((SimpleListener) listeners.get(i)).onEvent();
		}
	}

	public final void addListener(EventListener listener)
	{
		listeners.add(listener);
	}
}
