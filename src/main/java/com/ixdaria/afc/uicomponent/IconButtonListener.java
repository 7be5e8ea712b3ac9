/*
 * Forwards each action event it receives to the handleAction method of the JIxdariaIconButton it
 * was built with.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class IconButtonListener
  implements ActionListener
{
  private final JIxdariaIconButton button;

  protected IconButtonListener(JIxdariaIconButton button)
  {
    this.button = button;
  }

  public final void actionPerformed(ActionEvent event)
  {
    this.button.handleAction(event);
  }
}
