package com.ixdaria.afc.uicomponent;

import com.alrero.backup.BackupSetActions;

import java.awt.Color;

/**
 * Link label whose color follows the owning link's enabled and rollover state rather than its own.
 */
class IxdariaTextLinkLabel extends JIxdariaTextLabel
{
	private final JIxdariaTextLink link;
	
	public IxdariaTextLinkLabel(JIxdariaTextLink link)
	{
		// the link must be set before the label's UI queries getForeground()
		this.link = link;
		super();
		
		try
		{
	    setFont(textLinkFont);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public Color getForeground()
	{
		final boolean enabled = link.isEnabled();
		if (!enabled)
		{
			return disabledTextColor;
		}
		
		Color c = super.getForeground();
		// A null foreground falls back to the theme text color.
		if (c == null)
			c = textColor;
		
		final boolean rollover = link.rollover;
		// While hovered, the color is drawn at 0.75 alpha.
		if (rollover)
			return BackupSetActions.withAlpha(c, 0.75f);
		else
			return c;
	}
}
