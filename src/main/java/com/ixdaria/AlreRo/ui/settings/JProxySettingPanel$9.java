/*
 * Test-connection button that starts a proxy test on its panel through startTest when clicked,
 * without calling the base click handler.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.afc.uicomponent.JIxdariaButton;

import java.awt.event.MouseEvent;

class JProxySettingPanel$9 extends JIxdariaButton
{
  private final JProxySettingPanel panel;

  JProxySettingPanel$9(JProxySettingPanel panel)
  {
    super();
    this.panel = panel;
  }

  protected final void onMouseClick(MouseEvent evt)
  {
    JProxySettingPanel.startTest(this.panel);
  }
}
