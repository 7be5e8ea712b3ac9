/*
 * Proxy on/off switch that runs the base switch click handling first, then calls
 * onProxySwitchToggled so the panel reacts to the resulting switch state.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.afc.uicomponent.JIxdariaSwitch;

import java.awt.event.MouseEvent;

class JProxySettingPanel$8 extends JIxdariaSwitch
{
  private final JProxySettingPanel panel;

  JProxySettingPanel$8(JProxySettingPanel panel)
  {
    super();
    this.panel = panel;
  }

  protected final void onMouseClick(MouseEvent evt)
  {
    super.onMouseClick(evt);

    JProxySettingPanel.onProxySwitchToggled(this.panel);
  }
}
