package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;

/**
 * File restorer of Microsoft SQL Server backup sets: the wizard tells it apart by its type to offer the
 * alternate location step of Microsoft SQL Server.
 */
public class JMSSQLVSSRestorer extends JFileRestorer
{
	public JMSSQLVSSRestorer(ComponentController componentController, RestoreOption restoreOption)
	{
		super(componentController, restoreOption);
	}
}
