/*
 * Adds a Help button to the base panel's button row, but only when ProjectInfo reports JavaFX
 * support. Clicking it calls onHelp, which does nothing unless a subclass overrides it.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.obc.core.ProjectInfo;

import java.awt.event.MouseEvent;

/**
 *
 * JBasicSectionBasePanel extends JBasicBasePanel with a help button <br />
 *
 */
public class JBasicSectionBasePanel extends JBasicBasePanel
{

	protected JIxdariaBorderButton helpButton = new JIxdariaBorderButton()
	{
		@Override
		protected final void onClick(MouseEvent e)
		{
			onHelp();
		}
	};

	public JBasicSectionBasePanel(ComponentController cl)
	{
		super(cl);
		try
		{
			// Add help button if javafx is supported
			if (ProjectInfo.isJavaFXSupported()) {
				helpButton.setButtonText(UIResources.resources.getMessage("HELP"));
				// Added after OK and Cancel, so it appears last in the centered row.
				jNavigationButtonPanel.add(helpButton);
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected void onHelp() {};
}
