/*
 * Cell border that always reports itself active and never focused; the two-argument constructor
 * only forwards to the private one.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.StateLineBorder;

import java.awt.Graphics;

final class TableCellBorder extends StateLineBorder
{
	private TableCellBorder(JBSetTable source)
	{
	}

	protected final boolean isActive()
	{
		return true;
	}

	protected final boolean isFocused()
	{
		return false;
	}

	// draws only the bottom and right edges
	protected final void drawBorder(Graphics g, int x1, int y1, int x2, int y2)
	{
		g.setColor(getLineColor());
		// Each pass moves one pixel inward; with a thickness of 2 and x2 = 100, the right edge is
		// drawn at x = 99 and then at x = 98.
		for (int i = 0; i < getThickness(); i++)
		{
			g.drawLine(x1, y2 - i - 1, x2 - i - 1, y2 - i - 1);
			g.drawLine(x2 - i - 1, y1, x2 - i - 1, y2 - i - 1);
		}
	}

	TableCellBorder(JBSetTable source, byte unused)
	{
		this(source);
	}
}
