package com.alrero.backup;

import com.ixdaria.afc.event.FiredEvent;

import java.util.EventListener;

/**
 * Listener for receiving line command events
 */
public class LineListener implements EventListener {
	/**
	 * This method is called when a standard output line is received from the spawned command
	 * 
	 * @param pEvent the event that occurred
	 */
	public void onOutput(FiredEvent pEvent) {
	}

	/**
	 * This method is called when a standard error line is received from the spawned command
	 * 
	 * @param pEvent the event that occurred
	 */
	public void onError(FiredEvent pEvent) {
	}

	/**
	 * This method is called when the spawned command exits
	 */
	public void onExit() {
	}
}
