/*
 * Shows the source choices for a Windows system backup set: disk partitions listed as tree nodes,
 * plus a checkbox for the "[-allCritical]" source entry. Edits go to backupSet3, a clone of the
 * inherited backupSet made in loadVolumes, and the checkbox listener adds or removes that entry in
 * the clone. save checks the clone and, when its source lists or settings differ from the
 * original, copies the selected and deselected lists back. The checkbox's shown state is read from
 * the original set, not the clone.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.explorer.FileExplorerTreeNode;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.MSWindowsSystemSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetHandler;
import com.alrero.backup.Keyed;
import com.alrero.backup.SetupStep;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;

/**
 * This panel is to display the backup source for MS Windows System backup set
 * 
 */
public class JBSetWinServer2008BuSrcPanel extends JBSetWinVolumeBuSrcPanel implements Keyed
{
	private JPanel jWinServer2008BuSrcPanel;
	private JIxdariaCheckBox includeAllCriticalCheckBox;
	private JPanel jAllCriticalPanel;
	/**
	 * Working copy edited by this panel; it stays null until loadVolumes runs with a backup set.
	 * selectFile uses it without a null check.
	 */
	private BackupSet backupSet3 = null;

	public JBSetWinServer2008BuSrcPanel(ComponentController main)
	{
		super(main);

		try
		{
			jbInit();
			setSourceContent(jWinServer2008BuSrcPanel);
			refreshTitle();
			// The listener is attached after this first update, so setting the initial state does
			// not write into the clone; later programmatic changes do fire it.
			updateAllCriticalCheckBox();

			includeAllCriticalCheckBox.addItemListener(new java.awt.event.ItemListener()
			{
				public void itemStateChanged(java.awt.event.ItemEvent e)
				{
					setAllCriticalSelected(e.getStateChange() == java.awt.event.ItemEvent.SELECTED);
				}
			});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void refreshTitle()
	{
		super.refreshTitle();

		if (includeAllCriticalCheckBox != null)
		{
			includeAllCriticalCheckBox.setText(UIResources.resources.getMessage("INCLUDE_ALL_CRITICAL_VOLUMES"));
		}
	}

	public final String getKey()
	{
		return "BS_Source_MSWinSystem.html";
	}

	private void updateAllCriticalCheckBox()
	{
		if (backupSet != null && includeAllCriticalCheckBox != null)
		{
			// Reads the original set, so after reloads the box shows the saved state rather than
			// unsaved edits in the clone.
			includeAllCriticalCheckBox.setSelected(backupSet.isSelected("[-allCritical]"));
		}
	}

	/**
	 * Does nothing without a clone; the contains check keeps the entry from being added twice, and
	 * deselecting removes one occurrence.
	 */
	private void setAllCriticalSelected(boolean bo)
	{
		if (backupSet3 != null)
		{
			ArrayList<String> selectedSources = backupSet3.getSelectedSourceList();

			if (bo)
			{
				if (!selectedSources.contains("[-allCritical]"))
				{
					selectedSources.add("[-allCritical]");
				}
			}
			else
			{
				selectedSources.remove("[-allCritical]");
			}
		}
	}

	protected final boolean selectFile(File f)
	{
		String fPath = f.getPath();

		// Only a path not yet selected is checked; an already selected path goes straight to
		// doUserSelect.
		if (!backupSet3.isSelected(fPath))
		{
			// --- check if the selected source path is the save path for system state ---
			AbstractApplicationSettings appSv = backupSet3.getApplicationSettings();
			// When the save path is null, there is no location to compare against and the check
			// is skipped.
			String systemStateSavePath = appSv instanceof MSWindowsSystemSettings ? ((MSWindowsSystemSettings) appSv).getBackupTarget() : null;
			// Plain prefix test: with a target of D:\SysBackup, selecting D:\SysBackup\data shows
			// the message and returns false without changing the selection.
			if (fPath != null && systemStateSavePath != null && fPath.startsWith(systemStateSavePath))
			{
				JBackupSetDetailsPanel.showMessage(parentFrame, 2, UIResources.resources.getMessage("BU_SOURCE_CANNOT_INCLUDE_STORING_SYSTEM_BACKUP_LOCATION_MSG"));
				return false;
			}
		}

		backupSet3.doUserSelect(f);
		return true;
	}

	protected final boolean showSection(String section)
	{
		// Hides the "[-allCritical]" entry from the source list, since the checkbox stands for it.
		if ("[-allCritical]".equals(section))
		{
			return false;
		}
		else
		{
			return true;
		}
	}

	protected final void loadVolumes()
	{
		File[] filesAll = null;

		// Each partition's toString becomes a File path, and the array is then narrowed by
		// SystemFileIcons.filterFiles.
		ArrayList drivelist = DiskUtil.listPartitions();
		File[] files = new File[drivelist.size()];
		for (int i = 0; i < drivelist.size(); i++)
		{
			files[i] = new File(drivelist.get(i).toString());
		}
		filesAll = files;
		File[] filesFilter = SystemFileIcons.filterFiles(filesAll, true);

		if (backupSet != null)
		{
			// re-clone when the backup set type or version changed
			if (backupSet3 == null || !StringUtil.isEqual(backupSet.getType(), backupSet3.getType()) || !StringUtil.isEqual(backupSet.getApplicationVersion(), backupSet3.getApplicationVersion()))
			{
				backupSet3 = backupSet.clone();
			}
		}
		else
		{
			backupSet3 = null;
		}

		ArrayList<Object> list = new ArrayList<Object>();
		if (filesFilter != null && filesFilter.length > 0)
		{
			for (int i = 0; i < filesFilter.length; i++)
			{
				Icon icon = SystemFileIcons.getRootIcon(filesFilter[i]);
				String name = SystemFileIcons.getDisplayName(filesFilter[i]);
				// Each node is bound to backupSet3, so ticks made in the table edit the clone, not
				// the original.
				FileExplorerTreeNode node = new FileExplorerTreeNode(filesFilter[i], backupSet3, icon, name, true, true, true, false);
				list.add(node);
			}
		}

		// Selected sources are merged into the partition rows before the table model receives
		// them.
		addSelectedSources(list);
		tableModel.setRows(list);
	}

	protected final void loadSourceContent()
	{
		super.loadSourceContent();

		updateAllCriticalCheckBox();
	}

	protected final void setControlsEnabled(boolean boo)
	{
		super.setControlsEnabled(boo);

		includeAllCriticalCheckBox.setEnabled(boo);
	}

	/**
	 * Returns false when either set is missing; a clone with no selected source throws the select
	 * prompt.
	 */
	public final boolean save()
	{
		try
		{
			if (backupSet == null || backupSet3 == null)
			{
				return false;
			}

			if (backupSet3.isNoSrcSelected())
			{
				throw new Exception(getSelectPrompt());
			}

			if (!BackupSetActions.isSameList(backupSet.getSelectedSourceList(), backupSet3.getSelectedSourceList()) || !BackupSetActions.isSameList(backupSet.getDeselectedSourceList(), backupSet3.getDeselectedSourceList()) || !backupSet.getApplicationSettings().equals(backupSet3.getApplicationSettings()))
			{
				// Before copying, a handler for the set type, if one exists, gets to show its
				// items for the leave-source step.
				BackupSetHandler handler = BackupSetHandler.createHandler(backupSet3);
				if (handler != null)
				{
					handler.showItems(parentFrame, BACKUP_SETS_SECTION_COLOR, SetupStep.LEAVE_BACKUP_SOURCE, backupSet3);
				}

				// Fresh lists are copied so the original does not share list objects with the
				// clone; the application settings themselves are compared but not copied.
				backupSet.setSelectedSourceList(new ArrayList<String>(backupSet3.getSelectedSourceList()));
				backupSet.setDeselectedSourceList(new ArrayList<String>(backupSet3.getDeselectedSourceList()));
			}
			return true;
		}
		catch(Exception ode)
		{
			// Checked exceptions, such as the select prompt, are passed to the caller unwrapped.
			throw JBSetWinServer2008BuSrcPanel.<RuntimeException>rethrow(ode);
		}
	}

	private void jbInit()
	{
		jWinServer2008BuSrcPanel = new JPanel();
		jAllCriticalPanel = new JPanel();
		includeAllCriticalCheckBox = new JIxdariaCheckBox();

		// jWinServer2008BuSrcPanel
		jWinServer2008BuSrcPanel.setOpaque(false);
		jWinServer2008BuSrcPanel.setLayout(new BorderLayout());

		// jAllCriticalPanel
		jAllCriticalPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jAllCriticalPanel.setOpaque(false);
		jAllCriticalPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

		// includeAllCriticalCheckBox
		includeAllCriticalCheckBox.setText("Include all critical volumes");
		jAllCriticalPanel.add(includeAllCriticalCheckBox);

		jWinServer2008BuSrcPanel.add(jAllCriticalPanel, BorderLayout.SOUTH);

		// The inherited scrollPane2 fills the center, with the critical-volumes checkbox row
		// beneath it.
		jWinServer2008BuSrcPanel.add(scrollPane2, BorderLayout.CENTER);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The erased cast throws the original exception object unchanged; the return type exists
		// only so callers can write throw.
		throw (T) thrown;
	}
}
