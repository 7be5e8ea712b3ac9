/*
 * Backup-source panel that hosts a JMSVMTreeExplorer inside a bordered panel. loadSourceContent
 * creates the explorer once a backup set is present and removes it when the set is cleared.
 * setControlsEnabled passes the enabled state on only while the explorer exists.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.explorer.JMSVMTreeExplorer;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetMSVMBuSrcPanel extends JBSetSourcePanel implements Keyed
{
	private JMSVMTreeExplorer vmExplorer = null;

	private JPanel jMSVMBuSrcPanel;

	public JBSetMSVMBuSrcPanel(ComponentController aParent)
	{
		super(aParent);
		try
		{
			jMSVMBuSrcPanel = new JPanel();

			jMSVMBuSrcPanel.setBorder(BorderFactory.createLineBorder(borderColor));
			jMSVMBuSrcPanel.setOpaque(false);
			jMSVMBuSrcPanel.setLayout(new BorderLayout());

			this.setSourceContent(jMSVMBuSrcPanel);

			setOptionsVisible(false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final String getKey()
	{
		return "BS_Source_MSHyper-V.html";
	}

	@Override
	protected final void setControlsEnabled(boolean isEnabled)
	{
		if (vmExplorer != null)
		{
			vmExplorer.setEnabled(isEnabled);
		}
	}

	@Override
	protected final String getSelectPrompt()
	{
		return UIResources.resources.getMessage("SELECT_VM_MSG");
	}

	/**
	 * With no backup set, the explorer is removed from the panel and dropped.
	 */
	protected final void loadSourceContent() throws Exception
	{
		if (backupSet == null)
		{
			if (vmExplorer != null)
			{
				jMSVMBuSrcPanel.remove(vmExplorer);
			}
			vmExplorer = null;
		}
		else
		{
			// An existing explorer is kept as it is, so a later call with another backup set does
			// not pass that set to it.
			if (vmExplorer == null)
			{
				vmExplorer = new JMSVMTreeExplorer(parentFrame);
				vmExplorer.setBackupSet(backupSet);
				jMSVMBuSrcPanel.add(vmExplorer, BorderLayout.CENTER);
			}
		}
	}
}
