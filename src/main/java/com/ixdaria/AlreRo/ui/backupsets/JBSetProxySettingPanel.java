package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.settings.JProxySettingPanel;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.obc.core.profile.UserProfile;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The proxy setting panel shown when creating or editing a backup set
 */
public class JBSetProxySettingPanel extends JPanel implements UIConstants {

	/**
	 * Controller passed on to the inner proxy panel and to the popup and confirm panels.
	 */
	private ComponentController controller = null;

	/**
	 * A copy of the current profile. The proxy panel edits only this copy until saveSettings
	 * applies it.
	 */
	private UserProfile profile = null;

	/**
	 ***************************************************************
	 * Creates the panel.
	 * @param controller
	 **************************************************************
	 */
	public JBSetProxySettingPanel(ComponentController controller) {
		this.controller = controller;
		jbInit();
	}

	/**
	 **************************************************************
	 * Initialize the GUI.
	 **************************************************************
	 */
	private void jbInit() {
		try {
			scrollPane = new JIxdariaScrollPane();
			scrollablePanel = new JIxdariaScrollablePanel();
			fixedWidthPanel = new JFixedWidthPanel();
			subTitleLabel = new JSubTitleLabel();
			// Errors from the proxy panel are routed to the backup set details message box, which
			// always gets 0 whatever type is given.
			proxySettingPanel = new JProxySettingPanel(controller) {
				protected final void showErrorMessage(ComponentController controller, int type, String message) {
					JBackupSetDetailsPanel.showMessage(controller, 0, message);
				}
			};

			this.setOpaque(false);
			this.setLayout(new BorderLayout());

			// The content has a fixed width, so only vertical scrolling is offered.
			scrollPane.setHorizontalScrollBarPolicy(JIxdariaScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

			scrollablePanel.setLayout(new GridBagLayout());

			fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 20, 0));
			fixedWidthPanel.setLayout(new BorderLayout());

			subTitleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
			// Placeholder only: the localized title replaces it at the end of jbInit.
			subTitleLabel.setText("Proxy (HTTP)");

			fixedWidthPanel.add(subTitleLabel, BorderLayout.PAGE_START);
			fixedWidthPanel.add(proxySettingPanel, BorderLayout.CENTER);

			GridBagConstraints gridBagConstraints;

			gridBagConstraints = new GridBagConstraints();
			// VERTICAL fill with both weights at 1.0 stretches the fixed-width panel to the full
			// height and keeps it horizontally centred in the spare width.
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.weighty = 1.0;
			
			scrollablePanel.add(fixedWidthPanel, gridBagConstraints);
			scrollPane.setViewportView(scrollablePanel);
			add(scrollPane, BorderLayout.CENTER);

			proxySettingPanel.setSectionColor(BACKUP_SETS_SECTION_COLOR);

			// get a copy of the current profile
			profile = ProjectHolder.getProjectInfo().getProfile().copy2();

			// The copy is set before the refresh so the fields are filled from it.
			proxySettingPanel.setProfile(profile);

			proxySettingPanel.hideProxyOptions();

			proxySettingPanel.refreshFromProfile();

			subTitleLabel.setText(UIResources.resources.getMessage("PROXY") + " (" + UIResources.resources.getMessage("HTTP") + ")");
		} catch (Exception e) {
			// A failure here is only printed, and the panel stays with whatever was set up before
			// it.
			e.printStackTrace();
		}
	}

	/**
	 **************************************************************
	 * Saves the proxy details.
	 * @throws InterruptedException
	 * @throws ExecutionException
	 **************************************************************
	 */
	protected final void saveSettings() throws InterruptedException, ExecutionException {
		// save the proxy setting
		proxySettingPanel.onSave();

		// apply the edited copy to the current profile
		UserProfile currentProfile = ProjectHolder.getProjectInfo().getProfile();
		// onSave runs first so the copy holds the new values. If onSave throws, nothing is applied
		// to the current profile.
		profile.copyTo(currentProfile);
	}

	/**
	 **************************************************************
	 * Informs the subclass the action has been saved successfully. It allows the subclass to
	 * know the action is ok in case it need to provide additional details.
	 **************************************************************
	 */
	public void afterSave() {
	}
	
	/**
	 **************************************************************
	 * Informs the subclass the action has been canceled. It allows the subclass to know the
	 * action is ok in case it need to provide additional details.
	 **************************************************************
	 */
	public void afterCancel() {
	}

	/**
	 ***************************************************************
	 * Saves the proxy details.
	 * @param mode
	 **************************************************************
	 */
	public final void enableProxy(int mode) {
		// When the save fails, the settings are shown in a popup. Otherwise the user is asked to
		// confirm the existing proxy.
		try {
			// save the proxy detail
			proxySettingPanel.onSave();
		} catch (Exception e) {
			// The popup uses this panel as its content and is handed to the controller through
			// notifyParent.
			JBSetProxySettingPanel$JBSetProxySettingPopupPanel popupPanel = new JBSetProxySettingPanel$JBSetProxySettingPopupPanel(this, controller);
			popupPanel.notifyParent(1);
			return;
		}

		JBSetProxySettingPanel$ConfirmEnableProxyPanel confirmPanel = new JBSetProxySettingPanel$ConfirmEnableProxyPanel(this, controller, proxySettingPanel.getProxyAddress());
		confirmPanel.showQuestion();
	}

	// components declaration
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JFixedWidthPanel fixedWidthPanel;
	private JProxySettingPanel proxySettingPanel;
	private JSubTitleLabel subTitleLabel;
}

// end of JBSetProxySettingPanel.java
