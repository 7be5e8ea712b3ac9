package com.ixdaria.AlreRo.ui;

/**
 * Main panel of the "cbf" edition, whose project comes through a ProjectLoader; it offers the
 * sections of the main panel.
 */
public class JAppletMainPanel extends JMainPanel
{
	protected final ProjectLoader projectLoader;

	public JAppletMainPanel(JMainFrame mainFrame, ProjectLoader projectLoader)
	{
		super(mainFrame);
		this.projectLoader = projectLoader;
	}
}
