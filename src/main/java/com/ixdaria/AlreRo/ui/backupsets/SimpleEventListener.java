/*
 * Base listener with an empty callback for events that carry no data.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.util.EventListener;

public abstract class SimpleEventListener implements EventListener 
{
  public void onEvent()
  {
  }
}
