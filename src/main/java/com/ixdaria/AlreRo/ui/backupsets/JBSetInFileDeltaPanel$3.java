package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.uicomponent.JIxdariaTextLink;

import java.awt.event.MouseEvent;

/**
 * The advanced settings link: a click shows or hides the advanced settings.
 */
class JBSetInFileDeltaPanel$3 extends JIxdariaTextLink
{
  private final JBSetInFileDeltaPanel panel;

  JBSetInFileDeltaPanel$3(JBSetInFileDeltaPanel panel)
  {
    super();
    this.panel = panel;
  }

  protected final void onClick(MouseEvent evt)
  {
    JBSetInFileDeltaPanel.toggleAdvancedSettings(this.panel);
  }
}
