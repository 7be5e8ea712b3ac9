package com.ixdaria.afc.uicomponent;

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
}
