package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.rset.file.MySqlRestoreLocation;
import com.alrero.backup.MySQLBackupMgr;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * The MySQL server and database that the selected database is restored to.
 */
public class JRestoreMySQLAlternateDBPanel extends JPanel implements UIConstants
{
	private final RestoreOption restoreOption;
	private final RestoreFile restoreFile;
	private final JIxdariaTextField hostField = new JIxdariaTextField();
	private final JIxdariaTextField portField = new JIxdariaTextField();
	private final JIxdariaTextField userField = new JIxdariaTextField();
	private final JIxdariaPasswordField passwordField = new JIxdariaPasswordField();
	private final JIxdariaTextField databaseField = new JIxdariaTextField();

	public JRestoreMySQLAlternateDBPanel(RestoreOption restoreOption)
	{
		this.restoreOption = restoreOption;
		this.restoreFile = JRestoreMSAlternateDBPanel.getFirstSelected(restoreOption);
		setOpaque(false);
		setLayout(new BorderLayout());
		JSectionTitleLabel title = new JSectionTitleLabel();
		title.setForeground(RESTORE_SECTION_COLOR);
		title.setText(UIResources.resources.getMessage("ALTERNATE_LOCATION"));
		add(title, BorderLayout.NORTH);
		hostField.setText(MySQLBackupMgr.getDefaultHost());
		portField.setText(MySQLBackupMgr.getDefaultPort());
		userField.setText(MySQLBackupMgr.getDefaultUser());
		databaseField.setText(restoreFile != null ? MySQLBackupMgr.stripSqlExtension(restoreFile.getName()) : "");
		JPanel form = new JPanel(new GridLayout(0, 1, 0, 4));
		form.setOpaque(false);
		form.setBorder(BorderFactory.createEmptyBorder(30, 0, 0, 0));
		addField(form, "HOST", hostField);
		addField(form, "PORT", portField);
		addField(form, "USERNAME", userField);
		addField(form, "PASSWORD", passwordField);
		addField(form, "DATABASE_NAME", databaseField);
		add(form, BorderLayout.CENTER);
	}

	private static void addField(JPanel form, String key, JComponent field)
	{
		form.add(new JIxdariaTextLabel(UIResources.resources.getMessage(key), null));
		form.add(field);
	}

	public final RestoreFile getRestoreFile()
	{
		return restoreFile;
	}

	public final void applySettings()
	{
		if (restoreOption.getRestoreType() instanceof MySqlRestoreLocation)
		{
			((MySqlRestoreLocation) restoreOption.getRestoreType()).configure(hostField.getText().trim(), portField.getText().trim(),
				userField.getText().trim(), passwordField.getText(), databaseField.getText().trim());
		}
	}
}
