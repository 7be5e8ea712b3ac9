/*
 * Wraps a data value in one ValueChangedEvent and delivers it to each registered
 * WizardBackupSetListener, which may pass a backup set on to its wizard.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.alrero.backup.EventSource;
import com.alrero.backup.ValueChangedEvent;

import java.util.EventListener;
import java.util.LinkedList;

public final class WrappedEventDispatcher implements EventSource 
{
  private LinkedList listeners = new LinkedList();
  
  public final void fireDataEvent(Object data) 
  {
    // A single event object, with this dispatcher as source, is shared by all listeners in one
    // dispatch.
    ValueChangedEvent event = new ValueChangedEvent(this, data);
    // Dispatch works on an array copy, so listeners added during a callback are not called in this
    // round and no ConcurrentModificationException occurs.
    Object aobj[] = listeners.toArray();
    for(int i = 0; i < aobj.length; i++) 
    {
      ((WizardBackupSetListener)aobj[i]).onDataEvent(event);
    }
  }
  
  public final void addListener(EventListener listener) 
  {
    listeners.add(listener);
  }
}
