/*
 * Fans tree events out to every registered listener in the order they were added. Each fire method
 * casts listeners to TreeEventAdapter, so only adapters may be registered; any other EventListener
 * makes the fire call throw ClassCastException when it is reached.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

public class TreeEventMulticaster implements EventSource {
	// the list of tree event listener
    private LinkedList<EventListener> listeners = new LinkedList<>();

    /**
     * A listener added from inside onAction makes this iterator fail with
     * ConcurrentModificationException, while the index-based methods below reach it in the same
     * loop.
     */
    public final void fireAction() {
     	Iterator it = listeners.iterator();
     	while (it.hasNext()) {
    		TreeEventAdapter listener = (TreeEventAdapter) it.next();
    		listener.onAction();
    	}
    }

    public final void fireText(String msg) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i);
        }
    }

    public final void fireSelected(Object obj) {
        for (int i = 0; i < listeners.size(); i++) {
            ((TreeEventAdapter) listeners.get(i)).onSelected(obj);
        }
    }

    public final void fireDeselected(Object obj) {
        for (int i = 0; i < listeners.size(); i++) {
            ((TreeEventAdapter) listeners.get(i)).onDeselected(obj);
        }
    }

    public final void fireEnabled(boolean enabled) {
        for (int i = 0; i < listeners.size(); i++) {
            ((TreeEventAdapter) listeners.get(i)).onEnabled(enabled);
        }
    }

    public final void fireRefresh() {
        for (int i = 0; i < listeners.size(); i++) {
            ((TreeEventAdapter) listeners.get(i)).onRefresh();
        }
    }

    public final void fireChanged(Object obj) {
        for (int i = 0; i < listeners.size(); i++) {
            ((TreeEventAdapter) listeners.get(i)).onChanged(obj);
        }
    }

    /**
     * There is no duplicate check, so a listener added twice gets each event twice.
     */
    public final void addListener(EventListener listener) {
    	listeners.add(listener);
    }
}
