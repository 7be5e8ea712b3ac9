/*
 * Passes action and text events to registered listeners in the order they were added; each must be
 * a TreeTextEventAdapter, or the cast in the fire methods throws.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public final class TreeTextEventMulticaster implements EventSource {
	private LinkedList<EventListener> listeners = new LinkedList<>();

	public final void fireAction() {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			TreeTextEventAdapter listener = (TreeTextEventAdapter) it.next();
			listener.onAction();
		}
	}

	public final void fireText(String text) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			TreeTextEventAdapter listener = (TreeTextEventAdapter) it.next();
			listener.onText(text);
		}
	}

	public final void fireStatus(String text) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			it.next();
		}
	}

	/**
	 * Duplicates are kept, so the same listener added twice hears each event twice.
	 */
	public final void addListener(EventListener listener) {
		listeners.add(listener);
	}
}
