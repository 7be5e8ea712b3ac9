/*
 * Action listener for the Advanced radio button; it forwards to the panel, which shows only the
 * advanced policy section while this button is selected.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JBSetRetentionPolicyPanel$4 implements ActionListener {
	private final JBSetRetentionPolicyPanel panel;

	JBSetRetentionPolicyPanel$4(JBSetRetentionPolicyPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JBSetRetentionPolicyPanel.advancedRadio_actionPerformed(panel, e);
	}
}
