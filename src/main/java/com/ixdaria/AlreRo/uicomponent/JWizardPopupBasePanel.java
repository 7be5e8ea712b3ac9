package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * Popup panel that hides itself on close instead of being disabled.
 */
public class JWizardPopupBasePanel extends JSectionPopupBasePanel
{
	/** The strip above the content, empty unless a subclass fills it, and the button strip below. */
	protected JPanel titlePanel = new JPanel(new BorderLayout());
	protected JPanel footerPanel = jNavigationPanel;

	public JWizardPopupBasePanel(ComponentController frame)
	{
		super(frame);
		titlePanel.setOpaque(false);
		add(titlePanel, BorderLayout.PAGE_START);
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
