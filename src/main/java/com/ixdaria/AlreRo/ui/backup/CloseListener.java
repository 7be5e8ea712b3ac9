/*
 * Base listener for close events; onClose does nothing unless overridden.
 */
package com.ixdaria.AlreRo.ui.backup;

import java.util.EventListener;

public abstract class CloseListener implements EventListener {
	public void onClose() {}
}
