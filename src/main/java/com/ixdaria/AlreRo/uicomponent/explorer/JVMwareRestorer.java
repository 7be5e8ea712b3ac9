package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;

import java.awt.BorderLayout;

/**
 * File restorer of VMware backup sets: the wizard tells it apart by its type to offer the
 * alternate location step of VMware.
 */
public class JVMwareRestorer extends JFileRestorer
{
	public JVMwareRestorer(ComponentController componentController, RestoreOption restoreOption)
	{
		super(componentController, restoreOption);
		jFolderPanel.remove(treeRestorer);
		treeRestorer = new JVMwareTreeRestorer(componentController, restoreOption);
		treeRestorer.setBorder(null);
		jFolderPanel.add(treeRestorer, BorderLayout.CENTER);
	}
}
