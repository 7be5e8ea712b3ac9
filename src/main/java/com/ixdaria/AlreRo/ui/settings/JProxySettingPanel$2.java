/*
 * Document listener for the port field. Each insert, removal or attribute change calls
 * resetTestButton, so the test row goes back to its ready state whenever the port text changes.
 */
package com.ixdaria.AlreRo.ui.settings;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

final class JProxySettingPanel$2 implements DocumentListener
{
  private final JProxySettingPanel panel;

  JProxySettingPanel$2(JProxySettingPanel panel)
  {
    this.panel = panel;
  }

  public final void insertUpdate(DocumentEvent e)
  {
    JProxySettingPanel.resetTestButton(this.panel);
  }

  public final void removeUpdate(DocumentEvent e)
  {
    JProxySettingPanel.resetTestButton(this.panel);
  }

  public final void changedUpdate(DocumentEvent e)
  {
    JProxySettingPanel.resetTestButton(this.panel);
  }
}
