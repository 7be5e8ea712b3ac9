package com.ixdaria.AlreRo.ui.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Choice of one of the backup set's backup types (for example full, differential or log for a
 * database), one radio button each, labelled with the type's text; a type is named by its key.
 */
public class JBackupTypePanel extends JPanel implements UIConstants
{
	private final JIxdariaTextLabel titleLabel = new JIxdariaTextLabel();
	private final JPanel jTypesPanel = new JPanel(new GridLayout(0, 1, 0, 5));
	private final ArrayList<JIxdariaRadioButton> buttons = new ArrayList<JIxdariaRadioButton>();
	private NamePair[] backupTypes = new NamePair[0];

	public JBackupTypePanel(ComponentController parent)
	{
		super(new BorderLayout(0, 10));
		setOpaque(false);
		jTypesPanel.setOpaque(false);
		titleLabel.setText(UIResources.resources.getMessage("BACKUP_TYPE"));
		add(titleLabel, BorderLayout.NORTH);
		add(jTypesPanel, BorderLayout.CENTER);
	}

	/**
	 * Shows the set's backup types with the given one chosen; without it (or when the set does
	 * not offer it) the first type is chosen.
	 */
	public void load(BackupSet backupSet, String backupType)
	{
		jTypesPanel.removeAll();
		buttons.clear();
		NamePair[] types = null;
		try
		{
			types = backupSet != null ? backupSet.getBackupTypes() : null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		backupTypes = types != null ? types : new NamePair[0];
		ButtonGroup group = new ButtonGroup();
		for (int i = 0; i < backupTypes.length; i++)
		{
			JIxdariaRadioButton button = new JIxdariaRadioButton(backupTypes[i].getValue());
			button.setEnabled(isEnabled());
			group.add(button);
			buttons.add(button);
			jTypesPanel.add(button);
		}
		int index = backupType != null ? NamePair.findByName(backupTypes, backupType) : -1;
		if (index < 0 && buttons.size() > 0)
			index = 0;
		if (index >= 0)
			buttons.get(index).setSelected(true);
		revalidate();
		repaint();
	}

	/**
	 * The key of the chosen backup type, or null when there is none.
	 */
	public String getSelectedBackupType()
	{
		for (int i = 0; i < buttons.size(); i++)
		{
			if (buttons.get(i).isSelected())
				return backupTypes[i].getName();
		}
		return null;
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		for (JIxdariaRadioButton button : buttons)
			button.setEnabled(enabled);
	}
}
