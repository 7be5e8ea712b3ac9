/*
 * Message panel offering Retry and Cancel. It records the choice in userOption as RETRY or CANCEL
 * before delegating to the base handlers.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.alrero.backup.ProjectInitMarker;
import com.alrero.backup.RetryOption;

import java.awt.Color;

public class JVMwareManualShutdownRequestPanel extends JMessagePanel implements ProjectInitMarker
{
	protected RetryOption userOption = RetryOption.UNKNOWN;

	public JVMwareManualShutdownRequestPanel(ComponentController frame, Color sectionColor)
	{
		super(frame);

		try
		{
		
		
		// This text is replaced below by the resource text for RETRY.
		okButton.setButtonText("Retry");
		jNavigationButtonPanel.add(cancelButton);

		okButton.setButtonText(UIResources.resources.getMessage("RETRY"));
		cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		
		// This call is outside the try, so the color is set even if button setup failed.
		setSectionColor(sectionColor);
	}

	protected final void onCancel()
	{
		userOption = RetryOption.CANCEL;
		super.onCancel();
	}

	protected final void onOk()
	{
		userOption = RetryOption.RETRY;
		super.onOk();
	}
}
