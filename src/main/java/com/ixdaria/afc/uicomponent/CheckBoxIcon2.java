/*
 * Paints an 18 by 18 check box icon for a JIxdariaCheckBox: a theme background fill, a check image
 * when the box is selected, and a two-pixel border whose color follows the enabled and rollover
 * state. State is read from the owning check box on every paint, and the caller's color and origin
 * are restored afterwards.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

final class CheckBoxIcon2
  implements Icon
{
  private final JIxdariaCheckBox checkBox;

  CheckBoxIcon2(JIxdariaCheckBox checkBox)
  {
    this.checkBox = checkBox;
  }

  public final int getIconHeight()
  {
    return 18;
  }

  public final int getIconWidth()
  {
    return 18;
  }

  public final void paintIcon(Component component, Graphics graphics, int x, int y)
  {
    graphics.translate(x, y);

    Color oldColor = graphics.getColor();

    Graphics g = graphics;

    CheckBoxIcon2 icon = this;

    boolean enabled = this.checkBox.isEnabled();

    boolean selected = icon.checkBox.isSelected();

    // The rollover color needs both rollover support on the button and a rollover flag on its
    // model.
    boolean rolloverEnabled = (icon.checkBox.isRolloverEnabled()) && (JIxdariaCheckBox.modelOf(icon.checkBox).isRollover());

    int iconWidth = icon.getIconWidth();

    int iconHeight = icon.getIconHeight();

    g.setColor(IxdariaTheme.bgColor);
    g.fillRect(0, 0, iconWidth, iconHeight);

    if (selected)
    {
      g.drawImage(enabled ? JIxdariaCheckBox.getCheckedImage() : JIxdariaCheckBox.getDisabledCheckedImage(), 0, 0, icon.checkBox);
    }

    // Disabled takes priority, so a disabled box never shows the rollover color.
    Color color = enabled ? rolloverEnabled ? IxdariaTheme.focusedBorderColor : IxdariaTheme.borderColor : IxdariaTheme.disabledBorderColor;

    g.setColor(color);
    g.drawRect(0, 0, iconWidth - 1, iconHeight - 1);
    // With 18 pixels the outer rectangle covers 0 to 17 and the inner one 1 to 16, giving a border
    // two pixels thick.
    g.drawRect(1, 1, iconWidth - 3, iconHeight - 3);

    graphics.setColor(oldColor);
    graphics.translate(-x, -y);
  }
}
