/*
 * Worker thread started for each click on the advanced link. It shows the running panel, opens the
 * advanced source popup and passes any exception's message to JBackupSetDetailsPanel.showMessage.
 */
package com.ixdaria.AlreRo.ui.backupsets;

final class JBSetLnxFileBuSrcPanel$1 extends Thread {
	private final JBSetLnxFileBuSrcPanel panel;

	JBSetLnxFileBuSrcPanel$1(JBSetLnxFileBuSrcPanel panel) {
		super();
		this.panel = panel;
	}

	public void run() {
		JBSetLnxFileBuSrcPanel.getRunningPanel(panel).showWait();
		try {
			JBSetLnxFileBuSrcPanel.runAdvancedSelection(panel);
		} catch (Exception e) {
			JBackupSetDetailsPanel.showMessage(panel.parentFrame, 0, e.getMessage());
		} finally {
			// Runs in finally, so the running panel is hidden even when opening the popup throws.
			JBSetLnxFileBuSrcPanel.getRunningPanel(panel).hideMask();
		}
	}
}
