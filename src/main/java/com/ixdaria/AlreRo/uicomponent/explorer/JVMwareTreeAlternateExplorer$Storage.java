/*
 * Explorer whose tree lists datastores. The top level shows the datastores of the host that
 * contains the root item, and expanding a node lists that node's datastores. It installs the
 * datastore status-message renderer. populate makes the target item the selection model's focus
 * item.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.alrero.backup.InventoryType;
import com.alrero.backup.VMHostBrowser;
import com.alrero.backup.VmLocationItem;

import java.util.ArrayList;

public class JVMwareTreeAlternateExplorer$Storage extends JVMwareTreeAlternateExplorer
{
	/* [constructors] */

	public JVMwareTreeAlternateExplorer$Storage(ComponentController f, VMHostBrowser b, VmLocationItem root, 
			VmLocationItem t) throws Exception
	{
		super(f, b, root, t);
	}
	/* [methods] */
	
	protected final JVMwareTreeAlternateExplorer$JVMwareAlternateExplorerTreeCellRenderer createCellRenderer()
	{
		return new JVMwareTreeAlternateExplorer$Storage$1(this);
	}

	protected final String getNodeType()
	{
		return InventoryType.Datastore.toString();
	}

	protected final VmLocationItem lookupItem(VmLocationItem root)
	{
		return this.dataSource != null
				? this.dataSource.getHostOf(root)
				: null;
	}

	/**
	 * When no host is found, a single Datastore placeholder is shown. With no browser the result
	 * is null.
	 */
	protected final ArrayList<VmLocationItem> loadChildren(VmLocationItem root, Object parent)
	{
		ArrayList<VmLocationItem> children = null;

		if (this.dataSource != null)
		{
			if (parent instanceof VmLocationItem)
			{
				children = this.dataSource.listDatastores((VmLocationItem)parent);
			}
			else
			{
				VmLocationItem store = lookupItem(root);

				if (store != null)
				{
					children = this.dataSource.listDatastores(store);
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
			result.setFocusItem(this.targetItem);
		}
	}
}
