package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;

/**
 * File restorer of Hyper-V backup sets: the wizard tells it apart by its type to offer the
 * alternate location step of Hyper-V.
 */
public class JMSVMRestorer extends JFileRestorer
{
	public JMSVMRestorer(ComponentController componentController, RestoreOption restoreOption)
	{
		super(componentController, restoreOption);
	}
}
