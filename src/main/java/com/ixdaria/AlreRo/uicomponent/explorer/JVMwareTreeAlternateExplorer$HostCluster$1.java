/*
 * Supplies tooltip text for cluster and host nodes. getNodeLabel turns a node's validation status
 * into a localized message, and the base renderer's getTooltip shows that message. A null node, or
 * a status with no branch here, falls back to the base label, which is the empty string, so
 * getTooltip shows no tooltip for it.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.UIResources;
import com.alrero.backup.ValidationResult;
import com.alrero.backup.VmLocationItem;

/**
 * Cell renderer showing the validation messages of clusters and hosts.
 */
class JVMwareTreeAlternateExplorer$HostCluster$1 
	extends JVMwareTreeAlternateExplorer$JVMwareAlternateExplorerTreeCellRenderer
{
	/** The outer host cluster instance */
	private final JVMwareTreeAlternateExplorer$HostCluster cluster;
	
	JVMwareTreeAlternateExplorer$HostCluster$1(final JVMwareTreeAlternateExplorer$HostCluster c)
	{
		this.cluster = c;
	}
	
	/**
	 * Reads the status once and compares it by identity with the enum constants. Each branch looks
	 * up its message key and passes it through identity, which returns its argument unchanged.
	 */
	protected final String getNodeLabel(VmLocationItem node)
	{
		String label = null;
	
		if (node != null)
		{
			ValidationResult validation = node.getStatus();

			if (validation
				== ValidationResult.ClusterNoHost)
			{
				String message = UIResources.resources.getMessage(
							"VMWARE_CLUSTER_NO_HOST_MSG");
				UIResources.resources.getMessage("CLUSTER");
				label 
					= JVMwareTreeAlternateExplorer$HostCluster.identity(message);
			}
			else if (validation
				== ValidationResult.ClusterAllHostsNotSupport)
			{
				String message = UIResources.resources.getMessage(
							"VMWARE_CLUSTER_HOSTS_NOT_SUPPORT_VM_VIRTUAL_HW_VERSION_MSG");
				UIResources.resources.getMessage("CLUSTER");
				label 
					= JVMwareTreeAlternateExplorer$HostCluster.identity(message);
			}
			else if (validation
				== ValidationResult.HostNotSupport)
			{
				String message = UIResources.resources.getMessage(
							"VMWARE_HOST_NOT_SUPPORT_VM_VIRTUAL_HW_VERSION_MSG");
				UIResources.resources.getMessage("HOST");
				label 
					= JVMwareTreeAlternateExplorer$HostCluster.identity(message);
			}
			else if (validation
				== ValidationResult.NotAccessible)
			{
				String message = UIResources.resources.getMessage(
							"VMWARE_DEVICE_NOT_ACCESSIBLE_MSG");
				UIResources.resources.getMessage("HOST");
				label 
					= JVMwareTreeAlternateExplorer$HostCluster.identity(message);
			}
		}

		// A status with no branch, or a message lookup that gives null or "", falls back to the
		// parent label. That label is "", which getTooltip turns into no tooltip.
		if (label == null || "".equals(label))
		{
			label = super.getNodeLabel(node);
		}

		return label;
	}
}
