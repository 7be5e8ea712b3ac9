/*
 * Calls the argument-free callback on each registered listener in insertion order; entries must be
 * SimpleEventListener instances, because fire casts each one.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class SimpleEventDispatcher implements EventSource 
{
  private LinkedList<EventListener> listeners = new LinkedList<EventListener>();
  
  /**
   * Walks the live list, so registering a listener from inside a callback throws
   * ConcurrentModificationException.
   */
  public final void fire() 
  {
    for (EventListener listener : listeners) 
    {
      ((SimpleEventListener)listener).onEvent();
    }
  }
  
  public final void addListener(EventListener listener) 
  {
    listeners.add(listener);
  }
}
