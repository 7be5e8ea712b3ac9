/*
 * Broadcasts a chosen backup set to registered listeners in the order they were added. Every
 * listener must be a BackupSetListener, because notifySelected casts each one.
 */
package com.ixdaria.AlreRo.ui.backup;

import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class BackupSetNotifier implements EventSource {
	private LinkedList<EventListener> listeners = new LinkedList<EventListener>();

	public final void notifySelected(BackupSet selected) {
		for (EventListener listener : listeners) {
			((BackupSetListener) listener).onSelect(selected);
		}
	}

	public final void addListener(EventListener l) {
		listeners.add(l);
	}
}
