/*
 * Export button that, on click, runs the panel's export routine directly on the thread delivering
 * the mouse event, using the panel held since construction.
 */
package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.afc.uicomponent.JIxdariaButton;

import java.awt.event.MouseEvent;

class JExportImportSettingsUtilityPanel$4 extends JIxdariaButton {
	private final JExportImportSettingsUtilityPanel panel;

	@Override
	public void onClick(final MouseEvent e)
	{
		JExportImportSettingsUtilityPanel.doExport(panel);
	}

	JExportImportSettingsUtilityPanel$4(final JExportImportSettingsUtilityPanel panel)
	{
		super();
		this.panel = panel;
	}
}
