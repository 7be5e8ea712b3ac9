package com.ixdaria.afc.uicomponent;

import javax.swing.ButtonModel;
import javax.swing.JRadioButton;

/**
 * Radio button in the theme's font, with the button drawn by RadioButtonIcon.
 */
public class JIxdariaRadioButton extends JRadioButton implements Theme
{
	public JIxdariaRadioButton()
	{
		this("");
	}

	public JIxdariaRadioButton(String text)
	{
		super(text);
		setFont(textFont);
		setOpaque(false);
		setFocusPainted(false);
		setRolloverEnabled(true);
		setIconTextGap(8);
		setIcon(new RadioButtonIcon(this));
	}

	static ButtonModel modelOf(JIxdariaRadioButton radioButton)
	{
		return radioButton.getModel();
	}
}
