package com.ixdaria.afc.uicomponent;

import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Panel for a scroll pane's view: it follows the viewport's width, so only vertical scrolling
 * remains.
 */
public class JIxdariaScrollablePanel extends JPanel implements Scrollable, Theme
{
	public JIxdariaScrollablePanel()
	{
		super();
		setOpaque(false);
	}

	public JIxdariaScrollablePanel(LayoutManager layout)
	{
		super(layout);
		setOpaque(false);
	}

	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return 16;
	}

	public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction)
	{
		return Math.max(16, visibleRect.height - 16);
	}

	public boolean getScrollableTracksViewportWidth()
	{
		return true;
	}

	public boolean getScrollableTracksViewportHeight()
	{
		return false;
	}
}
