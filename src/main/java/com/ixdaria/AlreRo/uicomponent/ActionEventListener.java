/*
 * Base for action listeners; onAction does nothing unless a subclass overrides it.
 */
package com.ixdaria.AlreRo.uicomponent;

import java.util.EventListener;

public abstract class ActionEventListener implements EventListener
{
	public void onAction()
	{
	}
}
