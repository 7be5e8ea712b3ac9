package com.ixdaria.AlreRo.ui.backup;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Options of a backup that is started by hand: the in-file delta type, whether the retention
 * policy runs afterwards, and the destinations to back up to (all of them checked at first).
 * Whether file permissions are backed up is the set's own setting (Backup Sets, Others).
 */
public class JBackupOptionPanel extends JPanel implements UIConstants
{
	private final ComponentController controller;
	private BackupSet backupSet = null;
	private final ArrayList<JIxdariaCheckBox> destinationBoxes = new ArrayList<JIxdariaCheckBox>();
	private final ArrayList<AbstractDestination> destinations = new ArrayList<AbstractDestination>();

	private JSectionTitleLabel titleLabel = new JSectionTitleLabel();
	private JIxdariaComboBox backupTypeCombo = new JIxdariaComboBox();
	private JIxdariaCheckBox retentionCheckBox = new JIxdariaCheckBox();
	private JPanel jDestinationPanel = new JPanel(new GridLayout(0, 1));

	public JBackupOptionPanel(ComponentController controller)
	{
		this.controller = controller;
		try
		{
			setOpaque(false);
			setLayout(new BorderLayout());
			titleLabel.setForeground(BACKUP_SECTION_COLOR);
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			titleLabel.setText(UIResources.resources.getMessage("CHOOSE_YOUR_BACKUP_OPTIONS"));
			add(titleLabel, BorderLayout.NORTH);

			backupTypeCombo.setModel(new DefaultComboBoxModel(new NamePair[]
			{
				new NamePair("I", UIResources.resources.getMessage("INCREMENTAL")),
				new NamePair("D", UIResources.resources.getMessage("DIFFERENTIAL")),
				new NamePair("F", UIResources.resources.getMessage("FULL"))
			}));
			retentionCheckBox.setText(UIResources.resources.getMessage("RUN_RETENTION_POLICY_AFTER_BACKUP"));
			jDestinationPanel.setOpaque(false);

			JFixedWidthPanel form = new JFixedWidthPanel();
			form.setLayout(new GridLayout(0, 1, 0, 6));
			form.setBorder(BorderFactory.createEmptyBorder(40, 0, 20, 0));
			form.add(new JIxdariaTextLabel(UIResources.resources.getMessage("BACKUP_TYPE"), null));
			form.add(backupTypeCombo);
			form.add(retentionCheckBox);
			form.add(new JIxdariaTextLabel(UIResources.resources.getMessage("DESTINATION"), null));
			form.add(jDestinationPanel);
			add(form, BorderLayout.CENTER);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Lists the destinations of the backup set, each checked.
	 */
	public final void setBackupSet(BackupSet backupSet)
	{
		this.backupSet = backupSet;
		destinationBoxes.clear();
		destinations.clear();
		jDestinationPanel.removeAll();
		DestinationSettings ds = (backupSet != null ? backupSet.getDestinationSettings() : null);
		if (ds != null && ds.getDestinations() != null)
		{
			for (AbstractDestination d : ds.getDestinations())
			{
				JIxdariaCheckBox box = new JIxdariaCheckBox(d.getName());
				box.setSelected(true);
				destinationBoxes.add(box);
				destinations.add(d);
				jDestinationPanel.add(box);
			}
		}
		jDestinationPanel.revalidate();
	}

	/**
	 * The set's first backup type (as RunBackupSet takes a set's only type), "" for a file set.
	 */
	public final String getBackupType()
	{
		NamePair[] types = (backupSet != null ? backupSet.getBackupTypes() : null);
		return (types != null && types.length > 0 ? types[0].getName() : "");
	}

	/**
	 * The in-file delta type: "I", "D" or "F".
	 */
	public final String getMode()
	{
		Object type = backupTypeCombo.getSelectedItem();
		return (type instanceof NamePair ? ((NamePair) type).getName() : "");
	}

	/**
	 * Whether the retention policy is to run after the backup.
	 */
	public final boolean getSettings()
	{
		return retentionCheckBox.isSelected();
	}

	public final ArrayList<DestinationListItem> getDestinations()
	{
		ArrayList<DestinationListItem> items = new ArrayList<DestinationListItem>();
		for (int i = 0; i < destinationBoxes.size(); i++)
		{
			if (destinationBoxes.get(i).isSelected())
			{
				items.add(new DestinationListItem(destinations.get(i)));
			}
		}
		return items;
	}
}
