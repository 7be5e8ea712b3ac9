/*
 * Key filter for the port field. It drops any typed non-digit, and it drops every typed key once
 * the field already holds five characters.
 */
package com.ixdaria.AlreRo.ui.settings;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

final class JProxySettingPanel$3 extends KeyAdapter
{
  JProxySettingPanel$3(JProxySettingPanel panel)
  {
  }

  public final void keyTyped(KeyEvent e)
  {
    char typed = e.getKeyChar();

    // The four listed control characters, backspace and tab among them, return early, so deleting
    // still works when the field is full.
    if ((typed == 27 || typed == 127 || typed == '\b' || typed == '\t')) {
      return;
    }

    if (!Character.isDigit(typed)) {
      e.consume();
    }

    Component source = e.getComponent();
    if ((source instanceof JTextField)) {
      JTextField tf = (JTextField)source;
      String value_s = tf.getText();
      // Example: a typed 1 turns "8080" into "80801", and a further 2 is consumed.
      if (value_s.length() == 5)
        e.consume();
    }
  }
}
