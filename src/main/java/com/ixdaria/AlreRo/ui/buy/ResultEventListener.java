/*
 * Base listener for result events; onResult does nothing unless a subclass overrides it.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.alrero.backup.License;

import java.util.EventListener;

public abstract class ResultEventListener implements EventListener
{
	public void onResult(License license) {}
}
