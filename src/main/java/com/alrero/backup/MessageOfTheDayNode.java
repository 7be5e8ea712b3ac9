/*
 * Backs up the vCenter message of the day as a single required node and restores it through the
 * SessionManager. applyConfig scans the OptionManager settings for the "vpxd.motd" key and keeps
 * its value. writeTo and readConfig carry that one nullable string after the base fields, and
 * applyEntity sends it back as the service message. readConfig also recovers parentPath from the
 * entity id for buildFilter, and equality compares checksums only.
 */
package com.alrero.backup;

import com.vmware.vim25.OptionValue;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.SessionManager;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class MessageOfTheDayNode extends ManagedEntityConfig<ManagedEntity> {

    private static final VmwareObjectType category = VmwareObjectType.VCenterMessageOfTheDay;
    /**
     * Null when no "vpxd.motd" setting was found or nothing has been read yet. A null value makes
     * applyEntity skip the update.
     */
    private String motd = null;
    private String parentPath;

    private MessageOfTheDayNode(VmInventoryHelper helper, VMHostInfo info, String parentPath) {
        this(helper, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
        // Set before initialize(info), so it already holds its value during that call.
        this.parentPath = parentPath;
        this.initialize(info);
    }

    MessageOfTheDayNode(VmInventoryHelper helper, short flags, int id, int size, String name, byte[] data) {
        super(helper, flags, id, size, name, data);
    }

    public static MessageOfTheDayNode fromConfig(VmInventoryHelper helper, VMHostInfo info, String parentPath) {
        // Returns null rather than a node when helper or info is null.
        return helper != null && info != null ? new MessageOfTheDayNode(helper, info, parentPath) : null;
    }

    @Override
    public final VmwareObjectType getEntityType() {
        return category;
    }

    @Override
    public final String getParentName() {
        return InventoryType.VCenterMessageOfTheDay.toString();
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
        // The entity argument is not used. The node is stored into a new VMHostInfo, rebuilt
        // through fromConfig and compared by checksum, and any exception counts as no match.
        try {
            VMHostInfo info = VMHostInfo.create();
            this.storeTo(info);
            MessageOfTheDayNode node = fromConfig(this.getHelper(), info, this.parentPath);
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
        try {
            if (!apply) {
                return true;
            }
            SessionManager sessions = this.getServiceInstance().getSessionManager();
            if (sessions != null) {
                // Only a non-null message is sent. An absent one leaves the server's current
                // message as it is.
                if (this.motd != null) {
                    sessions.updateServiceMessage(this.motd);
                }
            }
        } catch (Exception e) {
            // Errors are logged, and the method still reports success.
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
        // Reset first so that an earlier value does not survive when the OptionManager is missing,
        // the settings are null or no key matches.
        this.motd = null;
        OptionManager opts = this.getServiceInstance().getOptionManager();
        if (opts != null) {
            OptionValue[] ovs = opts.getSetting();
            if (ovs != null) {
                OptionValue[] ops = ovs;
                int len = ovs.length;
                for (int i = 0; i < len; ++i) {
                    OptionValue ov = ops[i];
                    // The first setting whose key matches wins. The loop stops there, and the
                    // value is turned into text with toString.
                    if (ov.getKey().equals("vpxd.motd")) {
                        this.motd = ov.getValue().toString();
                        break;
                    }
                }
            }
        }

    }

    @Override
    public final void writeTo(DataOutput output) {
        super.writeTo(output);
        // Written right after the base fields, and readConfig reads it back at the same position.
        writeNullableString(output, this.motd);
    }

    @Override
    public final void readConfig(DataInput input) {
        super.readConfig(input);
        // Read with a null second argument, mirroring the nullable write in writeTo.
        this.motd = readNullableString(input, (String) null);
        String entityId = this.getEntityId();
        try {
            // Keeps the text before the last slash, so "a/b/c" gives "a/b". With no slash, or with
            // a null id, the call throws and parentPath becomes null.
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
            MessageOfTheDayNode node;
            if (other instanceof MessageOfTheDayNode) {
                node = (MessageOfTheDayNode) other;
            } else {
                return false;
            }

            // Only checksums decide equality, and null or any other type is never equal.
            return this.getChecksum() == node.getChecksum() ? true : false;
        }
    }

    @Override
    protected final String buildFilter() {
        // For example, parentPath "a/b" and name "Motd" give "a/b/Motd", and a null parentPath
        // leaves just the name.
        return this.parentPath != null ? this.parentPath + "/" + this.getName2() : this.getName2();
    }

    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return null;
    }
}
