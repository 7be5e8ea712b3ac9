package com.ixdaria.AlreRo.ui;

/**
 * Main panel of the home edition ("cbh"); it offers the sections of the main panel.
 */
public class JHomeEditionMainPanel extends JMainPanel
{
	public JHomeEditionMainPanel(JMainFrame mainFrame)
	{
		super(mainFrame);
	}
}
