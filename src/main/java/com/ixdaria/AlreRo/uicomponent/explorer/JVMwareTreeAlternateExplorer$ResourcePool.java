/*
 * Explorer whose tree lists resource pools. Unlike the host tree, the top level shows the pools of
 * the cluster that contains the root item, not the cluster node itself. Expanding a node lists its
 * own pools. populate sets only the target item as the selection model's root item and does not
 * pass the browser.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.alrero.backup.InventoryType;
import com.alrero.backup.VMHostBrowser;
import com.alrero.backup.VmLocationItem;

import java.util.ArrayList;

public class JVMwareTreeAlternateExplorer$ResourcePool 
	extends JVMwareTreeAlternateExplorer
{
	/* [constructors] */

	public JVMwareTreeAlternateExplorer$ResourcePool(ComponentController f, VMHostBrowser b, VmLocationItem root, 
			VmLocationItem t) throws Exception
	{
		super(f, b, root, t);
	}
	/* [methods] */

	protected final String getNodeType()
	{
		return InventoryType.ResourcePool.toString();
	}

	protected final VmLocationItem lookupItem(VmLocationItem root)
	{
		return this.dataSource != null
				? this.dataSource.getClusterOf(root)
				: null;
	}

	/**
	 * When no cluster is found, a single ResourcePool placeholder is shown. With no browser the
	 * result is null.
	 */
	protected final ArrayList<VmLocationItem> loadChildren(VmLocationItem root, Object parent)
	{
		ArrayList<VmLocationItem> children = null;

		if (this.dataSource != null)
		{
			if (parent instanceof VmLocationItem)
			{
				children = this.dataSource.listResourcePools((VmLocationItem)parent);
			}
			else
			{
				VmLocationItem pool = lookupItem(root);

				if (pool != null)
				{
					children = this.dataSource.listResourcePools(pool);
				}
				else
				{
					children = getDefaultItems();
				}
			}
		}

		return children;
	}

	public final void populate(SelectionModel result)
	{
		if (result != null)
		{
			result.setRootItem(this.targetItem);
		}
	}
}
