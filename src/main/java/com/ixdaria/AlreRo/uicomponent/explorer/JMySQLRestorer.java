package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;

import java.awt.BorderLayout;

/**
 * File restorer of MySQL backup sets: the wizard tells it apart by its type to offer the
 * alternate location step of MySQL.
 */
public class JMySQLRestorer extends JFileRestorer
{
	public JMySQLRestorer(ComponentController componentController, RestoreOption restoreOption)
	{
		super(componentController, restoreOption);
		jFolderPanel.remove(treeRestorer);
		treeRestorer = new JMySQLTreeRestorer(componentController, restoreOption);
		treeRestorer.setBorder(null);
		jFolderPanel.add(treeRestorer, BorderLayout.CENTER);
	}
}
