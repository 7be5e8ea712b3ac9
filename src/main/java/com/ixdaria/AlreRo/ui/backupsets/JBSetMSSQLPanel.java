/*
 * Swing panel that shows a backup set's SQL Server settings and writes them back into it.
 * loadBackupSet stores the backup set and reads the server and version values from its
 * MSSQLSettings. For a null set, or one that BackupSetActions.isUiBackupSet accepts, it then takes
 * both values from the handler returned by AppResources.getHandler. buildSettings later puts the
 * server field text and the kept version value onto the result of copyNew. The server field is
 * always disabled, and the login and password group is built but hidden.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.MSSQLSettings;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.cb.SQLServerVSSBackup;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetMSSQLPanel extends JPanel implements UIConstants
{
	// UI Component
	private JPanel jMSSQLPanel;
	private JSubTitleLabel titleLabel;

	private JPanel jMSSQLContentPanel;

	private JPanel jMSSQLServerPanel;
	private JIxdariaTextLabel serverLabel;
	private JIxdariaTextField serverField;

	private JPanel jMSSQLLoginPasswordPanel;
	private JPanel jMSSQLLoginIDPanel;
	private JIxdariaTextLabel loginIdLabel;
	private JIxdariaTextField loginIdField;

	private JPanel jMSSQLPasswordPanel;
	private JIxdariaPasswordField passwordField;
	private JIxdariaTextLabel passwordLabel;

	// Backup Set
	private BackupSet backupSet = null;
	/**
	 * Holds the value read from getVersion of the settings or of the handler; buildSettings passes
	 * it to setVersion. It stays empty until loadBackupSet runs.
	 */
	private String userName = "";

	public JBSetMSSQLPanel()
	{
		try
		{
			jMSSQLPanel = new JPanel();
			titleLabel = new JSubTitleLabel();

			jMSSQLContentPanel = new JPanel();

			jMSSQLServerPanel = new JPanel();
			serverLabel = new JIxdariaTextLabel();
			serverField = new JIxdariaTextField();

			jMSSQLLoginPasswordPanel = new JPanel();
			jMSSQLLoginIDPanel = new JPanel();
			loginIdLabel = new JIxdariaTextLabel();
			loginIdField = new JIxdariaTextField();

			jMSSQLPasswordPanel = new JPanel();
			passwordLabel = new JIxdariaTextLabel();
			passwordField = new JIxdariaPasswordField();

			this.setOpaque(false);
			this.setLayout(new BorderLayout());

			jMSSQLPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
			jMSSQLPanel.setOpaque(false);
			jMSSQLPanel.setLayout(new BorderLayout());

			titleLabel.setBorder(BorderFactory.createEmptyBorder(23, 0, 14, 0));
			titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
			// This literal is replaced by the localized text when updateLabels runs at the end of
			// the constructor.
			titleLabel.setText("Microsoft SQL Server");
			titleLabel.setForegroundColor(BACKUP_SETS_SECTION_COLOR);

			jMSSQLPanel.add(titleLabel, BorderLayout.NORTH);

			// jMSSQLContentPanel
			jMSSQLContentPanel.setOpaque(false);
			jMSSQLContentPanel.setLayout(new BorderLayout(0, 9));

			// jMSSQLServerPanel
			jMSSQLServerPanel.setOpaque(false);
			jMSSQLServerPanel.setLayout(new BorderLayout(0, 4));

			serverLabel.setText("Server");
			jMSSQLServerPanel.add(serverLabel, BorderLayout.NORTH);

			// The server field is never editable here, because setEnabled also forces it off.
			serverField.setEnabled(false);

			jMSSQLServerPanel.add(serverField, BorderLayout.CENTER);

			jMSSQLContentPanel.add(jMSSQLServerPanel, BorderLayout.NORTH);

			// jMSSQLLoginPasswordPanel
			jMSSQLLoginPasswordPanel.setOpaque(false);
			jMSSQLLoginPasswordPanel.setLayout(new BorderLayout(0, 9));

			// jMSSQLLoginIDPanel
			jMSSQLLoginIDPanel.setOpaque(false);
			jMSSQLLoginIDPanel.setLayout(new BorderLayout(0, 4));

			loginIdLabel.setText("Login ID");
			jMSSQLLoginIDPanel.add(loginIdLabel, BorderLayout.NORTH);
			jMSSQLLoginIDPanel.add(loginIdField, BorderLayout.CENTER);

			jMSSQLLoginPasswordPanel.add(jMSSQLLoginIDPanel, BorderLayout.NORTH);

			// jMSSQLPasswordPanel
			jMSSQLPasswordPanel.setOpaque(false);
			jMSSQLPasswordPanel.setLayout(new BorderLayout(0, 4));

			passwordLabel.setText("Password");
			jMSSQLPasswordPanel.add(passwordLabel, BorderLayout.NORTH);
			// BEFORE_LINE_BEGINS is BorderLayout's older name for LINE_START, so the password
			// field sits at the leading edge instead of filling the center.
			jMSSQLPasswordPanel.add(passwordField, BorderLayout.BEFORE_LINE_BEGINS);

			jMSSQLLoginPasswordPanel.add(jMSSQLPasswordPanel, BorderLayout.CENTER);

			jMSSQLContentPanel.add(jMSSQLLoginPasswordPanel, BorderLayout.CENTER);

			jMSSQLPanel.add(jMSSQLContentPanel, BorderLayout.CENTER);

			this.add(jMSSQLPanel, BorderLayout.CENTER);

			// The login ID and password group keeps its place in the layout, but nothing in this
			// class makes it visible again.
			jMSSQLLoginPasswordPanel.setVisible(false);

			updateLabels();
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Sets all four label texts from UIResources message keys; because it is public, callers can
	 * run it again to refresh the texts.
	 */
	public final void updateLabels()
	{
		titleLabel.setText(UIResources.resources.getMessage("MICROSOFT_SQL_SERVER"));

		serverLabel.setText(UIResources.resources.getMessage("SERVER"));

		loginIdLabel.setText(UIResources.resources.getMessage("LOGIN_ID"));

		passwordLabel.setText(UIResources.resources.getMessage("PASSWORD"));
	}

	/**
	 * Returns null until a backup set is loaded. getOrCreateSettings may first attach a new
	 * MSSQLSettings to the backup set; the server comes from the field and the version from
	 * userName.
	 */
	public final MSSQLSettings buildSettings()
	{
		if (backupSet == null)
		{
			return null;
		}

		MSSQLSettings settings = getOrCreateSettings().copyNew();
		settings.setServer(serverField.getText());
		settings.setVersion(userName);

		return settings;
	}

	public final void loadBackupSet(BackupSet backupSet)
	{
		this.backupSet = backupSet;

		String server = "";

		// The title is hidden for backup sets that isUiBackupSet accepts and shown for all others.
		titleLabel.setVisible(!BackupSetActions.isUiBackupSet(backupSet));
		if (backupSet != null)
		{
			// This read only happens for a non-null set, because getOrCreateSettings dereferences
			// backupSet.
			MSSQLSettings settings = getOrCreateSettings();
			server = settings.getServer();
			userName = settings.getVersion();
		}
		// For a null or UI backup set, the handler values replace the ones read above. If the
		// lookup, the cast or a getter throws, any values already assigned stay, so a null set
		// keeps an empty server.
		if (backupSet == null || BackupSetActions.isUiBackupSet(backupSet))
		{
			try
			{
				SQLServerVSSBackup sqlHandler = (SQLServerVSSBackup) AppResources.getHandler(backupSet);
				server = sqlHandler.getHostName2();
				userName = sqlHandler.getVersion();
			}
			catch (Throwable t)
			{
			}
		}

		serverField.setText(server);
	}

	/**
	 * Requires a loaded backupSet. If the application settings are missing or of another type, a
	 * new MSSQLSettings replaces them on the backup set, and the old object is no longer held
	 * there.
	 */
	public final MSSQLSettings getOrCreateSettings()
	{
		AbstractApplicationSettings appSettings = backupSet.getApplicationSettings();
		if (appSettings == null || !(appSettings instanceof MSSQLSettings))
		{
			appSettings = new MSSQLSettings();
			backupSet.setApplicationSettings(appSettings);
		}
		MSSQLSettings settings = (MSSQLSettings) appSettings;
		return settings;
	}

	/**
	 * Only the login ID and password fields follow the flag; the server field is switched off
	 * again on every call.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		serverField.setEnabled(false);
		loginIdField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
	}
}
