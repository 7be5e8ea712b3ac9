/*
 * Shows the system state source page. A bordered empty panel becomes the base class content
 * outside the scroll pane, and loadSourceContent later puts a JSystemStateTreeExplorer, bound to
 * the current set, inside it.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.explorer.JSystemStateTreeExplorer;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetSystemStateBuSrcPanel extends JBSetSourcePanel implements Keyed
{
	private JSystemStateTreeExplorer treeExplorer = null;
	
	private JPanel jSystemStateBuSrcPanel;
	
	public JBSetSystemStateBuSrcPanel(ComponentController parentFrame)
	{
		super(parentFrame);
		try
		{
			jbInit();
			setSourceContent(jSystemStateBuSrcPanel);
			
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
		return "BS_Source_MSWinSystemState.html";
	}

	protected final void loadSourceContent() throws Exception
	{
		// A null set removes and forgets the explorer, so the next load with a set builds a fresh
		// one.
		if (backupSet==null)
		{
			if (treeExplorer != null)
			{
				jSystemStateBuSrcPanel.remove(treeExplorer);
			}
			treeExplorer = null;
			return;
		}

		// The explorer is built only once. A later call with another set keeps the existing
		// explorer and the set it was first given.
		if (treeExplorer ==null)
		{
			treeExplorer = new JSystemStateTreeExplorer(parentFrame);
			treeExplorer.setBackupSet(backupSet);
			jSystemStateBuSrcPanel.add(treeExplorer, BorderLayout.CENTER);
		}
	}
	
	
	protected final void setControlsEnabled(boolean b)
	{
		// Before the first load there is no explorer, so the call does nothing.
		if (treeExplorer != null)
		{
			treeExplorer.setEnabled(b);
		}
	}
	
	private void jbInit()
	{
		jSystemStateBuSrcPanel = new JPanel();
		jSystemStateBuSrcPanel.setBorder(BorderFactory.createLineBorder(borderColor));
		jSystemStateBuSrcPanel.setOpaque(false);
		jSystemStateBuSrcPanel.setLayout(new BorderLayout());
	}

}
