/*
 * Lists the children of a VMware inventory location as sorted VmLocationItem lists and searches
 * those lists for a usable placement target: a folder, a host or cluster, a resource pool or a
 * datastore. Each list method resolves the parent item to a managed entity through the shared
 * VmInventoryHelper, builds one item with a validation status for each relevant child, sorts the
 * items with NameComparator, and returns null instead of an empty list. Host and datastore
 * statuses come from supportsConfigOption, which is given the filter, so setFilter must be called
 * with a non-empty value first. The find methods start at the root, datacenter, cluster or host of
 * an item and search it level by level.
 */
package com.alrero.backup;

import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualApp;

import java.util.ArrayList;
import java.util.Collections;

/** Use to create ArrayList of VmLocationItem. */
public final
class VMHostBrowser
{
	/**
	 * Supplies the service instance, the connection and the datacenter, compute resource and
	 * inventory path lookups that every method here uses.
	 */
	private VmInventoryHelper session;
	/**
	 * While this is null or empty, isSelectable is false and all four list methods return null.
	 */
	private String filter = null;
	
	public
	VMHostBrowser( final VmInventoryHelper session )
	{
		this.session = session;
	}
	
	public final void
	setFilter( final String filter )
	{
		this.filter = filter;
	}
	
	private boolean
	isSelectable( final VmLocationItem locationItem )
	{
		// A null parent, an item built as non-selectable (hosts and datastores, for example) or a
		// missing filter each stop the listing.
		if ( filter != null && filter.length() > 0 && locationItem != null && locationItem.isSelectable() ) return true;
		
		return false;
	}
	
	private void
	sortItems( final ArrayList listItems )
	{
		// Sorts the list in place by each item's getFullName.
		Collections.sort( listItems, new NameComparator( this ) );
	}
	
	/**
	 * Lists the folders and datacenters under a folder, or the children of a datacenter's VM
	 * folder. A folder is Valid only when the helper finds a datacenter above it, and in this
	 * method a datacenter is always Valid. Every item is selectable, so the folder search can
	 * descend into any of them.
	 */
	public final ArrayList<VmLocationItem>
	listFolderChildren( final VmLocationItem parentItem )
	{
		if ( ! isSelectable( parentItem ) ) return null;
		
		// A placeholder item resolves to null, which matches neither branch below, so the method
		// returns null.
		ManagedEntity entity1 = parentItem.resolveEntity( session.getServiceInstance() );
		ArrayList     listItems = new ArrayList();
		
		try
		{
			ManagedEntity[] listEntities = null;
			boolean         isVMFolder   = false;
			
			if ( entity1 instanceof Folder )
			{
				listEntities = ( (Folder)entity1 ).getChildEntity();
			}
			else if ( entity1 instanceof Datacenter )
			{
				listEntities = ( (Datacenter)entity1 ).getVmFolder().getChildEntity();
				// Children taken from a datacenter's VM folder are typed as VM folders, not
				// general folders.
				isVMFolder   = true;
			}
			
			if ( listEntities == null ) return null;
			
			for ( ManagedEntity entity2 : listEntities )
			{
				String           type   = null;
				ValidationResult result = ValidationResult.DatacenterNotFound;
				
				if ( entity2 instanceof Folder )
				{
					type   = isVMFolder ? InventoryType.GeneralVmFolder.toString() : InventoryType.GeneralFolder.toString();
					result = session.getDatacenter( entity2 ) != null ? ValidationResult.Valid : ValidationResult.DatacenterNotFound;
				}
				else if ( entity2 instanceof Datacenter )
				{
					type   = InventoryType.DataCenter.toString();
					result = ValidationResult.Valid;
				}
				else
				{
					// Any other entity type, such as a virtual machine, is left out.
					continue;
				}
				
				VmLocationItem locationItem = new VmLocationItem( session, entity2, result, null, type, true );
				
				listItems.add( locationItem );
			}
		}
		catch ( Exception e )
		{
		}
		
		// A failure while reading children is swallowed and keeps whatever items were built before
		// it; an empty result becomes null, which callers treat as having no children.
		if ( listItems.size() > 0 )
		{
			// Sort checking-list
			
			sortItems( listItems );
	
			return listItems;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Lists the folders, hosts and compute resources under a folder or a datacenter's host folder,
	 * or the hosts of a compute resource that has more than one host. Folders are InValid but
	 * selectable so that the search can descend into them. Standalone hosts get Valid,
	 * HostNotSupport or NotAccessible. Each compute resource gets one status that sums up its
	 * hosts, and its child items are the hosts that fail.
	 */
	public final ArrayList<VmLocationItem>
	listHostChildren( final VmLocationItem parentItem )
	{
		if ( ! isSelectable( parentItem ) ) return null;
		
		ManagedEntity          entity1 = parentItem.resolveEntity( session.getServiceInstance() );
		ArrayList<VmLocationItem> listItems = new ArrayList();
		
		try
		{
			ManagedEntity[] arrEntity2 = null;

			if ( entity1 instanceof Folder )
			{
				arrEntity2 = ( (Folder)entity1 ).getChildEntity();
			}
			else if ( entity1 instanceof Datacenter )
			{
				arrEntity2 = ( (Datacenter)entity1 ).getHostFolder().getChildEntity();
			}
			else if ( entity1 instanceof ComputeResource )
			{
				// the case in standalone host, directly return
				
				HostSystem[] arrHost = ( (ComputeResource)entity1 ).getHosts();
				
				// A compute resource with one host or none leaves arrEntity2 null, and the method
				// returns null; only multi-host resources are opened.
				if ( arrHost.length > 1 ) arrEntity2 = arrHost;
			}
			
			if ( arrEntity2 == null ) return null;
			
			for ( ManagedEntity entity2 : arrEntity2 )
			{
				if ( entity2 instanceof Folder )
				{
					VmLocationItem locationItem = new VmLocationItem( session, entity2, ValidationResult.InValid, null, InventoryType.GeneralFolder.toString(), true );
					
					listItems.add( locationItem );
				}
				else if ( entity2 instanceof ComputeResource )
				{
					// Remains ClusterNoHost when the resource has no hosts.
					ValidationResult status = ValidationResult.ClusterNoHost;
					HostSystem[]     hosts  = null;
					ArrayList<VmLocationItem>   listChildren             = new ArrayList<VmLocationItem>();
					boolean     supportsAllChildren = false;
					ComputeResource computeSource   = (ComputeResource)entity2;
					
					if ( ( hosts = computeSource.getHosts() ) != null && hosts.length != 0 )
					{
						// Iterate hosts
						for ( HostSystem host : hosts )
						{
							ValidationResult hostStatus = ValidationResult.Valid;
							
							// A host becomes a child item only when it fails: NotAccessible when
							// it is not connected, HostNotSupport when it is connected but
							// unsupported. A supporting host sets hostStatus to null and is left
							// out.
							if ( host.getRuntime().getConnectionState() == HostSystemConnectionState.connected )
							{
								if ( session.getConnection().supportsConfigOption( filter, session.getComputeResource( entity2 ), host ) )
								{
									hostStatus           = null;
									// Becomes true as soon as any one host supports the option.
									supportsAllChildren = true;
								}
								else
									hostStatus = ValidationResult.HostNotSupport;
							}
							else
								hostStatus = ValidationResult.NotAccessible;
							
							if ( hostStatus != null ) listChildren.add( new VmLocationItem( session, host, hostStatus, null, InventoryType.Host.toString(), false ) );
						}

						// update status of supports status
						if ( supportsAllChildren )
						{
							// Examples: 3 hosts with 1 supporting give InValid, and since the item
							// is selectable the search descends to the hosts; 1 supporting host
							// gives Valid; 2 hosts with none supporting give
							// ClusterAllHostsNotSupport for a ClusterComputeResource, otherwise
							// HostNotSupport.
							if ( hosts.length > 1 )
								status = ValidationResult.InValid;
							else
							{
								if ( listChildren.size() > 0 )
									supportsAllChildren = false;
								else
									status = ValidationResult.Valid;
							}
						}
						
						if ( ! supportsAllChildren )
						{
							if ( entity2 instanceof ClusterComputeResource )
								status = ValidationResult.ClusterAllHostsNotSupport;
							else
								status = ValidationResult.HostNotSupport;
						}
					}
					else
					{
						// empty compute host
						
						listChildren.add( new VmLocationItem( session, entity2, ValidationResult.ClusterNoHost, null, InventoryType.Cluster.toString(), false ) );
					}
					
					// Children are the failing hosts, or for a resource with no hosts an item for
					// the resource itself marked ClusterNoHost. The item is selectable only with
					// more than one host.
					VmLocationItem locationItem = new VmLocationItem( session, entity2, status, listChildren.toArray( new VmLocationItem[ listChildren.size() ] ), InventoryType.Cluster.toString(), ( hosts != null && hosts.length > 1 ) );
					
					listItems.add( locationItem );
				}
				else if ( entity2 instanceof HostSystem )
				{
					HostSystem       host          = (HostSystem)entity2;
					ValidationResult hostStatus    = ValidationResult.NotAccessible;
					
					// A standalone host that is not connected stays NotAccessible, and its support
					// is not checked.
					if ( host.getRuntime().getConnectionState() == HostSystemConnectionState.connected )
					{
						if ( session.getConnection().supportsConfigOption( filter, session.getComputeResource( entity2 ), host ) )
						{
							hostStatus = ValidationResult.Valid;
						}
						else
						{
							hostStatus = ValidationResult.HostNotSupport;
						}
					}

					VmLocationItem locationItem = new VmLocationItem( session, entity2, hostStatus, null, InventoryType.Host.toString(), false );
					
					listItems.add( locationItem );
				}
			}
		}
		catch ( Exception e )
		{
		}
		
		if ( listItems.size() > 0 )
		{
			// Sort checking-list
			
			sortItems( listItems );
	
			return listItems;
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Lists resource pools. A compute resource yields its single root pool, typed Cluster. A
	 * resource pool yields its child pools, typed VApp for virtual apps and ResourcePool
	 * otherwise. A host yields the root pool of its compute resource. Every item is Valid and
	 * selectable.
	 */
	public final ArrayList<VmLocationItem>
	listResourcePools( final VmLocationItem parentItem )
	{
		if ( ! isSelectable( parentItem ) ) return null;
		
		ManagedEntity entity1 = parentItem.resolveEntity( session.getServiceInstance() );
		ArrayList     listItems = new ArrayList();
		
		try
		{
			ResourcePool[] listPools = null;
			boolean        isCluster = false;
			
			if ( entity1 instanceof ComputeResource )
			{
				listPools = new ResourcePool[] { ( (ComputeResource)entity1 ).getResourcePool() };
				isCluster = true;
			}
			else if ( entity1 instanceof ResourcePool )
			{
				listPools = ( (ResourcePool)entity1 ).getResourcePools();
			}
			else if ( entity1 instanceof HostSystem )
			{
				ComputeResource computeResource = session.getComputeResource( entity1 );
				listPools = new ResourcePool[] { computeResource.getResourcePool() };
			}
			
			// A parent of any other type leaves listPools null, so the method returns null.
			if ( listPools == null ) return null;
			
			for ( ResourcePool resourcePool : listPools )
			{
				String          type         = isCluster ? InventoryType.Cluster.toString() : ( ( resourcePool instanceof VirtualApp ) ? InventoryType.VApp.toString() : InventoryType.ResourcePool.toString() );
				VmLocationItem locationItem = new VmLocationItem( session, resourcePool, ValidationResult.Valid, null, type, true );
				
				listItems.add( locationItem );
			}
		}
		catch ( Exception e )
		{
		}
		
		if ( listItems.size() > 0 )
		{
			// Sort checking-list
			
			sortItems( listItems );
	
			return listItems;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Lists the datastores of a host, of every host in a compute resource, or of every host in the
	 * compute resource of another entity, each datastore once by inventory path. A datastore takes
	 * its host's status (Valid when the host supports the filter's option, otherwise
	 * HostNotSupport), or NotAccessible when its summary says it is not accessible. Under an
	 * unsupported host each datastore carries that host as a child item. Items are not selectable.
	 */
	public final ArrayList<VmLocationItem>
	listDatastores( final VmLocationItem parentItem )
	{
		if ( ! isSelectable( parentItem ) ) return null;
		
		ManagedEntity entity1 = parentItem.resolveEntity( session.getServiceInstance() );
		ArrayList     listItems = new ArrayList();
		// Inventory paths already listed, used to drop datastores repeated across hosts.
		ArrayList     listNames = new ArrayList();
		
		try
		{
			ComputeResource computeRes  = null;
			HostSystem[]    listHosts   = null;
			
			if ( entity1 instanceof ComputeResource )
			{
				computeRes = (ComputeResource)entity1;
				listHosts  = computeRes.getHosts();
			}
			else
			{
				computeRes = session.getComputeResource( entity1 );
				// A host lists only itself; any other entity lists every host of its compute
				// resource, or none if no compute resource is found.
				listHosts  = ( entity1 instanceof HostSystem ) ? new HostSystem[] { (HostSystem)entity1 } : ( ( computeRes != null ) ? computeRes.getHosts() : null );
			}
			
			if ( computeRes == null || listHosts == null ) return null;
			
			for ( HostSystem host : listHosts )
			{
				ArrayList<VmLocationItem> hostChildren  = new ArrayList<VmLocationItem>();
				ValidationResult hostStatus = ValidationResult.HostNotSupport;
				
				if ( session.getConnection().supportsConfigOption( filter, computeRes, host ) )
					hostStatus = ValidationResult.Valid;
				
				// The host appears as a child only when it is not Valid, so the datastore item
				// shows why it fails.
				if ( hostStatus != ValidationResult.Valid ) hostChildren.add( new VmLocationItem( session, host, hostStatus, null, InventoryType.Host.toString(), false ) );
				
				Datastore[] listDatastore = null;
				
				if ( ( listDatastore = host.getDatastores() ) != null )
				{
					for ( Datastore datastore : listDatastore )
					{
						String path = session.getInventoryPath( datastore, false );
						
						// a datastore shared by several hosts is listed once
						if ( ! listNames.contains( path ) )
						{
							// A shared datastore takes the status of the first host in the list
							// that has it.
							listNames.add( path );
							
							ValidationResult datastoreStatus = datastore.getSummary().isAccessible() ? hostStatus : ValidationResult.NotAccessible;
							
							VmLocationItem locationItem = new VmLocationItem( session, datastore, datastoreStatus, hostChildren.toArray( new VmLocationItem[ hostChildren.size() ] ), InventoryType.Datastore.toString(), false );
							
							listItems.add( locationItem );
						}
					}
				}
				else
				{
					// A single host with no datastore array makes the whole method return null,
					// even for items already built.
					return null;
				}
			}
		}
		catch ( Exception e )
		{
		}
		
		if ( listItems.size() > 0 )
		{
			// Sort checking-list
			
			sortItems( listItems );
	
			return listItems;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Root folder item, InValid but selectable, where the folder search starts.
	 */
	public final VmLocationItem
	getRootItem()
	{
		ServiceInstance      serviceInstance = session.getServiceInstance();

		return ( new VmLocationItem( session, serviceInstance.getRootFolder(), ValidationResult.InValid, null, InventoryType.RootFolder.toString(), true ) );
	}
	
	/**
	 * Wraps the datacenter above the item's entity as an InValid, selectable starting point for
	 * the host search. If the helper finds no datacenter, the item has no reference, and listing
	 * from it returns null.
	 */
	public final VmLocationItem
	getDatacenterOf( final VmLocationItem locationItem )
	{
		if ( locationItem == null ) return null;
		
		ServiceInstance      serviceInstance = session.getServiceInstance();
		ManagedEntity        entity1         = locationItem.resolveEntity( serviceInstance );
		
		return ( new VmLocationItem( session, session.getDatacenter( entity1 ), ValidationResult.InValid, null, InventoryType.DataCenter.toString(), true ) );
	}
	
	/**
	 * Wraps the compute resource of the item's entity, typed Cluster and selectable, as the
	 * starting point for the pool search.
	 */
	public final VmLocationItem
	getClusterOf( final VmLocationItem locationItem )
	{
		if ( locationItem == null ) return null;
		
		ServiceInstance      serviceInstance = session.getServiceInstance();
		ManagedEntity        entity1         = locationItem.resolveEntity( serviceInstance );
		ComputeResource      computeResource = session.getComputeResource( entity1 );
		
		return ( new VmLocationItem( session, computeResource, ValidationResult.InValid, null, InventoryType.Cluster.toString(), true ) );
	}
	
	/**
	 * A host item stays a host; any other entity maps to its compute resource, typed Cluster, so
	 * the datastore search covers every host of that resource.
	 */
	public final VmLocationItem
	getHostOf( final VmLocationItem locationItem )
	{
		if ( locationItem == null ) return null;
		
		ServiceInstance      serviceInstance = session.getServiceInstance();
		ManagedEntity        entity1         = locationItem.resolveEntity( serviceInstance );
		ComputeResource      computeResource = ( entity1 instanceof HostSystem ) ? null : session.getComputeResource( entity1 );

		return ( new VmLocationItem( session, ( entity1 instanceof HostSystem ) ? entity1 : computeResource, ValidationResult.InValid, null, ( entity1 instanceof HostSystem ) ? InventoryType.Host.toString() : InventoryType.Cluster.toString(), true ) );
	}
	
	/**
	 * Collects the names of all virtual machines the inventory navigator finds, then returns the
	 * first name not taken: the base name, then the base name followed by 1, 2 and so on. With
	 * "New Virtual Machine" and "New Virtual Machine 1" taken, the loop tries the base, then 1,
	 * then returns "New Virtual Machine 2". A failed search leaves the name list empty or partial,
	 * and names that can't be read are skipped.
	 */
	public final String
	newVmName()
	{
		ArrayList vmList     = new ArrayList();
		
		try
		{
			InventoryNavigator    nav      = session.getConnection().getInventoryNavigator();
			ManagedEntity[]       arrEntity = nav.searchManagedEntities( "VirtualMachine" );
			
			for ( ManagedEntity entity : arrEntity )
			{
				try { vmList.add( entity.getName() ); } catch ( Exception ex ) { }
			}
		}
		catch ( Exception e )
		{
		}

		int    i = 1;
		String baseName = "New Virtual Machine";
		String vmName   = baseName;
		
		for ( ; vmList.contains( vmName ); vmName = baseName + " " + (i++) );
		
		return vmName;
	}

	/**
	 * Searches from the root folder for the first Valid folder or datacenter; returns null when
	 * there is none.
	 */
	public final VmLocationItem
	findValidFolder()
	{
		return ( searchFolderRecursive( getRootItem() ) );
	}
	
	/**
	 * Checks every item of one sorted level for Valid before recursing into each item in order, so
	 * a Valid item always wins over a deeper match. Recursion stops wherever listFolderChildren
	 * returns null, including at items that are not selectable.
	 */
	private VmLocationItem
	searchFolderRecursive( final VmLocationItem parentItem )
	{
		ArrayList listItems = null;
		
		if ( ( listItems = listFolderChildren( parentItem ) ) != null )
		{
			// 1st round
			
			for ( VmLocationItem locationItem1 : (ArrayList<VmLocationItem>)listItems )
			{
				if ( locationItem1.isValid() )
					return locationItem1;
			}
			// 2nd round
			
			for ( VmLocationItem locationItem1 : (ArrayList<VmLocationItem>)listItems )
			{
				VmLocationItem locationItem2 = searchFolderRecursive( locationItem1 );
				
				if ( locationItem2 != null ) return locationItem2;
			}
		}
		
		return null;
	}
	
	/**
	 * Starts at the datacenter of vmLocation; a null vmLocation gives a null start item, and the
	 * search then returns null.
	 */
	public final VmLocationItem
	findValidHost( final VmLocationItem vmLocation )
	{
		return ( searchHostRecursive( getDatacenterOf( vmLocation ) ) );
	}
	
	/**
	 * The same two-pass search over listHostChildren. A Valid result is a standalone host, a
	 * single-host compute resource or a host inside a multi-host cluster.
	 */
	private VmLocationItem
	searchHostRecursive( final VmLocationItem parentItem )
	{
		ArrayList<VmLocationItem> listItems = null;
		
		if ( ( listItems = listHostChildren( parentItem ) ) != null )
		{
			// 1st round
			
			for ( VmLocationItem locationItem1 : (ArrayList<VmLocationItem>)listItems )
			{
				if ( locationItem1.isValid() )
					return locationItem1;
			}
			// 2nd round
			
			for ( VmLocationItem locationItem1: (ArrayList<VmLocationItem>)listItems )
			{
				VmLocationItem locationItem2 = searchHostRecursive( locationItem1 );
				
				if ( locationItem2 != null ) return locationItem2;
			}
		}
		
		return null;
	}

	/**
	 * Starts at the compute resource of vmLocation. Its root pool is listed as Valid, so that pool
	 * is returned whenever the listing succeeds.
	 */
	public final VmLocationItem
	findValidPool( final VmLocationItem vmLocation )
	{
		return ( searchPoolRecursive( getClusterOf( vmLocation ) ) );
	}
	
	/**
	 * The same two-pass search over listResourcePools.
	 */
	private VmLocationItem
	searchPoolRecursive( final VmLocationItem parentItem )
	{
		ArrayList listItems = null;
		
		if ( ( listItems = listResourcePools( parentItem ) ) != null )
		{
			// 1st round
			
			for ( VmLocationItem locationItem1 : (ArrayList<VmLocationItem>)listItems )
			{
				if ( locationItem1.isValid() )
					return locationItem1;
			}
			// 2nd round
			
			for ( VmLocationItem locationItem1 : (ArrayList<VmLocationItem>)listItems )
			{
				VmLocationItem locationItem2 = searchPoolRecursive( locationItem1 );
				
				if ( locationItem2 != null ) return locationItem2;
			}
		}
		
		return null;
	}
	
	/**
	 * Starts at vmLocation's host, or at its compute resource when vmLocation is not a host.
	 */
	public final VmLocationItem
	findValidDatastore( final VmLocationItem vmLocation )
	{
		return ( searchDatastoreRecursive( getHostOf( vmLocation ) ) );
	}
	
	/**
	 * Returns the first Valid datastore in name order. The second pass finds nothing more, because
	 * datastore items are not selectable and listDatastores returns null for them.
	 */
	private VmLocationItem
	searchDatastoreRecursive( final VmLocationItem parentItem )
	{
		ArrayList listItems = null;
		
		if ( ( listItems = listDatastores( parentItem ) ) == null ) return null;
		
		// 1st round
		
		for ( VmLocationItem locationItem1 : (ArrayList<VmLocationItem>)listItems )
		{
			if ( locationItem1.isValid() )
				return locationItem1;
		}
		// 2nd round
		
		for ( VmLocationItem locationItem1 : (ArrayList<VmLocationItem>)listItems )
		{
			VmLocationItem locationItem2 = searchDatastoreRecursive( locationItem1 );
			
			if ( locationItem2 != null ) return locationItem2;
		}
		
		return null;
	}
}
