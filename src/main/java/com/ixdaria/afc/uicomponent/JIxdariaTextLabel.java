/*
 * Non-opaque label in the theme's text font. It grays its text when disabled and paints with LCD
 * text antialiasing. When no tooltip was set explicitly, it shows its own text as the tooltip
 * whenever that text is wider than the label.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;
import javax.swing.JLabel;

public class JIxdariaTextLabel extends JLabel implements Theme
{
	/**
	 * Keeps the caller's tooltip apart because paintComponent overwrites the component's tooltip
	 * when this is null or blank.
	 */
	private String tooltipText = null;
	
	public JIxdariaTextLabel()
	{
		super();
		initialize();
	}
	
	public JIxdariaTextLabel(String text, Icon icon)
	{
		super(text, icon, LEADING);
		initialize();
	}
	
	private void initialize()
	{
		try
		{	
			setFont(textFont);
			setOpaque(false);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public Color getForeground()
	{
		// The stored foreground is left untouched, so the label shows its own color again once
		// re-enabled.
		return isEnabled() ? super.getForeground() : disabledTextColor;
	}
	
	public final Color getForegroundColor()
	{
		return getForeground();
	}
	
	public final void setForegroundColor(Color color)
	{
		setForeground(color);
	}
	
	public void setToolTipText(String text)
	{
		tooltipText = text;
		super.setToolTipText(text);
	}
	
	protected void paintComponent(Graphics g)
	{
		try
		{
			// without an explicit tooltip, show the full text when it does not fit
			if ((tooltipText == null) || ("".equals(tooltipText.trim())))
			{
				// Example: a preferred width of 180 in a 120-wide label sets the text as the
				// tooltip. Widening the label to 200 clears it on the next paint.
				super.setToolTipText(getPreferredSize().width > getSize().width ? getText() : null);
			}
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
		
		if (g instanceof Graphics2D)
		{
			Graphics2D g2d = (Graphics2D) g;
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB);
		}
		
		super.paintComponent(g);
	}
}
