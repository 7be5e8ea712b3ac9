package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;

import java.awt.BorderLayout;

/**
 * File restorer of Microsoft SQL Server backup sets: the wizard tells it apart by its type to offer the
 * alternate location step of Microsoft SQL Server.
 */
public class JMSSQLVSSRestorer extends JFileRestorer
{
	public JMSSQLVSSRestorer(ComponentController componentController, RestoreOption restoreOption)
	{
		super(componentController, restoreOption);

		// The default tree restorer is swapped for the SQL one, and the file table is wired to the
		// new tree.
		jFolderPanel.remove(treeRestorer);
		treeRestorer = new JMSSQLVSSTreeRestorer(componentController, restoreOption);
		treeRestorer.setBorder(null);
		jFolderPanel.add(treeRestorer, BorderLayout.CENTER);
		treeRestorer.setFileTable(fileTable);
	}
}
