/*
 * Line border for a JIxdariaBorderButton that reads the button's enabled, rollover and focus state
 * each time it paints. It draws in the navigation border color and widens the horizontal insets.
 */
package com.ixdaria.afc.uicomponent;

import com.alrero.backup.BackupSetActions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;

final class BorderButtonBorder
extends StateLineBorder
{
	private final JIxdariaBorderButton button;
	
	BorderButtonBorder(JIxdariaBorderButton button)
	{
		super();
		this.button = button;
	}
	
	/**
	 * Overwrites left and right in place with 15 and keeps the parent's top and bottom; a null
	 * passes through.
	 */
	private static Insets padInsets(Insets insets)
	{
		if (insets == null)
			return null;
		insets.right = 15;
		insets.left = 15;
		return insets;
	}
	
  public final Insets getBorderInsets(Component c)
  {
  	return padInsets(super.getBorderInsets(c));
  }

  public final Insets getBorderInsets(Component c, Insets
    insets)
  {
  	return padInsets(super.getBorderInsets(c, insets));
  }
  
	public final Color getLineColor()
	{
		JIxdariaBorderButton b = button;
		// A disabled button gets the same color at half opacity, not the theme's disabled border
		// color.
		return b.isEnabled() ? navigationButtonBorderColor : BackupSetActions.withAlpha(navigationButtonBorderColor, 0.5f);
	}

	protected final boolean isActive()
	{
		JIxdariaBorderButton b = button;
		return b.isEnabled();
	}

	protected final boolean isFocused()
	{
		JIxdariaBorderButton b = button;
		return b.rollover || b.isFocusOwner();
	}
}
