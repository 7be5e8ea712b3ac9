package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.alrero.backup.VMHostBrowser;
import com.alrero.backup.VmConstants;
import com.alrero.backup.VmLocationItem;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import com.alrero.backup.InventoryType;

/**
 * <b>JVMwareTreeAlternateExplorer</b> is the abstract base class for populating <b>JTree</b> VMware inventory models
 * used to pick a location for an alternate restore.
 */
public abstract class JVMwareTreeAlternateExplorer extends JTreeExplorer implements VmConstants
{
	/* [instance fields] */

	/** The VM host browser used to retrieve data for nodes */
	protected VMHostBrowser dataSource = null;
	/** The virtual inventory root location. */
	private VmLocationItem rootItem = null;
	/** The target restore location. */
	protected VmLocationItem targetItem = null;
	/* [constructors] */

	/**
	 * Instantiates the explorer from a VM host browser, a root location and a target restore location.
	 */
	public JVMwareTreeAlternateExplorer(ComponentController f, VMHostBrowser b,
			VmLocationItem root, VmLocationItem t) throws Exception
	{
		// The tree and renderer are set up before rootItem is assigned, so createCellRenderer and
		// any overrides run while rootItem is still null.
		super(f);
		this.dataSource = b;
		this.targetItem = t;
		try
		{
			{
			jExplorerTree.setRootVisible(false);
			
			jExplorerTree.setCellRenderer(createCellRenderer());
			setBorder(BorderFactory.createLineBorder(new Color(204, 204, 204)));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// rootItem must be set before initTree, because building the root node calls
		// fetchChildren, which passes rootItem to loadChildren.
		this.targetItem = t;
		this.rootItem = root;
		loadTree();
	}
	/* [methods] */

	protected final ExplorerTreeNode createRootNode()
	{
		// The root is a hidden placeholder with an empty label; its children are loaded at once so
		// the visible top level exists when the tree is shown.
		VmLocationTreeNode root = new VmLocationTreeNode(this, this, null,
				JVMwareTreeExplorer.getNodeIcon("", getNodeType()), "", true, false, true, true);

		root.loadChildren();

		return root;
	}

	/**
	 * Returns a fresh one-item list each call holding a placeholder of this explorer's node type,
	 * used when no data source or lookup result exists.
	 */
	protected final ArrayList<VmLocationItem> getDefaultItems()
	{
		ArrayList<VmLocationItem> items = new ArrayList<VmLocationItem>();
		items.add(VmLocationItem.forType(getNodeType()));
		return items;
	}

	protected final boolean isSelectable()
	{
		return false;
	}

	protected JVMwareTreeAlternateExplorer$JVMwareAlternateExplorerTreeCellRenderer createCellRenderer()
	{
		return new JVMwareTreeAlternateExplorer$JVMwareAlternateExplorerTreeCellRenderer();
	}

	protected static String identity(String s)
	{
		return s;
	}

	protected abstract String getNodeType();

	protected abstract VmLocationItem lookupItem(VmLocationItem root);

	protected abstract ArrayList<VmLocationItem> loadChildren(VmLocationItem root,
			Object parent);

	public abstract void populate(SelectionModel result);

	/**
	 * True when a target restore location was passed in, even if the data source is null.
	 */
	public final boolean hasLocation()
	{
		return this.targetItem != null ? true : false;
	}

	/**
	 * With no parent and no data source this falls back to the placeholder item; in every other
	 * case it delegates to the subclass, which may return null.
	 */
	static ArrayList fetchChildren(final JVMwareTreeAlternateExplorer explorer, Object parent)
	{
		if (parent == null && explorer.dataSource == null)
		{
			return explorer.getDefaultItems();
		}

		return explorer.loadChildren(explorer.rootItem, parent);
	}

	/**
	 * Browses the whole inventory from its root, so the root argument is dropped and null is passed
	 * up.
	 */
	public static class InventoryLocation 
		extends JVMwareTreeAlternateExplorer
	{
		/* [constructors] */

		public InventoryLocation(ComponentController f, VMHostBrowser b, VmLocationItem root, VmLocationItem t) throws Exception
		{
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
		 * The root argument is unused here because lookupItem ignores it and asks the data source for
		 * the inventory root.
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

		/**
		 * Stores the target as the selected item with its data source; a null result is ignored.
		 */
		public final void populate(SelectionModel result)
		{
			if (result != null)
			{
				result.setItem(this.targetItem, this.dataSource);
			}
		}
	}

	/**
	 * Explorer for choosing a cluster or host; the root shows the single item found for rootItem, and
	 * expanding it lists the cluster's hosts.
	 */
	public static class HostCluster extends JVMwareTreeAlternateExplorer
	{
		/* [constructors] */

		public HostCluster(ComponentController f, VMHostBrowser b, VmLocationItem root, VmLocationItem t) 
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
		 * Returns null when there is no data source; a non-item parent means the top level, shown as
		 * the looked-up item alone or the placeholder if lookup fails.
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
		 * Stores the chosen target as the parent item together with the data source; a null result is
		 * ignored.
		 */
		public final void populate(SelectionModel result)
		{
			if (result != null)
			{
				result.setParentItem(this.targetItem, this.dataSource);
			}
		}
	}

	public static class ResourcePool 
		extends JVMwareTreeAlternateExplorer
	{
		/* [constructors] */

		public ResourcePool(ComponentController f, VMHostBrowser b, VmLocationItem root, 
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
		 * Unlike cluster and inventory, the top level lists the found pool's children directly rather
		 * than the pool itself.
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

		/**
		 * Only the target item is passed on, with no data source, as the root item.
		 */
		public final void populate(SelectionModel result)
		{
			if (result != null)
			{
				result.setRootItem(this.targetItem);
			}
		}
	}

	public static class Storage extends JVMwareTreeAlternateExplorer
	{
		/* [constructors] */

		public Storage(ComponentController f, VMHostBrowser b, VmLocationItem root, 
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
		 * The top level lists the found datastore's children, not the datastore; with no data source
		 * the result is null.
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

		/**
		 * The target is passed on as the focus item without the data source.
		 */
		public final void populate(SelectionModel result)
		{
			if (result != null)
			{
				result.setFocusItem(this.targetItem);
			}
		}
	}
}
