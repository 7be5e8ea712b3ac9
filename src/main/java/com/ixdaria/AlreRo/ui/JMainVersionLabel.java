/*
 * A text label styled with the version background, font and text color, made opaque so the
 * background fills behind the text, with 5-pixel side padding.
 */
package com.ixdaria.AlreRo.ui;

import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

import javax.swing.BorderFactory;

public class JMainVersionLabel extends JIxdariaTextLabel implements UIConstants
{

	public JMainVersionLabel()
	{
		try {
			this.setBackground(mainVersionBgColor);
			this.setBorder(BorderFactory.createEmptyBorder(0, 5, 3, 5));
			this.setFont(mainVersionFont);
			this.setForeground(mainVersionTextColor);
			this.setOpaque(true);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
}
