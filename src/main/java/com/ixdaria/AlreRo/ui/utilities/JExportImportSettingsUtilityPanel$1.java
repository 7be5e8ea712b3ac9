/*
 * Thread that, once started, runs the panel's import routine for the panel it was given at
 * construction.
 */
package com.ixdaria.AlreRo.ui.utilities;

final class JExportImportSettingsUtilityPanel$1 extends Thread {
	private final JExportImportSettingsUtilityPanel panel;

	public final void run() {
		JExportImportSettingsUtilityPanel.doImport( panel );
	}

	JExportImportSettingsUtilityPanel$1(final JExportImportSettingsUtilityPanel panel) {
		super();
		this.panel = panel;
	}
}
