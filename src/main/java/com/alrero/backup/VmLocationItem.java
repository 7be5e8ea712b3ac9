/*
 * Holds one browsable location in the VMware inventory: a managed object reference instead of the
 * entity itself, a display path and name, a type string, a validation status, optional child items
 * and a selectable flag. The public constructor takes these from a managed entity and
 * VmInventoryHelper, while forType builds a placeholder that carries only a type. resolveEntity
 * turns the stored reference back into a managed entity for a given service instance, and
 * getFullName gives the key NameComparator sorts by.
 */
package com.alrero.backup;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.util.MorUtil;

/** A location in the VMware inventory, as listed by VMHostBrowser. */
public final
class VmLocationItem
{
	private ManagedObjectReference reference = null;
	private String   displayPath;
	private String   displayName  = "Not Defined";
	private String   type         = null;
	private ValidationResult status = ValidationResult.InValid;
	private VmLocationItem[] children  = null;
	private boolean  selectable   = false;
	
	public final static
	VmLocationItem forType( final String storageType )
	{
		return ( new VmLocationItem( storageType ) );
	}
	
	private
	VmLocationItem( final String storageType )
	{
		super();
		
		// Placeholder: no entity, no children, not selectable; status keeps its field default
		// InValid and displayName keeps "Not Defined".
		this.displayPath = "Not Defined";
		this.type       = storageType;
		this.children   = null;
		this.reference  = null;
		this.selectable = false;
	}
	
	public
	VmLocationItem
	(
		final VmInventoryHelper vmSession,
		final ManagedEntity managedEntity,
		final ValidationResult status,
		VmLocationItem[] children,
		final String storageType,
		final boolean selectable
	)
	{
		super();
		
		this.reference  = ( managedEntity == null ) ? null : managedEntity.getMOR();
		this.status     = status;
		this.children   = children;

		// A failed path lookup is swallowed and leaves displayPath null, so the fallback below
		// uses the connection's instance name.
		try { this.displayPath = vmSession.getMappedPath( managedEntity, null, null ); } catch ( Exception e ) { }
		
		if ( this.displayPath == null || "".equals( this.displayPath ) )
			this.displayPath = vmSession.getConnection().getInstanceName();

		// display-name is the last part of the display-path
		int pos = this.displayPath.lastIndexOf( "/" );
		// A path of "dc1/vm/web" gives the name "web"; a path without a slash is used whole.
		this.displayName = pos >= 0 ? this.displayPath.substring( pos + 1 ) : this.displayPath;

		this.type       = storageType;
		this.selectable = selectable;
	}

	public final ManagedEntity
	resolveEntity( final ServiceInstance serviceInstance )
	{
		// A placeholder has no reference and resolves to null; otherwise each call creates a new
		// managed entity object for the reference.
		return this.reference == null ? null : MorUtil.createExactManagedEntity( serviceInstance.getServerConnection(), this.reference );
	}
	
	public final boolean
	isValid()
	{
		if ( this.status == ValidationResult.Valid ) return true;
		
		return false;
	}
	
	public final boolean
	isSelectable()
	{
		return this.selectable;
	}
	
	public final ValidationResult
	getStatus()
	{
		return this.status;
	}
	
	public final VmLocationItem[]
	getChildren()
	{
		return this.children;
	}
	
	public final String
	getPath()
	{
		return this.displayPath;
	}
	
	public final String
	getName()
	{
		return this.displayName;
	}
	
	public final String
	getType()
	{
		return this.type;
	}
	
	public final String
	getFullName()
	{
		return ( VmInventoryHelper.buildPathKey( this.type, this.displayName ) );
	}

	/**
	 * True when the item can show children in a tree: it can be browsed into, or it holds child
	 * items (the hosts of a cluster or datastore).
	 */
	public final boolean
	isExpandable()
	{
		return this.selectable || ( this.children != null && this.children.length > 0 );
	}
}
