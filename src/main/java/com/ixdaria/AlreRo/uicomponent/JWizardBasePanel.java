/*
 * Base for wizard steps. It adds Previous ahead of the other navigation buttons, relabels OK as
 * Next, and adds Help when JavaFX is supported. Next runs the subclass's execute, and any
 * Throwable from it is reported as error type 0 with its message. showMessage sets the cancel
 * button's action and picks Close or Cancel as its label.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaBorderButton;
import com.ixdaria.obc.core.ProjectInfo;

import java.awt.Color;
import java.awt.event.MouseEvent;

public abstract class JWizardBasePanel extends JBasicBasePanel
{
	protected JIxdariaBorderButton previousButton;
	protected JIxdariaBorderButton helpButton;

	public JWizardBasePanel(ComponentController frame)
	{
		super(frame);

		try
		{
		
		previousButton = new JIxdariaBorderButton()
		{
			protected final void onClick(MouseEvent event)
			{
				onPrevious();
			}
		};
		helpButton = new JIxdariaBorderButton()
		{
			protected final void onClick(MouseEvent event)
			{
				onHelp();
			}
		};

		previousButton.setButtonText(UIResources.resources.getMessage("PREVIOUS"));
		// Index 0 puts Previous ahead of the buttons already in the strip.
		jNavigationButtonPanel.add(previousButton, 0);
		okButton.setButtonText(UIResources.resources.getMessage("NEXT"));

		if (ProjectInfo.isJavaFXSupported())
		{
			helpButton.setButtonText(UIResources.resources.getMessage("HELP"));
			jNavigationButtonPanel.add(helpButton);
		}
		
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void resetNextButton()
	{
		okButton.setButtonText(UIResources.resources.getMessage("NEXT"));
	}

	protected void onPrevious()
	{
	}

	protected abstract void execute() throws Exception;

	protected void onHelp()
	{
	}

	protected final void onOk()
	{
		try
		{
			execute();
		}
		catch (Throwable t)
		{
			// The message can be null, for example for an exception thrown without one.
			reportError(0, t.getMessage());
		}
	}

	public void close()
	{
		if (listener == null)
		{
			return;
		}
		listener.showComponent(this);
	}

	protected final void showMessage(String message)
	{
		cancelButton.setButtonAction(message);
		// For example, showMessage("Close") gives the CLOSE label if the button reports that
		// action back; any other message gives CANCEL.
		cancelButton.setButtonText("Close".equals(cancelButton.getButtonAction()) ? UIResources.resources.getMessage("CLOSE") : UIResources.resources.getMessage("CANCEL"));
	}

	public final void setSectionColor(Color color)
	{
		if (color == null)
		{
			return;
		}
		super.setSectionColor(color);
		previousButton.setButtonColor(color);
		helpButton.setButtonColor(color);
	}

	public void setVisible(boolean flag)
	{
		// Both buttons are reset before visibility changes, including Help when it is not in the
		// strip.
		previousButton.resetState();
		helpButton.resetState();
		super.setVisible(flag);
	}
}
