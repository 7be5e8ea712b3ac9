/*
 * Base for lifecycle listeners; onStart, onStop and onClose do nothing unless a subclass overrides
 * them.
 */
package com.ixdaria.AlreRo.uicomponent;

import java.util.EventListener;

public abstract class LifecycleListener implements EventListener
{
	public void onStart()
	{
	}

	public void onStop()
	{
	}

	public void onClose()
	{
	}
}
