/*
 * Image icon that shifts painting by its left and top margins and adds all four margins to its
 * reported size. The accessible context reports the same padded size.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

import javax.accessibility.AccessibleContext;
import javax.swing.ImageIcon;

public final class PaddedImageIcon
extends ImageIcon
{
	private PaddedImageIconAccessibility accessibleContext = null;
	/**
	 * After construction only top is nonzero, so a 16x16 image reports 16x17 and paints one pixel
	 * lower.
	 */
	private int left = 0, top = 1, right = 0, bottom = 0;
	public PaddedImageIcon(URL location, int l, int r, int t, int b)
	{
		super(location);
		left = 0;
		right = 0;
		bottom = 0;
	}
	
	public final void paintIcon(Component c, Graphics g, int x, int y)
	{
		super.paintIcon(c, g, x + left, y + top);
	}
	
	public final int getIconWidth()
	{
		int width = super.getIconWidth();
		// -1 means the size is not known yet and is passed on unpadded, so callers still see that
		// marker.
		if (width == -1)
			return -1;
		return width + left + right;
	}
	
	public final int getIconHeight()
	{
		int height = super.getIconHeight();
		if (height == -1)
			return -1;
		return height + top + bottom;
	}
	
	public final AccessibleContext getAccessibleContext()
	{
		// Created on first request and reused after that.
		if (accessibleContext == null)
			accessibleContext = new PaddedImageIconAccessibility(this);
		return accessibleContext;
	}

	public static final class PaddedImageIconAccessibility
	extends ImageIcon.AccessibleImageIcon
	{
		private final PaddedImageIcon icon;
	
		protected PaddedImageIconAccessibility(PaddedImageIcon icon)
		{
			// AccessibleImageIcon is an inner class of ImageIcon, so the qualified super call
			// binds it to the given icon.
			icon.super();
			this.icon = icon;
		}
	
		public final int getAccessibleIconHeight()
		{
			return icon.getIconHeight();
		}
	
		public final int getAccessibleIconWidth()
		{
			return icon.getIconWidth();
		}
	}
}
