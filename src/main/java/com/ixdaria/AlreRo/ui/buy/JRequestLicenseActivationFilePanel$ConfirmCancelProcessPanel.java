/*
 * Confirmation panel that asks whether to cancel the activation-file process. Confirming cancels
 * the owning file panel's process first, then completes its own OK handling.
 */
package com.ixdaria.AlreRo.ui.buy;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;

public class JRequestLicenseActivationFilePanel$ConfirmCancelProcessPanel extends JBasicConfirmPanel
{
	private final JRequestLicenseActivationFilePanel panel;

	public JRequestLicenseActivationFilePanel$ConfirmCancelProcessPanel(JRequestLicenseActivationFilePanel panel, ComponentController listener)
	{
		super(listener);
		this.panel = panel;

		setSectionColor(BUY_SECTION_COLOR);
	}

	protected final void onOk()
	{
		panel.cancelProcess();
		super.onOk();
	}
}
