package com.ixdaria.AlreRo.uicomponent;

import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * JPanel that forces its width and ignores the actual width determined by the layout.
 */
public class JFixedWidthPanel extends JPanel
{
	private int width = 700;
	
	public JFixedWidthPanel()
	{
		super();
		
		setOpaque(false);
	}
	
	@Override
	public Dimension getPreferredSize()
	{
		Dimension preferredSize = super.getPreferredSize();
		
		// A negative width keeps the layout's width. Note that the minimum size below is only
		// forced when the width is positive.
		if (width >= 0)
		{
			preferredSize.width = width;
		}
		
		return preferredSize;
	}
	
	@Override
	public Dimension getMinimumSize()
	{
		Dimension minimumSize = super.getMinimumSize();
		if (width > 0)
		{
			minimumSize.width = width;
		}
		return minimumSize;
	}
}
