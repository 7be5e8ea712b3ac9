/*
 * Thread that shows the whole seconds since it started in the item's elapsed-time label,
 * refreshing after each wait of up to a second; stopTimer sets the flag and signals the gate to
 * end the loop.
 */
package com.ixdaria.AlreRo.ui.backup;

import com.ixdaria.afc.util.SignalGate;

public final class ElapsedTimer extends Thread {
	private final JBackupProcessListItem listItem;
	private SignalGate timer = new SignalGate();
	private boolean stopped = false;

	protected ElapsedTimer(JBackupProcessListItem item) {
		super();
		listItem = item;
	}

	public final void run() {
		long startTime = System.currentTimeMillis();
		while (!stopped) {
			long elapsed = (System.currentTimeMillis() - startTime) / 1000L;
			listItem.elapsedTimeLabel.setElapsedTime(elapsed);
			timer.await(1000L);
		}
	}

	public final void stopTimer() {
		stopped = true;
		timer.signal();
	}
}
