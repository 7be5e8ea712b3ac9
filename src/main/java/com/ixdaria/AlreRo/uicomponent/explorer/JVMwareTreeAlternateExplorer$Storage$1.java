/*
 * Supplies tooltip text for datastore-tree nodes. HostNotSupport and NotAccessible statuses map to
 * localized messages, and every other status falls back to the parent label "", which gives no
 * tooltip.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.UIResources;
import com.alrero.backup.ValidationResult;
import com.alrero.backup.VmLocationItem;

class JVMwareTreeAlternateExplorer$Storage$1 
	extends JVMwareTreeAlternateExplorer$JVMwareAlternateExplorerTreeCellRenderer
{
	/** The outer storage instance */
	private final JVMwareTreeAlternateExplorer$Storage storage;
	
	JVMwareTreeAlternateExplorer$Storage$1(final JVMwareTreeAlternateExplorer$Storage s)
	{
		this.storage = s;
	}
	
	/**
	 * Compares the node's status by identity with the two handled constants. Each branch passes
	 * its message through identity unchanged.
	 */
	protected final String getNodeLabel(VmLocationItem node)
	{
		String label = null;

		if (node != null)
		{
			ValidationResult validation = node.getStatus();

			if (validation
				== ValidationResult.HostNotSupport)
			{
				// The node's child hosts are read before the host message is built; the
				// NotAccessible case does not do this.
				node.getChildren();
				String message = UIResources.resources.getMessage(
							"VMWARE_HOST_NOT_SUPPORT_VM_VIRTUAL_HW_VERSION_MSG");
				UIResources.resources.getMessage("HOST");
				label 
					= JVMwareTreeAlternateExplorer$Storage.identity(message);
			}
			else if (validation
				== ValidationResult.NotAccessible)
			{
				String message = UIResources.resources.getMessage(
								"VMWARE_DEVICE_NOT_ACCESSIBLE_MSG");
				UIResources.resources.getMessage("STORAGE");
				label 
					= JVMwareTreeAlternateExplorer$Storage.identity(message);
			}
		}

		// A null or "" message also falls back to the parent label, so the caller receives ""
		// rather than null.
		if (label == null || "".equals(label))
		{
			label = super.getNodeLabel(node);
		}

		return label;
	}
}
