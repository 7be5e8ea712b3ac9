/*
 * Represents a vSphere cluster as a backup inventory entity that can be captured, serialized and
 * restored. applyConfig takes a snapshot of the live cluster's configuration into a
 * ClusterConfigSerializer. writeTo appends that snapshot after the base fields, and readConfig
 * reads it back and registers it in specs. On restore, isSynced creates a new cluster in a
 * reference folder from part of the saved settings, and applyEntity reconfigures an existing
 * cluster with the full saved spec. The config field is shared by these paths, so applyConfig or
 * readConfig must run before writeTo, isSynced or a config update.
 */
package com.alrero.backup;

import com.vmware.vim25.ClusterConfigInfoEx;
import com.vmware.vim25.ClusterConfigSpecEx;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class ClusterEntity extends ManagedEntityConfig
{
    private static final VmwareObjectType entityType = VmwareObjectType.ClusterComputeRes;

    /**
     * Saved cluster configuration, set only by applyConfig or readConfig; it stays null until one
     * of them has run.
     */
    private ClusterConfigSerializer config = null;
    /**
     * Live cluster object, set by the private constructor, by a successful isSynced, and by update
     * even when the later reconfigure step fails.
     */
    private ClusterComputeResource cluster = null;

    /**
     * Starts from placeholder identity values (zero mask and ids, "<INIT>", EMPTY_BYTES), then
     * assigns the live cluster before initialize(info) runs.
     */
    private ClusterEntity(VmInventoryHelper helper,
                          ClusterComputeResource entity, VMHostInfo info)
    {
        this(helper, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);

        cluster = entity;
        initialize(info);
    }

    /**
     * Takes identity fields directly and leaves both cluster and config null; a live cluster is
     * attached later by isSynced or applyEntity.
     */
    ClusterEntity(VmInventoryHelper helper, short stateMask, int entityId,
                  int inventoryId, String entityName,
                  byte[] digest)
    {
        super(helper, stateMask, entityId, inventoryId, entityName, digest);
    }

    public static ClusterEntity create(VmInventoryHelper helper,
                                       ClusterComputeResource entity, VMHostInfo info)
    {
        // A null info is not rejected here; it is passed on to initialize as is.
        if (helper == null || entity == null)
            return null;

        return new ClusterEntity(helper, entity, info);
    }

    @Override
    public final VmwareObjectType getEntityType()
    {
        return entityType;
    }

    @Override
    public final String getParentName()
    {
        return InventoryType.Cluster.toString();
    }

    @Override
    public final String getSearchPath()
    {
        return "ClusterComputeResource";
    }

    @Override
    public final ManagedEntity filterEntity(ManagedEntity target)
    {
        if (target == null || !(target instanceof ClusterComputeResource))
            return null;

        return super.filterEntity(target);
    }

    @Override
    public final boolean matchesEntity(ManagedEntity target)
    {
        // A null target also fails this instanceof test, so the method returns false.
        if (!(target instanceof ClusterComputeResource))
            return false;

        try
        {
            // Builds a new entity from the target using this entity's stored settings, then
            // compares the two checksums through equals; any exception along the way yields false.
            VMHostInfo info = VMHostInfo.create();
            storeTo(info);

            ClusterEntity result = ClusterEntity.create(getHelper(),
                                                        (ClusterComputeResource)target, info);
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
        // Callers must treat null as "no children": it is returned with no live cluster, with no
        // entries, and after an error.
        if (cluster == null)
            return null;

        ArrayList<ManagedEntityConfig> results = new ArrayList();
        VMHostInfo info = VMHostInfo.create();
        // One info object is shared by every child created below, so its filters and mappings are
        // applied once and then reused.
        info.setEnabled(includeExcludeFilter);
        getHelper().applyMappings(info, includeFilters, excludeFilters, cluster);

        try
        {
            HostSystem[] hosts = cluster.getHosts();

            for (int i = 0; hosts != null && i < hosts.length; i++)
            {
                // The text is cleared before each child so a label set for an earlier entry cannot
                // carry over.
                info.setText(null);
                HostEntity entry = HostEntity.create(getHelper(), hosts[i], info);

                if (entry != null)
                    entry.collectEntries(results, includeExcludeFilter);
            }

            // The cluster's root resource pool is collected after all hosts, so host entries come
            // first in the results.
            if (cluster.getResourcePool() != null)
            {
                info.setText(null);
                ResourcePoolSpec entry = ResourcePoolSpec.create(getHelper(),
                                                                 cluster.getResourcePool(), info);

                if (entry != null)
                    entry.collectEntries(results, includeExcludeFilter);
            }
        }
        catch (Exception e)
        {
            logListError(e, "");
            // Partial results are dropped, so a failure on any child gives null rather than an
            // incomplete list.
            results.clear();
        }

        return ((results.size() > 0) ? results : null);
    }

    @Override
    public final boolean isSynced()
    {
        ManagedEntity reference = getReferenceEntity();

        // Only a Folder reference can hold the new cluster; any other reference, or none, gives
        // false.
        if (reference != null &&
            (reference instanceof Folder))
        {
            try
            {
                Folder target = (Folder)reference;
                String name = getDisplayName();

                ClusterConfigSpecEx source = config.checksum();
                // Only the DAS, DPM and DRS configs, the SPBM flag and swap placement are copied
                // from the saved spec into the spec used to create the cluster.
                ClusterConfigSpecEx content = new ClusterConfigSpecEx();
                content.setDasConfig(source.getDasConfig());
                content.setDpmConfig(source.getDpmConfig());
                content.setDrsConfig(source.getDrsConfig());
                content.setSpbmEnabled(source.getSpbmEnabled());
                content.setVmSwapPlacement(source.getVmSwapPlacement());

                // Success depends on createClusterEx returning a non-null cluster, which then
                // becomes this entity's live object.
                cluster = target.createClusterEx(name, content);
            }
            catch (Exception e)
            {
                logCreateError(e, "");
                return false;
            }

            if (cluster != null)
                return true;
        }

        return false;
    }

    private boolean update(ClusterComputeResource target, boolean updateConfig, boolean isCheckUpToDate)
    {
        if (target == null)
            return false;

        cluster = target;

        try
        {
            if (updateConfig)
            {
                // Passing false for modify asks the server to replace the cluster configuration
                // with the saved spec rather than merge the spec into it.
                Task task = cluster.reconfigureComputeResource_Task(
                    config.checksum(), false);

                if (!VmInventoryHelper.waitForTask(task))
                {
                    // A failed task has its fault logged and gives false; other exceptions are
                    // logged below, and the method still returns true.
                    MethodFault fault = task.getTaskInfo().error.fault;
                    logConfigError(fault, "");
                    return false;
                }
            }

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
        // Runs after the base applyConfig and needs a live cluster, because the snapshot is read
        // from cluster.getConfigurationEx().
        config = new ClusterConfigSerializer(getHelper(), (ClusterConfigInfoEx)cluster.getConfigurationEx());
    }

    @Override
    public final void writeTo(DataOutput output)
    {
        super.writeTo(output);
        // The config follows the base fields, which is the same order readConfig reads them in.
        config.writeTo(output);
    }

    @Override
    public final void readConfig(DataInput input)
    {
        super.readConfig(input);
        // Starts from an empty serializer that deserialize fills; adding it to specs ties it to
        // the base class's handling of stored specs.
        config = new ClusterConfigSerializer(getHelper(), (ClusterConfigInfoEx)null);
        config.deserialize(input);
        specs.add(config);
    }

    @Override
    public final boolean equals(Object index)
    {
        if (index == null)
            return false;
        else if (!(index instanceof ClusterEntity))
            return false;

        ClusterEntity target = (ClusterEntity)index;

        // Entities are equal only when both are ClusterEntity and their getChecksum values compare
        // equal under ==.
        if (getChecksum() == target.getChecksum())
            return true;

        return false;
    }

    @Override
    public final boolean applyEntity(ManagedEntity target, boolean updateConfig, boolean isCheckUpToDate)
    {
        // The target is cast unchecked, so a non-cluster target throws ClassCastException.
        return update((ClusterComputeResource)target, updateConfig, isCheckUpToDate);
    }

    @Override
    public final ManagedEntity getEntity2()
    {
        return cluster;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject()
    {
        return cluster;
    }
}
