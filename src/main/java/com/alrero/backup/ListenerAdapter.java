/*
 * Supplies empty bodies for the callbacks EventMulticaster invokes, so subclasses override only
 * the events they handle.
 */
package com.alrero.backup;

import java.util.EventListener;

public abstract class ListenerAdapter
implements EventListener
{
	public void onValueChanged(ValueChangedEvent value)
	{
	}
	
	public void onStarted()
	{
	}
	
	public void onFinished()
	{
	}
}
