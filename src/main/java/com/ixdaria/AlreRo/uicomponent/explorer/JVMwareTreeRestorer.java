/*
 * Restore tree for VMware backup sets. It hides VM hidden folders from the restore file list and
 * adds each top-level file as a child of the root node with a loading placeholder. Static helpers
 * decide whether a file may be picked for an alternate restore, redirect file-system objects to
 * their target path, and choose node icons, with a dedicated icon for VddkVm.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.ui.restore.RestoreOptionException;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.alrero.backup.InventoryType;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.VmConstants;

import java.util.ArrayList;
import java.util.Collection;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * <b>JVMwareTreeRestorer</b> is the restore tree for VMware virtual machine backup sets.
 */
public class JVMwareTreeRestorer extends JFileTreeRestorer implements VmConstants
{
	/* [static fields] */
	protected static final Icon vddkVmIcon = new ImageIcon((JVMwareTreeRestorer.restorerClass == null ? 
			(JVMwareTreeRestorer.restorerClass = loadClass("com.ixdaria.AlreRo.uicomponent.explorer.JVMwareTreeRestorer")) : JVMwareTreeRestorer.restorerClass)
				.getResource("/images/system/node_vmware_vddkVM.gif"));
	/**
	 * This field has no initializer, so the value stored while vddkVmIcon is built during class
	 * initialization is kept. An initializer here would run afterwards and overwrite it.
	 */
	private static Class restorerClass;
	/* [constructors] */

	public JVMwareTreeRestorer(ComponentController f, RestoreOption option)
	{
		super(f, option);
	}
	/* [methods] */

	/**
	 * Creates the node for the provided file, marks it as loading and adds it to the root node.
	 */
	protected final void addFileToTree(RestoreFile parent)
	{
		// A null root node or file adds nothing. A file for which createChild returns null is
		// skipped. Other files get a loading placeholder before being attached to the root.
		if (this.rootNode != null && parent != null)
		{
			RestoreFileNode3 node = this.rootNode.createChild(parent);
	
			if (node == null)
			{
				return;
			}
			else
			{
				node.addLoadingPlaceholder();
			}
	
			this.rootNode.add(node);
		}
		else
		{
			return;
		}
	}

	protected final RestoreFileNode3 createFileNode(RestoreFile file, RestoreSet set, Icon icon, String displayName,
			boolean isSelectable, boolean allowsChildren, boolean isCheckable, boolean isShowDeleted)
	{
		return new RestoreFileTreeNode(file, set, this.restoreOption, icon, displayName, isSelectable, 
				allowsChildren, isCheckable, isShowDeleted);
	}
	
	/**
	 * Matches are collected first and removed in a second pass, because removing from sfiles while
	 * iterating it would fail for standard collections. The collection super returned is changed
	 * in place. For example, [vm, hidden folder, disk] becomes [vm, disk].
	 */
	protected final Collection<RestoreFile> getRestoreFiles()
	{
		/* file list returned by super */
		Collection<RestoreFile> sfiles = null;
		
		if ((sfiles = super.getRestoreFiles()) == null)
		{
			return null;
		}

		/* protected system (VM hidden) directories */
		Collection<RestoreFile> files = new ArrayList<RestoreFile>();

		/* collect protected system directories */
		for (RestoreFile file : sfiles)
		{
			if (InventoryType.VmHiddenFolder.toString().equals(file.getExtType()))
			{
				files.add(file);
			}
		}
		
		/* remove protected system directories */
		for (RestoreFile file : files)
		{
			sfiles.remove(file);
		}
		
		return sfiles;
	}

	/**
	 * A null option skips the check. Otherwise a file that isRestorable rejects raises an
	 * exception carrying the localized "can only select VM node" message.
	 */
	public static void checkAlternateRestore(RestoreOption option, RestoreFile file)
			throws RestoreOptionException
	{
		if (option != null)
			if (!JVMwareTreeRestorer.isRestorable(option.getRestoreSet(), file, 
					option.getRestoreType().isAlternate())) 
			{
				throw new RestoreOptionException(UIResources.resources.getMessage(
						"IN_ALTERNATE_RESTORATION",
						UIResources.resources.getMessage("CAN_ONLY_SELECT_VM_NODE_MSG")));
			}
	}

	/**
	 * Returns true when the set or file is null or the set's host version is unsupported.
	 * Otherwise a VddkFile is always false. In an alternate restore, only Vm and VddkVm are true;
	 * a datastore folder, for example, gives false.
	 */
	protected static boolean isRestorable(RestoreSet rset, RestoreFile file, boolean isAlternate)
	{
		if (rset != null && file != null 
		&& VMHostBase.isSupportedHostType(rset.getVersion()))
		{
			/* Ignore vddkFile type. */
			if (InventoryType.VddkFile.toString().equals(file.getExtType()))
			{
				return false;
			}
			else if (isAlternate && 
					!(InventoryType.Vm.toString().equals(file.getExtType()) ||
					InventoryType.VddkVm.toString().equals(file.getExtType())))
			{
				return false;
			} else {			
				return true;
			}
		} else {			
			return true;
		}
	}

	/**
	 * file must be non-null. A target path that is null or only whitespace, such as "  ", leaves
	 * the file unchanged.
	 */
	public static void resolveFileSystemTarget(RestoreFile file)
	{
		if (file.isFileSystemObject())
		{
			String targetPath = file.getFileSystemObjectTargetCanonicalPath();

			if (targetPath != null && !"".equals(targetPath.trim()))
			{
				// set to a regular path pointing at the target
				file.setFileSystemObjectType((byte) 0);
				file.setVirtualPath(targetPath);
			}
		}
	}
	/**
	 * Returns the icon for the given extended type.
	 */
	public static Icon getIcon(String buDestPath, String extType) {
		if ( InventoryType.VddkVm.toString().equals(extType) ) {
			return vddkVmIcon;
		} else {
			return JVMwareTreeExplorer.getNodeIcon(buDestPath, extType);
		}
	}
	
	/**
	 * A missing class becomes a NoClassDefFoundError with the original cause. The outer catch
	 * rethrows any throwable unchecked.
	 */
	private static Class loadClass(String name)
	{
		try
		{
			try
			{
				return Class.forName(name);
			}
			catch (ClassNotFoundException exception)
			{
				throw new NoClassDefFoundError().initCause(exception);
			}
		}
		catch (Throwable exception$6)
		{
			throw sneakyThrow(exception$6);
		}
	}
	
	/**
	 * T is erased, so the cast is unchecked and the throwable propagates without a throws clause.
	 * The return type lets callers write throw sneakyThrow(...).
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
	{
		throw (T)t;
	}
}
