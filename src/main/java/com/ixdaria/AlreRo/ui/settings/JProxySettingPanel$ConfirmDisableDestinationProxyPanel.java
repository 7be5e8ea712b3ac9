/*
 * Confirmation dialog shown when the proxy switch is turned off while a backup destination still
 * uses a proxy. It takes its section color from the panel's switch and labels its buttons with the
 * localized disable-all and cancel messages, and cancelling puts the switch back on.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;

public class JProxySettingPanel$ConfirmDisableDestinationProxyPanel extends JBasicConfirmPanel
{
  private final JProxySettingPanel panel;

  public JProxySettingPanel$ConfirmDisableDestinationProxyPanel(JProxySettingPanel proxySettingsPanel, ComponentController parent)
  {
    super(parent);
    this.panel = proxySettingsPanel;
    setSectionColor(JProxySettingPanel.getProxySwitch(proxySettingsPanel).getSwitchColor());
    setOkText(UIResources.resources.getMessage("DISABLE_ALL"));
    setCancelText(UIResources.resources.getMessage("CANCEL"));
  }

  // cancelling keeps the proxy switched on
  protected final void onCancel()
  {
    // The switch is turned back on before visibility is set, so the call below reads true and
    // shows the fields with a fresh test button.
    JProxySettingPanel.getProxySwitch(this.panel).setSwitchOn(true);

    JProxySettingPanel.setSettingsVisibility(this.panel, JProxySettingPanel.getProxySwitch(this.panel).isSwitchOn());

    super.onCancel();
  }
}
