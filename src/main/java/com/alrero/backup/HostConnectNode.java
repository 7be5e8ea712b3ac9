/*
 * Carries one HostConnectSpec and converts it to and from a binary stream through the write and
 * read helpers inherited from SpecBase. writeTo emits ten fields after a presence check, and read
 * consumes them in the same order to build a fresh spec, so a field added or moved on one side
 * must be changed on the other in the same place.
 */
package com.alrero.backup;

import com.vmware.vim25.HostConnectSpec;

import java.io.DataInput;
import java.io.DataOutput;

public final class HostConnectNode extends SpecBase implements VimEnumValues {
    
    private HostConnectSpec connectSpec;
    
    public HostConnectNode(VmInventoryHelper context, HostConnectSpec connectSpec) {
        super(context);
        this.connectSpec = connectSpec;
    }
    
    public final HostConnectSpec checksum() {
        return connectSpec;
    }
    
    @Override
    public final void writeTo(DataOutput out) {
        HostConnectSpec spec = this.connectSpec;
        // The fields are written only when writeNonNull returns true, and read relies on
        // readNonNull for the matching decision.
        if (super.writeNonNull(out, spec)) {
            super.writeString(out, spec.getSslThumbprint());
            super.writeReference(out, spec.getVmFolder());
            super.writeBoolean(out, spec.isForce());
            super.writeString(out, spec.getVimAccountName());
            super.writeString(out, spec.getVimAccountPassword());
            super.writeString(out,spec.getManagementIp());
            super.writeString(out, spec.getHostName());
            super.writeNullableInt(out, spec.getPort());
            super.writeString(out,spec.getPassword());
            super.writeString(out, spec.getUserName());
            }
        
        }
            
    public final void read(DataInput in) {
        HostConnectSpec spec = null;
        if (super.readNonNull(in)) {
            spec = new HostConnectSpec();
            // Each read matches the order of the writes in writeTo exactly; the second argument is
            // the default handed to the helper.
            spec.setSslThumbprint(super.readString(in,null));
            spec.setVmFolder(super.readReference(in));
            spec.setForce(super.readBoolean(in,false));
            spec.setVimAccountName(super.readString(in,null));
            spec.setVimAccountPassword(super.readString(in,null));
            spec.setManagementIp(super.readString(in,null));
            spec.setHostName(super.readString(in,null));
            spec.setPort(super.readNullableInt(in,null));
            spec.setPassword(super.readString(in,null));
            spec.setUserName(super.readString(in,null));
        }
        // When readNonNull returns false, spec stays null and replaces whatever spec this node
        // held before.
        this.connectSpec = spec;
            }
        }
