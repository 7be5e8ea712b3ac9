package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.afc.uicomponent.JIxdariaSwitch;

import java.awt.event.MouseEvent;

/**
 * The in-file delta switch: after the switch flips, the panel shows or hides its settings.
 */
class JBSetInFileDeltaPanel$2 extends JIxdariaSwitch
{
  private final JBSetInFileDeltaPanel panel;

  JBSetInFileDeltaPanel$2(JBSetInFileDeltaPanel panel)
  {
    super();
    this.panel = panel;
  }

  protected final void onMouseClick(MouseEvent evt)
  {
    super.onMouseClick(evt);

    JBSetInFileDeltaPanel.onSwitchToggled(this.panel);
  }
}
