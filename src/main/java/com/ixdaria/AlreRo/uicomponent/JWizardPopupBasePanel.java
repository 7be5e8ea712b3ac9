package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;

/**
 * Popup panel that hides itself on close instead of being disabled.
 */
public class JWizardPopupBasePanel extends JSectionPopupBasePanel
{
	public JWizardPopupBasePanel(ComponentController frame)
	{
		super(frame);
	}

	public void requestClose()
	{
		if (listener == null)
		{
			return;
		}
		listener.hideComponent(this);
	}
}
