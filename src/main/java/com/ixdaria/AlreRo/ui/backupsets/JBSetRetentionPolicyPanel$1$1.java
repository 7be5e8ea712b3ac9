/*
 * Item panel opened for an existing advanced retention policy; its onInit hook removes the policy
 * at the policy list's selected index from the owning retention panel, which it reaches through
 * the listener that created it.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy;
import com.alrero.backup.EventMulticaster;

import java.util.ArrayList;

class JBSetRetentionPolicyPanel$1$1 extends JBSetRetentionPolicyItemPanel {
	/**
	 * Listener that built this panel; used only to reach the retention panel.
	 */
	private final JBSetRetentionPolicyPanel$1 outer;

	JBSetRetentionPolicyPanel$1$1(JBSetRetentionPolicyPanel$1 listener, ComponentController controller,
			EventMulticaster eventMulticaster, ArrayList<AdvancedRetentionPolicy> policies, String backupSetId,
			AdvancedRetentionPolicy policy) {
		super(controller, eventMulticaster, policies, backupSetId, policy);

		this.outer = listener;
	}

	@Override
	public final void onInit() {
		JBSetRetentionPolicyPanel$1.getPanel(outer).removePolicy(JBSetRetentionPolicyPanel
				.getPolicyList(JBSetRetentionPolicyPanel$1.getPanel(outer)).getSelectedIndex());
	}
}
