package com.ixdaria.afc.ui;

import java.awt.Color;

import javax.swing.JCheckBox;

/**
 * Check box of the file explorer trees; its icon draws a border in borderColor, or in
 * disabledBorderColor while the box is disabled.
 */
public class JIxdariaExplorer4StatesCheckBox extends JCheckBox
{
	boolean enabledState = true;

	Color borderColor = new Color(0x99, 0x99, 0x99);

	Color disabledBorderColor = new Color(0xCC, 0xCC, 0xCC);

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		enabledState = enabled;
	}
}
