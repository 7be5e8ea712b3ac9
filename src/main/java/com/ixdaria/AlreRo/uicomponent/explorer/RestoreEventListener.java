package com.ixdaria.AlreRo.uicomponent.explorer;

import java.util.EventListener;

/**
 * base class for listeners that receive
 * events from an EventBroadcaster.
 */
public abstract class RestoreEventListener implements EventListener {
 
  /**
   * Does nothing by default; subclasses override it to handle events.
   */
  public void onEvent(Object source) {}
  
}
