package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.ValueChangedEvent;

import java.util.EventListener;

public class WizardBackupSetListener implements EventListener 
{
  public void onDataEvent(ValueChangedEvent event) 
  {
    Object value;
    if(event != null) 
    {
      value = event.getValue();
    } 
    else 
    {
      value = new Object();
    }
    // A null event becomes a plain Object, so it fails this check and is ignored; only BackupSet
    // values reach the wizard.
    if((value instanceof BackupSet)) 
    {
      wizard.setBackupSet((BackupSet)value);
      // The wizard takes the new backup set, and the source panel built for the old one is dropped.
      JNewBackupSetWizard.resetSourcePanelOf(wizard);
    }
  }
  
  WizardBackupSetListener(final JNewBackupSetWizard wizard) 
  {
    this.wizard = wizard;
  }

  private final JNewBackupSetWizard wizard;
}
