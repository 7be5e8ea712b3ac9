package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Listener on the yearly day radio button.
 */
final class JBSetInFileDeltaPanel$16 implements ActionListener
{
  private final JBSetInFileDeltaPanel panel;

  JBSetInFileDeltaPanel$16(JBSetInFileDeltaPanel panel)
  {
    this.panel = panel;
  }

  public final void actionPerformed(ActionEvent e)
  {
    JBSetInFileDeltaPanel.onYearlyDayRadioSelected(this.panel, e);
  }
}
