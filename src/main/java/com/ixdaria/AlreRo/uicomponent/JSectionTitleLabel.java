/*
 * Text label that takes the inherited section title font; any error while setting it is printed,
 * not thrown.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

public class JSectionTitleLabel extends JIxdariaTextLabel
{
	public JSectionTitleLabel()
	{
		try
		{
			this.setFont(sectionTitleFont);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
