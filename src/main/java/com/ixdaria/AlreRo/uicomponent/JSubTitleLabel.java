/*
 * Text label using the inherited subtitle font, with any error during setup printed rather than
 * thrown.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

public class JSubTitleLabel extends JIxdariaTextLabel
{
	public JSubTitleLabel()
	{
		try
		{
			setFont(subTitleFont);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
