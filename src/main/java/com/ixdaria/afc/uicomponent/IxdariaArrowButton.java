package com.ixdaria.afc.uicomponent;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.SwingConstants;

/**
 * Flat arrow button in the theme's colors; points south unless given another direction
 * (1 = north, as SwingConstants).
 */
public class IxdariaArrowButton extends JButton implements Theme
{
	private final int direction;

	public IxdariaArrowButton()
	{
		this(SwingConstants.SOUTH);
	}

	public IxdariaArrowButton(int direction)
	{
		super();
		this.direction = direction;
		setFocusable(false);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setRolloverEnabled(true);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(20, 20);
	}

	protected void paintComponent(Graphics g)
	{
		Color old = g.getColor();
		int w = getWidth();
		int h = getHeight();
		boolean pressed = getModel().isPressed();
		boolean rollover = getModel().isRollover();
		g.setColor(pressed ? scrollBarButtonPressedColor : (rollover ? scrollBarButtonRolloverColor : bgColor));
		g.fillRect(0, 0, w, h);
		g.setColor(isEnabled() ? (pressed ? bgColor : fgColor) : disabledFgColor);
		int s = Math.max(4, Math.min(w, h) / 3);
		int cx = w / 2;
		int cy = h / 2;
		if (direction == SwingConstants.NORTH)
			g.fillPolygon(new int[] {cx - s, cx + s, cx}, new int[] {cy + s / 2, cy + s / 2, cy - s / 2}, 3);
		else if (direction == SwingConstants.WEST)
			g.fillPolygon(new int[] {cx + s / 2, cx + s / 2, cx - s / 2}, new int[] {cy - s, cy + s, cy}, 3);
		else if (direction == SwingConstants.EAST)
			g.fillPolygon(new int[] {cx - s / 2, cx - s / 2, cx + s / 2}, new int[] {cy - s, cy + s, cy}, 3);
		else
			g.fillPolygon(new int[] {cx - s, cx + s, cx}, new int[] {cy - s / 2, cy - s / 2, cy + s / 2}, 3);
		g.setColor(old);
	}
}
