/*
 * Base listener with no-op onStart and onFinish, so subclasses override only the events they need.
 */
package com.ixdaria.AlreRo.ui.restore;

import java.util.EventListener;

public abstract class RestoreEventListener
	implements EventListener
{
	public void onStart()
	{
	}

	public void onFinish()
	{
	}
}
