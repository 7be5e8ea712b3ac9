/*
 * Icon button that shows a different cancel image for each state: default, disabled, pressed and
 * rollover.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaIconButton;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class JCancelButton extends JIxdariaIconButton
{
	/**
	 * Loaded once from the classpath and shared by every instance.
	 */
	protected final static Icon cancelIcon = new ImageIcon(JViewLogButton.class.getResource("/images/lnf/btn_cancel.png"));
	protected final static Icon cancelDisabledIcon = new ImageIcon(JViewLogButton.class.getResource("/images/lnf/btn_cancel_disabled.png"));
	protected final static Icon cancelPressedIcon = new ImageIcon(JViewLogButton.class.getResource("/images/lnf/btn_cancel_pressed.png"));
	protected final static Icon cancelRolloverIcon = new ImageIcon(JViewLogButton.class.getResource("/images/lnf/btn_cancel_rollover.png"));

	public JCancelButton()
	{
		try
		{
			// Any failure here is printed, and the button keeps whatever icons were set before it.
			this.setDefaultStateIcon(cancelIcon);
			this.setDisabledStateIcon(cancelDisabledIcon);
			this.setPressedStateIcon(cancelPressedIcon);
			this.setRolloverStateIcon(cancelRolloverIcon);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
