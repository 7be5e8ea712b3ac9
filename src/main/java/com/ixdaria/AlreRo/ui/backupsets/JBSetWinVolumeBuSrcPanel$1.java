/*
 * Forwards each mouse click on the volume table to the panel's static click handler, passing along
 * the panel it was created with.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class JBSetWinVolumeBuSrcPanel$1 extends MouseAdapter {
   private final JBSetWinVolumeBuSrcPanel panel;

   JBSetWinVolumeBuSrcPanel$1(JBSetWinVolumeBuSrcPanel panel) {
      this.panel = panel;
   }

   public final void mouseClicked(MouseEvent e) {
      JBSetWinVolumeBuSrcPanel.handleMouseClick(this.panel, e);
   }
}
