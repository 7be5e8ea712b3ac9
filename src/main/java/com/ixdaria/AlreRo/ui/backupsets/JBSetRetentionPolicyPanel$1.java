/*
 * Lifecycle listener that the retention panel adds to its advanced policy list. onStart opens a
 * popup item panel with no policy, and onStop opens one for the selected stored policy. Both
 * popups get the panel's controller, its event multicaster, the settings' policy list (created on
 * the backup set if missing) and the backup set ID.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.uicomponent.LifecycleListener;
import com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy;
import com.alrero.backup.ListItem;
import com.alrero.backup.RetentionPolicyItem;

final class JBSetRetentionPolicyPanel$1 extends LifecycleListener {
	private final JBSetRetentionPolicyPanel panel;

	JBSetRetentionPolicyPanel$1(JBSetRetentionPolicyPanel panel) {
		this.panel = panel;
	}

	@Override
	public final void onStart() {
		final JBSetRetentionPolicyItemPanel p = new JBSetRetentionPolicyItemPanel(
				JBSetRetentionPolicyPanel.getComponentController(panel), JBSetRetentionPolicyPanel.getEventMulticaster(panel),
				JBSetRetentionPolicyPanel
				.getSettings(panel).getAdvancedRetentionPolicies(),
				panel.backupSet.getID());
		p.showPopup();
	}

	@Override
	public final void onStop() {
		ListItem item = JBSetRetentionPolicyPanel.getPolicyList(panel).getSelectedItem();
		// A null selection, or an item that is not a retention policy entry, opens nothing.
		if (!(item instanceof RetentionPolicyItem)) {
			return;
		}
		AdvancedRetentionPolicy policy = ((RetentionPolicyItem) item).getPolicy();
		final JBSetRetentionPolicyItemPanel p = new JBSetRetentionPolicyPanel$1$1(this,
				JBSetRetentionPolicyPanel.getComponentController(panel), JBSetRetentionPolicyPanel.getEventMulticaster(panel),
				JBSetRetentionPolicyPanel.getSettings(panel).getAdvancedRetentionPolicies(), panel.backupSet.getID(),
				policy);
		p.showPopup();
	}

	/**
	 * Lets the nested item panel class reach the owning panel.
	 */
	static JBSetRetentionPolicyPanel getPanel(JBSetRetentionPolicyPanel$1 listener) {
		return listener.panel;
	}
}
