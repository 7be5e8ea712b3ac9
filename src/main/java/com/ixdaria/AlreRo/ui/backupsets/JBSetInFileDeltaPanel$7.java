package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 * Listener on the August check box; it hands the change to onItemChanged of the panel.
 */
final class JBSetInFileDeltaPanel$7 implements ItemListener
{
  private final JBSetInFileDeltaPanel panel;

  JBSetInFileDeltaPanel$7(JBSetInFileDeltaPanel panel)
  {
    this.panel = panel;
  }

  public final void itemStateChanged(ItemEvent e)
  {
    JBSetInFileDeltaPanel.onAugustItemChanged(this.panel, e);
  }
}
