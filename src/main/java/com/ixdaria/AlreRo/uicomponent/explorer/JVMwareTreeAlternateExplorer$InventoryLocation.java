/*
 * Explorer over the browser's general folder tree. The top level is the browser's root item,
 * whatever root was given, and expanding a node lists its folder children. populate passes the
 * target item and the browser to the selection model as the item.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.alrero.backup.InventoryType;
import com.alrero.backup.VMHostBrowser;
import com.alrero.backup.VmLocationItem;

import java.util.ArrayList;

public class JVMwareTreeAlternateExplorer$InventoryLocation 
	extends JVMwareTreeAlternateExplorer
{
	/* [constructors] */

	public JVMwareTreeAlternateExplorer$InventoryLocation(ComponentController f, VMHostBrowser b, VmLocationItem root, VmLocationItem t) throws Exception
	{
		// The root argument is not passed on and the base gets null; lookupItem reads the
		// browser's root item instead.
		super(f, b, null, t);
	}
	/* [methods] */

	protected final String getNodeType()
	{
		return InventoryType.GeneralFolder.toString();
	}

	protected final VmLocationItem lookupItem(VmLocationItem root)
	{
		return this.dataSource != null 
				? this.dataSource.getRootItem() 
				: null;
	}

	/**
	 * Without a browser this returns null. A top level with no root item shows a single
	 * placeholder of type GeneralFolder.
	 */
	protected final ArrayList<VmLocationItem> loadChildren(VmLocationItem root, Object parent)
	{
		ArrayList<VmLocationItem> children = null;

		if (this.dataSource != null)
		{
			if (parent instanceof VmLocationItem)
			{
				children = this.dataSource.listFolderChildren((VmLocationItem)parent);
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

	public final void populate(SelectionModel result)
	{
		if (result != null)
		{
			result.setItem(this.targetItem, this.dataSource);
		}
	}
}
