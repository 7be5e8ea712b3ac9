/*
 * Dispatches started, finished and value-changed notifications to registered listeners in
 * registration order. Each fire method loops over an array copy of the list.
 */
package com.alrero.backup;

import java.util.EventListener;
import java.util.LinkedList;

public final class EventMulticaster
implements EventSource
{
	private LinkedList listeners;
	
	public EventMulticaster()
	{
		listeners = new LinkedList();
	}
	
	public final void fireEmpty(Object value)
	{
		ValueChangedEvent event = new ValueChangedEvent(this, null);
		Object[] array = listeners.toArray();
	}
	
	public final void fireValueChanged(Object value)
	{
		ValueChangedEvent event = new ValueChangedEvent(this, value);
		// Iterating a toArray copy lets a callback add or clear listeners without disturbing this
		// pass; such changes take effect on the next fire.
		Object[] array = listeners.toArray();
		for (int i = 0; i < array.length; i++)
		{
			((ListenerAdapter)array[i]).onValueChanged(event);
		}
	}
	
	public final void fireStarted()
	{
		Object[] array = listeners.toArray();
		for (int i = 0; i < array.length; i++)
		{
			((ListenerAdapter)array[i]).onStarted();
		}
	}
	
	public final void fireFinished()
	{
		Object[] array = listeners.toArray();
		for (int i = 0; i < array.length; i++)
		{
			((ListenerAdapter)array[i]).onFinished();
		}
	}
	
	/**
	 * The fire methods cast every entry to ListenerAdapter, so any other EventListener type fails
	 * with ClassCastException when an event fires; a listener added twice gets each callback
	 * twice.
	 */
	public final void addListener(EventListener x)
	{
		listeners.add(x);
	}
	
	public final void clearListeners()
	{
		listeners.clear();
	}
}
