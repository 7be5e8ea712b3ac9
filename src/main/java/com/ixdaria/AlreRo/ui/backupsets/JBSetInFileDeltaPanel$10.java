package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener on the April check box; it hands the change to onItemChanged of the panel.
 */
final class JBSetInFileDeltaPanel$10 implements ItemListener
{
  private final JBSetInFileDeltaPanel panel;

  JBSetInFileDeltaPanel$10(JBSetInFileDeltaPanel panel)
  {
    this.panel = panel;
  }

  public final void itemStateChanged(ItemEvent e)
  {
    JBSetInFileDeltaPanel.onAprilItemChanged(this.panel, e);
  }
}
