/*
 * Keeps listeners in a list and passes each fired event object to each of them, in the order they
 * were added.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * EventSource that forwards each event to
 * its registered RestoreEventListeners.
 */
public final class EventBroadcaster implements EventSource {

  private LinkedList listeners = new LinkedList();
  
  public final void fireEvent(Object eventObject) {
    for(Iterator i = listeners.iterator(); i.hasNext(); ) {
      RestoreEventListener eventListener;
      (eventListener = (RestoreEventListener)i.next()).onEvent(eventObject);
    }
  }
  
  public final void addListener(EventListener eventSink) {
    // Any EventListener is accepted, but fireEvent casts each entry to RestoreEventListener; one
    // added twice hears each event twice.
    listeners.add(eventSink);
  }
  
}
