/*
 * Base listener for close events; onClose does nothing unless a subclass overrides it.
 */
package com.ixdaria.AlreRo.ui.buy;

import java.util.EventListener;

public abstract class CloseEventListener implements EventListener
{
	public void onClose() {}
}
