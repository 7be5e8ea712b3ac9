/*
 * Keeps the vCenter role definitions as one required singleton node and recreates them on restore.
 * applyConfig creates a PermissionSpec from the helper with no Permission. writeTo appends that
 * spec after the base fields, and readConfig reads it back in that order, adds it to specs and
 * derives parentPath from the entity id. applyEntity maps each stored role through the helper and
 * adds it with PermissionSpec.addRole, stopping at the first duplicate the helper reports.
 * applyEntity returns false when it aborts on a duplicate or catches an exception.
 */
package com.alrero.backup;

import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.Permission;
import com.vmware.vim25.mo.AuthorizationManager;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class RolesNode extends ManagedEntityConfig<ManagedEntity> {

    private static final VmwareObjectType category = VmwareObjectType.VCenterRoles;
    /**
     * Null until applyConfig or readConfig fills it. applyEntity reads its roles array, and
     * writeTo serializes it.
     */
    private PermissionSpec roleData = null;
    private String parentPath;

    private RolesNode(VmInventoryHelper helper, VMHostInfo info, String parentPath) {
        this(helper, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
        this.parentPath = parentPath;
        // parentPath is set before initialize(info), so it already holds its value during that
        // call.
        this.initialize(info);
    }

    RolesNode(VmInventoryHelper helper, short flags, int id, int size, String name, byte[] data) {
        super(helper, flags, id, size, name, data);
    }

    public static RolesNode fromConfig(VmInventoryHelper helper, VMHostInfo info, String parentPath) {
        // Yields null when helper or info is missing.
        return helper != null && info != null ? new RolesNode(helper, info, parentPath) : null;
    }

    @Override
    public final VmwareObjectType getEntityType() {
        return category;
    }

    @Override
    public final String getParentName() {
        return InventoryType.VCenterRoles.toString();
    }

    @Override
    public final String getSearchPath() {
        return "";
    }

    @Override
    public final ManagedEntity getEntity2() {
        return null;
    }

    @Override
    public final ManagedEntity findEntity() {
        return this.getServiceInstance().getRootFolder();
    }

    @Override
    public final boolean matchesEntity(ManagedEntity entity) {
        // Ignores the passed entity. The node writes itself into a fresh VMHostInfo, rebuilds
        // itself and compares checksums, and any exception gives false.
        try {
            VMHostInfo info = VMHostInfo.create();
            this.storeTo(info);
            RolesNode node = fromConfig(this.getHelper(), info, this.parentPath);
            return this.equals(node);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected final ArrayList<ManagedEntityConfig> getChildren(boolean deep) {
        return null;
    }

    @Override
    public final boolean isSupported() {
        return false;
    }

    @Override
    public final boolean isSynced() {
        return true;
    }

    @Override
    public final boolean applyEntity(ManagedEntity entity, boolean apply, boolean force) {
        AuthorizationRole[] roleList;
        int length;
        AuthorizationRole role;
        try {
            if (!apply) {
                return true;
            }
            AuthorizationManager mgr = this.getServiceInstance().getAuthorizationManager();
            // No stored roles means there is nothing to restore, which counts as success.
            if (this.roleData.roles == null) {
                return true;
            }
            roleList = this.roleData.roles;
            length = roleList.length;
            for (int i = 0; i < length; ++i) {
                role = roleList[i];
                // Each role goes through the helper's mapRole before it is added, and the mapped
                // role's name is the one used in the abort log.
                role = this.getHelper().mapRole(role);
                PermissionSpec.addRole(this.getHelper(), mgr, role);
                // The duplicate check runs after every add. Roles earlier in the array stay added,
                // and the remaining roles are not processed once a duplicate is reported.
                if (this.getHelper().isDuplicateFound()) {
                    // The log key combines "Roles" with the role name.
                    this.getHelper().log("abort", VmInventoryHelper.combineKey("Roles", role.getName()), role.getName(), (String[]) null);
                    return false;
                }
            }
        } catch (Exception e) {
            // Other errors are logged, and the method returns false.
            this.logConfigError(e, "");
            return false;
        }

        return true;
    }

    @Override
    public final boolean isRequired() {
        return true;
    }

    @Override
    public final void applyConfig() {
        super.applyConfig();
        // Built from the helper alone with a null Permission, and whatever the spec holds is what
        // writeTo later serializes.
        this.roleData = new PermissionSpec(this.getHelper(), (Permission) null);
    }

    @Override
    public final void writeTo(DataOutput output) {
        super.writeTo(output);
        // Must follow super.writeTo, matching the read order in readConfig.
        this.roleData.writeTo(output);
    }

    @Override
    public final void readConfig(DataInput input) {
        super.readConfig(input);
        this.roleData = new PermissionSpec(this.getHelper(), (Permission) null);
        this.roleData.readFrom(input);
        // The deserialized spec is also appended to the inherited specs list.
        this.specs.add(this.roleData);
        String entityId = this.getEntityId();
        try {
            // Keeps the part before the last slash, so "a/b/c" gives "a/b". An id with no slash,
            // or a null id, throws, and parentPath falls back to null.
            this.parentPath = entityId.substring(0, entityId.lastIndexOf("/"));
        } catch (Exception e) {
            this.parentPath = null;
        }
    }

    @Override
    public final boolean isSingleton() {
        return true;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == null) {
            return false;
        } else {
            RolesNode node;
            if (other instanceof RolesNode) {
                node = (RolesNode) other;
            } else {
                return false;
            }

            // Equality depends only on the checksum, and null or another type is never equal.
            return this.getChecksum() == node.getChecksum() ? true : false;
        }
    }

    @Override
    protected final String buildFilter() {
        // For example, parentPath "a/b" and name "Roles" give "a/b/Roles", and a null parentPath
        // gives just "Roles".
        return this.parentPath != null ? this.parentPath + "/" + this.getName2() : this.getName2();
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return null;
    }
}
