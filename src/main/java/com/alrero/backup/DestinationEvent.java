/*
 * Pairs a backup set event with the destination it concerns; both are set once by the constructor,
 * and no setters are shown.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

public class DestinationEvent
{
  private AbstractDestination destination;
  private BackupSetEvent event;

  public DestinationEvent(AbstractDestination paramAbstractDestination, BackupSetEvent paramBackupSetEvent)
  {
    this.destination = paramAbstractDestination;
    this.event = paramBackupSetEvent;
  }

  public final AbstractDestination getDestination() { return this.destination; }

  public final BackupSetEvent getEvent()
  {
    return this.event;
  }
}
