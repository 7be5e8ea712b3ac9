package com.alrero.backup;

import com.vmware.vim25.OptionValue;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

/**
 * Singleton node holding the vCenter Server settings: every key and value of the server's option
 * manager, written back with updateOptions on restore.
 */
public final class VCenterSettings extends ManagedEntityConfig<ManagedEntity> {

    private static final VmwareObjectType category = VmwareObjectType.VCenterServerSettings;
    private ArrayList<String> keys = new ArrayList<String>();
    private ArrayList<Object> values = new ArrayList<Object>();
    private String parentPath;

    private VCenterSettings(VmInventoryHelper helper, VMHostInfo info, String parentPath) {
        // The placeholder name and empty data are replaced by initialize(info).
        this(helper, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
        this.parentPath = parentPath;
        this.initialize(info);
    }

    VCenterSettings(VmInventoryHelper helper, short version, int checksum, int dataLength, String name, byte[] data) {
        super(helper, version, checksum, dataLength, name, data);
    }

    /** Null when the helper or the host info is null. */
    public static VCenterSettings create(VmInventoryHelper helper, VMHostInfo info, String parentPath) {
        return helper != null && info != null ? new VCenterSettings(helper, info, parentPath) : null;
    }

    @Override
    public final VmwareObjectType getEntityType() {
        return category;
    }

    @Override
    public final String getParentName() {
        return InventoryType.VCenterServerSettings.toString();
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
    public final boolean matchesEntity(ManagedEntity entity) {
        // Builds a copy from this node's stored info and compares checksums; any exception means
        // no match.
        try {
            VMHostInfo info = VMHostInfo.create();
            this.storeTo(info);
            return this.equals(create(this.getHelper(), info, this.parentPath));
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected final ArrayList<ManagedEntityConfig> getChildren(boolean checkVm) {
        return null;
    }

    @Override
    public final boolean isSynced() {
        return true;
    }

    /** With overwrite false this is a dry run that reports success; errors are only logged. */
    @Override
    public final boolean applyEntity(ManagedEntity entity, boolean overwrite, boolean recursive) {
        if (!overwrite || keys.isEmpty()) {
            return true;
        }
        try {
            OptionManager opts = this.getServiceInstance().getOptionManager();
            if (opts != null) {
                OptionValue[] ovs = new OptionValue[keys.size()];
                for (int i = 0; i < ovs.length; i++) {
                    ovs[i] = new OptionValue();
                    ovs[i].setKey(keys.get(i));
                    ovs[i].setValue(values.get(i));
                }
                opts.updateOptions(ovs);
            }
        } catch (Exception e) {
            this.logConfigError(e, "");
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
        keys = new ArrayList<String>();
        values = new ArrayList<Object>();
        OptionManager opts = this.getServiceInstance().getOptionManager();
        OptionValue[] ovs = opts != null ? opts.getSetting() : null;
        if (ovs != null) {
            for (OptionValue ov : ovs) {
                keys.add(ov.getKey());
                values.add(ov.getValue());
            }
        }
    }

    @Override
    public final void writeTo(DataOutput output) {
        super.writeTo(output);
        writeShort(output, keys.size());
        for (int i = 0; i < keys.size(); i++) {
            writeNullableString(output, keys.get(i));
            writeValue(output, values.get(i));
        }
    }

    @Override
    public final void readConfig(DataInput input) {
        super.readConfig(input);
        keys = new ArrayList<String>();
        values = new ArrayList<Object>();
        short count = readShortQuiet(input);
        for (int i = 0; i < count; i++) {
            keys.add(readNullableString(input, null));
            values.add(readValue(input, null));
        }
        String entityId = this.getEntityId();
        try {
            // Takes the text before the last slash; with no slash or a null id, parentPath becomes
            // null.
            this.parentPath = entityId.substring(0, entityId.lastIndexOf("/"));
        } catch (Exception e) {
            this.parentPath = null;
        }
    }

    @Override
    public final boolean isSingleton() {
        return true;
    }

    /** Equality is decided only by the checksum. */
    @Override
    public final boolean equals(Object other) {
        return other instanceof VCenterSettings && this.getChecksum() == ((VCenterSettings) other).getChecksum();
    }

    @Override
    protected final String buildFilter() {
        return this.parentPath != null ? this.parentPath + "/" + this.getName2() : this.getName2();
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return null;
    }
}
