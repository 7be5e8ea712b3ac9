/*
 * Captures a distributed virtual switch's configuration and product description and moves them to
 * and from a binary DataOutput/DataInput stream. The constructor converts a DVSConfigInfo into a
 * DVSConfigSpec, or its VMware subtype, by copying fields across, and keeps the product spec.
 * writeTo and deserialize then walk the same object tree in the same order, so each write helper
 * has a read helper that must consume exactly the bytes it produced. Polymorphic parts are
 * preceded by an enum tag that picks the concrete class on reading: the spec, uplink policy,
 * default port setting, VLAN spec and host backing. Arrays go out as a count followed by elements,
 * and nested objects sit behind a presence check, both written with inherited stream primitives.
 */
package com.alrero.backup;

import com.vmware.vim25.BoolPolicy;
import com.vmware.vim25.DVPortSetting;
import com.vmware.vim25.DVSConfigInfo;
import com.vmware.vim25.DVSConfigSpec;
import com.vmware.vim25.DVSContactInfo;
import com.vmware.vim25.DVSFailureCriteria;
import com.vmware.vim25.DVSNameArrayUplinkPortPolicy;
import com.vmware.vim25.DVSPolicy;
import com.vmware.vim25.DVSSecurityPolicy;
import com.vmware.vim25.DVSTrafficShapingPolicy;
import com.vmware.vim25.DVSUplinkPortPolicy;
import com.vmware.vim25.DVSVendorSpecificConfig;
import com.vmware.vim25.DistributedVirtualSwitchHostMember;
import com.vmware.vim25.DistributedVirtualSwitchHostMemberBacking;
import com.vmware.vim25.DistributedVirtualSwitchHostMemberConfigSpec;
import com.vmware.vim25.DistributedVirtualSwitchHostMemberPnicBacking;
import com.vmware.vim25.DistributedVirtualSwitchHostMemberPnicSpec;
import com.vmware.vim25.DistributedVirtualSwitchKeyedOpaqueBlob;
import com.vmware.vim25.DistributedVirtualSwitchProductSpec;
import com.vmware.vim25.InheritablePolicy;
import com.vmware.vim25.IntPolicy;
import com.vmware.vim25.LinkDiscoveryProtocolConfig;
import com.vmware.vim25.LongPolicy;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.NumericRange;
import com.vmware.vim25.StringPolicy;
import com.vmware.vim25.VMwareDVSConfigInfo;
import com.vmware.vim25.VMwareDVSConfigSpec;
import com.vmware.vim25.VMwareDVSPortSetting;
import com.vmware.vim25.VMwareDVSPvlanConfigSpec;
import com.vmware.vim25.VMwareDVSPvlanMapEntry;
import com.vmware.vim25.VMwareDVSVspanConfigSpec;
import com.vmware.vim25.VMwareIpfixConfig;
import com.vmware.vim25.VMwareUplinkPortOrderPolicy;
import com.vmware.vim25.VMwareVspanPort;
import com.vmware.vim25.VMwareVspanSession;
import com.vmware.vim25.VmwareDistributedVirtualSwitchPvlanSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchTrunkVlanSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchVlanIdSpec;
import com.vmware.vim25.VmwareDistributedVirtualSwitchVlanSpec;
import com.vmware.vim25.VmwareUplinkPortTeamingPolicy;

import java.io.DataInput;
import java.io.DataOutput;

import lombok.SneakyThrows;

/*
  Serializable snapshot of a distributed virtual switch: its configuration, turned into a config spec,
  and its product spec.
*/
public final class SwitchConfig extends SpecBase implements DvsConfigSource {
	/**
	 * Null when built from a null info or after reading a Null tag. Otherwise it is a
	 * VMwareDVSConfigSpec when the source was VMware-specific, else a plain DVSConfigSpec, and
	 * that runtime type decides which tag writeTo emits.
	 */
	private DVSConfigSpec configSpec;
	/**
	 * Taken from DVSConfigInfo.getProductInfo and left null when the info is null. It is written
	 * after configSpec as an optional group of seven strings.
	 */
	private DistributedVirtualSwitchProductSpec productSpec;

	/**
	 * Builds the spec from live configuration. A null dvsCfgInfo leaves both fields null, which
	 * writeTo records as a Null tag followed by an absent product spec.
	 */
	public SwitchConfig(VmInventoryHelper appArgs, DVSConfigInfo dvsCfgInfo) {
		super(appArgs);

		DVSConfigInfo info = dvsCfgInfo;
		DVSConfigSpec spec = null;

		if (info == null) {
			spec = null;
		} else {
			DVSConfigSpec cfgSpec;

			// The VMware subtype gets a VMwareDVSConfigSpec so that IPFIX, link discovery, MTU,
			// pvlan and vspan settings are kept. The class chosen here later decides between the
			// VmWare and Base tags in writeTo.
			if (info instanceof VMwareDVSConfigInfo) {
				cfgSpec = new VMwareDVSConfigSpec();
				VMwareDVSConfigInfo vmwareCfgInfo = (VMwareDVSConfigInfo) info;
				VMwareDVSConfigSpec vmwareCfgSpec = (VMwareDVSConfigSpec) cfgSpec;

				// Transfer fields
				vmwareCfgSpec.setIpfixConfig(vmwareCfgInfo.getIpfixConfig());
				vmwareCfgSpec.setLinkDiscoveryProtocolConfig(
						vmwareCfgInfo.getLinkDiscoveryProtocolConfig());
				vmwareCfgSpec.setMaxMtu(vmwareCfgInfo.getMaxMtu());

				{
					// VMwareDVSConfigInfo.PvlanConfig (VMwareDVSPvlanMapEntry[]) is transferred to
					// VMwareDVSConfigSpec.PvlanConfigSpec (VMwareDVSPvlanConfigSpec[])
					VMwareDVSPvlanMapEntry[] pvlanArr = vmwareCfgInfo.getPvlanConfig();
					VMwareDVSPvlanConfigSpec[] pvlanSpecArr = null;

					// A null pvlan list and an empty one both leave pvlanSpecArr null, so the spec
					// never carries a zero-length array. Each map entry is wrapped one-to-one:
					// three entries give three config specs. The wrapper's operation is not set
					// here.
					if (pvlanArr != null && pvlanArr.length > 0) {
						pvlanSpecArr = new VMwareDVSPvlanConfigSpec[pvlanArr.length];

						for (int i = 0; i < pvlanArr.length; ++i) {
							pvlanSpecArr[i] = new VMwareDVSPvlanConfigSpec();
							pvlanSpecArr[i].setPvlanEntry(pvlanArr[i]);
						}
					}

					vmwareCfgSpec.setPvlanConfigSpec(pvlanSpecArr);
				}

				{
					// VMwareDVSConfigInfo.VspanSession (VMwareVspanSession[]) is transferred to
					// VMwareDVSConfigSpec.VspanConfigSpec (VMwareDVSVspanConfigSpec[])
					VMwareVspanSession[] vspanArr = vmwareCfgInfo.getVspanSession();
					VMwareDVSVspanConfigSpec[] vspanSpecArr = null;

					// Same wrapping as for pvlan: one VMwareDVSVspanConfigSpec per session, with
					// no operation set, and null for an empty or missing session list.
					if (vspanArr != null && vspanArr.length > 0) {
						vspanSpecArr = new VMwareDVSVspanConfigSpec[vspanArr.length];

						for (int i = 0; i < vspanArr.length; ++i) {
							vspanSpecArr[i] = new VMwareDVSVspanConfigSpec();
							vspanSpecArr[i].setVspanSession(vspanArr[i]);
						}
					}

					vmwareCfgSpec.setVspanConfigSpec(vspanSpecArr);
				}
			} else {
				cfgSpec = new DVSConfigSpec();
			}

			// Transfer fields
			cfgSpec.setConfigVersion(info.getConfigVersion());
			cfgSpec.setContact(info.getContact());
			cfgSpec.setDefaultPortConfig(info.getDefaultPortConfig());
			cfgSpec.setDescription(info.getDescription());
			cfgSpec.setExtensionKey(info.getExtensionKey());

			{
				// DVSConfigInfo.Host (DistributedVirtualSwitchHostMember[]) is transferred to
				// DVSConfigSpec.Host (DistributedVirtualSwitchHostMemberConfigSpec[])
				DistributedVirtualSwitchHostMember[] hostArr = info.getHost();
				DistributedVirtualSwitchHostMemberConfigSpec[] hostSpecArr = null;

				// Each host member's config supplies the backing, host reference, proxy port limit
				// and vendor blobs. The member spec's operation is left unset, so writeConfigSpec
				// writes whatever getOperation returns for it.
				if (hostArr != null && hostArr.length > 0) {
					hostSpecArr = new DistributedVirtualSwitchHostMemberConfigSpec[hostArr.length];

					for (int i = 0; i < hostArr.length; ++i) {
						hostSpecArr[i] = new DistributedVirtualSwitchHostMemberConfigSpec();
						hostSpecArr[i].setBacking(hostArr[i].getConfig().getBacking());
						hostSpecArr[i].setHost(hostArr[i].getConfig().getHost());
						hostSpecArr[i].setMaxProxySwitchPorts(
								hostArr[i].getConfig().getMaxProxySwitchPorts());
						hostSpecArr[i].setVendorSpecificConfig(
								hostArr[i].getConfig().getVendorSpecificConfig());
					}
				}

				cfgSpec.setHost(hostSpecArr);
			}

			cfgSpec.setMaxPorts(info.getMaxPorts());
			cfgSpec.setName(info.getName());
			cfgSpec.setNumStandalonePorts(info.getNumStandalonePorts());
			cfgSpec.setPolicy(info.getPolicy());
			cfgSpec.setSwitchIpAddress(info.getSwitchIpAddress());

			{
				// Uplink port groups are not carried over into the spec
				cfgSpec.setUplinkPortgroup(null);
			}

			cfgSpec.setUplinkPortPolicy(info.getUplinkPortPolicy());
			cfgSpec.setVendorSpecificConfig(info.getVendorSpecificConfig());

			spec = cfgSpec;
		}

		this.configSpec = spec;

		// Checks the original argument rather than the local info, although both refer to the same
		// object here.
		if (dvsCfgInfo != null) {
			this.productSpec = dvsCfgInfo.getProductInfo();
		}
	}

	/**
	 * Returns the stored config spec itself, not a computed value. It is null when the instance
	 * was built from a null info or read back from a Null tag.
	 */
	public final DVSConfigSpec checksum() { return configSpec; }

	public final DistributedVirtualSwitchProductSpec getProductSpec() { return productSpec; }

	/**
	 * The field order written here is a contract with deserialize. A field added, removed or
	 * reordered on one side must change on the other as well, or every later read lands on the
	 * wrong bytes.
	 */
	@Override
	public final void writeTo(DataOutput stream) {
		/*
			configSpec is written as a ProfileKind tag (Null, VmWare or Base) followed by its fields;
			productSpec follows as a nullable list of values
		*/
		{ // configSpec
			DVSConfigSpec spec = this.configSpec;

			if (null == spec) {
				writeEnum(stream, ProfileKind.Null);
			} else if (spec instanceof VMwareDVSConfigSpec) {
				writeEnum(stream, ProfileKind.VmWare);
				VMwareDVSConfigSpec cfgSpec = (VMwareDVSConfigSpec) spec;

				// cfgSpec cannot be null in this branch, but the presence check is still written
				// because deserialize reads one before the VMware fields.
				if (writeNonNull(stream, cfgSpec)) {
					VMwareDVSPvlanConfigSpec[] pvlanSpecArr = cfgSpec.getPvlanConfigSpec();

					// A null array and an empty one both go out as count 0, and deserialize turns
					// count 0 back into null, so an empty array comes back as null.
					if (null == pvlanSpecArr) {
						writeCount(stream, 0);
					} else {
						writeCount(stream, pvlanSpecArr.length);

						// For each pvlan element the stream holds its presence check, the map
						// entry's presence check, the primary and secondary VLAN ids, the pvlan
						// type, and finally the element's operation. An absent element adds
						// nothing after its presence check.
						for (VMwareDVSPvlanConfigSpec pvlanSpec : pvlanSpecArr) {
							if (writeNonNull(stream, pvlanSpec)) {
								VMwareDVSPvlanMapEntry pvlanEntry = pvlanSpec.getPvlanEntry();

								if (writeNonNull(stream, pvlanEntry)) {
									writeInt(stream, pvlanEntry.getPrimaryVlanId());
									writeInt(stream, pvlanEntry.getSecondaryVlanId());
									writeString(stream, pvlanEntry.getPvlanType());
								}

								writeString(stream, pvlanSpec.getOperation());
							}
						}
					}

					VMwareDVSVspanConfigSpec[] vspanSpecArr = cfgSpec.getVspanConfigSpec();

					if (null == vspanSpecArr) {
						writeCount(stream, 0);
					} else {
						writeCount(stream, vspanSpecArr.length);

						for (VMwareDVSVspanConfigSpec vspanSpec : vspanSpecArr) {
							// Unlike pvlan, the operation is written before the nested session.
							// deserialize follows the same order, so the two loops are not
							// interchangeable.
							if (writeNonNull(stream, vspanSpec)) {
								writeString(stream, vspanSpec.getOperation());

								VMwareVspanSession vspanSession = vspanSpec.getVspanSession();

								if (writeNonNull(stream, vspanSession)) {
									// The three ports share writeVspanPort. Each port writes its
									// own presence check and three count-prefixed string lists.
									writeVspanPort(stream, vspanSession.getSourcePortTransmitted());
									writeVspanPort(stream, vspanSession.getSourcePortReceived());
									writeVspanPort(stream, vspanSession.getDestinationPort());
									// Encapsulation VLAN and mirrored packet length go through the
									// nullable int helper, while the three flags are written with
									// plain writeBoolean. The read side uses the matching helpers
									// in the same order.
									writeNullableInt(stream, vspanSession.getEncapsulationVlanId());
									writeBoolean(stream, vspanSession.isStripOriginalVlan());
									writeNullableInt(stream, vspanSession.getMirroredPacketLength());
									writeBoolean(stream, vspanSession.isNormalTrafficAllowed());
									writeString(stream, vspanSession.getName());
									writeBoolean(stream, vspanSession.isEnabled());
									writeString(stream, vspanSession.getDescription());
								}
							}
						}
					}

					// maxMtu comes before link discovery and IPFIX. All VMware-only fields precede
					// the base DVSConfigSpec fields.
					writeNullableInt(stream, cfgSpec.getMaxMtu());

					LinkDiscoveryProtocolConfig discoverCfg = cfgSpec.getLinkDiscoveryProtocolConfig();

					if (writeNonNull(stream, discoverCfg)) {
						writeString(stream, discoverCfg.getOperation());
						writeString(stream, discoverCfg.getProtocol());
					}

					VMwareIpfixConfig ipfixCfg = cfgSpec.getIpfixConfig();

					// The collector port is nullable, but the two flow timeouts and the sampling
					// rate are written as plain ints, ahead of the internal-flows flag.
					if (writeNonNull(stream, ipfixCfg)) {
						writeString(stream, ipfixCfg.getCollectorIpAddress());
						writeNullableInt(stream, ipfixCfg.getCollectorPort());
						writeInt(stream, ipfixCfg.getActiveFlowTimeout());
						writeInt(stream, ipfixCfg.getIdleFlowTimeout());
						writeInt(stream, ipfixCfg.getSamplingRate());
						writeBoolean(stream, ipfixCfg.isInternalFlowsOnly());
					}

					// Base fields are appended after the VMware-specific ones, matching the
					// readConfigSpec call at the end of deserialize's VmWare branch.
					writeConfigSpec(stream, cfgSpec);
				}
			} else {
				// Other DVSConfigSpec types are written by their base fields only
				writeEnum(stream, ProfileKind.Base);
				writeConfigSpec(stream, spec);
			}
		}

		{ // productSpec
			DistributedVirtualSwitchProductSpec prodSpec = this.productSpec;

			// deserialize passes these seven strings to the matching setters in the same order.
			// Reordering them on one side only would swap values such as build and version.
			if (writeNonNull(stream, prodSpec)) {
				writeString(stream, prodSpec.getVendor());
				writeString(stream, prodSpec.getBuild());
				writeString(stream, prodSpec.getForwardingClass());
				writeString(stream, prodSpec.getBundleId());
				writeString(stream, prodSpec.getBundleUrl());
				writeString(stream, prodSpec.getName());
				writeString(stream, prodSpec.getVersion());
			}
		}
	}

	@SneakyThrows
	public final void deserialize(DataInput stream) {
		// Reverse of serialize: configSpec (tagged by ProfileKind), then productSpec
		DVSConfigSpec configSpec = null;
		// The tag is read first and picks the concrete spec class. A tag matching none of the
		// three kinds ends in the VmException below.
		ProfileKind kind = ProfileKind.fromOrdinal(readIndex(stream));

		if (ProfileKind.Null == kind) {
			configSpec = null;
		} else if (ProfileKind.VmWare == kind) {
			VMwareDVSConfigSpec cfgSpec = null;

			// If the presence check fails, cfgSpec stays null, so configSpec ends up null even
			// though the tag said VmWare. In that case none of the VMware or base fields are read.
			if (!readNonNull(stream)) {} else {
				cfgSpec = new VMwareDVSConfigSpec();
				// Each array starts null and is replaced only when its count is positive, so count
				// 0 yields null, never an empty array. For example, count 2 allocates two slots,
				// and a slot whose presence check fails stays null.
				cfgSpec.setPvlanConfigSpec(null);
				short pvlanCount = readCount(stream);

				if (pvlanCount > 0) {
					VMwareDVSPvlanConfigSpec[] pvlanSpecArr = new VMwareDVSPvlanConfigSpec[pvlanCount];

					for (int i = 0; i < pvlanCount; ++i) {
						VMwareDVSPvlanConfigSpec pvlanSpec = null;

						// Mirrors the writer: entry presence, primary id, secondary id and type,
						// then the element's operation outside the entry block.
						if (!readNonNull(stream)) {} else {
							pvlanSpec = new VMwareDVSPvlanConfigSpec();

							VMwareDVSPvlanMapEntry pvlanEntry = null;

							if (!readNonNull(stream)) {} else {
								pvlanEntry = new VMwareDVSPvlanMapEntry();
								pvlanEntry.setPrimaryVlanId(readInt(stream, 0));
								pvlanEntry.setSecondaryVlanId(readInt(stream, 0));
								pvlanEntry.setPvlanType(readString(stream, (String) null));
							}

							pvlanSpec.setPvlanEntry(pvlanEntry);
							pvlanSpec.setOperation(readString(stream, (String) null));
						}
						pvlanSpecArr[i] = pvlanSpec;
					}

					cfgSpec.setPvlanConfigSpec(pvlanSpecArr);
				}

				cfgSpec.setVspanConfigSpec(null);

				short vspanCount = readCount(stream);

				if (vspanCount > 0) {
					VMwareDVSVspanConfigSpec[] vspanSpecArr = new VMwareDVSVspanConfigSpec[vspanCount];

					for (int i = 0; i < vspanCount; ++i) {
						VMwareDVSVspanConfigSpec vspanSpec = null;

						if (!readNonNull(stream)) {} else {
							vspanSpec = new VMwareDVSVspanConfigSpec();
							// The operation is read before the session, the order writeTo uses for
							// vspan elements.
							vspanSpec.setOperation(readString(stream, (String) null));

							VMwareVspanSession vspanSession = null;

							if (!readNonNull(stream)) {} else {
								vspanSession = new VMwareVspanSession();
								vspanSession.setSourcePortTransmitted(readVspanPort(stream));
								vspanSession.setSourcePortReceived(readVspanPort(stream));
								vspanSession.setDestinationPort(readVspanPort(stream));
								// The vspan session fields are read in exactly the order the
								// writer emits them: three ports, encapsulation VLAN, strip flag,
								// mirrored length, normal-traffic flag, name, enabled flag,
								// description.
								vspanSession.setEncapsulationVlanId(readNullableInt(stream, (Integer) null));
								vspanSession.setStripOriginalVlan(readBoolean(stream, false));
								vspanSession.setMirroredPacketLength(readNullableInt(stream, (Integer) null));
								vspanSession.setNormalTrafficAllowed(readBoolean(stream, false));
								vspanSession.setName(readString(stream, (String) null));
								vspanSession.setEnabled(readBoolean(stream, false));
								vspanSession.setDescription(readString(stream, (String) null));
							}

							vspanSpec.setVspanSession(vspanSession);
						}
						vspanSpecArr[i] = vspanSpec;
					}

					cfgSpec.setVspanConfigSpec(vspanSpecArr);
				}

				cfgSpec.setMaxMtu(readNullableInt(stream, (Integer) null));

				LinkDiscoveryProtocolConfig discoverCfg = null;

				if (!readNonNull(stream)) {} else {
					discoverCfg = new LinkDiscoveryProtocolConfig();
					discoverCfg.setOperation(readString(stream, (String) null));
					discoverCfg.setProtocol(readString(stream, (String) null));
				}

				cfgSpec.setLinkDiscoveryProtocolConfig(discoverCfg);

				VMwareIpfixConfig ipfixCfg = null;

				if (!readNonNull(stream)) {} else {
					ipfixCfg = new VMwareIpfixConfig();
					ipfixCfg.setCollectorIpAddress(readString(stream, (String) null));
					ipfixCfg.setCollectorPort(readNullableInt(stream, (Integer) null));
					ipfixCfg.setActiveFlowTimeout(readInt(stream, 0));
					ipfixCfg.setIdleFlowTimeout(readInt(stream, 0));
					ipfixCfg.setSamplingRate(readInt(stream, 0));
					ipfixCfg.setInternalFlowsOnly(readBoolean(stream, false));
				}

				cfgSpec.setIpfixConfig(ipfixCfg);

				// Base DVSConfigSpec fields
				readConfigSpec(stream, cfgSpec);
				configSpec = cfgSpec;
			}
		} else if (ProfileKind.Base == kind) {
			// The Base tag has no presence check of its own, so readConfigSpec starts straight on
			// the base fields.
			DVSConfigSpec cfgSpec = new DVSConfigSpec();

			readConfigSpec(stream, cfgSpec);
			configSpec = cfgSpec;
		} else {
			throw new VmException("["
					+ this.getClass()
					+ ".deserialize] Unknown DVSConfigType="
					+ kind.toString());
		}

		// The config spec is stored before the product spec is read. If reading the product fails
		// afterwards, the new configSpec is already in place while productSpec still holds its
		// earlier value.
		this.configSpec = configSpec;

		DistributedVirtualSwitchProductSpec prodSpec = null;

		if (!readNonNull(stream)) {} else {
			prodSpec = new DistributedVirtualSwitchProductSpec();
			prodSpec.setVendor(readString(stream, (String) null));
			prodSpec.setBuild(readString(stream, (String) null));
			prodSpec.setForwardingClass(readString(stream, (String) null));
			prodSpec.setBundleId(readString(stream, (String) null));
			prodSpec.setBundleUrl(readString(stream, (String) null));
			prodSpec.setName(readString(stream, (String) null));
			prodSpec.setVersion(readString(stream, (String) null));
		}

		this.productSpec = prodSpec;
	}

	/**
	 * Writes the DVSConfigSpec fields shared by both spec kinds. spec must be non-null, since it
	 * is dereferenced at once, and readConfigSpec consumes the same sequence field for field.
	 */
	private void writeConfigSpec(DataOutput stream, DVSConfigSpec spec) {
		writeNullableInt(stream, spec.getNumStandalonePorts());
		writeNullableInt(stream, spec.getMaxPorts());

		DVSUplinkPortPolicy portPolicy = spec.getUplinkPortPolicy();

		// The uplink port policy is tagged Null, NameArray or Base. Only the name-array form
		// carries data, so any other subclass is written as the Base tag alone and reads back as a
		// plain DVSUplinkPortPolicy.
		if (null == portPolicy) {
			writeEnum(stream, NameSelectorType.Null);
		} else if (portPolicy instanceof DVSNameArrayUplinkPortPolicy) {
			writeEnum(stream, NameSelectorType.NameArray);

			DVSNameArrayUplinkPortPolicy arrPolicy = (DVSNameArrayUplinkPortPolicy) portPolicy;

			if (!writeNonNull(stream, arrPolicy)) {
			} else {
				String[] portNames = arrPolicy.getUplinkPortName();

				if (null == portNames) {
					writeCount(stream, 0);
				} else {
					writeCount(stream, portNames.length);

					for (String portName : portNames) {
						writeString(stream, portName);
					}
				}
			}
		} else {
			writeEnum(stream, NameSelectorType.Base);
		}

		// For a spec built by the constructor this is null and writes count 0. A spec that carries
		// port groups writes each reference through writeReference.
		ManagedObjectReference[] refArr = spec.getUplinkPortgroup();

		if (null == refArr) {
			writeCount(stream, 0);
		} else {
			writeCount(stream, refArr.length);

			for (ManagedObjectReference ref : refArr) {
				writeReference(stream, ref);
			}
		}

		// The default port setting reuses the ProfileKind tags of the spec itself. A setting that
		// is not VMware-specific writes only its base DVPortSetting fields after the Base tag.
		DVPortSetting portCfg = spec.getDefaultPortConfig();

		if (null == portCfg) {
			writeEnum(stream, ProfileKind.Null);
		} else if (portCfg instanceof VMwareDVSPortSetting) {
			writeEnum(stream, ProfileKind.VmWare);

			VMwareDVSPortSetting portSetting = (VMwareDVSPortSetting) portCfg;

			if (!writeNonNull(stream, portSetting)) {
			} else {
				VmwareDistributedVirtualSwitchVlanSpec vlanSpec = portSetting.getVlan();

				// Each VLAN spec subclass gets its own tag. Pvlan writes its id, TrunkVlan its
				// ranges and VlanId its id, and every variant ends with its inherited flag via
				// writeVlanSpec. Other subclasses fall to the Base tag with only that flag.
				if (null == vlanSpec) {
					writeEnum(stream, VlanType.Null);
				} else if (vlanSpec instanceof VmwareDistributedVirtualSwitchPvlanSpec) {
					writeEnum(stream, VlanType.Pvlan);

					VmwareDistributedVirtualSwitchPvlanSpec pvlanSpec =
							(VmwareDistributedVirtualSwitchPvlanSpec) vlanSpec;

					if (!writeNonNull(stream, pvlanSpec)) {
					} else {
						writeInt(stream, pvlanSpec.getPvlanId());
						writeVlanSpec(stream, pvlanSpec);
					}
				} else if (vlanSpec instanceof VmwareDistributedVirtualSwitchTrunkVlanSpec) {
					writeEnum(stream, VlanType.TrunkVlan);

					VmwareDistributedVirtualSwitchTrunkVlanSpec trunkSpec =
							(VmwareDistributedVirtualSwitchTrunkVlanSpec) vlanSpec;

					if (!writeNonNull(stream, trunkSpec)) {
					} else {
						// Each range is a presence check followed by start and end. For example,
						// ranges 100-200 and 300-300 write count 2, then 100, 200 and 300, 300,
						// each pair behind its own presence check.
						NumericRange[] ranges = trunkSpec.getVlanId();

						if (null == ranges) {
							writeCount(stream, 0);
						} else {
							writeCount(stream, ranges.length);

							for (NumericRange range : ranges) {
								if (writeNonNull(stream, range)) {
									writeInt(stream, range.getStart());
									writeInt(stream, range.getEnd());
								}
							}
						}
						writeVlanSpec(stream, trunkSpec);
					}

				} else if (vlanSpec instanceof VmwareDistributedVirtualSwitchVlanIdSpec) {
					writeEnum(stream, VlanType.VlanId);

					VmwareDistributedVirtualSwitchVlanIdSpec vlanIdSpec =
							(VmwareDistributedVirtualSwitchVlanIdSpec) vlanSpec;

					if (!writeNonNull(stream, vlanIdSpec)) {
					} else {
						writeInt(stream, vlanIdSpec.getVlanId());
						writeVlanSpec(stream, vlanIdSpec);
					}

				} else {
					writeEnum(stream, VlanType.Base);
					writeVlanSpec(stream, vlanSpec);
				}

				// QoS tag, teaming, security, IPFIX and txUplink are the VMware-only port
				// settings. writePortSetting appends the base fields after them.
				writeIntPolicy(stream, portSetting.getQosTag());

				VmwareUplinkPortTeamingPolicy teamingPolicy = portSetting.getUplinkTeamingPolicy();

				if (!writeNonNull(stream, teamingPolicy)) {
				} else {
					writeBoolPolicy(stream, teamingPolicy.getReversePolicy());
					writeBoolPolicy(stream, teamingPolicy.getNotifySwitches());
					writeBoolPolicy(stream, teamingPolicy.getRollingOrder());

					// The failure criteria fields precede the criteria's own inherited flag. The
					// teaming policy's own flag comes last, after the port order and the policy
					// string.
					DVSFailureCriteria criteria = teamingPolicy.getFailureCriteria();

					if (!writeNonNull(stream, criteria)) {
					} else {
						writeStringPolicy(stream, criteria.getCheckSpeed());
						writeIntPolicy(stream, criteria.getSpeed());
						writeBoolPolicy(stream, criteria.getCheckDuplex());
						writeBoolPolicy(stream, criteria.getFullDuplex());
						writeBoolPolicy(stream, criteria.getCheckErrorPercent());
						writeIntPolicy(stream, criteria.getPercentage());
						writeBoolPolicy(stream, criteria.getCheckBeacon());

						writeInheritablePolicy(stream, criteria);
					}

					VMwareUplinkPortOrderPolicy orderPolicy = teamingPolicy.getUplinkPortOrder();

					if (!writeNonNull(stream, orderPolicy)) {
					} else {
						// The active and standby uplink lists use the count-then-strings form,
						// with null and empty lists both written as 0.
						String[] activePorts = orderPolicy.getActiveUplinkPort();

						if (null == activePorts) {
							writeCount(stream, 0);
						} else {
							writeCount(stream, activePorts.length);

							for (String portName : activePorts) {
								writeString(stream, portName);
							}
						}

						String[] standbyPorts = orderPolicy.getStandbyUplinkPort();

						if (null == standbyPorts) {
							writeCount(stream, 0);
						} else {
							writeCount(stream, standbyPorts.length);

							for (String portName : standbyPorts) {
								writeString(stream, portName);
							}
						}

						writeInheritablePolicy(stream, orderPolicy);
					}

					writeStringPolicy(stream, teamingPolicy.getPolicy());
					writeInheritablePolicy(stream, teamingPolicy);
				}

				DVSSecurityPolicy securityPolicy = portSetting.getSecurityPolicy();

				if (!writeNonNull(stream, securityPolicy)) {
				} else {
					writeBoolPolicy(stream, securityPolicy.getAllowPromiscuous());
					writeBoolPolicy(stream, securityPolicy.getMacChanges());
					writeBoolPolicy(stream, securityPolicy.getForgedTransmits());

					writeInheritablePolicy(stream, securityPolicy);
				}

				writeBoolPolicy(stream, portSetting.getIpfixEnabled());
				writeBoolPolicy(stream, portSetting.getTxUplink());

				writePortSetting(stream, portSetting);
			}
		} else { // Other DVPortSetting types are written by their base fields only
			writeEnum(stream, ProfileKind.Base);
			writePortSetting(stream, portCfg);
		}

		writeString(stream, spec.getExtensionKey());

		DistributedVirtualSwitchKeyedOpaqueBlob[] blobArr = spec.getVendorSpecificConfig();

		if (null == blobArr) {
			writeCount(stream, 0);
		} else {
			writeCount(stream, blobArr.length);

			// writeOpaqueBlob writes its own presence check, so a null slot inside the array reads
			// back as a null slot.
			for (DistributedVirtualSwitchKeyedOpaqueBlob blob : blobArr) {
				writeOpaqueBlob(stream, blob);
			}
		}

		DVSContactInfo contact = spec.getContact();

		if (writeNonNull(stream, contact)) {
			writeString(stream, contact.getContact());
			writeString(stream, contact.getName());
		}

		writeString(stream, spec.getSwitchIpAddress());
		writeString(stream, spec.getName());
		{
			DistributedVirtualSwitchHostMemberConfigSpec[] hostSpecArr = spec.getHost();

			if (null == hostSpecArr) {
				writeCount(stream, 0);
			} else {
				writeCount(stream, hostSpecArr.length);

				for (DistributedVirtualSwitchHostMemberConfigSpec hostSpec : hostSpecArr) {
					// Per host the stream holds: presence, vendor blobs, operation, backing tag
					// with any pnic data, proxy port limit, then host reference.
					// readHostMemberConfigSpec reads this exact order.
					if (!writeNonNull(stream, hostSpec)) {
					} else {
						DistributedVirtualSwitchKeyedOpaqueBlob[] keyValueArr =
								hostSpec.getVendorSpecificConfig();

						if (null == keyValueArr) {
							writeCount(stream, 0);
						} else {
							writeCount(stream, keyValueArr.length);

							for (DistributedVirtualSwitchKeyedOpaqueBlob keyValue : keyValueArr) {
								writeOpaqueBlob(stream, keyValue);
							}
						}
						writeString(stream, hostSpec.getOperation());

						DistributedVirtualSwitchHostMemberBacking backingSpec = hostSpec.getBacking();

						// Only the pnic backing carries data. Other backing subclasses write the
						// Base tag alone and read back as a plain
						// DistributedVirtualSwitchHostMemberBacking.
						if (backingSpec == null) {
							writeEnum(stream, NicSpecType.Null);
						} else if (backingSpec instanceof DistributedVirtualSwitchHostMemberPnicBacking) {
							writeEnum(stream, NicSpecType.Pnic);

							DistributedVirtualSwitchHostMemberPnicBacking nicBacking =
									(DistributedVirtualSwitchHostMemberPnicBacking) backingSpec;

							if (!writeNonNull(stream, nicBacking)) {
							} else {
								DistributedVirtualSwitchHostMemberPnicSpec[] pnicSpecArr =
										nicBacking.getPnicSpec();
								if (null == pnicSpecArr) {
									writeCount(stream, 0);
								} else {
									writeCount(stream, pnicSpecArr.length);

									for (DistributedVirtualSwitchHostMemberPnicSpec pnicSpec : pnicSpecArr) {
										if (writeNonNull(stream, pnicSpec)) {
											writeString(stream, pnicSpec.getUplinkPortKey());
											writeString(stream, pnicSpec.getPnicDevice());
											writeString(stream, pnicSpec.getUplinkPortgroupKey());
											writeNullableInt(stream, pnicSpec.getConnectionCookie());
										}
									}
								}
							}
						} else {
							writeEnum(stream, NicSpecType.Base);
						}

						writeNullableInt(stream, hostSpec.getMaxProxySwitchPorts());

						writeReference(stream, hostSpec.getHost());
					}
				}
			}
		}

		// The three upgrade flags go through the nullable Boolean helper, and readConfigSpec reads
		// them back in the same order with a null fallback.
		DVSPolicy policy = spec.getPolicy();

		if (!writeNonNull(stream, policy)) {
		} else {
			writeNullableBoolean(stream, policy.getAutoPreInstallAllowed());
			writeNullableBoolean(stream, policy.getAutoUpgradeAllowed());
			writeNullableBoolean(stream, policy.getPartialUpgradeAllowed());
		}

		writeString(stream, spec.getDescription());
	}

	@SneakyThrows
	private void readConfigSpec(DataInput stream, DVSConfigSpec cfgSpec) {
		if (null == cfgSpec) {
			return;
		}

		cfgSpec.setNumStandalonePorts(readNullableInt(stream, (Integer) null));
		cfgSpec.setMaxPorts(readNullableInt(stream, (Integer) null));

		DVSUplinkPortPolicy portPolicy = null;
		// The uplink policy tag picks Null, NameArray (with its own presence check and name list)
		// or Base. Any other value throws.
		NameSelectorType nsType = NameSelectorType.fromOrdinal(readIndex(stream));

		if (nsType == NameSelectorType.Null) {
			portPolicy = null;
		} else if (nsType == NameSelectorType.NameArray) {
			DVSNameArrayUplinkPortPolicy arrPolicy = null;

			// When the name-array policy is absent, arrPolicy is also still null, so the
			// assignment after this block keeps portPolicy null.
			if (!readNonNull(stream)) {
				portPolicy = null;
			} else {
				arrPolicy = new DVSNameArrayUplinkPortPolicy();
				arrPolicy.setUplinkPortName(null);

				short nameCount = readCount(stream);

				if (nameCount > 0) {
					String[] policyNameArr = new String[nameCount];

					for (int i = 0; i < nameCount; ++i) {
						policyNameArr[i] = readString(stream, (String) null);
					}
					arrPolicy.setUplinkPortName(policyNameArr);
				}
			}

			portPolicy = arrPolicy;
		} else if (nsType == NameSelectorType.Base) {
			portPolicy = new DVSUplinkPortPolicy();
		} else {
			throw new VmException("["
					+ this.getClass()
					+ ".deserialize] Unknown DVSUplinkPortPolicyType="
					+ nsType.toString());
		}

		cfgSpec.setUplinkPortPolicy(portPolicy);
		// Uplink port groups are reset to null first and replaced only when the stored count is
		// positive, so an empty list comes back as null.
		cfgSpec.setUplinkPortgroup(null);
		{
			short uplinkCount = readCount(stream);

			if (uplinkCount > 0) {
				ManagedObjectReference[] uplinkArr = new ManagedObjectReference[uplinkCount];

				for (int i = 0; i < uplinkCount; ++i) {
					ManagedObjectReference uplinkRef = readReference(stream);

					uplinkArr[i] = uplinkRef;
				}

				cfgSpec.setUplinkPortgroup(uplinkArr);
			}
		}

		DVPortSetting portCfg = null;
		ProfileKind kind = ProfileKind.fromOrdinal(readIndex(stream));

		if (ProfileKind.Null == kind) {
			portCfg = null;
		} else if (ProfileKind.VmWare == kind) {
			VMwareDVSPortSetting portSetting = null;

			if (!readNonNull(stream)) {
				portCfg = null;
			} else {
				portSetting = new VMwareDVSPortSetting();

				VmwareDistributedVirtualSwitchVlanSpec vlanSpec = null;
				VlanType vlanType = VlanType.fromCode(readIndex(stream));

				if (vlanType == VlanType.Null) {
					// no VLAN spec
				} else if (vlanType == VlanType.Pvlan) {
					VmwareDistributedVirtualSwitchPvlanSpec pvlanSpec = null;

					if (!readNonNull(stream)) {} else {
						pvlanSpec = new VmwareDistributedVirtualSwitchPvlanSpec();

						pvlanSpec.setPvlanId(readInt(stream, 0));
						readVlanSpec(stream, pvlanSpec);
					}
					vlanSpec = pvlanSpec;
				} else if (vlanType == VlanType.TrunkVlan) {
					// The trunk reader handles its own presence check, ranges and inherited flag,
					// mirroring the inline trunk branch of writeConfigSpec.
					vlanSpec = readTrunkVlanSpec(stream);
				} else if (vlanType == VlanType.VlanId) {
					VmwareDistributedVirtualSwitchVlanIdSpec vlanIdSpec = null;

					if (!readNonNull(stream)) {} else {
						vlanIdSpec = new VmwareDistributedVirtualSwitchVlanIdSpec();

						vlanIdSpec.setVlanId(readInt(stream, 0));
						readVlanSpec(stream, vlanIdSpec);
					}
					vlanSpec = vlanIdSpec;
				} else if (vlanType == VlanType.Base) {
					// The Base VLAN tag has no presence check on either side: only the inherited
					// flag follows it.
					vlanSpec = new VmwareDistributedVirtualSwitchVlanSpec();
					readVlanSpec(stream, vlanSpec);
				} else {
					throw new VmException("["
							+ this.getClass()
							+ ".deserialize] Unknown VmwareDistributedVirtualSwitchVlanSpecType="
							+ vlanType.toString());
				}

				portSetting.setVlan(vlanSpec);
				portSetting.setQosTag(readIntPolicy(stream));

				VmwareUplinkPortTeamingPolicy teamingPolicy = null;

				if (!readNonNull(stream)) {} else {
					teamingPolicy = new VmwareUplinkPortTeamingPolicy();
					teamingPolicy.setReversePolicy(readBoolPolicy(stream));
					teamingPolicy.setNotifySwitches(readBoolPolicy(stream));
					teamingPolicy.setRollingOrder(readBoolPolicy(stream));

					DVSFailureCriteria criteria = null;

					if (!readNonNull(stream)) {} else {
						criteria = new DVSFailureCriteria();
						criteria.setCheckSpeed(readStringPolicy(stream));
						criteria.setSpeed(readIntPolicy(stream));
						criteria.setCheckDuplex(readBoolPolicy(stream));
						criteria.setFullDuplex(readBoolPolicy(stream));
						criteria.setCheckErrorPercent(readBoolPolicy(stream));
						criteria.setPercentage(readIntPolicy(stream));
						criteria.setCheckBeacon(readBoolPolicy(stream));

						readInheritablePolicy(stream, criteria);
					}
					teamingPolicy.setFailureCriteria(criteria);
					// Port order is read between the failure criteria and the policy string, the
					// same slot it occupies in writeConfigSpec.
					teamingPolicy.setUplinkPortOrder(readUplinkPortOrderPolicy(stream));
					teamingPolicy.setPolicy(readStringPolicy(stream));
					readInheritablePolicy(stream, teamingPolicy);
				}
				portSetting.setUplinkTeamingPolicy(teamingPolicy);

				DVSSecurityPolicy securityPolicy = null;

				if (!readNonNull(stream)) {} else {
					securityPolicy = new DVSSecurityPolicy();
					securityPolicy.setAllowPromiscuous(readBoolPolicy(stream));
					securityPolicy.setMacChanges(readBoolPolicy(stream));
					securityPolicy.setForgedTransmits(readBoolPolicy(stream));
					readInheritablePolicy(stream, securityPolicy);
				}

				portSetting.setSecurityPolicy(securityPolicy);

				portSetting.setIpfixEnabled(readBoolPolicy(stream));
				portSetting.setTxUplink(readBoolPolicy(stream));

				// Base DVPortSetting fields
				readPortSetting(stream, portSetting);
				portCfg = portSetting;
			}
		} else if (ProfileKind.Base == kind) {
			// A Base port setting has no presence check, so readPortSetting reads the base fields
			// straight away.
			DVPortSetting portSetting = new DVPortSetting();

			readPortSetting(stream, portSetting);
			portCfg = portSetting;
		} else {
			throw new VmException("["
					+ this.getClass()
					+ ".deserialize] Unknown DVSConfigType="
					+ kind.toString());
		}

		cfgSpec.setDefaultPortConfig(portCfg);
		cfgSpec.setExtensionKey(readString(stream, (String) null));

		// Vendor blobs are reset to null and replaced only when the count is positive.
		// readOpaqueBlob may return null for an individual slot.
		cfgSpec.setVendorSpecificConfig(null);
		short blobCount = readCount(stream);

		if (blobCount > 0) {
			DistributedVirtualSwitchKeyedOpaqueBlob[] blobArr =
					new DistributedVirtualSwitchKeyedOpaqueBlob[blobCount];

			for (int i = 0; i < blobCount; ++i) {
				blobArr[i] = readOpaqueBlob(stream);
			}

			cfgSpec.setVendorSpecificConfig(blobArr);
		}

		DVSContactInfo contact = null;

		if (!readNonNull(stream)) {} else {
			contact = new DVSContactInfo();
			contact.setContact(readString(stream, (String) null));
			contact.setName(readString(stream, (String) null));
		}

		cfgSpec.setContact(contact);
		cfgSpec.setSwitchIpAddress(readString(stream, (String) null));
		cfgSpec.setName(readString(stream, (String) null));
		// Each host entry comes from readHostMemberConfigSpec, which does its own presence check,
		// so a host slot can be null.
		cfgSpec.setHost(null);

		short hostCount = readCount(stream);

		if (hostCount > 0) {
			DistributedVirtualSwitchHostMemberConfigSpec[] hostSpecArr =
					new DistributedVirtualSwitchHostMemberConfigSpec[hostCount];

			for (int i = 0; i < hostCount; ++i) {
				hostSpecArr[i] = readHostMemberConfigSpec(stream);
			}

			cfgSpec.setHost(hostSpecArr);
		}

		DVSPolicy policy = null;

		if (!readNonNull(stream)) {} else {
			policy = new DVSPolicy();
			policy.setAutoPreInstallAllowed(readNullableBoolean(stream, (Boolean) null));
			policy.setAutoUpgradeAllowed(readNullableBoolean(stream, (Boolean) null));
			policy.setPartialUpgradeAllowed(readNullableBoolean(stream, (Boolean) null));
		}

		cfgSpec.setPolicy(policy);
		cfgSpec.setDescription(readString(stream, (String) null));
	}

	/**
	 * Every policy type in this stream ends with this inherited flag. A null policy writes
	 * nothing, and readInheritablePolicy likewise reads nothing for null, so both sides must meet
	 * null in the same places.
	 */
	private void writeInheritablePolicy(DataOutput stream, InheritablePolicy policy) {
		if (null == policy) {
			return;
		}
		writeBoolean(stream, policy.isInherited());
	}

	private void readInheritablePolicy(DataInput stream, InheritablePolicy policy) {
		if (null == policy) {
			return;
		}
		policy.setInherited(readBoolean(stream, false));
	}

	/**
	 * Opaque data is written before the key, and readOpaqueBlob sets them in that order.
	 */
	private void writeOpaqueBlob(
			DataOutput stream, DistributedVirtualSwitchKeyedOpaqueBlob opaqueBlob) {
		if (!writeNonNull(stream, opaqueBlob)) {
			return;
		}
		writeString(stream, opaqueBlob.getOpaqueData());
		writeString(stream, opaqueBlob.getKey());
	}

	private DistributedVirtualSwitchKeyedOpaqueBlob readOpaqueBlob(DataInput stream) {
		DistributedVirtualSwitchKeyedOpaqueBlob opaqueBlob = null;

		if (!readNonNull(stream)) {
			return opaqueBlob;
		}
		opaqueBlob = new DistributedVirtualSwitchKeyedOpaqueBlob();
		opaqueBlob.setOpaqueData(readString(stream, (String) null));
		opaqueBlob.setKey(readString(stream, (String) null));

		return opaqueBlob;
	}

	/**
	 * A bool policy is a presence check, a nullable value, then the inherited flag. The long,
	 * string and int policies below use the same three-part layout.
	 */
	private void writeBoolPolicy(DataOutput stream, BoolPolicy policy) {
		if (!writeNonNull(stream, policy)) {
			return;
		}
		writeNullableBoolean(stream, policy.getValue());
		writeInheritablePolicy(stream, policy);
	}

	/**
	 * Returns null without reading further when the presence check fails, matching
	 * writeBoolPolicy, which writes nothing after an absent policy.
	 */
	private BoolPolicy readBoolPolicy(DataInput stream) {
		BoolPolicy policy = null;

		if (!readNonNull(stream)) {
			return policy;
		}
		policy = new BoolPolicy();
		policy.setValue(readNullableBoolean(stream, (Boolean) null));
		readInheritablePolicy(stream, policy);

		return policy;
	}

	/**
	 * Traffic shaping nests one bool policy and three long policies, each with its own presence
	 * check, before the shaping policy's own inherited flag.
	 */
	private void writeTrafficShapingPolicy(DataOutput stream, DVSTrafficShapingPolicy policy) {
		if (!writeNonNull(stream, policy)) {
			return;
		}
		writeBoolPolicy(stream, policy.getEnabled());
		writeLongPolicy(stream, policy.getAverageBandwidth());
		writeLongPolicy(stream, policy.getPeakBandwidth());
		writeLongPolicy(stream, policy.getBurstSize());
		writeInheritablePolicy(stream, policy);
	}

	private DVSTrafficShapingPolicy readTrafficShapingPolicy(DataInput stream) {
		DVSTrafficShapingPolicy policy = null;

		if (!readNonNull(stream)) {
			return policy;
		}
		policy = new DVSTrafficShapingPolicy();
		policy.setEnabled(readBoolPolicy(stream));
		policy.setAverageBandwidth(readLongPolicy(stream));
		policy.setPeakBandwidth(readLongPolicy(stream));
		policy.setBurstSize(readLongPolicy(stream));
		readInheritablePolicy(stream, policy);

		return policy;
	}

	private void writeLongPolicy(DataOutput stream, LongPolicy policy) {
		if (!writeNonNull(stream, policy)) {
			return;
		}
		writeLong(stream, policy.getValue());
		writeInheritablePolicy(stream, policy);
	}

	private LongPolicy readLongPolicy(DataInput stream) {
		LongPolicy policy = null;

		if (!readNonNull(stream)) {
			return policy;
		}
		policy = new LongPolicy();
		policy.setValue(readNullableLong(stream, (Long) null));
		readInheritablePolicy(stream, policy);

		return policy;
	}

	private void writeStringPolicy(DataOutput stream, StringPolicy policy) {
		if (!writeNonNull(stream, policy)) {
			return;
		}
		writeString(stream, policy.getValue());
		writeInheritablePolicy(stream, policy);
	}

	private StringPolicy readStringPolicy(DataInput stream) {
		StringPolicy policy = null;

		if (!readNonNull(stream)) {
			return policy;
		}
		policy = new StringPolicy();
		policy.setValue(readString(stream, (String) null));
		readInheritablePolicy(stream, policy);

		return policy;
	}

	@SneakyThrows
	private DistributedVirtualSwitchHostMemberBacking readHostMemberBacking(DataInput stream) {
		DistributedVirtualSwitchHostMemberBacking spec = null;
		NicSpecType type = NicSpecType.fromOrdinal(readIndex(stream));

		if (type == NicSpecType.Null) {
		} else if (type == NicSpecType.Pnic) {
			DistributedVirtualSwitchHostMemberPnicBacking nicBacking = null;

			if (!readNonNull(stream)) {} else {
				nicBacking = new DistributedVirtualSwitchHostMemberPnicBacking();
				nicBacking.setPnicSpec(null);

				// For example, count 2 reads two entries, each holding uplink key, device,
				// portgroup key and a nullable connection cookie. Count 0 leaves the pnic array
				// null.
				short pnicCount = readCount(stream);

				if (pnicCount > 0) {
					DistributedVirtualSwitchHostMemberPnicSpec pnicSpecArr[] =
							new DistributedVirtualSwitchHostMemberPnicSpec[pnicCount];

					for (int i = 0; i < pnicCount; ++i) {
						DistributedVirtualSwitchHostMemberPnicSpec pnicSpec = null;

						if (!readNonNull(stream)) {} else {
							pnicSpec = new DistributedVirtualSwitchHostMemberPnicSpec();
							pnicSpec.setUplinkPortKey(readString(stream, (String) null));
							pnicSpec.setPnicDevice(readString(stream, (String) null));
							pnicSpec.setUplinkPortgroupKey(readString(stream, (String) null));
							pnicSpec.setConnectionCookie(readNullableInt(stream, (Integer) null));
						}
						pnicSpecArr[i] = pnicSpec;
					}
					nicBacking.setPnicSpec(pnicSpecArr);
				}
			}
			spec = nicBacking;
		} else if (type == NicSpecType.Base) {
			spec = new DistributedVirtualSwitchHostMemberBacking();
		} else {
			throw new VmException("["
					+ this.getClass()
					+ ".deserialize] Unknown DistributedVirtualSwitchHostMemberBackingType="
					+ type.toString());
		}
		return spec;
	}

	/**
	 * A vspan port is a presence check plus three string lists in fixed order: uplink names, port
	 * keys, then wildcard connectee types. Null and empty lists are both written as count 0.
	 */
	private void writeVspanPort(DataOutput stream, VMwareVspanPort port) {
		if (!writeNonNull(stream, port)) {
			return;
		}

		{
			String[] portKeys = port.getUplinkPortName();

			if (null == portKeys) {
				writeCount(stream, 0);
			} else {
				writeCount(stream, portKeys.length);

				for (String key : portKeys) {
					writeString(stream, key);
				}
			}
		}

		{
			String[] portKeys = port.getPortKey();

			if (null == portKeys) {
				writeCount(stream, 0);
			} else {
				writeCount(stream, portKeys.length);

				for (String key : portKeys) {
					writeString(stream, key);
				}
			}
		}

		{
			String[] portTypes = port.getWildcardPortConnecteeType();

			if (null == portTypes) {
				writeCount(stream, 0);
			} else {
				writeCount(stream, portTypes.length);

				for (String type : portTypes) {
					writeString(stream, type);
				}
			}
		}
	}

	/**
	 * Reads the three lists back in writeVspanPort's order. Each list stays null when its count is
	 * 0, so an empty list comes back as null.
	 */
	private VMwareVspanPort readVspanPort(DataInput stream) {
		VMwareVspanPort port = null;

		if (!readNonNull(stream)) {
			return port;
		}
		port = new VMwareVspanPort();
		{
			String[] portKeys = null;
			short portCount = readCount(stream);

			if (portCount > 0) {
				portKeys = new String[portCount];

				for (int i = 0; i < portCount; ++i) {
					portKeys[i] = readString(stream, (String) null);
				}
			}
			port.setUplinkPortName(portKeys);
		}

		{
			String[] portKeys = null;
			short portCount = readCount(stream);

			if (portCount > 0) {
				portKeys = new String[portCount];

				for (int i = 0; i < portCount; ++i) {
					portKeys[i] = readString(stream, (String) null);
				}
			}
			port.setPortKey(portKeys);
		}

		{
			String[] portTypes = null;
			short portCount = readCount(stream);

			if (portCount > 0) {
				portTypes = new String[portCount];

				for (int i = 0; i < portCount; ++i) {
					portTypes[i] = readString(stream, (String) null);
				}
			}
			port.setWildcardPortConnecteeType(portTypes);
		}

		return port;
	}

	/**
	 * Writes the base DVPortSetting fields, either after the VMware-only fields or alone after the
	 * Base tag. A null setting writes nothing, but writeConfigSpec only passes non-null settings
	 * here.
	 */
	private void writePortSetting(DataOutput stream, DVPortSetting portSetting) {
		if (null == portSetting) {
			return;
		}
		DVSVendorSpecificConfig config = portSetting.getVendorSpecificConfig();

		// The vendor config is a presence check, a count-prefixed blob list, then its own
		// inherited flag.
		if (!writeNonNull(stream, config)) {
		} else {
			DistributedVirtualSwitchKeyedOpaqueBlob[] blobArr = config.getKeyValue();

			if (null == blobArr) {
				writeCount(stream, 0);
			} else {
				writeCount(stream, blobArr.length);

				for (DistributedVirtualSwitchKeyedOpaqueBlob blob : blobArr) {
					writeOpaqueBlob(stream, blob);
				}
			}
			writeInheritablePolicy(stream, config);
		}

		// After the vendor config come the blocked flag, the DirectPath Gen2 flag, inbound and
		// outbound shaping, and the network resource pool key. readPortSetting sets them in the
		// same order.
		writeBoolPolicy(stream, portSetting.getBlocked());
		writeBoolPolicy(stream, portSetting.getVmDirectPathGen2Allowed());

		writeTrafficShapingPolicy(stream, portSetting.getInShapingPolicy());
		writeTrafficShapingPolicy(stream, portSetting.getOutShapingPolicy());

		writeStringPolicy(stream, portSetting.getNetworkResourcePoolKey());
	}

	/**
	 * Reads the base port fields into the given object in place. A null setting returns before
	 * reading, but both callers pass a new object.
	 */
	private void readPortSetting(DataInput stream, DVPortSetting portSetting) {
		if (null == portSetting) {
			return;
		}
		DVSVendorSpecificConfig config = null;

		if (!readNonNull(stream)) {} else {
			config = new DVSVendorSpecificConfig();
			config.setKeyValue(null);

			short blobCount = readCount(stream);

			if (blobCount > 0) {
				DistributedVirtualSwitchKeyedOpaqueBlob[] blobArr =
						new DistributedVirtualSwitchKeyedOpaqueBlob[blobCount];

				for (int i = 0; i < blobCount; ++i) {
					blobArr[i] = readOpaqueBlob(stream);
				}
				config.setKeyValue(blobArr);
			}
			readInheritablePolicy(stream, config);
		}

		portSetting.setVendorSpecificConfig(config);

		portSetting.setBlocked(readBoolPolicy(stream));
		portSetting.setVmDirectPathGen2Allowed(readBoolPolicy(stream));

		portSetting.setInShapingPolicy(readTrafficShapingPolicy(stream));
		portSetting.setOutShapingPolicy(readTrafficShapingPolicy(stream));
		portSetting.setNetworkResourcePoolKey(readStringPolicy(stream));
	}

	/**
	 * Writes only the inherited flag of the VLAN spec. Subclass fields such as the pvlan id or
	 * trunk ranges are written by the caller before this.
	 */
	private void writeVlanSpec(DataOutput stream, VmwareDistributedVirtualSwitchVlanSpec vlanSpec) {
		if (null == vlanSpec) {
			return;
		}
		writeInheritablePolicy(stream, vlanSpec);
	}

	private void readVlanSpec(DataInput stream, VmwareDistributedVirtualSwitchVlanSpec vlanSpec) {
		if (null == vlanSpec) {
			return;
		}
		readInheritablePolicy(stream, vlanSpec);
	}

	/**
	 * Mirrors the trunk branch in writeConfigSpec: presence, range count, each range behind its
	 * own presence check, then the inherited flag via readVlanSpec.
	 */
	private VmwareDistributedVirtualSwitchTrunkVlanSpec readTrunkVlanSpec(DataInput stream) {
		VmwareDistributedVirtualSwitchTrunkVlanSpec trunkSpec = null;

		if (!readNonNull(stream)) {
			return trunkSpec;
		}
		trunkSpec = new VmwareDistributedVirtualSwitchTrunkVlanSpec();
		trunkSpec.setVlanId(null);

		short rangeCount = readCount(stream);

		if (rangeCount > 0) {
			NumericRange rangeArr[] = new NumericRange[rangeCount];

			for (int i = 0; i < rangeCount; ++i) {
				NumericRange range = null;

				if (!readNonNull(stream)) {} else {
					range = new NumericRange();
					range.setStart(readInt(stream, 0));
					range.setEnd(readInt(stream, 0));
				}
				rangeArr[i] = range;
			}
			trunkSpec.setVlanId(rangeArr);
		}
		readVlanSpec(stream, trunkSpec);

		return trunkSpec;
	}

	private void writeIntPolicy(DataOutput stream, IntPolicy policy) {
		if (!writeNonNull(stream, policy)) {
			return;
		}
		writeNullableInt(stream, policy.getValue());
		writeInheritablePolicy(stream, policy);
	}

	private IntPolicy readIntPolicy(DataInput stream) {
		IntPolicy policy = null;

		if (!readNonNull(stream)) {
			return policy;
		}
		policy = new IntPolicy();
		policy.setValue(readNullableInt(stream, (Integer) null));
		readInheritablePolicy(stream, policy);

		return policy;
	}

	/**
	 * Reads the active and then the standby uplink names, each count-prefixed and null when the
	 * count is 0, then the inherited flag.
	 */
	private VMwareUplinkPortOrderPolicy readUplinkPortOrderPolicy(DataInput stream) {
		VMwareUplinkPortOrderPolicy orderPolicy = null;

		if (!readNonNull(stream)) {
			return orderPolicy;
		}
		orderPolicy = new VMwareUplinkPortOrderPolicy();
		orderPolicy.setActiveUplinkPort(null);

		short portCount = readCount(stream);

		if (portCount > 0) {
			String[] portNames = new String[portCount];

			for (int i = 0; i < portCount; ++i) {
				portNames[i] = readString(stream, (String) null);
			}
			orderPolicy.setActiveUplinkPort(portNames);
		}

		orderPolicy.setStandbyUplinkPort(null);

		portCount = readCount(stream);

		if (portCount > 0) {
			String[] portNames = new String[portCount];

			for (int i = 0; i < portCount; ++i) {
				portNames[i] = readString(stream, (String) null);
			}
			orderPolicy.setStandbyUplinkPort(portNames);
		}
		readInheritablePolicy(stream, orderPolicy);

		return orderPolicy;
	}

	/**
	 * Reads one host entry in the order writeConfigSpec's host loop wrote it. Backing decoding is
	 * delegated to readHostMemberBacking, which consumes the NicSpecType tag and any pnic data
	 * before the proxy port limit and host reference.
	 */
	private DistributedVirtualSwitchHostMemberConfigSpec readHostMemberConfigSpec(DataInput stream) {
		DistributedVirtualSwitchHostMemberConfigSpec spec = null;

		if (!readNonNull(stream)) {
			return spec;
		}
		spec = new DistributedVirtualSwitchHostMemberConfigSpec();
		spec.setVendorSpecificConfig(null);

		short blobCount = readCount(stream);

		if (blobCount > 0) {
			DistributedVirtualSwitchKeyedOpaqueBlob[] blobArr =
					new DistributedVirtualSwitchKeyedOpaqueBlob[blobCount];

			for (int i = 0; i < blobCount; ++i) {
				blobArr[i] = readOpaqueBlob(stream);
			}

			spec.setVendorSpecificConfig(blobArr);
		}
		spec.setOperation(readString(stream, (String) null));
		spec.setBacking(readHostMemberBacking(stream));

		spec.setMaxProxySwitchPorts(readNullableInt(stream, (Integer) null));
		spec.setHost(readReference(stream));

		return spec;
	}
}
