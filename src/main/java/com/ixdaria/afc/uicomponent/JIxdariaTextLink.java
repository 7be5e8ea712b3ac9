package com.ixdaria.afc.uicomponent;

import com.alrero.backup.BackupSetActions;

import java.awt.Color;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Button whose label is a JIxdariaTextLabel. The text and color accessors below cast to that type,
 * so createLabel must return one.
 */
public class JIxdariaTextLink extends JIxdariaBasicButton implements Theme
{
	public JIxdariaTextLink()
	{
		super();
		
		try
		{
			setText2("JIxdariaTextLink");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	protected JComponent createLabel()
	{
		return new IxdariaTextLinkLabel(this);
	}
	
	/**
	 * This repaints so the label picks up the rollover color from its getForeground.
	 */
	protected void mouseEntered(MouseEvent me)
	{
		super.mouseEntered(me);
		
    repaint();
	}

	protected void mouseExited(MouseEvent me)
	{
		super.mouseExited(me);
		
    repaint();
	}
	
	public final String getText2()
	{
		return ((JIxdariaTextLabel) component).getText();
	}
	
	public final void setText2(String text)
	{
		((JIxdariaTextLabel) component).setText(text);
	}
	
	public final void setTextColor(Color c)
	{
		((JIxdariaTextLabel) component).setForeground(c);
	}

	/**
	 * Link label whose color follows the owning link's enabled and rollover state rather than its own.
	 */
	class IxdariaTextLinkLabel extends JIxdariaTextLabel
	{
		public IxdariaTextLinkLabel(JIxdariaTextLink link)
		{
			// as an inner class the link (the outer instance) is set before the label's UI queries getForeground()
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
			final boolean enabled = JIxdariaTextLink.this.isEnabled();
			if (!enabled)
			{
				return disabledTextColor;
			}
		
			Color c = super.getForeground();
			// A null foreground falls back to the theme text color.
			if (c == null)
				c = textColor;
		
			final boolean rollover = JIxdariaTextLink.this.rollover;
			// While hovered, the color is drawn at 0.75 alpha.
			if (rollover)
				return BackupSetActions.withAlpha(c, 0.75f);
			else
				return c;
		}
	}
}
