package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Shown while the Oracle restore option fetches what the restore to another database needs;
 * the listeners hear onStart when it is done and onFinish when it failed.
 */
public class JRestoreOracleAlternateDBPreDownloadPanel extends JPanel implements UIConstants
{
	final RestoreOption restoreOption;
	final RestoreEventBroadcaster eventBroadcaster = new RestoreEventBroadcaster();
	private final ComponentController controller;
	private final JIxdariaTextLabel progressLabel = new JIxdariaTextLabel();
	private final JIxdariaTextLabel completedLabel = new JIxdariaTextLabel();
	private final JIxdariaTextLabel errorLabel = new JIxdariaTextLabel();

	public JRestoreOracleAlternateDBPreDownloadPanel(ComponentController controller, RestoreOption restoreOption)
	{
		this.controller = controller;
		this.restoreOption = restoreOption;
		setOpaque(false);
		setLayout(new BorderLayout());
		JSectionTitleLabel title = new JSectionTitleLabel();
		title.setForeground(RESTORE_SECTION_COLOR);
		title.setText(UIResources.resources.getMessage("ALTERNATE_LOCATION"));
		add(title, BorderLayout.NORTH);
		progressLabel.setText(UIResources.resources.getMessage("DOWNLOADING_FILES_FOR_ALTERNATE_RESTORE"));
		completedLabel.setText(UIResources.resources.getMessage("COMPLETED"));
		completedLabel.setVisible(false);
		errorLabel.setText(UIResources.resources.getMessage("FAILED"));
		errorLabel.setVisible(false);
		JPanel status = new JPanel(new GridLayout(0, 1, 0, 4));
		status.setOpaque(false);
		status.setBorder(BorderFactory.createEmptyBorder(30, 0, 0, 0));
		status.add(progressLabel);
		status.add(completedLabel);
		status.add(errorLabel);
		add(status, BorderLayout.CENTER);
	}

	public final void setRestoreEventListener(RestoreEventListener listener)
	{
		eventBroadcaster.addListener(listener);
	}

	public final void startDownload()
	{
		new Thread(new OracleRestoreCloseTask(this)).start();
	}

	static JIxdariaTextLabel getCompletedPanel(JRestoreOracleAlternateDBPreDownloadPanel panel)
	{
		return panel.completedLabel;
	}

	static JIxdariaTextLabel getErrorLabel(JRestoreOracleAlternateDBPreDownloadPanel panel)
	{
		return panel.errorLabel;
	}
}
