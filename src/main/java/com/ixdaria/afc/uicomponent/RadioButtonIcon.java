/*
 * Paints an 18 by 18 antialiased round radio button icon for a JIxdariaRadioButton: an outer ring
 * colored by enabled and rollover state, a background disc, and a centered dot when selected.
 * Enabled, selected and rollover state are read from the button at each paint, and the previous
 * antialiasing hint, color and origin are restored afterwards.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

final class RadioButtonIcon 
  implements Icon
{
  private final JIxdariaRadioButton radioButton;

  protected Color bgColor;
  protected Color buttonColor;
  protected Color disabledButtonColor;
  protected Color borderColor;
  protected Color disabledBorderColor;
  protected Color rolloverBorderColor;
	
  RadioButtonIcon(JIxdariaRadioButton radioButton)
  {
    this.radioButton = radioButton;
    // The colors are copied from the JIxdariaRadioButton statics when the icon is built, so later
    // changes to those statics do not reach an existing icon.
    bgColor = JIxdariaRadioButton.bgColor;
    buttonColor = JIxdariaRadioButton.fgColor;
    disabledButtonColor = JIxdariaRadioButton.disabledFgColor;
    borderColor = JIxdariaRadioButton.borderColor;
    disabledBorderColor = JIxdariaRadioButton.disabledBorderColor;
    rolloverBorderColor = JIxdariaRadioButton.focusedBorderColor;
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

    Graphics2D g2 = null;
    Object oldHint = null;

    Graphics g = graphics;

    RadioButtonIcon icon = this;

    boolean enabled = this.radioButton.isEnabled();

    boolean selected = icon.radioButton.isSelected();

    boolean rolloverEnabled = (icon.radioButton.isRolloverEnabled()) && (JIxdariaRadioButton.modelOf(icon.radioButton).isRollover());

    // Only Graphics2D accepts rendering hints; any other Graphics draws the same shapes without
    // antialiasing.
    if(g instanceof Graphics2D)
    {
    	g2 = (Graphics2D) g;
        oldHint = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    }		

    try{
    	// Disabled takes priority over rollover when choosing the ring color.
    	Color color = enabled ? rolloverEnabled ? icon.rolloverBorderColor : icon.borderColor : icon.disabledBorderColor;

    	g.setColor(color);
    	g.fillOval(0, 0, 18, 18);

    	g.setColor(icon.bgColor);
    	// Insetting by 2 on each side leaves a 14-pixel disc inside a 2-pixel ring.
    	g.fillOval(2, 2, 14, 14);

    	if (selected)
    	{
    		g.setColor(enabled ? icon.buttonColor : icon.disabledButtonColor);
    		// An 8-pixel dot at 5 is centered, since 5 + 8 + 5 = 18.
    		g.fillOval(5, 5, 8, 8);
    	}
    }finally{
    	// Runs in finally so the old hint is put back even if a fill throws.
    	if(g2 != null)	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
    }

    graphics.setColor(oldColor);
    graphics.translate(-x, -y);
  }
}
