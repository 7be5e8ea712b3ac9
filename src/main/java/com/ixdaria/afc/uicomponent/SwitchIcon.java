/*
 * Paints a 52 by 22 rectangular switch icon for a JIxdariaSwitch as stacked layers: a 2-pixel
 * border colored by enabled and focus state, a background inset, an inner track, and a 12-pixel
 * knob drawn last so it covers the track. The switch's fields are read on each paint; the caller's
 * color and origin are restored at the end.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

final class SwitchIcon
  implements Icon
{
  private final JIxdariaSwitch switchControl;

  SwitchIcon(JIxdariaSwitch switchControl)
  {
    this.switchControl = switchControl;
  }

  public final int getIconHeight()
  {
    return 22;
  }

  public final int getIconWidth()
  {
    return 52;
  }

  public final void paintIcon(Component component, Graphics graphics, int x, int y)
  {
    graphics.translate(x, y);

    Color oldColor = graphics.getColor();
    Graphics g = graphics;
    SwitchIcon icon = this;
    boolean enabled = this.switchControl.isEnabled();
    boolean focused = icon.switchControl.focused;
    int width = icon.getIconWidth();

    int height = icon.getIconHeight();

    Color color1 = enabled ? focused ? IxdariaTheme.focusedBorderColor : IxdariaTheme.borderColor : IxdariaTheme.switchDisabledBorderColor;

    g.setColor(color1);
    g.fillRect(0, 0, width, height);

    Color color2 = IxdariaTheme.bgColor;
    g.setColor(color2);
    g.fillRect(2, 2, width - 4, height - 4);

    // The track shows the switch's own color only when enabled and switched on; otherwise it uses
    // the disabled inner color.
    Color color3 = (enabled) && (icon.switchControl.switchedOn) ? icon.switchControl.color : IxdariaTheme.switchDisabledInnerBgColor;

    g.setColor(color3);
    // Inset by 6 on each side, so the track is 40 by 10.
    g.fillRect(6, 6, width - 12, height - 12);

    Color color4 = enabled ? IxdariaTheme.switchColor : IxdariaTheme.switchDisabledColor;

    // For a knob on the right, x is 52 - 12 = 40, so it spans 40 to 51.
    g.setColor(color4);
    // the knob sits on the right when switched on, on the left otherwise
    g.fillRect(icon.switchControl.switchedOn ? width - 12 : 0, 0, 12, height);

    graphics.setColor(oldColor);
    graphics.translate(-x, -y);
  }
}
