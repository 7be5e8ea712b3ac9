/*
 * Calls onClose on each registered listener in insertion order; each listener added must be a
 * CloseListener or notifying fails with a cast error.
 */
package com.ixdaria.AlreRo.ui.backup;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class CloseNotifier implements EventSource {
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public final void notifyListeners() {
		for (EventListener listener : listeners) {
			((CloseListener) listener).onClose();
		}
	}

	public final void addListener(EventListener l) {
		listeners.add(l);
	}
}
