/*
 * Base listener whose object callback does nothing until a subclass overrides it.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.util.EventListener;

public abstract class ObjectEventListener implements EventListener 
{
  public void onObjectEvent(Object eventObject)
  {
  }
}
