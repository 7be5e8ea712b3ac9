/*
 * Holds a four-level selection (item, parent, root and focus) and tells one listener about each
 * change. Setting a level cascades downward: setItem may recompute the parent through the host
 * browser, and setParentItem may recompute root and focus. Each step notifies the listener before
 * it descends. A cascade is skipped when the old and new values share the same datacenter, cluster
 * or host path, so the lower levels keep their values.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.VMHostBrowser;
import com.alrero.backup.VmLocationItem;

public final class SelectionModel
{
	private VmLocationItem item = null;
	private VmLocationItem parentItem = null;
	private VmLocationItem rootItem = null;
	private VmLocationItem focusItem = null;
	private SelectionListener listener = null;


	public SelectionModel(SelectionListener listener)
	{
		this.listener = listener;
	}


	public final VmLocationItem getItem()
	{
		return item;
	}


	public final VmLocationItem getParentItem()
	{
		return parentItem;
	}


	public final VmLocationItem getRootItem()
	{
		return rootItem;
	}


	public final VmLocationItem getFocusItem()
	{
		return focusItem;
	}


	public final void setItem(VmLocationItem item, VMHostBrowser host)
	{
		boolean setParentItem = true;

		// Only when both the old and the new item exist are their datacenter paths compared; host
		// is dereferenced here, so it must be non-null in that case.
		if (this.item != null && item != null)
		{
			VmLocationItem i1 = host.getDatacenterOf(this.item);
			VmLocationItem i2 = host.getDatacenterOf(item);

			if (i1 != null && i2 != null && i1.getPath().equals(i2.getPath()))
			{
				setParentItem = false;
			}
		}

		// The item is stored and reported before the parent is derived, so the listener sees the
		// item change first.
		this.item = item;

		if (listener != null)
		{
			listener.onItemChanged(this.item);
		}

		if (setParentItem)
		{
			VmLocationItem parentItem = null;

			// With no host the parent becomes null, and setParentItem then clears root and focus
			// as well, because a null parent skips the comparison.
			if (host != null)
			{
				parentItem = host.findValidHost(this.item);
			}

			setParentItem(parentItem, host);
		}
	}


	public final void setParentItem(VmLocationItem parentItem, VMHostBrowser host)
	{
		boolean setRootItem = true;
		boolean setFocusItem = true;

		// Root and focus are judged separately: the same cluster keeps the root, and the same host
		// keeps the focus. For example, moving between two hosts in one cluster keeps the root but
		// recomputes the focus.
		if (this.parentItem != null && parentItem != null)
		{
			VmLocationItem i1 = null;
			VmLocationItem i2 = null;

			// check root item
			i1 = host.getClusterOf(this.parentItem);
			i2 = host.getClusterOf(parentItem);

			if (i1 != null && i2 != null && i1.getPath().equals(i2.getPath()))
			{
				setRootItem = false;
			}

			// check focus item
			i1 = host.getHostOf(this.parentItem);
			i2 = host.getHostOf(parentItem);

			if (i1 != null && i2 != null && i1.getPath().equals(i2.getPath()))
			{
				setFocusItem = false;
			}
		}

		this.parentItem = parentItem;

		if (listener != null)
		{
			listener.onParentChanged(this.parentItem);
		}

		if (setRootItem)
		{
			VmLocationItem rootItem = null;

			if (host != null)
			{
				// The root is the valid pool found for the new parent, and the focus is its valid
				// datastore.
				rootItem = host.findValidPool(this.parentItem);
			}

			setRootItem(rootItem);
		}

		if (setFocusItem)
		{
			VmLocationItem focusItem = null;

			if (host != null)
			{
				focusItem = host.findValidDatastore(this.parentItem);
			}

			setFocusItem(focusItem);
		}
	}


	public final void setRootItem(VmLocationItem rootItem)
	{
		// When called directly, the root and focus setters only store and notify; nothing cascades
		// below them.
		this.rootItem = rootItem;

		if (listener != null)
		{
			listener.onRootChanged(this.rootItem);
		}
	}


	public final void setFocusItem(VmLocationItem focusItem)
	{
		this.focusItem = focusItem;

		if (listener != null)
		{
			listener.onFocusChanged(this.focusItem);
		}
	}
}
