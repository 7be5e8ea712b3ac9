/*
 * Action listener for the Simple radio button; it forwards to the panel, which shows the section
 * that matches the radio selection.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class JBSetRetentionPolicyPanel$3 implements ActionListener {
	private final JBSetRetentionPolicyPanel panel;

	JBSetRetentionPolicyPanel$3(JBSetRetentionPolicyPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		JBSetRetentionPolicyPanel.simpleRadio_actionPerformed(panel, e);
	}
}
