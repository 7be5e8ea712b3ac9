/*
 * Fans out info, warning, error and file-error notifications to registered listeners. The three
 * message-based fire methods wrap the message in a FiredEvent whose source is this broadcaster,
 * while fireFileErrorEvent passes path and message straight through. Every method locks the
 * instance; each fire method copies the list, then calls the matching callback on each
 * UtilEventAdapter in registration order.
 */
package com.ixdaria.afc.util;

import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.ani.util.UtilEvent;
import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class EventBroadcaster implements UtilEvent, EventSource {
  /**
   * Raw list of EventListener objects with duplicates allowed, so a listener added twice is called
   * twice per event and removeListener drops only its first occurrence.
   */
  private LinkedList listeners;

  public EventBroadcaster() {
    this.listeners = new LinkedList();
  }

  public final synchronized void fireInfoEvent(Object message) {
    FiredEvent event = new FiredEvent(this, message);
    // Iterating a copy means a listener that adds or removes listeners inside its callback changes
    // only the next fire, not this loop.
    Object[] snapshot = this.listeners.toArray();

    // Only elements that are UtilEventAdapter instances receive the event; a plain EventListener
    // added through addListener is skipped.
    for (int i = 0; i < snapshot.length; i++) {
      if (snapshot[i] instanceof UtilEventAdapter) {
        ((UtilEventAdapter) snapshot[i]).onInfo(event);
      }
    }
  }

  public final synchronized void fireWarnEvent(Object message) {
    FiredEvent event = new FiredEvent(this, message);
    Object[] snapshot = this.listeners.toArray();

    for (int i = 0; i < snapshot.length; i++) {
      if (snapshot[i] instanceof UtilEventAdapter) {
        ((UtilEventAdapter) snapshot[i]).onWarn(event);
      }
    }
  }

  public final synchronized void fireErrorEvent(Object message) {
    FiredEvent event = new FiredEvent(this, message);
    Object[] snapshot = this.listeners.toArray();

    for (int i = 0; i < snapshot.length; i++) {
      if (snapshot[i] instanceof UtilEventAdapter) {
        ((UtilEventAdapter) snapshot[i]).onError(event);
      }
    }
  }

  public final synchronized void fireFileErrorEvent(String path, String message) {
    // Like the other fire methods this one holds the lock while taking the snapshot, so it
    // cannot race with addListener and removeListener.
    Object[] snapshot = this.listeners.toArray();

    for (int i = 0; i < snapshot.length; i++) {
      if (snapshot[i] instanceof UtilEventAdapter) {
        ((UtilEventAdapter) snapshot[i]).onFileError(path, message);
      }
    }
  }

  public final synchronized void addListener(EventListener listener) {
    this.listeners.add(listener);
  }

  public final synchronized void removeListener(EventListener listener) {
    this.listeners.remove(listener);
  }
}
