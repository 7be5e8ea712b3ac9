/*
 * Paints the 18x18 box of a four-state check box. The state picks a flat fill or a checked image,
 * and a two-pixel frame is drawn on top in a color chosen from the enabled and rollover state.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

final class CheckBoxIcon
implements Icon
{
	private final JIxdaria4StatesCheckBox checkBox;
	
	CheckBoxIcon(JIxdaria4StatesCheckBox checkBox)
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
	
	public final void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.translate(x, y);
		Color oldC = g.getColor();
		
		final boolean enabled = checkBox.isEnabled();
		// Only rollover selects the darker border; keyboard focus is not consulted here.
		final boolean focused = checkBox.rollover;
    final int status = checkBox.getCheckState();
    final int w = getIconWidth();
    final int h = getIconHeight();
    
		// States 0 and 2 fill with a flat color, and 1 and 3 draw an image with a disabled
		// variant. Any other value paints only the border.
		switch (status)
    {
		case 0:
			g.setColor(JIxdaria4StatesCheckBox.uncheckedWhiteBgColor);
			g.fillRect(0, 0, w, h);
			break;
		case 1:
			g.drawImage(
					enabled ? JIxdaria4StatesCheckBox.checkedImage : JIxdaria4StatesCheckBox.disabledCheckedImage, 
					0, 
					0, 
					checkBox);
			break;
		case 2:
			g.setColor(JIxdaria4StatesCheckBox.uncheckedGrayBgColor);
			g.fillRect(0, 0, w, h);
			break;
		case 3:
			g.drawImage(
					enabled ? JIxdaria4StatesCheckBox.checkedGrayImage : JIxdaria4StatesCheckBox.disabledCheckedGrayImage, 
					0, 
					0, 
					checkBox);
			break;
    }
    
		// then paint border.
  	g.setColor(enabled ? (focused ? Theme.focusedBorderColor : Theme.borderColor) : Theme.disabledBorderColor);
		// Two nested one-pixel rectangles form the frame; the -1 keeps the outer one within pixels
		// 0 to 17.
		g.drawRect(0, 0, w - 1, h - 1);
		g.drawRect(1, 1, w - 3, h - 3);
		
		g.setColor(oldC);
  	
  	// The translation is undone so the caller's Graphics keeps its origin.
  	g.translate(-x, -y);
	}
}
