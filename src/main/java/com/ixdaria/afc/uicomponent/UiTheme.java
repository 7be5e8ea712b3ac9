/*
 * Describes a theme by key, label, foreground and background color; its string form is the label.
 */
package com.ixdaria.afc.uicomponent;

import java.awt.Color;

public abstract class UiTheme 
{

	public abstract String getKey();

	public abstract String getLabel();
	
	public abstract Color getForegroundColor();

	public abstract Color getBackgroundColor();
	
	public String toString()
	{
		return getLabel();
	}
		
}
