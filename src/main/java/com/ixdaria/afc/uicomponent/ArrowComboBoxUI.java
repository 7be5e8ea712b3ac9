/*
 * Combo box look that swaps the basic drop-down arrow for an IxdariaArrowButton.
 */
package com.ixdaria.afc.uicomponent;

import javax.swing.JButton;
import javax.swing.plaf.basic.BasicComboBoxUI;

public final class ArrowComboBoxUI
extends BasicComboBoxUI
{
	protected final JButton createArrowButton()
	{
		return new IxdariaArrowButton();
	}
}
