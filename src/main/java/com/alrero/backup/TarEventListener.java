/*
 * Per-entry extraction callbacks: start, repeated progress, then end, fired by TarEventDispatcher.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.GeneralListener;

public interface TarEventListener extends GeneralListener {

	public void onFileStart(final TarEventObject argAEMO);

	public void onFileProgress(final TarEventObject argAEMO);

	public void onFileEnd();

}
