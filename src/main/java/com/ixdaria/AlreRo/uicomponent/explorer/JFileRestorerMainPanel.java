package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.EventListener;

import javax.swing.JPanel;

/**
 * Title, the choice of which files to show (all files or the files as of a backup job) and the
 * file restorer of the backup set's type.
 */
public class JFileRestorerMainPanel extends JPanel implements UIConstants
{
	private ComponentController componentController;
	private RestoreOption restoreOption;
	private MAPIExMessageBackupManager manager;
	private JFileRestorer fileRestorer = null;
	private EventListener explorerListener = null;
	private NamePair[] options = new NamePair[0];
	private boolean checkable = false;
	private String selectedOption = null;
	// set while the panel itself selects an option in the list
	private boolean showingOption = false;

	private JSectionTitleLabel titleLabel = new JSectionTitleLabel();
	private JIxdariaComboBox optionCombo = new JIxdariaComboBox();

	public JFileRestorerMainPanel(ComponentController componentController, RestoreOption restoreOption, MAPIExMessageBackupManager manager)
	{
		this.componentController = componentController;
		this.restoreOption = restoreOption;
		this.manager = manager;
		setOpaque(false);
		setLayout(new BorderLayout(0, 10));
		JPanel north = new JPanel(new BorderLayout());
		north.setOpaque(false);
		north.add(titleLabel, BorderLayout.NORTH);
		north.add(optionCombo, BorderLayout.SOUTH);
		optionCombo.setVisible(false);
		optionCombo.addActionListener(new java.awt.event.ActionListener()
		{
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				Object option = optionCombo.getSelectedItem();
				if (option instanceof NamePair)
				{
					// the user's choice goes to the listener, whose screen shows the option chosen
					if (!showingOption && explorerListener instanceof TreeTextEventAdapter)
						((TreeTextEventAdapter) explorerListener).onText(((NamePair) option).getName());
					else
						applyOption(((NamePair) option).getName());
				}
			}
		});
		add(north, BorderLayout.NORTH);
		if (restoreOption != null)
		{
			initialize();
		}
	}

	/**
	 * Creates the file restorer of the backup set's type, once.
	 */
	public final void initialize()
	{
		if (fileRestorer != null || restoreOption == null)
		{
			return;
		}
		BackupSet backupSet = restoreOption.getBackupSet();
		String type = (backupSet != null ? backupSet.getType() : "");
		if ("Oracle Database Server".equals(type))
		{
			try
			{
				fileRestorer = new JOracleRestorer(componentController, restoreOption);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e.getMessage(), e);
			}
		}
		else if ("Lotus Domino".equals(type) || "Lotus Notes".equals(type))
			fileRestorer = new JLotusRestorer(componentController, restoreOption);
		else if ("Microsoft Exchange Server".equals(type))
			fileRestorer = new JMSExchangeVSSRestorer(componentController, restoreOption);
		else if ("Microsoft SQL Server".equals(type))
			fileRestorer = new JMSSQLVSSRestorer(componentController, restoreOption);
		else if ("MySQL".equals(type))
			fileRestorer = new JMySQLRestorer(componentController, restoreOption);
		else if ("VMware Virtualization".equals(type))
			fileRestorer = new JVMwareRestorer(componentController, restoreOption);
		else if ("Microsoft Windows Virtualization".equals(type))
			fileRestorer = new JMSVMRestorer(componentController, restoreOption);
		else if ("ShadowProtect Bare Metal".equals(type))
			fileRestorer = new JShadowProtectRestorer(componentController, restoreOption);
		else if ("Microsoft Windows System Backup".equals(type))
			fileRestorer = new JWinServer2008Restorer(componentController, restoreOption);
		else
			fileRestorer = new JFileRestorer(componentController, restoreOption);
		setExplorerListener(explorerListener);
		fileRestorer.initView();
		add(fileRestorer, BorderLayout.CENTER);
	}

	public final JFileRestorer getFileRestorer()
	{
		return fileRestorer;
	}

	public final void setTitle(String title)
	{
		titleLabel.setText(title);
	}

	public final void setSectionColor(Color color)
	{
		titleLabel.setForeground(color);
		if (fileRestorer != null)
		{
			fileRestorer.setSectionColor(color);
		}
	}

	/**
	 * The listener hears of the option the user chooses and of the restorer's ticks.
	 */
	public final void setExplorerListener(EventListener listener)
	{
		this.explorerListener = listener;
		if (fileRestorer != null && listener != null)
		{
			fileRestorer.listener = listener;
			fileRestorer.treeRestorer.addListener(listener);
		}
	}

	/**
	 * The choices of which files to show; the first is selected. They take the place of the
	 * restorer's show-all box.
	 */
	public final void setOptions(NamePair[] options)
	{
		this.options = (options != null ? options : new NamePair[0]);
		showingOption = true;
		try
		{
			optionCombo.removeAllItems();
			for (NamePair option : this.options)
			{
				optionCombo.addItem(option);
			}
		}
		finally
		{
			showingOption = false;
		}
		optionCombo.setVisible(this.options.length > 0);
		if (fileRestorer != null)
		{
			fileRestorer.checkBox.setVisible(this.options.length == 0);
		}
	}

	public final void setCheckable(boolean checkable)
	{
		this.checkable = checkable;
		fileTableEnabled();
	}

	private void fileTableEnabled()
	{
		if (fileRestorer != null)
		{
			fileRestorer.setRestoreEnabled(checkable);
		}
	}

	/**
	 * Shows the files of the option named (by its name or shown text) and selects it in the list.
	 */
	public final void showOption(String option)
	{
		for (NamePair pair : options)
		{
			if (pair.getName().equals(option) || pair.getValue().equals(option))
			{
				showingOption = true;
				try
				{
					optionCombo.setSelectedItem(pair);
				}
				finally
				{
					showingOption = false;
				}
				return;
			}
		}
		applyOption(option);
	}

	/**
	 * Shows the files of the option; an empty option shows those of the option chosen before.
	 */
	public final void applyOption(String option)
	{
		if (!"".equals(option))
		{
			this.selectedOption = option;
		}
		option = selectedOption;
		// "ALL_FILES" lists every version (no backup job), "PIT_JOB" the files as of the latest job
		if (restoreOption != null && ("ALL_FILES".equals(option) || "PIT_JOB".equals(option)))
		{
			restoreOption.getRestoreSet().setBackupJob("ALL_FILES".equals(option) ? "" : "Current");
		}
		if (fileRestorer != null)
		{
			fileRestorer.refresh();
		}
	}

	public final String getSelectedOption()
	{
		return selectedOption;
	}

	/**
	 * The user's filter on the files shown, null where none is set.
	 */
	public final SimpleUserProfile getFilterOption()
	{
		return (fileRestorer != null ? fileRestorer.getUserProfile() : null);
	}

	public final void clearSelection()
	{
		if (fileRestorer != null && fileRestorer.getRestoreSet() != null && fileRestorer.getRestoreSet().getSelectedSrc() != null)
		{
			fileRestorer.getRestoreSet().getSelectedSrc().clear();
		}
	}

	public final void refreshTree()
	{
		if (fileRestorer != null)
		{
			fileRestorer.reloadTree();
		}
	}
}
