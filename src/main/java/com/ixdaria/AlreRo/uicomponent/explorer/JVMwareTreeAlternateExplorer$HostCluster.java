/*
 * Explorer whose tree lists hosts. Its top level is the one datacenter that contains the root
 * item, and expanding a node asks the browser for that node's host children. It installs the
 * status-message renderer for cluster and host nodes. populate hands the target item and the
 * browser to the selection model as the parent item.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.alrero.backup.InventoryType;
import com.alrero.backup.VMHostBrowser;
import com.alrero.backup.VmLocationItem;

import java.util.ArrayList;

public class JVMwareTreeAlternateExplorer$HostCluster extends JVMwareTreeAlternateExplorer
{
	/* [constructors] */

	public JVMwareTreeAlternateExplorer$HostCluster(ComponentController f, VMHostBrowser b, VmLocationItem root, VmLocationItem t) 
			throws Exception
	{
		super(f, b, root, t);
	}
	/* [methods] */

	protected final JVMwareTreeAlternateExplorer$JVMwareAlternateExplorerTreeCellRenderer createCellRenderer()
	{
		return new JVMwareTreeAlternateExplorer$HostCluster$1(this);
	}
	
	protected final String getNodeType()
	{
		return InventoryType.Cluster.toString();
	}

	protected final VmLocationItem lookupItem(VmLocationItem root)
	{
		return this.dataSource != null
				? this.dataSource.getDatacenterOf(root)
				: null;
	}

	/**
	 * A parent that is not a VmLocationItem means the top level. That level shows one datacenter
	 * node, or a single placeholder of this explorer's node type when no datacenter is found. With
	 * no browser the result is null.
	 */
	protected final ArrayList<VmLocationItem> loadChildren(VmLocationItem root, Object parent)
	{
		ArrayList<VmLocationItem> children = null;

		if (this.dataSource != null)
		{
			if (parent instanceof VmLocationItem)
			{
				children = this.dataSource.listHostChildren((VmLocationItem)parent);
			}
			else
			{
				VmLocationItem node = lookupItem(root);

				if (node != null)
				{
					children = new ArrayList<VmLocationItem>();
					children.add(node);
				}
				else
				{
					children = getDefaultItems();
				}
			}
		}

		return children;
	}

	/**
	 * Does nothing when result is null.
	 */
	public final void populate(SelectionModel result)
	{
		if (result != null)
		{
			result.setParentItem(this.targetItem, this.dataSource);
		}
	}
}
