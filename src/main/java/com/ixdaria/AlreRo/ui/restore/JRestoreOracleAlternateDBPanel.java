package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * The Oracle database that the backup is cloned to: its SID, parameter file, data folder, host
 * and Oracle home. The restore option checks them when they are taken.
 */
public class JRestoreOracleAlternateDBPanel extends JPanel implements UIConstants
{
	private final ErrorReporter owner;
	private final RestoreOption restoreOption;
	private final JIxdariaTextField sidField = new JIxdariaTextField();
	private final JIxdariaTextField pfileField = new JIxdariaTextField();
	private final JIxdariaTextField pathField = new JIxdariaTextField();
	private final JIxdariaTextField hostField = new JIxdariaTextField();
	private final JIxdariaTextField homeField = new JIxdariaTextField();

	public JRestoreOracleAlternateDBPanel(ErrorReporter owner, RestoreOption restoreOption)
	{
		this.owner = owner;
		this.restoreOption = restoreOption;
		setOpaque(false);
		setLayout(new BorderLayout());
		JSectionTitleLabel title = new JSectionTitleLabel();
		title.setForeground(RESTORE_SECTION_COLOR);
		title.setText(UIResources.resources.getMessage("ALTERNATE_LOCATION"));
		add(title, BorderLayout.NORTH);
		if (restoreOption.getRestoreType() instanceof OracleDbRestoreOption)
		{
			homeField.setText(((OracleDbRestoreOption) restoreOption.getRestoreType()).getOracleHome());
		}
		JPanel form = new JPanel(new GridLayout(0, 1, 0, 4));
		form.setOpaque(false);
		form.setBorder(BorderFactory.createEmptyBorder(30, 0, 0, 0));
		addField(form, "ORACLE_SID", sidField);
		addField(form, "ORACLE_PFILE", pfileField);
		addField(form, "DATABASE_PATH", pathField);
		addField(form, "HOST", hostField);
		addField(form, "ORACLE_HOME", homeField);
		add(form, BorderLayout.CENTER);
	}

	private static void addField(JPanel form, String key, JIxdariaTextField field)
	{
		form.add(new JIxdariaTextLabel(UIResources.resources.getMessage(key), null));
		form.add(field);
	}

	/**
	 * Hands the settings to the restore option; one it refuses is reported and false returned.
	 */
	public final boolean isInputValid()
	{
		if (!(restoreOption.getRestoreType() instanceof OracleDbRestoreOption))
		{
			return false;
		}
		OracleDbRestoreOption option = (OracleDbRestoreOption) restoreOption.getRestoreType();
		try
		{
			option.setAlternateSettings(sidField.getText().trim(), pfileField.getText().trim(), pathField.getText().trim(),
				hostField.getText().trim(), homeField.getText().trim());
			return true;
		}
		catch (Exception e)
		{
			owner.reportError(0, e.getMessage());
			return false;
		}
	}
}
