package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JWizardPopupBasePanel;

/**
 * Popup panel showing the proxy settings before enabling the proxy
 */
public class JBSetProxySettingPanel$JBSetProxySettingPopupPanel extends JWizardPopupBasePanel
{
	private final JBSetProxySettingPanel proxyPanel;

	/***************************************************************
	 * Creates the panel.
	 * @param controller
	 **************************************************************/
	public JBSetProxySettingPanel$JBSetProxySettingPopupPanel(JBSetProxySettingPanel proxyPanel, ComponentController controller)
	{
		// Wraps the given proxy setting panel as its content and hides the title and footer.
		super(controller);

		this.proxyPanel = proxyPanel;

		try
		{
			// Plain-text labels first; the localized labels set below replace them.
			okButton.setButtonText("Save");
			cancelButton.setButtonText("Cancel");

			setSectionColor(BACKUP_SETS_SECTION_COLOR);
			titlePanel.setVisible(false);
			footerPanel.setVisible(false);
			setContentPanel(this.proxyPanel);

			okButton.setButtonText(UIResources.resources.getMessage("SAVE"));
			cancelButton.setButtonText(UIResources.resources.getMessage("CANCEL"));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/** Saves the proxy details. **/
	protected final void onOk()
	{
		// Same order as the confirm panel. If saving or afterSave throws, the error is shown and
		// super.onOk is not called.
		try
		{
			proxyPanel.saveSettings();
			proxyPanel.afterSave();

			super.onOk();
		}
		catch(Exception e)
		{
			JBackupSetDetailsPanel.showMessage(listener, 0, e.getMessage());
		}
	}

	/** Cancels the proxy details. **/
	protected final void onCancel()
	{
		proxyPanel.afterCancel();
		super.onCancel();
	}

	/**************************************************************
	 * Notifies the parent when the requested actions is done.
	 **************************************************************/
	public final void requestClose()
	{
		// Closing always reports status 0.
		notifyParent(0);
	}

	/**************************************************************
	 * Notifies the parent with the status when the requested actions is done.
	 * @param status
	 **************************************************************/
	public final void notifyParent(int status)
	{
		// Without a controller there is nowhere to show the panel, so the call does nothing.
		if(listener == null)
		{
			return;
		}

		// The status is passed to the controller unchanged.
		listener.addComponentAt(this, status);
	}
}
