/*
 * Sends line-command events to every registered listener. Each fire method wraps its payload in a
 * FiredEvent sourced from this notifier and calls the matching LineListener method in iteration
 * order.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.AbstractEvent;
import com.ixdaria.afc.event.FiredEvent;

import java.util.Collection;
import java.util.Iterator;

/**
 * Listener notification
 */
@SuppressWarnings({ "serial", "unchecked" })
public final class LineCommandNotifier extends AbstractEvent {
	public final void fireOutput(Object aO) {
		FiredEvent evt = new FiredEvent(this, aO);

		// getListeners is cast to LineListener, so any other type registered here fails with
		// ClassCastException when events fire.
		for (Iterator<LineListener> i = ((Collection<LineListener>) getListeners()).iterator(); i.hasNext();) {
			i.next().onOutput(evt);
		}
	}

	public final void fireError(Object aO) {
		FiredEvent evt = new FiredEvent(this, aO);

		for (Iterator<LineListener> i = ((Collection<LineListener>) getListeners()).iterator(); i.hasNext();) {
			i.next().onError(evt);
		}
	}

	public final void fireExit(Object aO) {
		FiredEvent evt = new FiredEvent(this, aO);

		for (Iterator<LineListener> i = ((Collection<LineListener>) getListeners()).iterator(); i.hasNext();) {
			// onExit takes no argument, so listeners receive neither the event nor the exit code
			// through this call.
			i.next().onExit();
		}
	}
}
