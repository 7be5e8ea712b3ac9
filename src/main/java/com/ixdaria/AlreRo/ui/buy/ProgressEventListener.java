/*
 * Base listener for progress events; onProgress does nothing unless a subclass overrides it.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.alrero.backup.License;

import java.util.EventListener;

public abstract class ProgressEventListener implements EventListener
{
	public void onProgress(License license) {}
}
