package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.alrero.backup.VMHostBrowser;
import com.alrero.backup.VmConstants;
import com.alrero.backup.VmLocationItem;

import java.awt.Color;
import java.util.ArrayList;

import javax.swing.BorderFactory;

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
}
