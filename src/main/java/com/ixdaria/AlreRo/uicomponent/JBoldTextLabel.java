/*
 * Sets the label's font to the inherited boldTextFont, printing any failure.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

public class JBoldTextLabel extends JIxdariaTextLabel
{

	public JBoldTextLabel()
	{
		try
		{
			this.setFont(boldTextFont);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
