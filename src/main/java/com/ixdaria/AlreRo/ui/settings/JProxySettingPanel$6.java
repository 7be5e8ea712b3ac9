/*
 * Action listener for the HTTP radio button; each action event resets the panel's test button
 * through resetTestButton.
 */
package com.ixdaria.AlreRo.ui.settings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JProxySettingPanel$6 implements ActionListener
{
  private final JProxySettingPanel panel;

  JProxySettingPanel$6(JProxySettingPanel panel)
  {
    this.panel = panel;
  }

  public final void actionPerformed(ActionEvent evt)
  {
    JProxySettingPanel.resetTestButton(this.panel);
  }
}
