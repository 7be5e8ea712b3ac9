package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener on the October check box; it hands the change to onItemChanged of the panel.
 */
final class JBSetInFileDeltaPanel$11 implements ItemListener
{
  private final JBSetInFileDeltaPanel panel;

  JBSetInFileDeltaPanel$11(JBSetInFileDeltaPanel panel)
  {
    this.panel = panel;
  }

  public final void itemStateChanged(ItemEvent e)
  {
    JBSetInFileDeltaPanel.onOctoberItemChanged(this.panel, e);
  }
}
