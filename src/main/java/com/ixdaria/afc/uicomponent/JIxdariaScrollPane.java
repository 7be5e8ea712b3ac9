package com.ixdaria.afc.uicomponent;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;

/**
 * Borderless scroll pane with the theme's flat scroll bars (IxdariaScrollBarUI).
 */
public class JIxdariaScrollPane extends JScrollPane implements Theme
{
	public JIxdariaScrollPane()
	{
		super();
		initialize();
	}

	public JIxdariaScrollPane(Component view)
	{
		super(view);
		initialize();
	}

	private void initialize()
	{
		setBorder(BorderFactory.createEmptyBorder());
		setOpaque(false);
		getViewport().setOpaque(false);
		getVerticalScrollBar().setUI(new IxdariaScrollBarUI());
		getHorizontalScrollBar().setUI(new IxdariaScrollBarUI());
		getVerticalScrollBar().setUnitIncrement(16);
		getHorizontalScrollBar().setUnitIncrement(16);
	}

	public void refresh()
	{
		revalidate();
		repaint();
	}

	public void scrollToTop()
	{
		getVerticalScrollBar().setValue(0);
		getHorizontalScrollBar().setValue(0);
	}
}
