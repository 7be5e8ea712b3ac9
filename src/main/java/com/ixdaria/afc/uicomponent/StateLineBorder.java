/*
 * Abstract line border whose color subclasses steer through isActive and isFocused. An inactive
 * border uses the disabled color, an active and focused one the focused color, and any other the
 * plain border color.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.border.LineBorder;

public abstract class StateLineBorder
extends LineBorder
implements Theme
{
	public StateLineBorder()
	{
		this(2);
	}

	private StateLineBorder(int thickness)
	{
		super(borderColor, 2);
	}
	
	public Color getLineColor()
	{
		return isActive() ? (isFocused() ? focusedBorderColor : borderColor) : disabledBorderColor;
	}
	
	protected abstract boolean isActive();
	protected abstract boolean isFocused();
	
	
	protected void drawBorder(Graphics g, int x, int y, int width, int height)
	{
		g.setColor(getLineColor());
		int thickness = getThickness();
		// Each pass draws one rectangle a pixel further in. With thickness 2 on a 50x20 area it
		// draws (0,0,49,19) and then (1,1,47,17).
		for (int i = 0; i < thickness; i++)
			g.drawRect(x + i, y + i, width - i - i - 1, height - i - i - 1);
	}
	
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		// The color is restored so later painting on the same Graphics is not affected.
		Color oldColor = g.getColor();
		drawBorder(g, x, y, width, height);
		g.setColor(oldColor);
	}
}
