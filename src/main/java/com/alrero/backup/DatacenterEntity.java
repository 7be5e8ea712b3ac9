/*
 * Represents a vSphere datacenter as a backup inventory entity whose own saved configuration is
 * its list of IP pools. applyConfig queries the pools through IpPoolManager, sorts them by name
 * and wraps each in an IpPoolRecord. writeTo writes a count followed by each record, and
 * readConfig reads them back and registers them in specs. On restore, isSynced creates the
 * datacenter in a reference folder, and applyEntity can replace the target's pools with the saved
 * ones. getChildren exposes the hosts, VM, datastore and network folders as labelled child
 * entries.
 */
package com.alrero.backup;

import com.vmware.vim25.IpPool;
import com.vmware.vim25.IpPoolAssociation;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.IpPoolManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;
import java.util.Collections;

public final class DatacenterEntity extends ManagedEntityConfig
{
    private static final VmwareObjectType entityType = VmwareObjectType.DataCenter;

    /**
     * Null when no pools were captured or read; the records are kept in name order when taken from
     * a live datacenter.
     */
    private IpPoolRecord[] pools = null;
    /**
     * Live datacenter object, set by the private constructor, by a successful isSynced, and by
     * update.
     */
    private Datacenter datacenter = null;

    private DatacenterEntity(VmInventoryHelper helper,
                             Datacenter entity, VMHostInfo info)
    {
        // Starts from placeholder identity values, then attaches the live datacenter before
        // initialize(info) runs.
        this(helper, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);

        datacenter = entity;
        initialize(info);
    }

    DatacenterEntity(VmInventoryHelper helper, short stateMask, int entityId,
                     int inventoryId, String entityName,
                     byte[] digest)
    {
        super(helper, stateMask, entityId, inventoryId, entityName, digest);
    }

    public static DatacenterEntity create(VmInventoryHelper helper,
                                          Datacenter entity, VMHostInfo info)
    {
        // A null info is not rejected here; it is passed on to initialize as is.
        if (helper == null || entity == null)
            return null;

        return new DatacenterEntity(helper, entity, info);
    }

    @Override
    public final VmwareObjectType getEntityType()
    {
        return entityType;
    }

    @Override
    public final String getParentName()
    {
        return InventoryType.DataCenter.toString();
    }

    @Override
    public final String getSearchPath()
    {
        return "Datacenter";
    }

    @Override
    public final ManagedEntity filterEntity(ManagedEntity target)
    {
        if (target == null || !(target instanceof Datacenter))
            return null;

        return super.filterEntity(target);
    }

    @Override
    public final boolean matchesEntity(ManagedEntity target)
    {
        if (!(target instanceof Datacenter))
            return false;

        try
        {
            // Builds a new entity from the target with this entity's stored settings and compares
            // checksums through equals; any exception gives false.
            VMHostInfo info = VMHostInfo.create();
            storeTo(info);

            DatacenterEntity result = DatacenterEntity.create(getHelper(),
                                                              (Datacenter)target, info);
            return equals(result);
        }
        catch (Exception e)
        {
        }

        return false;
    }

    @Override
    protected final ArrayList<ManagedEntityConfig> getChildren(boolean includeExcludeFilter)
    {
        // Callers must treat null as "no children": it is returned with no live datacenter, with
        // no entries, and after an error in the outer block.
        if (datacenter == null)
            return null;

        ArrayList<ManagedEntityConfig> results = new ArrayList();
        VMHostInfo info = VMHostInfo.create();
        info.setEnabled(includeExcludeFilter);
        getHelper().applyMappings(info, includeFilters, excludeFilters, datacenter);

        try
        {
            if (datacenter.getHostFolder() != null)
            {
                // Each folder sets its own label on the shared info just before it is created;
                // hidden folders are skipped.
                info.setText("Hosts and Clusters");
                InventoryFolder folder = InventoryFolder.create(
                    getHelper(), datacenter.getHostFolder(), info, FolderType.HostFolder, true);

                if (folder != null && !folder.isHidden())
                    folder.collectEntries(results, includeExcludeFilter);
            }

            if (datacenter.getVmFolder() != null)
            {
                info.setText("VM Templates");
                InventoryFolder folder = InventoryFolder.create(
                    getHelper(), datacenter.getVmFolder(), info, FolderType.VmFolder, true);

                if (folder != null && !folder.isHidden())
                    folder.collectEntries(results, includeExcludeFilter);
            }

            // Datastore and network folders have their own try blocks, so a failure there is
            // dropped silently and the host and VM entries are kept, while a failure on those
            // first two folders clears everything.
            try
            {
                if (datacenter.getDatastoreFolder() != null)
                {
                    info.setText("Datastores and Datastore Clusters");
                    InventoryFolder folder = InventoryFolder.create(
                        getHelper(), datacenter.getDatastoreFolder(), info, FolderType.DatastoreFolder, true);

                    if (folder != null && !folder.isHidden())
                        folder.collectEntries(results, includeExcludeFilter);
                }
            }
            catch (Exception e)
            {
            }

            try
            {
                if (datacenter.getNetworkFolder() != null)
                {
                    info.setText("Networking");
                    InventoryFolder folder = InventoryFolder.create(
                        getHelper(), datacenter.getNetworkFolder(), info, FolderType.NetworkFolder, true);

                    if (folder != null && !folder.isHidden())
                        folder.collectEntries(results, includeExcludeFilter);
                }
            }
            catch (Exception e)
            {
            }
        }
        catch (Exception e)
        {
            logListError(e, "");
            results.clear();
        }

        return ((results.size() > 0) ? results : null);
    }

    @Override
    public final boolean isSynced()
    {
        ManagedEntity reference = getReferenceEntity();

        // Only a Folder reference can hold the new datacenter; it is created with this entity's
        // display name.
        if (reference != null &&
            (reference instanceof Folder))
        {
            try
            {
                datacenter = ((Folder)reference).createDatacenter(getDisplayName());
            }
            catch (Exception e)
            {
                logCreateError(e, "");
                return false;
            }

            // Success depends on createDatacenter returning a non-null datacenter.
            if (datacenter != null)
                return true;
        }

        return false;
    }

    /**
     * When destroyPool is set, every existing IP pool is deleted and the saved pools are
     * recreated. Any error in that block is logged and the method returns false, as pools may
     * end up partly replaced.
     */
    private boolean update(Datacenter target, boolean destroyPool, boolean isCheckUpToDate)
    {
        if (target == null)
            return false;

        datacenter = target;

        try
        {
            if (destroyPool)
            {
                Datacenter target2 = datacenter;

                try
                {
                    ServiceInstance server = getServiceInstance();
                    IpPoolManager manager = server.getIpPoolManager();
                    IpPool[] pools = manager.queryIpPools(target2);

                    for (int i = 0; pools != null && i < pools.length; i++)
                    {
                        int id = pools[i].getId();
                        // Every existing pool is destroyed with force set to true.
                        manager.destroyIpPool(target2, id, true);
                    }

                    InventoryNavigator navi = new InventoryNavigator(target2);
                    // Networks are searched within the target datacenter, so associations point at
                    // networks that exist there.
                    ManagedEntity[] networks = navi.searchManagedEntities("Network");

                    for (int i = 0; this.pools != null && i < this.pools.length; i++)
                    {
                        IpPool pool = this.pools[i].checksum();
                        IpPoolAssociation[] associations = pool.getNetworkAssociation();

                        if (networks != null && associations != null)
                        {
                            for (IpPoolAssociation association : associations)
                            {
                                // For example, an association naming "VM Network" gets the MOR of
                                // the network whose entity name equals "VM Network". An
                                // association with no matching network keeps whatever network
                                // reference it already had.
                                String name = association.getNetworkName();

                                for (ManagedEntity network : networks)
                                {
                                    if (VmInventoryHelper.getEntityName(network).equals(name))
                                    {
                                        association.setNetwork(network.getMOR());
                                        break;
                                    }
                                }
                            }
                        }

                        // Each saved pool is created after its associations have been rebound, and
                        // in the stored name order.
                        manager.createIpPool(target2, pool);
                    }
                }
                catch (Exception e)
                {
                    logConfigError(e, "");
                    return false;
                }
            }

            // Runs only when requested; the return value of isUpToDate is not used here.
            if (isCheckUpToDate)
                super.isUpToDate();
        }
        catch (Exception e)
        {
            logConfigError(e, "");
        }

        return true;
    }

    @Override
    public final boolean isRequired()
    {
        return true;
    }

    @Override
    public final void applyConfig()
    {
        super.applyConfig();
        // Cleared first, so a failed or empty pool query leaves no pools rather than old ones.
        pools = null;

        ServiceInstance server = getServiceInstance();
        IpPoolManager manager = server.getIpPoolManager();
        IpPool[] targets;

        try
        {
            targets = manager.queryIpPools(datacenter);
        }
        catch (Exception e)
        {
            targets = null;
        }

        if (targets != null)
        {
            ArrayList<IpPool> sources = new ArrayList();

            for (IpPool pool : targets)
                sources.add(pool);

            // Sorting by name gives a stable output order whatever order the server returns the
            // pools in.
            Collections.sort(sources, new DatacenterEntity$1(this));

            pools = new IpPoolRecord[sources.size()];

            for (int i = 0; i < sources.size(); i++)
                pools[i] = new IpPoolRecord(getHelper(), (IpPool)sources.get(i));
        }
    }

    @Override
    public final void writeTo(DataOutput output)
    {
        super.writeTo(output);

        // A null pool array is written as a count of 0, which readConfig reads as "no pools".
        if (pools == null)
            writeShort(output, 0);
        else
        {
            writeShort(output, pools.length);

            for (IpPoolRecord target : pools)
                target.writeTo(output);
        }
    }

    @Override
    public final void readConfig(DataInput input)
    {
        super.readConfig(input);
        short count = readShortQuiet(input);

        // A count of zero or less leaves pools unchanged.
        if (count > 0)
        {
            pools = new IpPoolRecord[count];

            for (int i = 0; i < count; i++)
            {
                // Each record starts with no IpPool and is filled from the stream in writeTo's
                // order, then registered in specs.
                pools[i] = new IpPoolRecord(getHelper(), null);
                pools[i].readConfig(input);
                specs.add(pools[i]);
            }
        }
    }

    @Override
    public final boolean equals(Object index)
    {
        if (index == null)
            return false;
        else if (!(index instanceof DatacenterEntity))
            return false;

        DatacenterEntity target = (DatacenterEntity)index;

        // Entities are equal only when both are DatacenterEntity and their getChecksum values
        // compare equal under ==.
        if (getChecksum() == target.getChecksum())
            return true;

        return false;
    }

    @Override
    public final boolean applyEntity(ManagedEntity target, boolean destroyPool, boolean isCheckUpToDate)
    {
        // The second flag is passed on as destroyPool; a non-datacenter target throws
        // ClassCastException at the cast.
        return update((Datacenter)target, destroyPool, isCheckUpToDate);
    }

    @Override
    public final ManagedEntity getEntity2()
    {
        return datacenter;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject()
    {
        return datacenter;
    }
}
