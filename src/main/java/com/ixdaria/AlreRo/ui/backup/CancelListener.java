/*
 * Base listener for cancel events; onCancel does nothing unless overridden.
 */
package com.ixdaria.AlreRo.ui.backup;

import java.util.EventListener;

public abstract class CancelListener implements EventListener {
	public void onCancel() {}
}
