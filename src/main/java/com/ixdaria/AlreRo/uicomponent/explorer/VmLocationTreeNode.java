package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.VmLocationItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.Icon;

/**
 * The class to hold information for a VMItem node in the GUI file browser.
 **/
public final class VmLocationTreeNode extends ExplorerTreeNode
{
	private JVMwareTreeAlternateExplorer parentExplorer = null;
	private JVMwareTreeAlternateExplorer alternateExplorer = null;
	/**
	 * Null until loadFiles succeeds, and stays null if the fetch returns null.
	 */
	private ArrayList<VmLocationItem> items = null;


	/**
	 * Creates an empty placeholder node.
	 */
	private VmLocationTreeNode(JVMwareTreeAlternateExplorer parentExplorer)
	{
		// Placeholder node: it has no user object, so it lists no children and cannot be selected.
		this.parentExplorer = parentExplorer;
	}


	/**
	 * Creates a node for the given location item.
	 */
	public VmLocationTreeNode(JVMwareTreeAlternateExplorer parentExplorer, JVMwareTreeAlternateExplorer alternateExplorer, Object userObject, Icon icon, String openPath, boolean remember, boolean partial, boolean partialFiles, boolean hideSymLinks)
	{
		// The hideSymLinks argument is ignored and true is always passed, and the backup set is
		// always null.
		super(userObject, null, icon, openPath, remember, partial, partialFiles, true);
		this.parentExplorer = parentExplorer;
		this.alternateExplorer = alternateExplorer;
	}
	


	public final String getFilePath()
	{
		String sPath = "";
		
		if (userObject instanceof VmLocationItem)
		{
			sPath = ((VmLocationItem) userObject).getPath();
		}
		
		return sPath;
	}
	

	protected final void buildChildren()
	{
		loadFiles();
		if (items == null)
			return;
		
		for (int i = 0; i < items.size(); i++)
		{
			add(createChild(items.get(i), true));
		}
	}	


	/**
	 * Returns the number of children, loading them if needed
	 */
	public final int getFileCount()
	{
		loadFiles();
		
		if (items == null)
		{
			return 0;
		}
		else
		{
			return items.size();
		}
	}

	
	/**
	 * Loads and sorts once; filesListed blocks reloading. A null fetch leaves filesListed false,
	 * so the next call tries again.
	 */
	protected final synchronized void loadFiles()
	{
		if (filesListed) {
			return;
		}

		items = JVMwareTreeAlternateExplorer.fetchChildren(parentExplorer, userObject);
		if (items == null) {
			return;
		} 

		Collections.sort(items, new Comparator()
		{
			// Falls back to toString when the item is not a VmLocationItem or getSortName throws.
			private String sortKey(Object o)
			{
				if (o == null)
				{
					// A null key sorts after every non-null key.
					return null;
				}

				try
				{
					if (o instanceof VmLocationItem)
					{
						return ((VmLocationItem) o).getFullName();
					}
				}
				catch(Throwable t)
				{}

				return o.toString();
			}


			public final int compare(Object o1, Object o2)
			{
				String s1 = sortKey(o1);
				String s2 = sortKey(o2);

				if (s1 == null)
				{
					return s2 == null ? 0 : 1;
				}
				else
				{
					// A null s2 here makes compareToIgnoreCase throw, so a null item compared as
					// the second argument is not handled.
					return s1.compareToIgnoreCase(s2);
				}
			}
		});

		filesListed = true;	
	}
	

	/**
	 * Adds up to iLength children starting at iIndex to the collection and returns the number of children, or -1 on invalid arguments
	 */
	public final int addChildrenTo(Collection c, int iIndex, int iLength)
	{
		// With iIndex 2 and iLength 3 on five children, children 2, 3 and 4 are added; an iIndex
		// at or past the end adds nothing.
		if (c == null || iIndex < 0 || iLength <= 0)
		{
			return -1;
		}

		this.loadChildren();

		int iSize = this.getChildCount();

		if (iIndex < iSize)
		{
			int i = iIndex;
			int k = 0;
			while (i < iSize && k < iLength)
			{
				c.add(this.getChildAt(i));
				i++;
				k++;
			}
		}

		// Returns the total loaded item count, not the number added.
		return getFileCount();
	}


	/**
	 * Creates the child node for the given location item
	 */
	protected final ExplorerTreeNode createChild(Object userObject, boolean remember)
	{
		if (userObject instanceof VmLocationItem)
		{
			VmLocationItem item = (VmLocationItem) userObject;
			return new VmLocationTreeNode(parentExplorer, alternateExplorer, userObject, JVMwareTreeExplorer.getNodeIcon(item.getName(), item.getType()), item.getName(), item.isExpandable(), true, item.isSelectable(), true);
		}
		else
		{
			// A non-VmLocationItem gets a dummy node rather than null, so add() in buildChildren
			// does not fail.
			return new VmLocationTreeNode(parentExplorer); // return a dummy node
		}
	}


	/**
	 * Toggles this item as the alternate explorer's target item
	 */
	public final void select()
	{
		if (userObject instanceof VmLocationItem)
		{
			// Clears other selections first; isSelected reads targetItem, which deselectAll may
			// not reset, so calling again on the same node clears the target.
			deselectAll();

			if (isSelected())
			{
				alternateExplorer.targetItem = null;
			}
			else
			{
				alternateExplorer.targetItem = (VmLocationItem) userObject;
			}
		}
	}


	/**
	 * @return true if the alternate explorer's target item matches this node's item
	 */
	protected final boolean isSelected()
	{
		// Two items match when both path and type name are equal; each needs non-null getPath and
		// getTypeName.
		if (alternateExplorer == null || alternateExplorer.targetItem == null || !(userObject instanceof VmLocationItem) 
	 		|| !alternateExplorer.targetItem.getPath().equals(((VmLocationItem) userObject).getPath())
	 		|| !alternateExplorer.targetItem.getType().equals(((VmLocationItem) userObject).getType()))
		{
			return false;
		}
		return true;
	}


	/**
	 * @return false, partial selection is not supported for these nodes
	 */
	protected final boolean isPartial()
	{
		return false;
	}
}
