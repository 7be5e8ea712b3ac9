/*
 * A tree node that lazily lists the children of a vCenter, a host, a managed entity or a disk
 * locator, and turns each entry into another VMwareTreeNode. loadFiles fetches the raw entries
 * once and adds placeholder entries for path filters that no listed child covers. It then sorts
 * all entries case-insensitively; both buildChildren and getFileCount trigger it. createChild
 * picks the label, icon and flags from the entry type and passes on only the filters under the
 * child's path, so a remembered path stays reachable even where the listing did not return it.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.EntityStatus;
import com.alrero.backup.FileEntry;
import com.alrero.backup.ManagedEntityConfig;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.VMHostVCenter;
import com.alrero.backup.VmDiskLocator;
import com.alrero.backup.VmException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.Icon;

/**
 * The class to hold information for a VMItem node in the GUI file browser.
 **/
public final class VMwareTreeNode extends ExplorerTreeNode
{
	/**
	 * Raw entries from the last load, before they are wrapped as nodes; null until loaded or when
	 * the load yields nothing.
	 */
	private ArrayList children = null;
	/**
	 * Paths that must appear somewhere beneath this node; each child receives the subset that
	 * starts with its own path.
	 */
	private ArrayList<String> pathFilters = null;


	/**
	 * Creates an empty placeholder node.
	 */
	public VMwareTreeNode()
	{}
	
	
	public VMwareTreeNode(
		Object userObject, 
		BackupSet backupSet, 
		Icon icon, 
		String openPath, 
		boolean remember, 
		boolean partial, 
		boolean partialFiles, 
		boolean hideSymLinks, 
		ArrayList<String> pathFilters)
	{
		super(userObject, backupSet, icon, openPath, remember, partial, partialFiles, hideSymLinks);
		this.pathFilters = pathFilters;
	}	


	public final String getFilePath()
	{
		return getNameOf(userObject);
	}
	
	
	/**
	 * Maps an entry to the name used for path matching: a config gives its path, a disk locator or
	 * file entry gives its name, and anything else gives an empty string.
	 */
	private static String getNameOf(Object object)
	{
		if (object instanceof ManagedEntityConfig)
		{
			return ((ManagedEntityConfig) object).getPath();
		}
		else if (object instanceof VmDiskLocator)
		{
			return ((VmDiskLocator) object).getName();
		}
		else if (object instanceof FileEntry)
		{
			return ((FileEntry) object).getName();
		}
		else
		{
			return "";
		}
	}
	
	
	protected final void buildChildren()
	{
		// Each raw entry becomes a child node in the sorted order that loadFiles left.
		loadFiles();
		if (children == null)
			return;
		
		for (int i = 0; i < children.size(); i++)
		{
			add(createChild(children.get(i), true));
		}
	}	


	/**
	 * Returns the number of children, loading them if needed
	 */
	public final int getFileCount()
	{
		// The count covers raw entries, including filter placeholders, not built child nodes.
		loadFiles();
		
		if (children == null)
		{
			return 0;
		}
		else
		{
			return children.size();
		}
	}
	
	
	/**
	 * True when a listed child's name is a prefix of the path, meaning the filter is reached
	 * through that child. A null path throws NullPointerException, and empty names are skipped so
	 * they do not match everything. Example: child "ds1/vmA" matches filter "ds1/vmA/disk.vmdk".
	 */
	private boolean matchesItemPath(String sPath)
	{
		if (sPath == null)
		{
			throw new NullPointerException("[JVMwareTreeExplorer][isPathInItemList] sPath is NULL");
		}
		
		if (children != null)
		{
			String name = null;
			for (int i = 0; i < children.size(); i++)
			{
				if ((name = getNameOf(children.get(i))) != null 
					&& !"".equals(name)
					&& sPath.startsWith(name))
				{
					return true;
				}
			}
		}
		
		return false;
	}


	/**
	 * Builds a placeholder entry for the next path segment of a filter path below this node, or null if none applies
	 */
	private Object createPathEntry(String sPath)
	{
		if (sPath == null || sPath.length() == 0)
		{
			return null;
		}

		// The filter must start with this node's own name; an empty name lets every filter
		// through.
		String sParentPath = getNameOf(userObject);
		if (!sPath.startsWith(sParentPath))
		{
			return null;
		}

		String sSeparator = "";
		// With no parent name, the separator is taken from the filter: a slash is chosen over a
		// backslash, and if neither is present it stays empty.
		if (sParentPath.length() == 0)
		{
			if (sPath.indexOf('/') != -1)
				sSeparator = "/";
			else if (sPath.indexOf('\\') != -1)
				sSeparator = "\\";
		}
		else
		{
			// Otherwise the character right after the parent prefix must be a separator, which
			// rejects partial names. Example: parent "vm1" with filter "vm10/x" finds '0' and
			// returns null.
			char ch = sPath.charAt(sParentPath.length());
			if (ch != '/' && ch != '\\')
				return null;
			sSeparator = String.valueOf(ch);
		}

		// Both paths are split on the chosen separator, and the parent's segment count is the
		// index of the next segment in the filter. Example: parent "ds1/vmA" (2 parts) with filter
		// "ds1/vmA/disk.vmdk" yields "disk.vmdk".
		String[] pathParts = StringUtil.tokenize(sPath, sSeparator);
		String[] parentParts = StringUtil.tokenize(sParentPath, sSeparator);

		// The vCenter case is tested first. Under a vCenter or a host, the placeholder uses only
		// the filter's first segment, as a folder or a datastore respectively.
		if (userObject instanceof VMHostVCenter)
		{
			String sName = pathParts[0];
			return new FolderNode(sName, sName);
		}
		else if (userObject instanceof VMHostBase)
		{
			String sName = pathParts[0];
			return new DatastoreNode(sName, sName, (VMHostBase) userObject);
		}
		else if (userObject instanceof VmDiskLocator)
		{
			// A disk locator gets a file placeholder named by the next segment, with path parent +
			// separator + segment; it gets null when the filter has no deeper segment.
			if (pathParts.length > parentParts.length)
			{
				String sName = pathParts[parentParts.length];
				return new FileNode(sName, sParentPath + sSeparator + sName);
			}
			return null;
		}
		else if (userObject instanceof ManagedEntityConfig && pathParts.length > parentParts.length)
		{
			// Any other config gets a folder placeholder for the next segment, built the same way.
			String sName = pathParts[parentParts.length];
			return new FolderNode(sName, sParentPath + sSeparator + sName);
		}
		return null;
	}

	
	protected final synchronized void loadFiles()
	{
		// filesListed is set only at the end of a load that produced entries, so a null object, an
		// unknown type, a failure or an empty result makes the next call load again.
		if (filesListed)
		{
			return;
		}
		
		if (userObject == null)
		{
			children = null;
			return;
		}

		Collection collection = null;
		// Cleared before fetching, so a failed load leaves no stale entries.
		children = null;
		try
		{
			// The source depends on the type: every VM for a vCenter, snapshots for another host,
			// child entries for a config, and disks for a locator.
			if (userObject instanceof VMHostVCenter)
			{
				collection = ((VMHostVCenter) userObject).listAllVms();
			}
			else if (userObject instanceof VMHostBase)
			{
				collection = ((VMHostBase) userObject).listSnapshots();
			}
			else if (userObject instanceof ManagedEntityConfig)
			{
				collection = ((ManagedEntityConfig) userObject).getChildEntries();
			}
			else if (userObject instanceof VmDiskLocator)
			{
				collection = ((VmDiskLocator) userObject).getDiskCollection();
			}
			else
			{
				return;
			}

			if (collection != null)
			{
				children = new ArrayList(collection);
			}
		}
		catch (Exception e)
		{
			// Any listing exception is swallowed and the filters are not applied, so the node has
			// no children for now.
			return;
		}
		
		if (pathFilters != null && pathFilters.size() > 0)
		{
			Object child = null;
			// Each filter not already reachable through a child adds a placeholder, creating the
			// list if the listing returned nothing. Earlier placeholders are in children too, so a
			// second filter under the same segment is matched and adds nothing.
			for (String filter : pathFilters)
			{
				if (matchesItemPath(filter))
				{
					child = null;
				}
				else
				{
					child = createPathEntry(filter);
				}

				if (child != null)
				{
					if (children == null)
					{
						children = new ArrayList();
					}

					children.add(child);
				}
			}

			if (children == null)
			{
				return;
			}
		}
		else if (children == null)
		{
			return;
		}
		
		// Sorts case-insensitively by a per-type key: the full path for configs, the VM directory
		// or else the vmx path for locators, the display name for files, and toString otherwise.
		// An error while computing a key also falls back to toString.
		Collections.sort(children, new Comparator()
		{
			private String sortKey(Object object)
			{
				if (object == null)
					return null;
					
				try
				{
					if (object instanceof ManagedEntityConfig)
						return ((ManagedEntityConfig)object).getFullPath();
					else if (object instanceof VmDiskLocator)
					{
						String sDir = null;
						if ((sDir = ((VmDiskLocator)object).getVmDirectory()) != null && !"".equals(sDir))
							return sDir;
						else
							return ((VmDiskLocator)object).getVmxPath();
					}
					else if (object instanceof FileEntry)
						return ((FileEntry)object).getDisplayName();
				} catch (Throwable t) {}
				return object.toString();
			}

			public final int compare(Object o1, Object o2)
			{
				String s1 = sortKey(o1);
				String s2 = sortKey(o2);
				
				// A null first key sorts after a non-null second key, and two null keys compare as
				// equal.
				if (s1 == null)
					return s2 == null ? 0 : 1;
				else
					return s1.compareToIgnoreCase(s2);
			}			
		});

		// The node is marked as loaded only after the filters and the sort are applied.
		filesListed = true;	
	}

	/**
	 * Adds up to iLength children starting at iIndex to the collection and returns the number of children, or -1 on invalid arguments
	 */
	public final int addChildrenTo(Collection c, int iIndex, int iLength)
	{
		// Invalid arguments return -1 before anything is loaded.
		if (c == null || iIndex < 0 || iLength <= 0)
		{
			return -1;
		}

		this.loadChildren();

		int iSize = this.getChildCount();

		// Copies the window from iIndex, clipped to the child count. Example: 5 children, index 3,
		// length 4 adds children 3 and 4.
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

		// The result is the raw entry count from getFileCount, not the number of nodes added.
		return getFileCount();
	}


	/**
	 * Creates the child node for the given entry, passing on the path filters below it
	 */
	protected final ExplorerTreeNode createChild(Object userObject, boolean filesListed)
	{
		String label = null;
		Icon icon = null;
		boolean isExpandable = true;
		boolean isSelectable = true;
		boolean subTreeBuilt = true;
		
		if (userObject instanceof ManagedEntityConfig) 
		{
			ManagedEntityConfig o = (ManagedEntityConfig) userObject;
			// A config expands only when it is supported, and its icon is chosen from its display
			// name and parent name.
			isExpandable = o.isSupported();
			label = o.getName2();
			icon = JVMwareTreeExplorer.getNodeIcon(label, o.getParentName());
		}
		else if (userObject instanceof VmDiskLocator)
		{
			VmDiskLocator o = (VmDiskLocator) userObject;
			isExpandable = true;
			// The label is the VM directory, or the vmx path when the directory is empty.
			label = o.getVmDirectory();
			if (label == null || "".equals(label))
				label = o.getVmxPath();
			icon = JVMwareTreeExplorer.vmIcon;
			
			// A VmException from the power check keeps the default VM icon.
			try
			{
				VMHostBase fs = null;
				if ((fs = o.getFileSystem()) != null)
				{
					if (fs.isPoweredOn(o))
						icon = JVMwareTreeExplorer.vmPoweredOnIcon;
				}
			}
			catch(VmException e)
			{}
			
			String name = o.getName();
			// A locator is selectable only when it has a non-empty name.
			if (name != null && !"".equals(name))
			{
				isSelectable = true;
			}
			else
			{
				isSelectable = false;
			}
			
			// A locator's subTreeBuilt flag follows its unregistered state; other entry types keep
			// true.
			subTreeBuilt = o.isUnregistered();
		}
		else if (userObject instanceof FileEntry)
		{
			FileEntry o = (FileEntry) userObject;
			isExpandable = false;
			label = o.getDisplayName();
			icon = JVMwareTreeExplorer.vmdkFileIcon;
		}
		else
		{
			// An unrecognised entry becomes an empty node with no user object.
			return new VMwareTreeNode();
		}

		// Only filters strictly under the child's path are kept: not equal to it, but starting
		// with it. Example: child "ds1/vmA" keeps "ds1/vmA/disk.vmdk" and drops "ds1/vmA" and
		// "ds1/vmB/x". A child that can't expand gets an empty list.
		ArrayList childPathFilters = new ArrayList();
		if (isExpandable
			&& pathFilters != null 
			&& pathFilters.size() > 0)
		{
			String objectPath = getNameOf(userObject);
			if (objectPath != null && !"".equals(objectPath))
			{
				String cp = null;
				for (String p : pathFilters)
				{
					if (p != null 
						&& !"".equals(p)
						&& !(cp = p).equals(objectPath)
						&& cp.startsWith(objectPath))
					{
						childPathFilters.add(cp);
					}
				}
			}
		}
		
		// By position, label, isExpandable, isSelectable, this node's isExpandable() and
		// subTreeBuilt fill the base constructor's openPath, remember, partial, partialFiles and
		// hideSymLinks slots.
		return new VMwareTreeNode(userObject, backupSet, icon, label, isExpandable, isSelectable, isExpandable(), subTreeBuilt, childPathFilters);
	}
	
	
	public final String toString()
	{
		String text = super.toString();
		
		Object vmName = getUserObject();
		// Adds a suffix for the explorer's status of the user object; any other status leaves the
		// base text unchanged.
		EntityStatus status = JVMwareTreeExplorer.getNodeState(vmName);
		
		if (status == EntityStatus.Disconnected)
			text += " (disconnected)";
		else if (status == EntityStatus.InActive)
			text += " (inactive)";
		else if (status == EntityStatus.NotResponse)
			text += " (not responding)";
		else if (status == EntityStatus.Orphaned)
			text += " (orphaned)";
		else if (status == EntityStatus.InAccessible)
			text += " (inAccessible)";
		else if (status == EntityStatus.InValid)
			text += " (invalid)";

		return text;
	}
}
