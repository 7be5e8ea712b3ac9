/*
 * Advanced source popup for the Linux file panel. Its one added behaviour is that closing the
 * popup calls refreshSourceItem, so the panel's source item shows the choices made in the popup.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.Color;

class JBSetLnxFileBuSrcPanel$2 extends JBSetAdvancedBackupSourcePanel {
	private final JBSetLnxFileBuSrcPanel panel;

	JBSetLnxFileBuSrcPanel$2(JBSetLnxFileBuSrcPanel panel, ComponentController ctrl, Color color,
			BackupSet bs) throws Exception {
		super(ctrl, color, bs);
		this.panel = panel;
	}

	public void onPopupClosed() {
		panel.refreshSourceItem();
	}
}
