/*
 * Event carrying one value, possibly null, from an EventSource; toString delegates to that value
 * and throws when it is null.
 */
package com.alrero.backup;

import java.util.EventObject;

public final class ValueChangedEvent
extends EventObject
{
	private Object value;

	public ValueChangedEvent(EventSource source, Object value)
	{
		super(source);
		this.value = value;
	}

	public final Object getValue()
	{
		return value;
	}

	public final String toString()
	{
		return value.toString();
	}
}
