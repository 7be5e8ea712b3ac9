/*
 * Listener on the retention panel's event multicaster. A changed value that is an advanced
 * retention policy is appended to the list and stored in the backup set's settings, and a start
 * event clears the list selection.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy;
import com.alrero.backup.ListenerAdapter;
import com.alrero.backup.ValueChangedEvent;

final class JBSetRetentionPolicyPanel$2 extends ListenerAdapter {
	private final JBSetRetentionPolicyPanel panel;

	JBSetRetentionPolicyPanel$2(JBSetRetentionPolicyPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onValueChanged(ValueChangedEvent event) {
		Object v = event.getValue();
		if (!(v instanceof AdvancedRetentionPolicy)) {
			return;
		}
		JBSetRetentionPolicyPanel.addStoredPolicy(panel, (AdvancedRetentionPolicy) v, true);
	}

	@Override
	public final void onStarted() {
		JBSetRetentionPolicyPanel.getPolicyList(panel).clearSelection();
	}
}
