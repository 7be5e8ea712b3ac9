/*
 * Base class whose start, stop and reset callbacks do nothing, so subclasses override only the
 * ones they need.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.util.EventListener;

public abstract class LifecycleEventListener implements EventListener 
{
  public void onStart()
  {
  }
    
  public void onStop() 
  {
  }
    
  public void onReset() 
  {
  }
}
