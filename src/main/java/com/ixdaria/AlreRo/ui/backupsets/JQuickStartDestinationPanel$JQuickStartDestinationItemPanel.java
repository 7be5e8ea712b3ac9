/*
 * Adapts the backup-set destination item panel for the quick-start flow. It hides the inherited
 * title, name and type controls and removes the borders around the storage settings, so only the
 * storage destination form is left visible.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.EventMulticaster;

import java.awt.Color;

import javax.swing.BorderFactory;

public class JQuickStartDestinationPanel$JQuickStartDestinationItemPanel extends JBSetDestinationItemPanel {

   public JQuickStartDestinationPanel$JQuickStartDestinationItemPanel(JQuickStartDestinationPanel panel, ComponentController componentController, Color sectionColor, EventMulticaster eventMulticaster, BackupSet backupSet, QuickStartCallback quickStartCallback) {
      super(componentController, sectionColor, eventMulticaster, backupSet, quickStartCallback);
      // Any failure while adjusting the inherited components is printed and swallowed, so
      // construction still completes.
      try {
         // Hide the name/type controls; only the storage settings are shown in quick start
         this.titleLabel.setVisible(false);
         this.jNamePanel.setVisible(false);
         this.jTypePanel.setVisible(false);
         this.fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
         this.jSingleStorageDestinationSettingPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }
}
