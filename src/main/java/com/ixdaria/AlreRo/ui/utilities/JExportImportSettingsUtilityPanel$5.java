/*
 * Import button that, on click, hands its held panel to the asynchronous import starter, so the
 * import runs on a new thread instead of the one delivering the click.
 */
package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.afc.uicomponent.JIxdariaButton;

import java.awt.event.MouseEvent;

class JExportImportSettingsUtilityPanel$5 extends JIxdariaButton {
	private final JExportImportSettingsUtilityPanel panel;

	@Override
	public void onClick(final MouseEvent e)
	{
		JExportImportSettingsUtilityPanel.runImportAsync(panel);
	}

	JExportImportSettingsUtilityPanel$5(final JExportImportSettingsUtilityPanel panel)
	{
		super();
		this.panel = panel;
	}
}
