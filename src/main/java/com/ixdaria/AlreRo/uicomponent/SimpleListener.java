/*
 * Base for simple listeners; onEvent does nothing unless a subclass overrides it.
 */
package com.ixdaria.AlreRo.uicomponent;

import java.util.EventListener;

public abstract class SimpleListener implements EventListener
{
	public void onEvent()
	{
	}
}
