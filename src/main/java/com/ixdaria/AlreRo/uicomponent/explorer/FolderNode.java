/*
 * A ManagedEntityConfig that stands for a named folder with a path but no backing managed entity.
 * Every entity query returns null or false, and getEntityType always reports Folder. The parent
 * name and search path are fixed strings, so the node can sit in the VMware tree where no real
 * entity was loaded.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.InventoryType;
import com.alrero.backup.ManagedEntityConfig;
import com.alrero.backup.VmwareObjectType;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;

import java.util.ArrayList;

public final class FolderNode extends ManagedEntityConfig
{

	private static final VmwareObjectType nodeType = VmwareObjectType.Folder;
	
	protected FolderNode(String name, String path)
	{
		// The base constructor gets nulls and zeros; only the name is passed here, and the path is
		// set afterwards through setPath.
		super(null, (short) 0, 0, 0, name, null);
		setPath(path);
	}
	
	
	public final ManagedEntity getEntity2()
	{
		return null;
	}
	
	
	public final boolean isRequired()
	{
		return false;
	}
	
	
	public final boolean isSelectable(ManagedEntity sourceFolder, boolean isVsphere, boolean fullVMBackup)
	{
		return false;
	}
	
	
	public final boolean isSynced()
	{
		return false;
	}
	
	
	public final boolean matchesEntity(ManagedEntity entity)
	{
		return false;
	}
	
	
	public final VmwareObjectType getEntityType()
	{
		return nodeType;
	}
	
	
	public final ExtensibleManagedObject getManagedObject()
	{
		return null;
	}


	public final boolean applyEntity(ManagedEntity entity, boolean overwrite, boolean recursive)
	{
		return false;
	}


	protected final ArrayList<ManagedEntityConfig> getChildren(boolean doClear)
	{
		// Returns null rather than an empty list, so code walking children must handle null.
		return null;
	}
	
	
	public final String getParentName()
	{
		// The parent name is always the general-folder inventory type, and VMwareTreeNode passes
		// it to getNodeIcon to choose the icon.
		return InventoryType.GeneralFolder.toString();
	}
	
	
	public final String getSearchPath()
	{
		return "Folder";
	}
}
