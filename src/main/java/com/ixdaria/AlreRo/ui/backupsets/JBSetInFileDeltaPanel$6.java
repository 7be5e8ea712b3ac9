package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener on the February check box; it hands the change to onItemChanged of the panel.
 */
final class JBSetInFileDeltaPanel$6 implements ItemListener
{
  private final JBSetInFileDeltaPanel panel;

  JBSetInFileDeltaPanel$6(JBSetInFileDeltaPanel panel)
  {
    this.panel = panel;
  }

  public final void itemStateChanged(ItemEvent e)
  {
    JBSetInFileDeltaPanel.onFebruaryItemChanged(this.panel, e);
  }
}
