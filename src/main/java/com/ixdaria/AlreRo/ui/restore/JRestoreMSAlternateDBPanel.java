package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The folder and the database name that a SQL Server or Exchange database is restored to.
 */
public class JRestoreMSAlternateDBPanel extends JPanel implements UIConstants
{
	private final RestoreOption restoreOption;
	private final RestoreFile restoreFile;
	private final JIxdariaTextField pathField = new JIxdariaTextField();
	private final JIxdariaTextField databaseField = new JIxdariaTextField();

	public JRestoreMSAlternateDBPanel(RestoreOption restoreOption)
	{
		this.restoreOption = restoreOption;
		this.restoreFile = getFirstSelected(restoreOption);
		setOpaque(false);
		setLayout(new BorderLayout());
		JSectionTitleLabel title = new JSectionTitleLabel();
		title.setForeground(RESTORE_SECTION_COLOR);
		title.setText(UIResources.resources.getMessage("ALTERNATE_LOCATION"));
		add(title, BorderLayout.NORTH);
		databaseField.setText(restoreFile != null ? restoreFile.getName() : "");
		JPanel form = new JPanel(new GridLayout(0, 1, 0, 4));
		form.setOpaque(false);
		form.setBorder(BorderFactory.createEmptyBorder(30, 0, 0, 0));
		form.add(new JIxdariaTextLabel(UIResources.resources.getMessage("RESTORE_TO", ""), null));
		form.add(pathField);
		form.add(new JIxdariaTextLabel(UIResources.resources.getMessage("DATABASE_NAME"), null));
		form.add(databaseField);
		add(form, BorderLayout.CENTER);
	}

	/**
	 * The first file selected in the restore set, or null.
	 */
	static RestoreFile getFirstSelected(RestoreOption restoreOption)
	{
		RestoreSet restoreSet = (restoreOption != null ? restoreOption.getRestoreSet() : null);
		if (restoreSet == null || restoreSet.getSelectedSrc() == null || restoreSet.getSelectedSrc().isEmpty())
		{
			return null;
		}
		Object first = restoreSet.getSelectedSrc().get(0);
		return (first instanceof RestoreFile ? (RestoreFile) first : null);
	}

	public final RestoreFile getRestoreFile()
	{
		return restoreFile;
	}

	/**
	 * The folder restored to.
	 */
	public final void applySettings()
	{
		restoreOption.getRestoreType().setName(pathField.getText().trim());
	}

	/**
	 * The database is restored under the name given.
	 */
	public final void applyAlternateDatabase()
	{
		if (restoreFile != null && !"".equals(databaseField.getText().trim()))
		{
			restoreFile.setVirtualPath(databaseField.getText().trim());
		}
	}
}
