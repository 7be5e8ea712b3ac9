/*
 * Keeps registered listeners in insertion order and, on each fire call, invokes the matching
 * start, stop or reset callback on every listener in turn. There is no removal, so a listener
 * added twice is called twice.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.alrero.backup.EventSource;

import java.util.EventListener;
import java.util.LinkedList;

public final class LifecycleEventDispatcher implements EventSource 
{
  /**
   * Every entry is cast to LifecycleEventListener when fired, so only that type may be added, even
   * though addListener accepts any EventListener.
   */
  private LinkedList<EventListener> listeners = new LinkedList<EventListener>();
  
  /**
   * Iterates the live list, so a listener that registers another listener during dispatch makes
   * the iteration throw ConcurrentModificationException.
   */
  public final void fireStart() 
  {
    for (EventListener listener : listeners) 
    {
      ((LifecycleEventListener)listener).onStart();
    }
  }
  
  public final void fireStop() 
  {
    for (EventListener listener : listeners) 
    {
      ((LifecycleEventListener)listener).onStop();
    }
  }
  
  public final void fireReset() 
  {
    for (EventListener listener : listeners) 
    {
      ((LifecycleEventListener)listener).onReset();
    }
  }
  
  public final void addListener(EventListener listener) 
  {
    listeners.add(listener);
  }
}
