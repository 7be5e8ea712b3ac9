/*
 * Passes one caller-supplied object, unchanged and possibly null, to every registered listener in
 * registration order.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class ObjectEventDispatcher implements EventSource 
{
  /**
   * Entries must be ObjectEventListener instances; fireObjectEvent casts each one, and adding to
   * the list while it is being walked throws.
   */
  private LinkedList<EventListener> listeners = new LinkedList<EventListener>();
  
  public final void fireObjectEvent(Object eventObject) 
  {
    for (EventListener listener : listeners) 
    {
      ((ObjectEventListener)listener).onObjectEvent(eventObject);
    }
  }
  
  public final void addListener(EventListener listener) 
  {
    listeners.add(listener);
  }
}
