/*
 * Base listener with empty action and text callbacks for subclasses to override.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import java.util.EventListener;

public abstract class TreeTextEventAdapter implements EventListener {
	public void onAction() {
	}

	public void onText(String text) {
	}
}
