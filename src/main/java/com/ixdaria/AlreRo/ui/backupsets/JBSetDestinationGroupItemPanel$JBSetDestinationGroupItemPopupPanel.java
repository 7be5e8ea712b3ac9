/*
 * Popup panel for a destination inside a pool, built like the single destination popup but with
 * its delete link hidden; a failure while hiding the link is only printed.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;

import javax.swing.JPanel;

public class JBSetDestinationGroupItemPanel$JBSetDestinationGroupItemPopupPanel extends JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel {

	public JBSetDestinationGroupItemPanel$JBSetDestinationGroupItemPopupPanel(JBSetDestinationGroupItemPanel parent, ComponentController componentController, JPanel nextPanel )
	{
		super(parent, componentController, nextPanel);
		try
		{
			this.deleteLink.setVisible(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

}
