package com.ixdaria.afc.uicomponent;

import java.awt.Image;

import javax.swing.ButtonModel;
import javax.swing.JCheckBox;

/**
 * Check box in the theme's font, with the box drawn by CheckBoxIcon2.
 */
public class JIxdariaCheckBox extends JCheckBox implements Theme
{
	private static final Image checkedImage = JIxdaria4StatesCheckBox.checkedImage;
	private static final Image disabledCheckedImage = JIxdaria4StatesCheckBox.disabledCheckedImage;

	public JIxdariaCheckBox()
	{
		this("");
	}

	public JIxdariaCheckBox(String text)
	{
		super(text);
		setFont(textFont);
		setOpaque(false);
		setFocusPainted(false);
		setRolloverEnabled(true);
		setIconTextGap(8);
		setIcon(new CheckBoxIcon2(this));
	}

	static ButtonModel modelOf(JIxdariaCheckBox checkBox)
	{
		return checkBox.getModel();
	}

	static Image getCheckedImage()
	{
		return checkedImage;
	}

	static Image getDisabledCheckedImage()
	{
		return disabledCheckedImage;
	}
}
