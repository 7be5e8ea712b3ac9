package com.ixdaria.afc.uicomponent;

import javax.swing.ImageIcon;

/**
 * Reports the padded icon size to accessibility clients so it matches what is painted.
 */
public final class PaddedImageIconAccessibility
extends ImageIcon.AccessibleImageIcon
{
	private final PaddedImageIcon icon;
	
	protected PaddedImageIconAccessibility(PaddedImageIcon icon)
	{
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
