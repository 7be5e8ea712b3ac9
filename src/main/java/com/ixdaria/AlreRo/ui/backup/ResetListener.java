/*
 * Base listener for reset events; onReset does nothing unless overridden.
 */
package com.ixdaria.AlreRo.ui.backup;

import java.util.EventListener;

public abstract class ResetListener implements EventListener {
	public void onReset() {}
}
