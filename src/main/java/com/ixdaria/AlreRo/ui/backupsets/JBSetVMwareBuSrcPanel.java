/*
 * Shows the VMware source page. loadSourceContent gets a VmConnector from the set's backup file
 * index and builds a JVMwareTreeExplorer over its VM, bound to savedSet, a clone of the backup
 * set, so selections are made on the clone. save checks that the clone has a source selected. If
 * the clone's selected or deselected lists differ from the set's, save runs the clone's
 * BackupSetHandler and then copies both lists into the backup set.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.explorer.JVMwareTreeExplorer;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.QuotaException;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.BackupSetHandler;
import com.alrero.backup.Keyed;
import com.alrero.backup.SetupStep;
import com.alrero.backup.VmConnector;
import com.alrero.backup.VmConstants;
import com.alrero.backup.VmUtil;

import java.awt.BorderLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import lombok.SneakyThrows;

public class JBSetVMwareBuSrcPanel extends JBSetSourcePanel implements Keyed, VmConstants
{
	/**
	 * Read once when the class loads; "true" in any letter case turns it on.
	 */
	private static final boolean debugMode = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.component.panel.JVMwareBuSrcPanel.debug"));
	
	// keep this to refer to latest changed for saving later
	private BackupSet savedSet = null; 
	
	/**
	 * Kept from the last load so that save can pass it to the handler.
	 */
	private VmConnector vmwareManager = null;
	private JVMwareTreeExplorer treeExplorer = null;
	
	private JPanel jVMwareBuSrcPanel;

	
	public JBSetVMwareBuSrcPanel(ComponentController parentFrame)
	{
		super(parentFrame);
		try
		{
			jbInit();
			setSourceContent(jVMwareBuSrcPanel);
			
			// show the content without the scroll pane
			showScrollable(false);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	public final String getKey()
	{
		return "BS_Source_VMware.html";
	}

	@Override
	protected final String getSelectPrompt()
	{
		// The wording depends on VmUtil.isVmwareBackup for the current set.
		return VmUtil.isVmwareBackup(backupSet) ? UIResources.resources.getMessage("SELECT_VM_ITEM_MSG") : UIResources.resources.getMessage("SELECT_VM_MSG");
	}

	protected final void loadSourceContent() throws Exception
	{
		if (backupSet==null)
		{	
			// A null set clears the connector, the explorer and the clone, so the next load
			// rebuilds all three.
			vmwareManager = null;
			if (treeExplorer != null)
			{
				jVMwareBuSrcPanel.remove(treeExplorer);
			}
			treeExplorer = null;
			savedSet = null;
			return;
		}
			
		if (treeExplorer ==null)
		{
			BackupFileIndex bfi = AppResources.getBackupFileIndex(backupSet);
			// Anything other than a VmConnector aborts the load, and runWithProgress then shows
			// this message.
			if (bfi instanceof VmConnector)
			{
				vmwareManager = (VmConnector)bfi;
			}
			else
			{
				vmwareManager = null;
				throw new Exception("Fail to get VMware manager");
			}
			
			treeExplorer = new JVMwareTreeExplorer(parentFrame, vmwareManager.getVm());
			
			// savedSet is cloned only when it is null, so a reload keeps selections made on the
			// earlier clone.
			if (savedSet == null || !StringUtil.isEqual(savedSet.getType(), savedSet.getType()) || !StringUtil.isEqual(savedSet.getApplicationVersion(), savedSet.getApplicationVersion()))
				savedSet = backupSet.clone();
			treeExplorer.setBackupSet(savedSet);
			jVMwareBuSrcPanel.add(treeExplorer, BorderLayout.CENTER);
		}
		
	}
	
	
	protected final void setControlsEnabled(boolean b)
	{
		if (treeExplorer != null)
		{
			treeExplorer.setEnabled(b);
		}
	}
	
	@SneakyThrows
	public final boolean save()
	{		
		try
		{
			// No set or no loaded clone returns false; an empty selection on the clone throws with
			// the prompt above.
			if (backupSet == null || savedSet == null)
				return false;
			
			if (savedSet.isNoSrcSelected())
			{
				throw new Exception(getSelectPrompt());
			}
			
			if (!BackupSetActions.areListsEqual(backupSet.getSelectedSourceList(), savedSet.getSelectedSourceList()) || !BackupSetActions.areListsEqual(backupSet.getDeselectedSourceList(), savedSet.getDeselectedSourceList()))
			{
				try
				{
					// The handler runs before the lists are copied. A QuotaException is rethrown,
					// while any other exception skips the copy and save still returns true.
					BackupSetHandler handler = BackupSetHandler.createHandler(savedSet);
					if (handler != null)
					{
						handler.showItems(parentFrame, BACKUP_SETS_SECTION_COLOR, SetupStep.LEAVE_BACKUP_SOURCE, vmwareManager);
					}
					
					// New lists are made so that backupSet does not share list objects with the
					// clone.
					backupSet.setSelectedSourceList(new ArrayList<>(savedSet.getSelectedSourceList()));
					backupSet.setDeselectedSourceList(new ArrayList<>(savedSet.getDeselectedSourceList()));
				}
				catch(Exception e)
				{
					if (e instanceof QuotaException)
					{
						throw e;
					}
				}
			}
			return true;
		}
		catch (Throwable t)
		{
			throw t;
		}
	}
	
	private void jbInit()
	{
		jVMwareBuSrcPanel = new JPanel();
		// borderColor is inherited; the border frames the explorer that is added later.
		jVMwareBuSrcPanel.setBorder(BorderFactory.createLineBorder(borderColor));
		jVMwareBuSrcPanel.setOpaque(false);
		jVMwareBuSrcPanel.setLayout(new BorderLayout());
	}
}
