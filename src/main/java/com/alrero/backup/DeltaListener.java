/*
 * Base listener whose handlers for error, start, complete, progress and interrupt events do
 * nothing, so subclasses override only what they need.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;
import java.util.EventListener;

public abstract class DeltaListener implements EventListener {
	public void onError(FiredEvent e) {

	}

	public void onStart(FiredEvent e) {

	}

	public void onComplete(FiredEvent e) {

	}

	public void onProgress(FiredEvent e) {

	}

	public void doInterruptedByUser() {
	}

}
