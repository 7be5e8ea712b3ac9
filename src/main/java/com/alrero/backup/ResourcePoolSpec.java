/*
 * Represents one resource pool in the captured inventory, either read back from a stream or built
 * from a live ResourcePool. When built from a live pool, it records whether the pool sits directly
 * under a compute resource. Its getChildren walks child pools, virtual apps and virtual machines
 * to collect their entries. On restore, isSynced creates a new pool under the reference entity
 * from the stored allocation settings, while applyEntity updates an existing pool's configuration.
 * The config wrapper is set either by applyConfig from the live pool or by readConfig from the
 * stream, and writeTo, isSynced and update all need it set first.
 */
package com.alrero.backup;

import com.vmware.vim25.ResourceConfigSpec;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class ResourcePoolSpec extends ManagedEntityConfig {
    private static final VmwareObjectType TYPE   = VmwareObjectType.ResourcePool;

    /**
     * Allocation settings wrapper; null until applyConfig or readConfig runs.
     */
    private ResourceConfigSpecWrapper  config = null;
    private ResourcePool             pool   = null;
    /**
     * True when the pool's parent is a ComputeResource, which makes it the root pool; it selects
     * the parent name that getParentName reports.
     */
    private boolean                  root   = false;

    ResourcePoolSpec(
            VmInventoryHelper context,
            short header, 
            int configVer, 
            int checksum,
            String name,
            byte[] data) {

        super(context, header, configVer, checksum, name, data);
    }

    private ResourcePoolSpec(
            VmInventoryHelper context, 
                ResourcePool rp, 
                VMHostInfo path) {
        // Starts from placeholder header values and the "<INIT>" name before the live pool is
        // filled in.
        this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);

        pool = rp;
        root = VmInventoryHelper.getParentEntity(rp) instanceof ComputeResource;

        initialize(path);
    }

    public static ResourcePoolSpec create(
            VmInventoryHelper context, 
                ResourcePool rp, 
                VMHostInfo path) {

        return (context != null && rp != null) ? new ResourcePoolSpec(context, rp, path) : null;
    }

    @Override
    public final VmwareObjectType getEntityType() {
        return TYPE;
    }

    @Override
    public final String getParentName() {
        return root ? InventoryType.RootResourcePool.toString() : InventoryType.ResourcePool.toString();
    }

    @Override
    public final String getSearchPath() {
        return "ResourcePool";
    }

    @Override
    public final ManagedEntity filterEntity(ManagedEntity entity) {
        return (entity == null || !(entity instanceof ResourcePool)) ? null : super.filterEntity(entity);
    }

    /**
     * Builds a second spec from the candidate pool using this spec's own stored host info, so both
     * specs are derived with the same settings. It then compares them with equals, which looks
     * only at getChecksum values. Any failure counts as no match.
     */
    @Override
    public final boolean matchesEntity(ManagedEntity entity) {
        if (entity instanceof ResourcePool) {
            try {
                VMHostInfo hp = VMHostInfo.create();
                storeTo(hp);

                return equals(create(getHelper(), (ResourcePool) entity, hp));
            }
            catch (Exception e) {
            	return false;
            }
        }

        return false;
    }

    @Override
    protected final ArrayList<ManagedEntityConfig> getChildren(boolean isSystem) {
        if (pool == null)
            return null;

        ArrayList<ManagedEntityConfig> list = new ArrayList<ManagedEntityConfig>();
        VMHostInfo hp = VMHostInfo.create();
        hp.setEnabled(isSystem);
        // One VMHostInfo carries the system flag and the mappings for every child. setText(null)
        // before each child clears text left over from the previous one.
        getHelper().applyMappings(hp, includeFilters, excludeFilters, pool);

        try {
            ResourcePool[] pools = pool.getResourcePools();

            for (int i = 0; pools != null && i < pools.length; i++) {
                hp.setText(null);

                ManagedEntityConfig sc = null;
                // VirtualApp is a subclass of ResourcePool in this library, so it must be tested
                // first; otherwise a virtual app would be captured as a plain pool.
                if (pools[i] instanceof VirtualApp) {
                    sc = VirtualAppNode.create(getHelper(), (VirtualApp) pools[i], hp);
                }
                else {
                    sc = ResourcePoolSpec.create(getHelper(), pools[i], hp);
                }

                if (sc != null) {
                    sc.collectEntries(list, isSystem);
                }
            }

            VirtualMachine[] vims = pool.getVMs();

            for (int i = 0; vims != null && i < vims.length; i++) {
                hp.setText(null);
                VmConfig vmSpec = null;

                vmSpec = VmConfig.create(getHelper(), vims[i], hp, true);

                if (vmSpec != null) {
                    vmSpec.collectEntries(list, isSystem);

                }
            }

        }
        catch (Exception e) {
            // A failure anywhere in the walk discards every entry collected so far. An empty
            // result is reported as null.
            logListError(e, "");
            list.clear();
        }
        return list.size() > 0 ? list : null;
    }

    @Override
    public final boolean isSynced() {
        ManagedEntity parent = getReferenceEntity();

        if (parent != null && parent instanceof ResourcePool) {
            try {
                ResourcePool rp = (ResourcePool) parent;
                // Creates the pool under the reference parent from the stored spec. The result
                // becomes the live pool this spec now tracks, and a null result means not synced.
                pool = rp.createResourcePool(getDisplayName(), config.checksum());
            }
            catch (Exception e) {
            	logCreateError(e, "");
            	return false;
            }

            if (pool != null)
                return true;
        }

        return false;
    }

    /**
     * Returns true for any non-null pool, even when updateConfig threw, because errors here are
     * only logged.
     */
    private boolean update(ResourcePool resourcePool, boolean updateConfig, boolean verify) {
        if (resourcePool == null)
            return false;

        pool = resourcePool;

        try {
            if (updateConfig) {
                ResourceConfigSpec spec = config.checksum();
                // The stored spec carries no change version, so the live pool's entity and change
                // version are copied into it before updateConfig. This modifies the wrapped spec
                // in place.
                spec.setEntity(pool.getConfig().getEntity());
                spec.setChangeVersion(pool.getConfig().getChangeVersion());

                pool.updateConfig(getDisplayName(), spec);
            }

            if (verify) {
                super.isUpToDate();
            }
        }
        catch (Exception e) {
            logConfigError(e, "");
        }

        return true;
    }

    @Override
    public final boolean isRequired() {
        return false;
    }

    @Override
    public final void applyConfig() {
        super.applyConfig();

        // Needs pool to be set, so it applies only to specs built from a live pool.
        config = new ResourceConfigSpecWrapper(getHelper(), pool.getConfig());
    }

    @Override
    public final void writeTo(DataOutput out) {
        super.writeTo(out);

        // Writes the base fields first, then the allocation settings; readConfig reads them back
        // in this same order.
        config.writeTo(out);
    }

    @Override
    public final void readConfig(DataInput in) {
        super.readConfig(in);

        config = new ResourceConfigSpecWrapper(getHelper(), null);

        config.readFrom(in);

        // The wrapper is added to the inherited specs list only after it has been fully read.
        specs.add(config);
    }

    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (!(o instanceof ResourcePoolSpec)) {
            return false;
        }

        ResourcePoolSpec s = (ResourcePoolSpec) o;

        // Two pool specs are equal exactly when their getChecksum values match; no other field is
        // compared.
        return getChecksum() == s.getChecksum();
    }

    @Override
    public final boolean applyEntity(ManagedEntity entity, boolean updateConfig, boolean verify) {
        return update((ResourcePool) entity, updateConfig, verify);
    }

    @Override
    public final ManagedEntity getEntity2() {
        return pool;
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return pool;
    }
}
