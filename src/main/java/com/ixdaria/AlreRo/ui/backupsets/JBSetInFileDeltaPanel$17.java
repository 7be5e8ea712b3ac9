package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener on the yearly week radio button.
 */
final class JBSetInFileDeltaPanel$17 implements ActionListener
{
  private final JBSetInFileDeltaPanel panel;

  JBSetInFileDeltaPanel$17(JBSetInFileDeltaPanel panel)
  {
    this.panel = panel;
  }

  public final void actionPerformed(ActionEvent e)
  {
    JBSetInFileDeltaPanel.onYearlyWeekRadioSelected(this.panel, e);
  }
}
