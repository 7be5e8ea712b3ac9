package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;

/**
 * The panel listing the existing proxy setting, and ask the user how to proceed with it
 */
public class JBSetProxySettingPanel$ConfirmEnableProxyPanel extends JBasicConfirmPanel
{
	/**
	 * Proxy text shown in the question; may be null if the caller passes null.
	 */
	private String existingProxy = null;
	private final JBSetProxySettingPanel proxyPanel;

	/***************************************************************
	 * Creates the panel.
	 *
	 * @param controller
	 * @param proxy
	 **************************************************************/
	public JBSetProxySettingPanel$ConfirmEnableProxyPanel(JBSetProxySettingPanel proxyPanel, ComponentController controller, String proxy)
	{
		super(controller);

		this.proxyPanel = proxyPanel;
		existingProxy = proxy;

		setSectionColor(BACKUP_SETS_SECTION_COLOR);
	}

	/**************************************************************
	 * Saves the proxy details.
	 **************************************************************/
	protected final void onOk()
	{
		// Order matters: settings are saved, then afterSave is called, and only then the base
		// handling runs. On failure, the error is shown and super.onOk is skipped.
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

	/**************************************************************
	 * Cancels the proxy details.
	 **************************************************************/
	protected final void onCancel()
	{
		// The owning panel hears about the cancel before the base cancel handling runs.
		proxyPanel.afterCancel();
		super.onCancel();
	}

	/**************************************************************
	 * Show the question of enabling the proxy.
	 **************************************************************/
	public final void showQuestion()
	{
		// set up the message
		String message = UIResources.resources.getMessage("CONFIRM_ENABLE_EXISTING_PROXY_QUESTION", existingProxy);

		// The message is built from a localized template filled with the existing proxy text.
		showMessage(3, message, false);
	}
}
