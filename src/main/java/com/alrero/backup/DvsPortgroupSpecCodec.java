/*
 * Turns a distributed port group configuration into a flat binary record and rebuilds an
 * equivalent configuration spec from that record. The constructor copies a live port group's
 * settings into a spec, writeTo walks that spec field by field into a DataOutput, and deserialize
 * reads the same fields back in the same order and replaces the held spec. Nested objects are
 * tagged by kind (none, VMware-specific or base) or preceded by a presence check, so the reader
 * knows which subclass to build and which fields follow. Each private write helper has a matching
 * read helper, and the pairs must change together, since nothing in the stream marks where one
 * field ends.
 */
package com.alrero.backup;

import com.vmware.vim25.BoolPolicy;
import com.vmware.vim25.DVPortSetting;
import com.vmware.vim25.DVPortgroupConfigInfo;
import com.vmware.vim25.DVPortgroupConfigSpec;
import com.vmware.vim25.DVPortgroupPolicy;
import com.vmware.vim25.DVSFailureCriteria;
import com.vmware.vim25.DVSSecurityPolicy;
import com.vmware.vim25.DVSTrafficShapingPolicy;
import com.vmware.vim25.DVSVendorSpecificConfig;
import com.vmware.vim25.DistributedVirtualSwitchKeyedOpaqueBlob;
import com.vmware.vim25.InheritablePolicy;
import com.vmware.vim25.IntPolicy;
import com.vmware.vim25.LongPolicy;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NumericRange;
import com.vmware.vim25.StringPolicy;
import com.vmware.vim25.VMwareDVSPortSetting;
import com.vmware.vim25.VMwareDVSPortgroupPolicy;
import com.vmware.vim25.VMwareUplinkPortOrderPolicy;
import com.vmware.vim25.VmwareDistributedVirtualSwitchPvlanSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchTrunkVlanSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchVlanIdSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchVlanSpec;
import com.vmware.vim25.VmwareUplinkPortTeamingPolicy;

import java.io.DataInput;
import java.io.DataOutput;

/**
 * Holds one port group spec and is the only state; writeTo reads it and deserialize replaces it,
 * so one instance can be reused to encode and then decode.
 */
public final class DvsPortgroupSpecCodec extends SpecBase implements VimEnumValues {
  /**
   * Null when built from a null info or when the stream's top-level presence check was false.
   */
  private DVPortgroupConfigSpec spec;
  /**
   * A null info leaves the spec null, which writeTo turns into a single absent marker.
   */
  public DvsPortgroupSpecCodec(VmInventoryHelper context, DVPortgroupConfigInfo vsphereSpec) {
    super(context);
    if (vsphereSpec == null) {
      spec = null;
    }
    else {
      // copy the current port group configuration into a config spec
      DVPortgroupConfigSpec configSpec = new DVPortgroupConfigSpec();
      configSpec.setAutoExpand(vsphereSpec.getAutoExpand());
      configSpec.setConfigVersion(vsphereSpec.getConfigVersion());
      configSpec.setDefaultPortConfig(vsphereSpec.getDefaultPortConfig());
      configSpec.setDescription(vsphereSpec.getDescription());
      configSpec.setName(vsphereSpec.getName());
      configSpec.setNumPorts(vsphereSpec.getNumPorts());
      configSpec.setPolicy(vsphereSpec.getPolicy());
      configSpec.setPortNameFormat(vsphereSpec.getPortNameFormat());
      configSpec.setScope(vsphereSpec.getScope());
      configSpec.setType(vsphereSpec.getType());
      configSpec.setVendorSpecificConfig(vsphereSpec.getVendorSpecificConfig());
      spec = configSpec;
    }
  }
  /**
   * Hands back the held spec itself, null in the same cases as the field.
   */
  public DVPortgroupConfigSpec checksum() {
    return spec;
  }
  /**
   * Writes the spec in a fixed field order that deserialize mirrors step by step, so adding,
   * removing or reordering a write needs the same change on the read side, or every later field is
   * misread.
   */
  @Override
  public void writeTo(DataOutput out) {
    // When the spec is null, only the absent marker is written and the reader's first readNonNull
    // stops there.
    if (!writeNonNull(out, spec)) {
      return;
    }
    // The port count goes first, as a nullable int, so an unset count survives the round trip.
    writeNullableInt(out, spec.getNumPorts());
    DVPortSetting portSettings = spec.getDefaultPortConfig();
    // Default port config is tagged Null, VmWare or Base before its body, because the reader picks
    // the concrete class from the tag and the body layouts differ.
    if (portSettings == null) {
      writeEnum(out, ProfileKind.Null);
    }
    else if (portSettings instanceof VMwareDVSPortSetting) {
      writeEnum(out, ProfileKind.VmWare);
      VMwareDVSPortSetting dvsProfile = (VMwareDVSPortSetting)portSettings;
      // The instanceof test already rules out null, but the presence marker is still written
      // because deserialize always reads one at this point.
      if (writeNonNull(out, dvsProfile)) {
        VmwareDistributedVirtualSwitchVlanSpec vlanSpec = dvsProfile.getVlan();
        // The VLAN spec gets its own tag for the same reason: PVLAN, trunk and single-ID specs
        // carry different fields.
        if (vlanSpec == null) {
          writeEnum(out, VlanType.Null);
        }
        else if (vlanSpec instanceof VmwareDistributedVirtualSwitchPvlanSpec) {
          writeEnum(out, VlanType.Pvlan);
          VmwareDistributedVirtualSwitchPvlanSpec pSpec = (VmwareDistributedVirtualSwitchPvlanSpec)vlanSpec;
          // For a PVLAN spec the layout is tag, presence marker, PVLAN id, then the inherited flag
          // written by writeVlanSpec.
          if (writeNonNull(out, pSpec)) {
            writeInt(out, pSpec.getPvlanId());
            writeVlanSpec(out, pSpec);
          }
        }
        else if (vlanSpec instanceof VmwareDistributedVirtualSwitchTrunkVlanSpec) {
          writeEnum(out, VlanType.TrunkVlan);
          VmwareDistributedVirtualSwitchTrunkVlanSpec tSpec = (VmwareDistributedVirtualSwitchTrunkVlanSpec)vlanSpec;
          if (writeNonNull(out, tSpec)) {
            NumericRange[] vlanIds = tSpec.getVlanId();
            // A null range array and an empty one both write a count of zero, and the reader turns
            // zero back into a null array.
            if (vlanIds == null) {
              writeCount(out, 0);
            }
            else {
              writeCount(out, vlanIds.length);
              for (NumericRange range : vlanIds) {
                // A null range still counts toward the length written above; its false presence
                // marker tells readTrunkVlanSpec to store a null slot, so array positions are
                // kept.
                if (writeNonNull(out, range)) {
                  writeInt(out, range.getStart());
                  writeInt(out, range.getEnd());
                } // else skip this item
              } // for: each range of vlanIds
            }
            writeVlanSpec(out, tSpec);
          }
        }
        else if (vlanSpec instanceof VmwareDistributedVirtualSwitchVlanIdSpec) {
          // Example: a single-ID spec with id 100 writes the VlanId tag, a true presence marker,
          // 100, then its inherited flag.
          writeEnum(out, VlanType.VlanId);
          VmwareDistributedVirtualSwitchVlanIdSpec dSpec = (VmwareDistributedVirtualSwitchVlanIdSpec)vlanSpec;
          if (writeNonNull(out, dSpec)) {
            writeInt(out, dSpec.getVlanId());
            writeVlanSpec(out, dSpec);
          }
        }
        else {
          // The Base case writes no presence marker, matching the read side, which always builds a
          // base VLAN spec for this tag.
          writeEnum(out, VlanType.Base);
          writeVlanSpec(out, vlanSpec);
        }
        // The QoS tag, teaming, security, IPFIX and TX-uplink policies follow in the same order
        // readPortSetting's caller reads them.
        writeIntPolicy(out, dvsProfile.getQosTag());
        VmwareUplinkPortTeamingPolicy uplinkTeamingPolicy = dvsProfile.getUplinkTeamingPolicy();
        if (writeNonNull(out, uplinkTeamingPolicy)) {
          writeBoolPolicy(out, uplinkTeamingPolicy.getReversePolicy());
          writeBoolPolicy(out, uplinkTeamingPolicy.getNotifySwitches());
          writeBoolPolicy(out, uplinkTeamingPolicy.getRollingOrder());
          DVSFailureCriteria failureCriteria = uplinkTeamingPolicy.getFailureCriteria();
          // Failure criteria go in as check-speed, speed, duplex check, full duplex, error-percent
          // check, percentage, beacon check, then the inherited flag; deserialize reads the same
          // eight items.
          if (writeNonNull(out, failureCriteria)) {
            writeStringPolicy(out, failureCriteria.getCheckSpeed());
            writeIntPolicy(out, failureCriteria.getSpeed());
            writeBoolPolicy(out, failureCriteria.getCheckDuplex());
            writeBoolPolicy(out, failureCriteria.getFullDuplex());
            writeBoolPolicy(out, failureCriteria.getCheckErrorPercent());
            writeIntPolicy(out, failureCriteria.getPercentage());
            writeBoolPolicy(out, failureCriteria.getCheckBeacon());
            writeInheritablePolicy(out, failureCriteria);
          }
          VMwareUplinkPortOrderPolicy uplink = uplinkTeamingPolicy.getUplinkPortOrder();
          if (writeNonNull(out, uplink)) {
            // Active uplink names are written as a count followed by each name;
            // readUplinkPortOrderPolicy reads them back the same way.
            String[] adapters = uplink.getActiveUplinkPort();
            if (adapters == null) {
              writeCount(out, 0);
            }
            else {
              writeCount(out, adapters.length);
              for (String s : adapters) {
                writeString(out, s);
              }
            }
            // Standby uplinks reuse the variable and follow the active list directly, before the
            // order policy's own inherited flag.
            adapters = uplink.getStandbyUplinkPort();
            if (adapters == null) {
              writeCount(out, 0);
            }
            else {
              writeCount(out, adapters.length);
              for (String s : adapters) {
                writeString(out, s);
              }
            }
            writeInheritablePolicy(out, uplink);
          }
          // The teaming mode string and the teaming policy's inherited flag come after the nested
          // failure-criteria and port-order blocks, not before.
          writeStringPolicy(out, uplinkTeamingPolicy.getPolicy());
          writeInheritablePolicy(out, uplinkTeamingPolicy);
        }
        DVSSecurityPolicy securityPolicy = dvsProfile.getSecurityPolicy();
        if (writeNonNull(out, securityPolicy)) {
          // Promiscuous mode, MAC changes and forged transmits are written in that order, then the
          // inherited flag.
          writeBoolPolicy(out, securityPolicy.getAllowPromiscuous());
          writeBoolPolicy(out, securityPolicy.getMacChanges());
          writeBoolPolicy(out, securityPolicy.getForgedTransmits());
          writeInheritablePolicy(out, securityPolicy);
        }
        writeBoolPolicy(out, dvsProfile.getIpfixEnabled());
        writeBoolPolicy(out, dvsProfile.getTxUplink());
        // The fields shared with the base port setting come last in the VMware body, so both kinds
        // share writePortSetting and readPortSetting.
        writePortSetting(out, dvsProfile);
      } // else skip the null dvsProfile
    }
    else {
      // Any other port setting subclass is written with only the base fields, so fields it adds
      // are not encoded.
      writeEnum(out, ProfileKind.Base);
      writePortSetting(out, portSettings);
    }
    // After the port config come name format, scope, vendor blobs, auto-expand, name, type, policy
    // and description, in that order.
    writeString(out, spec.getPortNameFormat());
    ManagedObjectReference[] scope = spec.getScope();
    if (scope == null) {
      writeCount(out, 0);
    }
    else {
      // Each scope entry is written by writeReference; a null or empty scope array writes count
      // zero and reads back as null.
      writeCount(out, scope.length);
      for (ManagedObjectReference moRef : scope) {
        writeReference(out, moRef);
      } // for: each moRef of the scope
    }
    DistributedVirtualSwitchKeyedOpaqueBlob[] blobs = spec.getVendorSpecificConfig();
    if (blobs == null) {
      writeCount(out, 0);
    }
    else {
      // Each blob may itself be null, since writeBlob writes its own presence marker.
      writeCount(out, blobs.length);
      for (DistributedVirtualSwitchKeyedOpaqueBlob blob : blobs) {
        writeBlob(out, blob);
      } // for: each opaque data blob
    }
    // Auto-expand is nullable, so an unset value stays unset after reading.
    writeNullableBoolean(out, spec.getAutoExpand());
    writeString(out, spec.getName());
    writeString(out, spec.getType());
    // The port group policy uses the same Null, VmWare and Base tags as the port config.
    DVPortgroupPolicy policy = spec.getPolicy();
    if (policy == null) {
      writeEnum(out, ProfileKind.Null);
    }
    else if (policy instanceof VMwareDVSPortgroupPolicy) {
      writeEnum(out, ProfileKind.VmWare);
      VMwareDVSPortgroupPolicy dvsPolicy = (VMwareDVSPortgroupPolicy)policy;
      if (writeNonNull(out, dvsPolicy)) {
        // The three VMware override flags are primitive booleans, while the IPFIX override is
        // nullable and needs the nullable writer.
        writeBoolean(out, dvsPolicy.isVlanOverrideAllowed());
        writeBoolean(out, dvsPolicy.isUplinkTeamingOverrideAllowed());
        writeBoolean(out, dvsPolicy.isSecurityPolicyOverrideAllowed());
        writeNullableBoolean(out, dvsPolicy.getIpfixOverrideAllowed());
        // The base policy fields follow the VMware ones, the same order readPortgroupPolicy's
        // caller expects.
        writePortgroupPolicy(out, dvsPolicy);
      } // skip the policy if it is null
    }
    else {
      writeEnum(out, ProfileKind.Base);
      writePortgroupPolicy(out, policy);
    }
    writeString(out, spec.getDescription());
  } // of serialize
  /**
   * Reads fields in exactly the order writeTo wrote them and rebuilds the concrete classes named
   * by each tag.
   */
  public void deserialize(DataInput in) {
    try {
      // The spec is built in a local and stored in the field only once every field is read, so a
      // failure midway leaves the previously held spec untouched.
      DVPortgroupConfigSpec spec = null;
      if (readNonNull(in)) {
        spec = new DVPortgroupConfigSpec();
        // Port count is the first field after the top-level presence check, matching writeTo.
        spec.setNumPorts(readNullableInt(in, Integer.valueOf(0)));
        short b = readIndex(in);
        // The tag picks which port setting class to build; an unrecognised tag reaches the
        // throwing branch below.
        ProfileKind dvsType = ProfileKind.fromOrdinal(b);
        DVPortSetting profile = null;
        if (dvsType == ProfileKind.Null) {
          profile = null;
        }
        else if (dvsType == ProfileKind.VmWare) {
          VMwareDVSPortSetting dvsProfile = null; 
          if (readNonNull(in)) {
            dvsProfile = new VMwareDVSPortSetting();
            // VLAN tags are decoded with fromCode, while the profile tags use fromOrdinal.
            VlanType type = VlanType.fromCode(readIndex(in));
            VmwareDistributedVirtualSwitchVlanSpec vlanSpec = null;
            if (type == VlanType.Null) {
              vlanSpec = null;
            }
            else if (type == VlanType.Pvlan) {
              VmwareDistributedVirtualSwitchPvlanSpec pSpec = null;
              if (readNonNull(in)) {
                pSpec = new VmwareDistributedVirtualSwitchPvlanSpec();
                pSpec.setPvlanId(readInt(in, 0));
                readVlanSpec(in, pSpec);
                vlanSpec = pSpec;
              } // else vlanSpec stays null
            }
            else if (type == VlanType.TrunkVlan) {
              // The trunk case defers to readTrunkVlanSpec, which reads its own presence marker,
              // range count and inherited flag.
              VmwareDistributedVirtualSwitchTrunkVlanSpec tSpec = readTrunkVlanSpec(in);
              vlanSpec = tSpec;
            }
            else if (type == VlanType.VlanId) {
              VmwareDistributedVirtualSwitchVlanIdSpec dSpec = null;
              if (readNonNull(in)) {
                dSpec = new VmwareDistributedVirtualSwitchVlanIdSpec();
                dSpec.setVlanId(readInt(in, 0));
                readVlanSpec(in, dSpec);
                vlanSpec = dSpec;
              } // else vlanSpec stays null
            }
            else if (type == VlanType.Base) {
              // No presence marker is read for the Base tag, matching writeTo, which writes none
              // there.
              VmwareDistributedVirtualSwitchVlanSpec dSpec = new VmwareDistributedVirtualSwitchVlanSpec();
              readVlanSpec(in, dSpec);
              vlanSpec = dSpec;
            }
            else {
              // The message names the class and the decoded tag so a corrupt or mismatched stream
              // can be traced.
              throw new VmException(new StringBuilder().append("[").append(getClass())
                                                       .append(".deserialize] Unknown VmwareDistributedVirtualSwitchVlanSpecType=")
                                                       .append(type.toString())
                                                       .toString());
            }
            // A false presence marker in any VLAN branch leaves the VLAN spec null here.
            dvsProfile.setVlan(vlanSpec);
            dvsProfile.setQosTag(readIntPolicy(in));
            VmwareUplinkPortTeamingPolicy uplinkTeamingPolicy = null;
            if (readNonNull(in)) {
              uplinkTeamingPolicy = new VmwareUplinkPortTeamingPolicy();
              uplinkTeamingPolicy.setReversePolicy(readBoolPolicy(in));
              uplinkTeamingPolicy.setNotifySwitches(readBoolPolicy(in));
              uplinkTeamingPolicy.setRollingOrder(readBoolPolicy(in));
              DVSFailureCriteria failureCriteria = null;
              if (readNonNull(in)) {
                failureCriteria = new DVSFailureCriteria();
                failureCriteria.setCheckSpeed(readStringPolicy(in));
                failureCriteria.setSpeed(readIntPolicy(in));
                failureCriteria.setCheckDuplex(readBoolPolicy(in));
                failureCriteria.setFullDuplex(readBoolPolicy(in));
                failureCriteria.setCheckErrorPercent(readBoolPolicy(in));
                failureCriteria.setPercentage(readIntPolicy(in));
                failureCriteria.setCheckBeacon(readBoolPolicy(in));
                readInheritablePolicy(in, failureCriteria);
              } // else failureCriteria stays null
              uplinkTeamingPolicy.setFailureCriteria(failureCriteria);
              // Port order is read by its own helper, between failure criteria and the teaming
              // mode string, as writeTo wrote them.
              uplinkTeamingPolicy.setUplinkPortOrder(readUplinkPortOrderPolicy(in));
              uplinkTeamingPolicy.setPolicy(readStringPolicy(in));
              readInheritablePolicy(in, uplinkTeamingPolicy);
            } // else uplinkTeamingPolicy stays null
            dvsProfile.setUplinkTeamingPolicy(uplinkTeamingPolicy);
            DVSSecurityPolicy securityPolicy = null;
            if (readNonNull(in)) {
              securityPolicy = new DVSSecurityPolicy();
              securityPolicy.setAllowPromiscuous(readBoolPolicy(in));
              securityPolicy.setMacChanges(readBoolPolicy(in));
              securityPolicy.setForgedTransmits(readBoolPolicy(in));
              readInheritablePolicy(in, securityPolicy);
            } // else securityPolicy stays null
            dvsProfile.setSecurityPolicy(securityPolicy);
            dvsProfile.setIpfixEnabled(readBoolPolicy(in));
            dvsProfile.setTxUplink(readBoolPolicy(in));
            // The shared base port fields are read last into the same VMware object, matching
            // writeTo.
            readPortSetting(in, dvsProfile);
            profile = dvsProfile;
          } // else null for dvsProfile
        }
        else if (dvsType == ProfileKind.Base) {
          // The base setting has no presence marker of its own here; its fields start right after
          // the tag.
          DVPortSetting dvsProfile = new DVPortSetting();
          readPortSetting(in, dvsProfile);
          profile = dvsProfile;
        }
        else {
          throw new VmException(new StringBuilder().append("[").append(getClass())
                                                   .append(".deserialize] Unknown DVSConfigType=")
                                                   .append(dvsType.toString())
                                                   .toString());
        }
        spec.setDefaultPortConfig(profile);
        spec.setPortNameFormat(readString(in, null));
        // Starting from null means a count of zero leaves the scope unset rather than an empty
        // array.
        spec.setScope(null);
        // readCount yields a short, which bounds the array size; any count that is not positive
        // gives a null scope.
        short scopeCount = readCount(in);
        if (scopeCount > 0) {
          ManagedObjectReference[] refs = new ManagedObjectReference[scopeCount];
          for (int i = 0; i < scopeCount; i++) {
            refs[i] = readReference(in);
          } // for: each scope reference
          spec.setScope(refs);
        }
        // Vendor blobs follow the same rule as the scope: zero gives null, otherwise one readBlob
        // per slot, and a slot may be null.
        spec.setVendorSpecificConfig(null);
        short blobCount = readCount(in);
        if (blobCount > 0) {
          DistributedVirtualSwitchKeyedOpaqueBlob[] blobs = new DistributedVirtualSwitchKeyedOpaqueBlob[blobCount];
          for (int i = 0; i < blobCount; i++) {
            blobs[i] = readBlob(in);
          } // for: each blob
          spec.setVendorSpecificConfig(blobs);
        }
        spec.setAutoExpand(readNullableBoolean(in, null));
        spec.setName(readString(in, null));
        spec.setType(readString(in, null));
        DVPortgroupPolicy pgPolicy = null;
        // The second tag reuses the local variables; it decodes the port group policy kind.
        b = readIndex(in);
        dvsType = ProfileKind.fromOrdinal(b);
        if (dvsType == ProfileKind.Null) {
          pgPolicy = null;
        }
        else if (dvsType == ProfileKind.VmWare) {
          VMwareDVSPortgroupPolicy portgroupPolicy = null;
          if (readNonNull(in)) {
            portgroupPolicy = new VMwareDVSPortgroupPolicy();
            // The three VMware override flags are read as plain booleans, matching the primitive
            // getters used in writeTo.
            portgroupPolicy.setVlanOverrideAllowed(readBoolean(in, false));
            portgroupPolicy.setUplinkTeamingOverrideAllowed(readBoolean(in, false));
            portgroupPolicy.setSecurityPolicyOverrideAllowed(readBoolean(in, false));
            portgroupPolicy.setIpfixOverrideAllowed(readNullableBoolean(in, null));
            readPortgroupPolicy(in, portgroupPolicy);
            pgPolicy = portgroupPolicy;
          }
        }
        else if (dvsType == ProfileKind.Base) {
          // The Base tag has no presence marker; the base policy fields follow the tag directly.
          DVPortgroupPolicy portgroupPolicy =  new DVPortgroupPolicy();
          readPortgroupPolicy(in, portgroupPolicy);
          pgPolicy = portgroupPolicy;
        }
        else {
          throw new VmException(new StringBuilder().append("[").append(getClass())
                                                   .append(".deserialize] Unknown DVSConfigType=")
                                                   .append(dvsType.toString())
                                                   .toString());
        }
        spec.setPolicy(pgPolicy);
        spec.setDescription(readString(in, null));
      } // else spec stays null
      // Reached only after a complete read, so the field changes in one step.
      this.spec = spec;
      return;
    } // try
    catch (Throwable _t) {
      // Any failure, checked IOExceptions included, is rethrown unchanged without a throws clause
      // on deserialize.
      throw sneakyThrow(_t);
    }
  } // of deserialize
  /**
   * Writes only the inherited flag with no presence marker, so the reader must pass a non-null
   * object exactly where the writer did; a null here writes nothing and the read side must also
   * skip.
   */
  private void writeInheritablePolicy(DataOutput out, InheritablePolicy policy) {
    if (policy == null) {
      return;
    }
    writeBoolean(out, policy.isInherited());
  }
  /**
   * Every caller passes an object it has just created, so the flag is always read on this side.
   */
  private void readInheritablePolicy(DataInput in, InheritablePolicy policy) {
    if (policy == null) {
      return;
    }
    policy.setInherited(readBoolean(in, false));
  }
  /**
   * Writes presence, then opaque data, then key; readBlob reads them in the same order.
   */
  private void writeBlob(DataOutput out, DistributedVirtualSwitchKeyedOpaqueBlob blob) {
    if (!writeNonNull(out, blob)) {
      return;
    }
    writeString(out, blob.getOpaqueData());
    writeString(out, blob.getKey());
  }
  /**
   * A false presence marker yields a null slot in the caller's array.
   */
  private DistributedVirtualSwitchKeyedOpaqueBlob readBlob(DataInput in) {
    if (!readNonNull(in)) {
      return null;
    }
    DistributedVirtualSwitchKeyedOpaqueBlob blob = new DistributedVirtualSwitchKeyedOpaqueBlob();
    blob.setOpaqueData(readString(in, null));
    blob.setKey(readString(in, null));
    return blob;
  } // of readBlob
  /**
   * Value is nullable inside a present policy, so a policy with no value differs from a missing
   * policy.
   */
  private void writeBoolPolicy(DataOutput out, BoolPolicy policy) {
    if (!writeNonNull(out, policy)) {
      return;
    }
    writeNullableBoolean(out, policy.getValue());
    writeInheritablePolicy(out, policy);
  }
  /**
   * Rebuilds the value and inherited flag in write order; absent means the caller stores null.
   */
  private BoolPolicy readBoolPolicy(DataInput in) {
    if (!readNonNull(in)) {
      return null;
    }
    BoolPolicy policy = new BoolPolicy();
    policy.setValue(readNullableBoolean(in, null));
    readInheritablePolicy(in, policy);
    return policy;
  }
  /**
   * Layout after the presence marker: enabled, average bandwidth, peak bandwidth, burst size,
   * inherited flag.
   */
  private void writeTrafficShapingPolicy(DataOutput out, DVSTrafficShapingPolicy policy) {
    if (!writeNonNull(out, policy)) {
      return;
    }
    writeBoolPolicy(out, policy.getEnabled());
    writeLongPolicy(out, policy.getAverageBandwidth());
    writeLongPolicy(out, policy.getPeakBandwidth());
    writeLongPolicy(out, policy.getBurstSize());
    writeInheritablePolicy(out, policy);
  }

  /**
   * Reads the same five items as writeTrafficShapingPolicy, in the same order.
   */
  private DVSTrafficShapingPolicy readTrafficShapingPolicy(DataInput in) {
    if (!readNonNull(in)) {
      return null;
    }
    DVSTrafficShapingPolicy policy = new DVSTrafficShapingPolicy();
    policy.setEnabled(readBoolPolicy(in));
    policy.setAverageBandwidth(readLongPolicy(in));
    policy.setPeakBandwidth(readLongPolicy(in));
    policy.setBurstSize(readLongPolicy(in));
    readInheritablePolicy(in, policy);
    return policy;
  } // of readTrafficShapingPolicy
  /**
   * Same shape as the other policy writers: presence, nullable value, inherited flag.
   */
  private void writeLongPolicy(DataOutput out, LongPolicy policy) {
    if (!writeNonNull(out, policy)) {
      return;
    }
    writeNullableLong(out, policy.getValue());
    writeInheritablePolicy(out, policy);
  }
  /**
   * Returns null when the marker says absent, otherwise a policy with a possibly null value.
   */
  private LongPolicy readLongPolicy(DataInput in) {
    if (!readNonNull(in)) {
      return null;
    }
    LongPolicy policy = new LongPolicy();
    policy.setValue(readNullableLong(in, null));
    readInheritablePolicy(in, policy);
    return policy;
  } // of readLongPolicy
  /**
   * A null string value is passed straight to writeString, which must encode it in a form
   * readString returns as null.
   */
  private void writeStringPolicy(DataOutput out, StringPolicy policy) {
    if (!writeNonNull(out, policy)) {
      return;
    }
    writeString(out, policy.getValue());
    writeInheritablePolicy(out, policy);
  }
  /**
   * Mirrors writeStringPolicy: presence, value, inherited flag.
   */
  private StringPolicy readStringPolicy(DataInput in) {
    if (!readNonNull(in)) {
      return null;
    }
    StringPolicy policy = new StringPolicy();
    policy.setValue(readString(in, null));
    readInheritablePolicy(in, policy);
    return policy;
  } // of readStringPolicy
  /**
   * Callers pass only non-null settings, so the null return is never taken on a path where the
   * reader expects fields.
   */
  private void writePortSetting(DataOutput out, DVPortSetting setting) {
    if (setting == null) {
      return;
    }
    DVSVendorSpecificConfig vendorConfig = setting.getVendorSpecificConfig();
    // Vendor config blobs are written as a count and then each blob, then the config's inherited
    // flag.
    if (writeNonNull(out, vendorConfig)) {
      DistributedVirtualSwitchKeyedOpaqueBlob[] blobs = vendorConfig.getKeyValue();
      if (blobs == null) {
        writeCount(out, 0);
      }
      else {
        writeCount(out, blobs.length);
        for (DistributedVirtualSwitchKeyedOpaqueBlob blob : blobs) {
          writeBlob(out, blob);
        } // for: each opaque data blob
      }
      writeInheritablePolicy(out, vendorConfig);
    } // else skip the null vendorConfig
    // Blocked, direct-path, in- and out-shaping and resource-pool key follow the vendor config in
    // this fixed order.
    writeBoolPolicy(out, setting.getBlocked());
    writeBoolPolicy(out, setting.getVmDirectPathGen2Allowed());
    writeTrafficShapingPolicy(out, setting.getInShapingPolicy());
    writeTrafficShapingPolicy(out, setting.getOutShapingPolicy());
    writeStringPolicy(out, setting.getNetworkResourcePoolKey());
  }
  /**
   * The caller supplies the object, which lets the VMware and base settings share this reader.
   */
  private void readPortSetting(DataInput in, DVPortSetting setting) {
    if (setting == null) {
      return;
    }
    DVSVendorSpecificConfig vendorConfig = null;
    if (readNonNull(in)) {
      vendorConfig = new DVSVendorSpecificConfig();
      // Cleared first so that a zero count leaves the key-value array null.
      vendorConfig.setKeyValue(null);
      short blobCount = readCount(in);
      if (blobCount > 0) {
        DistributedVirtualSwitchKeyedOpaqueBlob[] blobs = new DistributedVirtualSwitchKeyedOpaqueBlob[blobCount];
        for (int i = 0; i < blobCount; i++) {
          blobs[i] = readBlob(in);
        } // for: each blob
        vendorConfig.setKeyValue(blobs);
      }
      readInheritablePolicy(in, vendorConfig);
    } // else vendorConfig stays null
    setting.setVendorSpecificConfig(vendorConfig);
    setting.setBlocked(readBoolPolicy(in));
    setting.setVmDirectPathGen2Allowed(readBoolPolicy(in));
    setting.setInShapingPolicy(readTrafficShapingPolicy(in));
    setting.setOutShapingPolicy(readTrafficShapingPolicy(in));
    setting.setNetworkResourcePoolKey(readStringPolicy(in));
  }
  /**
   * Same shape as the other policy writers: presence, nullable value, inherited flag.
   */
  private void writeIntPolicy(DataOutput out, IntPolicy policy) {
    if (!writeNonNull(out, policy)) {
      return;
    }
    writeNullableInt(out, policy.getValue());
    writeInheritablePolicy(out, policy);    
  }
  /**
   * The value may be null even when the policy is present.
   */
  private IntPolicy readIntPolicy(DataInput in) {
    if (!readNonNull(in)) {
      return null;
    }
    IntPolicy policy = new IntPolicy();
    policy.setValue(readNullableInt(in, null));
    readInheritablePolicy(in, policy);
    return policy;
  } // of readIntPolicy
  /**
   * Reads what writeTo emits inline for the port order: presence, active names, standby names,
   * inherited flag.
   */
  private VMwareUplinkPortOrderPolicy readUplinkPortOrderPolicy(DataInput in) {
    if (!readNonNull(in)) {
      return null;
    }
    VMwareUplinkPortOrderPolicy policy = new VMwareUplinkPortOrderPolicy();
    // Both lists start null, so an empty list written as count zero reads back as null.
    policy.setActiveUplinkPort(null);
    short adapterCount = readCount(in);
    if (adapterCount > 0) {
      String[] adapters = new String[adapterCount];
      for (int i = 0; i < adapterCount; i++) {
        adapters[i] = readString(in, null);
      } // for: each active adapter
      policy.setActiveUplinkPort(adapters);
    }
    // The standby count is read right after the last active name; a short active list shifts no
    // data, as the counts bound each loop.
    policy.setStandbyUplinkPort(null);
    adapterCount = readCount(in);
    if (adapterCount > 0) {
      String[] adapters = new String[adapterCount];
      for (int i = 0; i < adapterCount; i++) {
        adapters[i] = readString(in, null);
      } // for: each standby adapter
      policy.setStandbyUplinkPort(adapters);
    }
    readInheritablePolicy(in, policy);
    return policy;
  } // of readUplinkPortOrderPolicy
  /**
   * No presence marker here; callers write one before calling when the policy can be absent.
   */
  private void writePortgroupPolicy(DataOutput out, DVPortgroupPolicy policy) {
    if (policy == null) {
      return;
    }
    // Five primitive flags, then the nullable resource-pool override flag; readPortgroupPolicy
    // reads the same six in order.
    writeBoolean(out, policy.isBlockOverrideAllowed());
    writeBoolean(out, policy.isShapingOverrideAllowed());
    writeBoolean(out, policy.isVendorConfigOverrideAllowed());
    writeBoolean(out, policy.isLivePortMovingAllowed());
    writeBoolean(out, policy.isPortConfigResetAtDisconnect());
    writeNullableBoolean(out, policy.getNetworkResourcePoolOverrideAllowed());
  }
  /**
   * Reads into an object the caller created, so both policy kinds share these six fields.
   */
  private void readPortgroupPolicy(DataInput in, DVPortgroupPolicy policy) {
    if (policy == null) {
      return;
    }
    policy.setBlockOverrideAllowed(readBoolean(in, false));
    policy.setShapingOverrideAllowed(readBoolean(in, false));
    policy.setVendorConfigOverrideAllowed(readBoolean(in, false));
    policy.setLivePortMovingAllowed(readBoolean(in, false));
    policy.setPortConfigResetAtDisconnect(readBoolean(in, false));
    policy.setNetworkResourcePoolOverrideAllowed(readNullableBoolean(in, null));
  }
  /**
   * A VLAN spec contributes only its inherited flag to the stream.
   */
  private void writeVlanSpec(DataOutput out, VmwareDistributedVirtualSwitchVlanSpec spec) {
    if (spec == null) {
      return;
    }
    writeInheritablePolicy(out, spec);
  }
  /**
   * Mirrors writeVlanSpec and is called after any subclass fields are read.
   */
  private void readVlanSpec(DataInput in, VmwareDistributedVirtualSwitchVlanSpec spec) {
    if (spec == null) {
      return;
    }
    readInheritablePolicy(in, spec);
  } // of readVlanSpec
  /**
   * Counterpart of the inline trunk writer in writeTo: presence, range count, each range behind
   * its own marker, then the inherited flag.
   */
  private VmwareDistributedVirtualSwitchTrunkVlanSpec readTrunkVlanSpec(DataInput in) {
    if (!readNonNull(in)) {
      return null;
    }
    VmwareDistributedVirtualSwitchTrunkVlanSpec vlanSpec = new VmwareDistributedVirtualSwitchTrunkVlanSpec();
    // Null until a positive count is read, so zero ranges come back as a null array.
    vlanSpec.setVlanId(null);
    short count = readCount(in);
    if (count > 0) {
      NumericRange[] vlans = new NumericRange[count];
      for (int i = 0; i < count; i++) {
        NumericRange nRange = null;
        // Example: ranges 10 to 20 and a null entry are read as count 2, a present range with 10
        // and 20, then an absent marker that leaves slot 1 null.
        if (readNonNull(in)) {
          nRange = new NumericRange();
          nRange.setStart(readInt(in, 0));
          nRange.setEnd(readInt(in, 0));
        } // else nRange stays null
        vlans[i] = nRange;
      } // for: each NumericRange
      vlanSpec.setVlanId(vlans);
    }
    readVlanSpec(in, vlanSpec);
    return vlanSpec;
  } // of readTrunkVlanSpec
  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast is erased at runtime, so the original throwable propagates as is; the
    // declared return type lets callers write throw before the call.
    throw (T) thrown;
  }
} // of class
