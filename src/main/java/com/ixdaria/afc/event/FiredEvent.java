package com.ixdaria.afc.event;

import com.alrero.backup.EventSource;

import java.util.EventObject;

/**
 * An event fired by an EventSource, carrying an arbitrary data object.
 */
public class FiredEvent
	extends EventObject
{
	private Object data = null;

	/**
	 * EventObject rejects a null source with IllegalArgumentException.
	 */
	public FiredEvent(EventSource source, Object data)
	{
		super(source);
		this.data = data;
	}

	public final Object getData()
	{
		return this.data;
	}

	public String toString()
	{
		// A null payload prints as "null" rather than throwing.
		if (this.data == null)
		{
			return "null";
		}
		else
		{
			return data.toString();
		}
	}
}
