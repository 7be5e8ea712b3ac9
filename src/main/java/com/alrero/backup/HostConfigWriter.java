/*
 * Serializes a captured snapshot of one ESX host's configuration into a DataOutput as a flat,
 * positional record. writeTo walks the held vim25 objects in a fixed order, and the private
 * helpers encode nested structures that recur in several places, such as virtual NIC specs,
 * network policies and route entries. Nothing is tagged by name, so the layout is defined only by
 * the sequence of write calls, and a reader has to consume values in exactly that order. Optional
 * objects go through writeNonNull and their fields follow only when it returns true, arrays are
 * prefixed by writeCount, and polymorphic members are prefixed by an enum tag naming the concrete
 * subtype. writeTo only reads the snapshot fields and never assigns them.
 */
package com.alrero.backup;

import com.vmware.vim25.AutoStartDefaults;
import com.vmware.vim25.AutoStartPowerInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.DistributedVirtualSwitchHostMemberBacking;
import com.vmware.vim25.DistributedVirtualSwitchHostMemberPnicBacking;
import com.vmware.vim25.DistributedVirtualSwitchHostMemberPnicSpec;
import com.vmware.vim25.DistributedVirtualSwitchPortConnection;
import com.vmware.vim25.FcoeConfig;
import com.vmware.vim25.FcoeConfigFcoeCapabilities;
import com.vmware.vim25.FcoeConfigVlanRange;
import com.vmware.vim25.HostAutoStartManagerConfig;
import com.vmware.vim25.HostBootDevice;
import com.vmware.vim25.HostBootDeviceInfo;
import com.vmware.vim25.HostCacheConfigurationInfo;
import com.vmware.vim25.HostDateTimeInfo;
import com.vmware.vim25.HostDateTimeSystemTimeZone;
import com.vmware.vim25.HostDhcpService;
import com.vmware.vim25.HostDhcpServiceConfig;
import com.vmware.vim25.HostDhcpServiceSpec;
import com.vmware.vim25.HostDiagnosticPartition;
import com.vmware.vim25.HostDnsConfig;
import com.vmware.vim25.HostEsxAgentHostManagerConfigInfo;
import com.vmware.vim25.HostFileSystemVolume;
import com.vmware.vim25.HostFirewallDefaultPolicy;
import com.vmware.vim25.HostFirewallInfo;
import com.vmware.vim25.HostFirewallRule;
import com.vmware.vim25.HostFirewallRuleset;
import com.vmware.vim25.HostFirewallRulesetIpList;
import com.vmware.vim25.HostFirewallRulesetIpNetwork;
import com.vmware.vim25.HostForceMountedInfo;
import com.vmware.vim25.HostHyperThreadScheduleInfo;
import com.vmware.vim25.HostIpConfig;
import com.vmware.vim25.HostIpConfigIpV6Address;
import com.vmware.vim25.HostIpConfigIpV6AddressConfiguration;
import com.vmware.vim25.HostIpRouteConfig;
import com.vmware.vim25.HostIpRouteEntry;
import com.vmware.vim25.HostIpRouteOp;
import com.vmware.vim25.HostIpRouteTableConfig;
import com.vmware.vim25.HostIpRouteTableInfo;
import com.vmware.vim25.HostNasVolume;
import com.vmware.vim25.HostNatService;
import com.vmware.vim25.HostNatServiceConfig;
import com.vmware.vim25.HostNatServiceNameServiceSpec;
import com.vmware.vim25.HostNatServicePortForwardSpec;
import com.vmware.vim25.HostNatServiceSpec;
import com.vmware.vim25.HostNetOffloadCapabilities;
import com.vmware.vim25.HostNetworkConfig;
import com.vmware.vim25.HostNetworkInfo;
import com.vmware.vim25.HostNetworkPolicy;
import com.vmware.vim25.HostNetworkSecurityPolicy;
import com.vmware.vim25.HostNetworkTrafficShapingPolicy;
import com.vmware.vim25.HostNicFailureCriteria;
import com.vmware.vim25.HostNicOrderPolicy;
import com.vmware.vim25.HostNicTeamingPolicy;
import com.vmware.vim25.HostNtpConfig;
import com.vmware.vim25.HostPciPassthruInfo;
import com.vmware.vim25.HostPortGroup;
import com.vmware.vim25.HostPortGroupConfig;
import com.vmware.vim25.HostPortGroupPort;
import com.vmware.vim25.HostPortGroupSpec;
import com.vmware.vim25.HostProxySwitch;
import com.vmware.vim25.HostProxySwitchConfig;
import com.vmware.vim25.HostProxySwitchSpec;
import com.vmware.vim25.HostScsiDiskPartition;
import com.vmware.vim25.HostService;
import com.vmware.vim25.HostServiceInfo;
import com.vmware.vim25.HostServiceSourcePackage;
import com.vmware.vim25.HostSnmpConfigSpec;
import com.vmware.vim25.HostSnmpDestination;
import com.vmware.vim25.HostVirtualNic;
import com.vmware.vim25.HostVirtualNicConfig;
import com.vmware.vim25.HostVirtualNicManagerInfo;
import com.vmware.vim25.HostVirtualNicSpec;
import com.vmware.vim25.HostVirtualSwitch;
import com.vmware.vim25.HostVirtualSwitchAutoBridge;
import com.vmware.vim25.HostVirtualSwitchBeaconConfig;
import com.vmware.vim25.HostVirtualSwitchBondBridge;
import com.vmware.vim25.HostVirtualSwitchBridge;
import com.vmware.vim25.HostVirtualSwitchConfig;
import com.vmware.vim25.HostVirtualSwitchSimpleBridge;
import com.vmware.vim25.HostVirtualSwitchSpec;
import com.vmware.vim25.HostVmfsVolume;
import com.vmware.vim25.KernelModuleInfo;
import com.vmware.vim25.KernelModuleSectionInfo;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LinkDiscoveryProtocolConfig;
import com.vmware.vim25.LocalDatastoreInfo;
import com.vmware.vim25.NasDatastoreInfo;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.PhysicalNic;
import com.vmware.vim25.PhysicalNicConfig;
import com.vmware.vim25.PhysicalNicLinkInfo;
import com.vmware.vim25.PhysicalNicSpec;
import com.vmware.vim25.ServiceConsoleReservationInfo;
import com.vmware.vim25.VirtualMachineMemoryReservationInfo;
import com.vmware.vim25.VirtualNicManagerNetConfig;
import com.vmware.vim25.VmfsDatastoreInfo;
import com.vmware.vim25.mo.HostSystem;

import java.io.DataOutput;

/**
 * Writes host specification.
 */
public final class HostConfigWriter extends SpecBase implements VimEnumValues {
	/**
	 * Gates the whole record: when this is null, writeTo emits only what writeNonNull writes for
	 * it and returns, so none of the other fields reach the stream.
	 */
	private HostSystem host;

	/**
	 * Advanced option pairs. Each entry is written value first and then key; the value goes
	 * through writeObject because an OptionValue holds an untyped value rather than a string.
	 */
	private OptionValue[] options;
	private HostAutoStartManagerConfig autoStartConfig;
	private HostBootDeviceInfo bootDeviceInfo;
	private HostDateTimeInfo dateTimeInfo;
	private HostDiagnosticPartition diagnosticPartition;
	private HostEsxAgentHostManagerConfigInfo esxAgentConfig;
	private HostCacheConfigurationInfo[] cacheConfigs;
	private HostHyperThreadScheduleInfo hyperThreadSchedule;
	/**
	 * Array of mixed DatastoreInfo subtypes. writeTo prefixes each entry with a DatastoreKind tag
	 * so the subtype-specific fields that follow can be told apart.
	 */
	private DatastoreInfo[] datastores;
	private String hostName;
	private KernelModuleInfo[] kernelModules;
	/**
	 * Serialized by its own writeTo rather than by the helpers here. When it is null nothing is
	 * written in its position, whereas most optional fields go through writeNonNull.
	 */
	private LicenseState extension;
	private HostPciPassthruInfo[] pciPassthru;
	private HostVirtualNicManagerInfo vnicManager;
	private HostFirewallInfo firewall;
	private String profileName;
	private ServiceConsoleReservationInfo serviceConsoleReservation;
	private VirtualMachineMemoryReservationInfo vmMemoryReservation;
	private HostDnsConfig dnsConfig;
	/**
	 * Written together with the next field by writeIpRouteConfig, main routes first and console
	 * routes second; the same pair appears again inside networkConfig and networkInfo.
	 */
	private HostIpRouteConfig ipRouteConfig;
	private HostIpRouteConfig consoleIpRouteConfig;
	/**
	 * networkConfig is the change-spec form whose entries carry change-operation strings, while
	 * networkInfo below is the runtime form with port counts, keys and physical NIC details; both
	 * are written in full, one after the other.
	 */
	private HostNetworkConfig networkConfig;
	private HostNetworkInfo networkInfo;
	private HostServiceInfo serviceInfo;
	private HostSnmpConfigSpec snmpConfig;

	/**
	 * Tag of the subtype of a datastore entry; the tag is the ordinal, so the order must not change.
	 */
	private enum DatastoreKind {
		/**
		 * Because the tag is positional, a NAS entry is tagged with the third constant and a VMFS
		 * entry with the fourth. New kinds can only be appended after Base without shifting the
		 * tags already in use.
		 */
		Null, Local, Nas, Vmfs, Base
	}

	/**
	 * Tag of the subtype of a virtual switch bridge; the tag is the ordinal, so the order must not
	 * change.
	 */
	private enum VswitchBridgeKind {
		/**
		 * Null marks a missing bridge. Base marks any bridge that none of the three instanceof
		 * checks in writeVirtualSwitchSpec recognises, and no further bridge fields follow it.
		 */
		Null, Auto, Bond, Simple, Base
	}

	/**
	 * Hands the inventory context to SpecBase; the snapshot fields are not filled in here.
	 */
	public HostConfigWriter(VmInventoryHelper context) {
		super(context);
	}

	/**
	 * Emits the whole snapshot in one pass. Host options and auto-start come first, then boot,
	 * time, storage and kernel details, then firewall and reservations, then the full network
	 * configuration and network state, and finally services and SNMP. Sections depend on one
	 * another only through their position in the stream, so moving, adding or removing any single
	 * write shifts everything after it.
	 */
	@Override
	public final void writeTo(DataOutput o) {
		// A null host ends the record here, before any section is written.
		if (!writeNonNull(o, host))
			return;
		// A null array and an empty array both encode as a count of 0, so the two cannot be told
		// apart in the output; every array below follows this rule.
		if (options == null)
			writeCount(o, 0);
		else {
			// The count includes null slots. For a null element only writeNonNull's output is
			// emitted, and the loop continues, so the number of element records still equals the
			// count. For example, three options with a null middle entry give count 3, a full
			// entry, a bare null entry and another full entry.
			writeCount(o, options.length);
			for (OptionValue e : options) {
				if (!writeNonNull(o, e))
					continue;
				writeObject(o, e.getValue());
				writeString(o, e.getKey());
			}
		}
		// Auto-start is written as a block: the per-VM power info list first, then the optional
		// defaults record.
		if (writeNonNull(o, autoStartConfig)) {
			AutoStartPowerInfo[] e1;
			if ((e1 = autoStartConfig.getPowerInfo()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e1.length);
				for (AutoStartPowerInfo e2 : e1) {
					if (!writeNonNull(o, e2))
						continue;
					// Start order and the delays go out as ints before their action strings. The
					// per-VM key goes last through writeObject because it is a managed object
					// reference, not a string.
					writeInt(o, e2.getStartOrder());
					writeInt(o, e2.getStartDelay());
					writeEnum(o, e2.getWaitForHeartbeat());
					writeString(o, e2.getStartAction());
					writeInt(o, e2.getStopDelay());
					writeString(o, e2.getStopAction());
					writeObject(o, e2.getKey());
				}
			}
			AutoStartDefaults e3 = autoStartConfig.getDefaults();
			if (writeNonNull(o, e3)) {
				writeBoolean(o, e3.getEnabled());
				writeInt(o, e3.getStartDelay());
				writeBoolean(o, e3.getWaitForHeartbeat());
				writeInt(o, e3.getStopDelay());
				writeString(o, e3.getStopAction());
			}
		}
		// The boot device list comes before the current boot device key, so a reader meets the
		// candidates before the key that selects one of them.
		if (writeNonNull(o, bootDeviceInfo)) {
			HostBootDevice[] e1;
			if ((e1 = bootDeviceInfo.getBootDevices()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e1.length);
				for (HostBootDevice e2: e1) {
					if (!writeNonNull(o, e2))
						continue;
					writeString(o, e2.getKey());
					writeString(o, e2.getDescription());
				}
			}
			writeString(o, bootDeviceInfo.getCurrentBootDeviceKey());
		}
		if (writeNonNull(o, dateTimeInfo)) {
			HostNtpConfig e1 = dateTimeInfo.getNtpConfig();
			if (writeNonNull(o, e1)) {
				String[] e2;
				// Server names are written with writeString directly, without a per-element
				// writeNonNull. String arrays throughout this class rely on writeString alone for
				// each entry.
				if ((e2 = e1.getServer()) == null)
					writeCount(o, 0);
				else {
					writeCount(o, e2.length);
					for (String e : e2) {
						writeString(o, e);
					}
				}
			}
			HostDateTimeSystemTimeZone e3 = dateTimeInfo.getTimeZone();
			if (writeNonNull(o, e3)) {
				// The GMT offset goes first as an int, followed by the three descriptive strings.
				writeInt(o, e3.getGmtOffset());
				writeString(o, e3.getName());
				writeString(o, e3.getKey());
				writeString(o, e3.getDescription());
			}
		}
		if (writeNonNull(o, diagnosticPartition)) {
			writeString(o, diagnosticPartition.getStorageType());
			writeString(o, diagnosticPartition.getDiagnosticType());
			writeInt(o, diagnosticPartition.getSlots());
			// writeScsiDiskPartition emits its own null guard, so no check is needed around this
			// call.
			writeScsiDiskPartition(o, diagnosticPartition.getId());
		}
		if (writeNonNull(o, esxAgentConfig)) {
			// Both values are managed object references and so go through writeObject rather than
			// writeString.
			writeObject(o, esxAgentConfig.getAgentVmDatastore());
			writeObject(o, esxAgentConfig.getAgentVmNetwork());
		}
		if (cacheConfigs == null)
			writeCount(o, 0);
		else {
			writeCount(o, cacheConfigs.length);
			for (HostCacheConfigurationInfo e : cacheConfigs) {
				if (!writeNonNull(o, e))
					continue;
				// The swap size is written as a long ahead of the object key.
				writeLong(o, e.getSwapSize());
				writeObject(o, e.getKey());
			}
		}
		if (writeNonNull(o, hyperThreadSchedule)) {
			// The hyperthreading flags are written in a fixed order: configured, active,
			// available.
			writeBoolean(o, hyperThreadSchedule.isConfig());
			writeBoolean(o, hyperThreadSchedule.isActive());
			writeBoolean(o, hyperThreadSchedule.isAvailable());
		}
		if (datastores == null)
			writeCount(o, 0);
		else {
			writeCount(o, datastores.length);
			for (DatastoreInfo e1 : datastores) {
				// A null datastore is represented by the Null tag alone. In other arrays
				// writeNonNull stands in for a null element instead.
				if (e1 == null)
					writeEnum(o, DatastoreKind.Null);
				else if (e1 instanceof LocalDatastoreInfo) {
					writeEnum(o, DatastoreKind.Local);
					LocalDatastoreInfo e2 = (LocalDatastoreInfo) e1;
					// instanceof is false for null, so e2 is non-null here and this guard always
					// takes the true branch. The same holds for the NAS and VMFS branches below.
					if (writeNonNull(o, e2)) {
						writeString(o, e2.getPath());
						writeDatastore(o, e2);
					}
				} else if (e1 instanceof NasDatastoreInfo) {
					writeEnum(o, DatastoreKind.Nas);
					NasDatastoreInfo e2 = (NasDatastoreInfo) e1;
					if (writeNonNull(o, e2)) {
						// The NAS layout is the remote host, path and user name, then the generic
						// volume fields, then the common datastore fields. An absent volume is
						// reduced to its writeNonNull output and the datastore fields still
						// follow.
						HostNasVolume e3 = e2.getNas();
						if (writeNonNull(o, e3)) {
							writeString(o, e3.getRemoteHost());
							writeString(o, e3.getRemotePath());
							writeString(o, e3.getUserName());
							// writeFileSystemVolume writes no guard of its own. Here it is only
							// reached after writeNonNull has confirmed e3 is non-null, so its
							// three fields always appear.
							writeFileSystemVolume(o, e3);
						}
						writeDatastore(o, e2);
					}
				} else if (e1 instanceof VmfsDatastoreInfo) {
					writeEnum(o, DatastoreKind.Vmfs);
					VmfsDatastoreInfo e2 = (VmfsDatastoreInfo) e1;
					if (writeNonNull(o, e2)) {
						// The VMFS volume fields appear in this order: block size, max blocks,
						// uuid, upgradable flag, optional force-mount info, SSD flag, major
						// version, version string, the extent list, and then the generic volume
						// fields.
						HostVmfsVolume e3 = e2.getVmfs();
						if (writeNonNull(o, e3)) {
							writeInt(o, e3.getBlockSizeMb());
							writeInt(o, e3.getMaxBlocks());
							writeString(o, e3.getUuid());
							writeBoolean(o, e3.isVmfsUpgradable());
							HostForceMountedInfo e4 = e3.getForceMountedInfo();
							if (writeNonNull(o, e4)) {
								writeBoolean(o, e4.isPersist());
								writeBoolean(o, e4.isMounted());
							}
							writeBoolean(o, e3.getSsd());
							writeInt(o, e3.getMajorVersion());
							writeString(o, e3.getVersion());
							HostScsiDiskPartition[] e5;
							if ((e5 = e3.getExtent()) == null)
								writeCount(o, 0);
							else {
								// Each extent is a guarded partition record. Two extents therefore
								// give count 2 followed by two records, each holding its guard,
								// disk name and partition number.
								writeCount(o, e5.length);
								for (HostScsiDiskPartition e : e5) {
									writeScsiDiskPartition(o, e);
								}
							}
							writeFileSystemVolume(o, e3);
						}
						writeDatastore(o, e2);
					}
				} else {
					// Any other DatastoreInfo, including the base class itself, gets only the
					// common fields. e1 is non-null in this branch, so writeDatastore always
					// writes them.
					writeEnum(o, DatastoreKind.Base);
					writeDatastore(o, e1);
				}
			}
		}
		// The host name sits between the datastore array and the kernel modules and has no guard
		// of its own beyond whatever writeString does.
		writeString(o, hostName);
		if (kernelModules == null)
			writeCount(o, 0);
		else {
			writeCount(o, kernelModules.length);
			for (KernelModuleInfo e : kernelModules) {
				if (!writeNonNull(o, e))
					continue;
				writeString(o, e.getFilename());
				writeString(o, e.getOptionString());
				writeInt(o, e.getUseCount());
				// The five section records are written in a fixed order: read-only, writable,
				// text, data, bss. Each one is guarded separately by writeKernelModuleSection.
				writeKernelModuleSection(o, e.getReadOnlySection());
				writeKernelModuleSection(o, e.getWritableSection());
				writeKernelModuleSection(o, e.getTextSection());
				writeKernelModuleSection(o, e.getDataSection());
				writeKernelModuleSection(o, e.getBssSection());
				writeString(o, e.getName());
				writeInt(o, e.getId());
				writeBoolean(o, e.isEnabled());
				writeString(o, e.getVersion());
				writeBoolean(o, e.isLoaded());
			}
		}
		if (extension != null)
			extension.writeTo(o);
		if (pciPassthru == null)
			writeCount(o, 0);
		else {
			writeCount(o, pciPassthru.length);
			for (HostPciPassthruInfo e : pciPassthru) {
				if (!writeNonNull(o, e))
					continue;
				// The dependent device comes first, then the enabled, capable and active flags,
				// and the device id last.
				writeString(o, e.getDependentDevice());
				writeBoolean(o, e.isPassthruEnabled());
				writeBoolean(o, e.isPassthruCapable());
				writeBoolean(o, e.isPassthruActive());
				writeString(o, e.getId());
			}
		}
		// Each net config holds the full candidate vNIC records, then the selected vNIC keys as
		// plain strings, then the NIC type and the multi-select flag.
		if (writeNonNull(o, vnicManager)) {
			VirtualNicManagerNetConfig[] e1;
			if ((e1 = vnicManager.getNetConfig()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e1.length);
				for (VirtualNicManagerNetConfig e2 : e1) {
					if (!writeNonNull(o, e2))
						continue;
					HostVirtualNic[] e3;
					if ((e3 = e2.getCandidateVnic()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e3.length);
						// There is no inline null check because writeVirtualNic guards each
						// element itself; the same pattern recurs wherever a loop delegates to a
						// helper.
						for (HostVirtualNic e4 : e3)
							writeVirtualNic(o, e4);
					}
					String[] e4;
					if ((e4 = e2.getSelectedVnic()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e4.length);
						for (String e : e4)
							writeString(o, e);
					}
					writeString(o, e2.getNicType());
					writeBoolean(o, e2.isMultiSelectAllowed());
				}
			}
		}
		if (writeNonNull(o, firewall)) {
			// The default policy is an optional pair of incoming and outgoing blocked flags,
			// written before the ruleset list.
			HostFirewallDefaultPolicy e1 = firewall.getDefaultPolicy();
			if (writeNonNull(o, e1)) {
				writeBoolean(o, e1.getIncomingBlocked());
				writeBoolean(o, e1.getOutgoingBlocked());
			}
			HostFirewallRuleset[] e2;
			if ((e2 = firewall.getRuleset()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e2.length);
				for (HostFirewallRuleset e3 : e2) {
					if (!writeNonNull(o, e3))
						continue;
					writeBoolean(o, e3.isRequired());
					// The allowed-hosts block holds the address list, then the network list of
					// prefix length plus network, then the all-IP flag. When the block is absent,
					// only its guard is written.
					HostFirewallRulesetIpList e4 = e3.getAllowedHosts();
					if (writeNonNull(o, e4)) {
						String[] e5;
						if ((e5 = e4.getIpAddress()) == null)
							writeCount(o, 0);
						else {
							writeCount(o, e5.length);
							for (String e : e5)
								writeString(o, e);
						}
						HostFirewallRulesetIpNetwork[] e6;
						if ((e6 = e4.getIpNetwork()) == null)
							writeCount(o, 0);
						else {
							writeCount(o, e6.length);
							for (HostFirewallRulesetIpNetwork e7 : e6) {
								if (!writeNonNull(o, e7))
									continue;
								writeInt(o, e7.getPrefixLength());
								writeString(o, e7.getNetwork());
							}
						}
						writeBoolean(o, e4.isAllIp());
					}
					writeString(o, e3.getKey());
					writeBoolean(o, e3.isEnabled());
					writeString(o, e3.getLabel());
					HostFirewallRule[] e5;
					if ((e5 = e3.getRule()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e5.length);
						for (HostFirewallRule e6 : e5) {
							if (!writeNonNull(o, e6))
								continue;
							// Each rule puts its end port before its start port, with the port
							// type and direction enums around the protocol string.
							writeInt(o, e6.getEndPort());
							writeEnum(o, e6.getPortType());
							writeString(o, e6.getProtocol());
							writeInt(o, e6.getPort());
							writeEnum(o, e6.getDirection());
						}
					}
					writeString(o, e3.getService());
				}
			}
		}
		writeString(o, profileName);
		// The service console reservation is three longs: configured reserved, reserved,
		// unreserved.
		if (writeNonNull(o, serviceConsoleReservation)) {
			writeLong(o, serviceConsoleReservation.getServiceConsoleReservedCfg());
			writeLong(o, serviceConsoleReservation.getServiceConsoleReserved());
			writeLong(o, serviceConsoleReservation.getUnreserved());
		}
		if (writeNonNull(o, vmMemoryReservation)) {
			// The VM memory reservation is three longs, min, max and reserved, followed by the
			// allocation policy string.
			writeLong(o, vmMemoryReservation.getVirtualMachineMin());
			writeLong(o, vmMemoryReservation.getVirtualMachineMax());
			writeLong(o, vmMemoryReservation.getVirtualMachineReserved());
			writeString(o, vmMemoryReservation.getAllocationPolicy());
		}
		// Each of these helpers writes its own guard, so null values need no check here. The
		// console route config always follows the main one.
		writeDnsConfig(o, dnsConfig);
		writeIpRouteConfig(o, ipRouteConfig);
		writeIpRouteConfig(o, consoleIpRouteConfig);
		// The network config runs through virtual switches, proxy switches, port groups, physical
		// NICs, vNICs, console vNICs, DNS, both route configs, the route table operations, DHCP,
		// NAT, and finally the IPv6 flag.
		if (writeNonNull(o, networkConfig)) {
			HostVirtualSwitchConfig[] e1;
			if ((e1 = networkConfig.getVswitch()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e1.length);
				for (HostVirtualSwitchConfig e2 : e1) {
					if (!writeNonNull(o, e2))
						continue;
					// Each switch config is written as spec, change operation, then name.
					writeVirtualSwitchSpec(o, e2.getSpec());
					writeString(o, e2.getChangeOperation());
					writeString(o, e2.getName());
				}
			}
			HostProxySwitchConfig[] e2;
			if ((e2 = networkConfig.getProxySwitch()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e2.length);
				for (HostProxySwitchConfig e3 : e2) {
					if (!writeNonNull(o, e3))
						continue;
					writeString(o, e3.getUuid());
					writeProxySwitchSpec(o, e3.getSpec());
					writeString(o, e3.getChangeOperation());
				}
			}
			HostPortGroupConfig[] e3;
			if ((e3 = networkConfig.getPortgroup()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e3.length);
				for (HostPortGroupConfig e4 : e3) {
					if (!writeNonNull(o, e4))
						continue;
					writePortGroupSpec(o, e4.getSpec());
					writeString(o, e4.getChangeOperation());
				}
			}
			PhysicalNicConfig[] e4;
			if ((e4 = networkConfig.getPnic()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e4.length);
				for (PhysicalNicConfig e5 : e4) {
					if (!writeNonNull(o, e5))
						continue;
					writePhysicalNicSpec(o, e5.getSpec());
					writeString(o, e5.getDevice());
				}
			}
			HostVirtualNicConfig[] e5;
			if ((e5 = networkConfig.getVnic()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e5.length);
				for (HostVirtualNicConfig e6 : e5)
					writeVirtualNicConfig(o, e6);
			}
			HostVirtualNicConfig[] e6;
			if ((e6 = networkConfig.getConsoleVnic()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e6.length);
				for (HostVirtualNicConfig e7 : e6)
					writeVirtualNicConfig(o, e7);
			}
			writeDnsConfig(o, networkConfig.getDnsConfig());
			writeIpRouteConfig(o, networkConfig.getIpRouteConfig());
			writeIpRouteConfig(o, networkConfig.getConsoleIpRouteConfig());
			// The route table config holds two operation lists, IPv4 first and then IPv6, each
			// element guarded by writeIpRouteOp.
			HostIpRouteTableConfig e7 = networkConfig.getRouteTableConfig();
			if (writeNonNull(o, e7)) {
				HostIpRouteOp[] e8;
				if ((e8 = e7.getIpRoute()) == null)
					writeCount(o, 0);
				else {
					writeCount(o, e8.length);
					for (HostIpRouteOp e9 : e8)
						writeIpRouteOp(o, e9);
				}
				HostIpRouteOp[] e9;
				if ((e9 = e7.getIpv6Route()) == null)
					writeCount(o, 0);
				else {
					writeCount(o, e9.length);
					for (HostIpRouteOp e10 : e9)
						writeIpRouteOp(o, e10);
				}
			}
			HostDhcpServiceConfig[] e8;
			if ((e8 = networkConfig.getDhcp()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e8.length);
				for (HostDhcpServiceConfig e9 : e8) {
					if (!writeNonNull(o, e9))
						continue;
					writeDhcpServiceSpec(o, e9.getSpec());
					writeString(o, e9.getChangeOperation());
					writeString(o, e9.getKey());
				}
			}
			HostNatServiceConfig[] e9;
			if ((e9 = networkConfig.getNat()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e9.length);
				for (HostNatServiceConfig e10 : e9) {
					if (!writeNonNull(o, e10))
						continue;
					writeNatServiceSpec(o, e10.getSpec());
					writeString(o, e10.getChangeOperation());
					writeString(o, e10.getKey());
				}
			}
			// In this config block the IPv6 flag closes the section, while in networkInfo it comes
			// before the route table.
			writeBoolean(o, networkConfig.getIpV6Enabled());
		}
		// The network state mirrors the config ordering but adds runtime data, such as MTU, port
		// counts, keys and physical NIC capabilities.
		if (writeNonNull(o, networkInfo)) {
			HostVirtualSwitch[] e1;
			if ((e1 = networkInfo.getVswitch()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e1.length);
				for (HostVirtualSwitch e2 : e1) {
					if (!writeNonNull(o, e2))
						continue;
					String[] e3;
					if ((e3 = e2.getPortgroup()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e3.length);
						for (String e : e3)
							writeString(o, e);
					}
					String[] e4;
					if ((e4 = e2.getPnic()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e4.length);
						for (String e : e4)
							writeString(o, e);
					}
					writeVirtualSwitchSpec(o, e2.getSpec());
					// The effective MTU and the total and available port counts follow the spec,
					// so they are kept separate from the configured values inside it.
					writeInt(o, e2.getMtu());
					writeInt(o, e2.getNumPorts());
					writeInt(o, e2.getNumPortsAvailable());
					writeString(o, e2.getName());
					writeString(o, e2.getKey());
				}
			}
			HostProxySwitch[] e2;
			if ((e2 = networkInfo.getProxySwitch()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e2.length);
				for (HostProxySwitch e3 : e2) {
					if (!writeNonNull(o, e3))
						continue;
					String[] e4;
					if ((e4 = e3.getPnic()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e4.length);
						for (String e : e4)
							writeString(o, e);
					}
					writeProxySwitchSpec(o, e3.getSpec());
					writeInt(o, e3.getMtu());
					writeInt(o, e3.getNumPorts());
					writeInt(o, e3.getNumPortsAvailable());
					writeString(o, e3.getDvsUuid());
					writeString(o, e3.getDvsName());
					// The configured port count follows the DVS identity strings, and the uplink
					// port key-value list comes after it.
					writeInt(o, e3.getConfigNumPorts());
					KeyValue[] e5;
					if ((e5 = e3.getUplinkPort()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e5.length);
						for (KeyValue e : e5) {
							writeKeyValue(o, e);
						}
					}
					writeString(o, e3.getKey());
				}
			}
			HostPortGroup[] e3;
			if ((e3 = networkInfo.getPortgroup()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e3.length);
				for (HostPortGroup e4 : e3) {
					if (!writeNonNull(o, e4))
						continue;
					writeString(o, e4.getVswitch());
					writePortGroupSpec(o, e4.getSpec());
					// The computed policy uses the same writeNetworkPolicy layout as the policy
					// inside the spec written just before it.
					writeNetworkPolicy(o, e4.getComputedPolicy());
					writeString(o, e4.getKey());
					HostPortGroupPort[] e5;
					if ((e5 = e4.getPort()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e5.length);
						for (HostPortGroupPort e6: e5){
							if (!writeNonNull(o, e6))
								continue;
							String[] e7;
							// Each port holds its MAC address list, then key and type.
							if ((e7 = e6.getMac()) == null)
								writeCount(o, 0);
							else {
								writeCount(o, e7.length);
								for (String e : e7) {
									writeString(o, e);
								}
							}
							writeString(o, e6.getKey());
							writeString(o, e6.getType());
						}
					}
				}
			}
			PhysicalNic[] e4;
			if ((e4 = networkInfo.getPnic()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e4.length);
				for (PhysicalNic e5 : e4) {
					if (!writeNonNull(o, e5))
						continue;
					writePhysicalNicSpec(o, e5.getSpec());
					writeString(o, e5.getMac());
					// The current link speed is written as a single guarded record, and the list
					// of valid link specifications follows after the PCI address and driver.
					writePhysicalNicLinkInfo(o, e5.getLinkSpeed());
					writeString(o, e5.getPci());
					writeString(o, e5.getDriver());
					PhysicalNicLinkInfo[] e6;
					if ((e6 = e5.getValidLinkSpecification()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e6.length);
						for (PhysicalNicLinkInfo e7 : e6)
							writePhysicalNicLinkInfo(o, e7);
					}
					writeBoolean(o, e5.isWakeOnLanSupported());
					FcoeConfig e7 = e5.getFcoeConfiguration();
					// FCoE is optional: when present it carries the priority class, source MAC,
					// VLAN ranges as low-high int pairs, the active flag and an optional
					// capabilities triple.
					if (writeNonNull(o, e7)) {
						writeInt(o, e7.getPriorityClass());
						writeString(o, e7.getSourceMac());
						FcoeConfigVlanRange[] e8;
						if ((e8 = e7.getVlanRange()) == null)
							writeCount(o, 0);
						else {
							writeCount(o, e8.length);
							for (FcoeConfigVlanRange e9 : e8) {
								if (!writeNonNull(o, e9))
									continue;
								writeInt(o, e9.getVlanLow());
								writeInt(o, e9.getVlanHigh());
							}
						}
						writeBoolean(o, e7.isFcoeActive());
						FcoeConfigFcoeCapabilities e9 = e7.getCapabilities();
						if (writeNonNull(o, e9)) {
							writeBoolean(o, e9.isPriorityClass());
							writeBoolean(o, e9.isSourceMacAddress());
							writeBoolean(o, e9.isVlanRange());
						}
					}
					// The DirectPath and scheduler capabilities follow FCoE, with the list of
					// disallowed reasons written as strings.
					writeBoolean(o, e5.getVmDirectPathGen2Supported());
					writeString(o, e5.getVmDirectPathGen2SupportedMode());
					writeBoolean(o, e5.getResourcePoolSchedulerAllowed());
					String[] e9;
					if ((e9 = e5.getResourcePoolSchedulerDisallowedReason()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e9.length);
						for (String e : e9)
							writeString(o, e);
					}
					writeBoolean(o, e5.getAutoNegotiateSupported());
					writeString(o, e5.getKey());
					writeString(o, e5.getDevice());
				}
			}
			HostVirtualNic[] e5;
			if ((e5 = networkInfo.getVnic()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e5.length);
				for (HostVirtualNic e6 : e5)
					writeVirtualNic(o, e6);
			}
			HostVirtualNic[] e6;
			if ((e6 = networkInfo.getConsoleVnic()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e6.length);
				for (HostVirtualNic e7 : e6)
					writeVirtualNic(o, e7);
			}
			writeDnsConfig(o, networkInfo.getDnsConfig());
			writeIpRouteConfig(o, networkInfo.getIpRouteConfig());
			writeIpRouteConfig(o, networkInfo.getConsoleIpRouteConfig());
			HostDhcpService[] e7;
			if ((e7 = networkInfo.getDhcp()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e7.length);
				for (HostDhcpService e8 : e7) {
					if (!writeNonNull(o, e8))
						continue;
					writeDhcpServiceSpec(o, e8.getSpec());
					writeString(o, e8.getKey());
				}
			}
			HostNatService[] e8;
			if ((e8 = networkInfo.getNat()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e8.length);
				for (HostNatService e9 : e8) {
					if (!writeNonNull(o, e9))
						continue;
					writeNatServiceSpec(o, e9.getSpec());
					writeString(o, e9.getKey());
				}
			}
			// Here the IPv6 flag precedes the route table info, and the at-boot IPv6 flag closes
			// the networkInfo section.
			writeBoolean(o, networkInfo.getIpV6Enabled());
			HostIpRouteTableInfo e9 = networkInfo.getRouteTableInfo();
			if (writeNonNull(o, e9)) {
				// The route entries are live routes rather than change operations, so they go
				// through writeIpRouteEntry directly, IPv4 list first and IPv6 list second.
				HostIpRouteEntry[] e10;
				if ((e10 = e9.getIpRoute()) == null)
					writeCount(o, 0);
				else {
					writeCount(o, e10.length);
					for (HostIpRouteEntry e11: e10) {
						writeIpRouteEntry(o, e11);
					}
				}
				HostIpRouteEntry[] e11;
				if ((e11 = e9.getIpv6Route()) == null)
					writeCount(o, 0);
				else {
					writeCount(o, e11.length);
					for (HostIpRouteEntry e12 : e11)
						writeIpRouteEntry(o, e12);
				}
			}
			writeBoolean(o, networkInfo.getAtBootIpV6Enabled());
		}
		// Each service holds its ruleset names, the required and uninstallable flags, an optional
		// source package, then key, policy, label and the running flag.
		if (writeNonNull(o, serviceInfo)) {
			HostService[] e1;
			if ((e1 = serviceInfo.getService()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e1.length);
				for (HostService e2 : e1) {
					if (!writeNonNull(o, e2))
						continue;
					String[] e3;
					if ((e3 = e2.getRuleset()) == null)
						writeCount(o, 0);
					else {
						writeCount(o, e3.length);
						for (String e : e3)
							writeString(o, e);
					}
					writeBoolean(o, e2.isRequired());
					writeBoolean(o, e2.isUninstallable());
					HostServiceSourcePackage e4 = e2.getSourcePackage();
					if (writeNonNull(o, e4)) {
						writeString(o, e4.getSourcePackageName());
						writeString(o, e4.getDescription());
					}
					writeString(o, e2.getKey());
					writeString(o, e2.getPolicy());
					writeString(o, e2.getLabel());
					writeBoolean(o, e2.isRunning());
				}
			}
		}
		// The SNMP block holds the enabled flag, read-only communities, trap targets (community,
		// host, port), the agent port, and then the option key-value list.
		if (writeNonNull(o, snmpConfig)) {
			writeBoolean(o, snmpConfig.getEnabled());
			String[] e1;
			if ((e1 = snmpConfig.getReadOnlyCommunities()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e1.length);
				for (String e : e1)
					writeString(o, e);
			}
			HostSnmpDestination[] e2;
			if ((e2 = snmpConfig.getTrapTargets()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e2.length);
				for (HostSnmpDestination e3 : e2) {
					if (!writeNonNull(o, e3))
						continue;
					writeString(o, e3.getCommunity());
					writeString(o, e3.getHostName());
					writeInt(o, e3.getPort());
				}
			}
			writeInt(o, snmpConfig.getPort());
			KeyValue[] e3;
			if ((e3 = snmpConfig.getOption()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e3.length);
				for (KeyValue e : e3) {
					writeKeyValue(o, e);
				}
			}
		}
	}

	/**
	 * Writes a guarded pair of disk name and partition number. It is shared by the diagnostic
	 * partition and by each VMFS extent.
	 */
	private void writeScsiDiskPartition(DataOutput o, HostScsiDiskPartition e) {
		if (!writeNonNull(o, e))
			return;
		writeString(o, e.getDiskName());
		writeInt(o, e.getPartition());
	}

	/**
	 * Writes the common datastore fields (url, max file size, name, free space) last in every
	 * datastore branch. It writes no guard, so null input writes nothing; every call in writeTo
	 * passes a value already known to be non-null.
	 */
	private void writeDatastore(DataOutput o, DatastoreInfo e) {
		if (e == null)
			return;
		writeString(o, e.getUrl());
		writeLong(o, e.getMaxFileSize());
		writeString(o, e.getName());
		writeLong(o, e.getFreeSpace());
	}

	/**
	 * The section length is written as an int and its address as a long.
	 */
	private void writeKernelModuleSection(DataOutput o, KernelModuleSectionInfo e) {
		if (!writeNonNull(o, e))
			return;
		writeInt(o, e.getLength());
		writeLong(o, e.getAddress());
	}

	/**
	 * The value precedes the key, the same order used for option pairs. This helper serves both
	 * proxy switch uplink ports and SNMP options.
	 */
	private void writeKeyValue(DataOutput o, KeyValue e) {
		if (!writeNonNull(o, e))
			return;
		writeString(o, e.getValue());
		writeString(o, e.getKey());
	}

	/**
	 * Serves the vNIC manager candidates, network vNICs and console vNICs alike, with the
	 * portgroup first, then the nested spec, then key, port and device.
	 */
	private void writeVirtualNic(DataOutput o, HostVirtualNic e) {
		if (!writeNonNull(o, e))
			return;
		writeString(o, e.getPortgroup());
		writeVirtualNicSpec(o, e.getSpec());
		writeString(o, e.getKey());
		writeString(o, e.getPort());
		writeString(o, e.getDevice());
	}

	/**
	 * The DVS port connection is optional and sits between the MAC and the MTU. When it is
	 * present, the connection cookie is written as its last field.
	 */
	private void writeVirtualNicSpec(DataOutput o, HostVirtualNicSpec e) {
		if (!writeNonNull(o, e))
			return;
		writeString(o, e.getPortgroup());
		writeIpConfig(o, e.getIp());
		writeString(o, e.getMac());
		DistributedVirtualSwitchPortConnection e1 = e.getDistributedVirtualPort();
		if (writeNonNull(o, e1)) {
			writeString(o, e1.getSwitchUuid());
			writeString(o, e1.getPortgroupKey());
			writeString(o, e1.getPortKey());
			writeInt(o, e1.getConnectionCookie());
		}
		writeInt(o, e.getMtu());
		writeBoolean(o, e.getTsoEnabled());
	}

	/**
	 * The IPv4 part is written as a DHCP flag plus address and mask. The optional IPv6 block
	 * follows, holding an address list and then the autoconfiguration and DHCPv6 flags.
	 */
	private void writeIpConfig(DataOutput o, HostIpConfig e) {
		if (!writeNonNull(o, e))
			return;
		writeBoolean(o, e.isDhcp());
		writeString(o, e.getIpAddress());
		writeString(o, e.getSubnetMask());
		HostIpConfigIpV6AddressConfiguration e1 = e.getIpV6Config();
		if (writeNonNull(o, e1)) {
			HostIpConfigIpV6Address[] e2;
			if ((e2 = e1.getIpV6Address()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e2.length);
				for (HostIpConfigIpV6Address e3 : e2) {
					if (!writeNonNull(o, e3))
						continue;
					writeString(o, e3.getIpAddress());
					writeString(o, e3.getOrigin());
					writeString(o, e3.getDadState());
					writeString(o, e3.getOperation());
					writeInt(o, e3.getPrefixLength());
				}
			}
			writeBoolean(o, e1.getAutoConfigurationEnabled());
			writeBoolean(o, e1.getDhcpV6Enabled());
		}
	}

	/**
	 * The search domains come before the server addresses, and the host name is written last.
	 */
	private void writeDnsConfig(DataOutput o, HostDnsConfig e) {
		if (!writeNonNull(o, e))
			return;
		writeBoolean(o, e.isDhcp());
		writeString(o, e.getVirtualNicDevice());
		writeString(o, e.getDomainName());
		String[] e1;
		if ((e1 = e.getSearchDomain()) == null)
			writeCount(o, 0);
		else {
			writeCount(o, e1.length);
			for (String e2 : e1)
				writeString(o, e2);
		}
		String[] e2;
		if ((e2 = e.getAddress()) == null)
			writeCount(o, 0);
		else {
			writeCount(o, e2.length);
			for (String e3 : e2)
				writeString(o, e3);
		}
		writeString(o, e.getHostName());
	}

	/**
	 * The route config is four strings: the IPv4 gateway and its device, then the IPv6 gateway and
	 * its device.
	 */
	private void writeIpRouteConfig(DataOutput o, HostIpRouteConfig e) {
		if (!writeNonNull(o, e))
			return;
		writeString(o, e.getDefaultGateway());
		writeString(o, e.getGatewayDevice());
		writeString(o, e.getIpV6DefaultGateway());
		writeString(o, e.getIpV6GatewayDevice());
	}

	/**
	 * After MTU and port count comes a bridge tag chosen by the first matching instanceof, then
	 * bridge fields for Auto, Bond and Simple only. The network policy always follows, whichever
	 * bridge kind was written.
	 */
	private void writeVirtualSwitchSpec(DataOutput o, HostVirtualSwitchSpec e) {
		if (!writeNonNull(o, e))
			return;
		writeInt(o, e.getMtu());
		writeInt(o, e.getNumPorts());
		HostVirtualSwitchBridge e1;
		if ((e1 = e.getBridge()) == null)
			writeEnum(o, VswitchBridgeKind.Null);
		else if (e1 instanceof HostVirtualSwitchAutoBridge) {
			writeEnum(o, VswitchBridgeKind.Auto);
			HostVirtualSwitchAutoBridge e2 = (HostVirtualSwitchAutoBridge) e1;
			// The cast value is non-null after instanceof, so this guard, like those in the Bond
			// and Simple branches, always passes.
			if (writeNonNull(o, e2)) {
				String[] e3;
				if ((e3 = e2.getExcludedNicDevice()) == null)
					writeCount(o, 0);
				else {
					writeCount(o, e3.length);
					for (String e4 : e3)
						writeString(o, e4);
				}
			}
		} else if (e1 instanceof HostVirtualSwitchBondBridge) {
			writeEnum(o, VswitchBridgeKind.Bond);
			HostVirtualSwitchBondBridge e2 = (HostVirtualSwitchBondBridge) e1;
			if (writeNonNull(o, e2)) {
				String[] e3;
				if ((e3 = e2.getNicDevice()) == null)
					writeCount(o, 0);
				else {
					writeCount(o, e3.length);
					for (String e4 : e3)
						writeString(o, e4);
				}
				// The bond bridge carries an optional beacon interval, then an optional link
				// discovery operation and protocol, after its NIC device list.
				HostVirtualSwitchBeaconConfig e4 = e2.getBeacon();
				if (writeNonNull(o, e4)) {
					writeInt(o, e4.getInterval());
				}
				LinkDiscoveryProtocolConfig e5 = e2.getLinkDiscoveryProtocolConfig();
				if (writeNonNull(o, e5)) {
					writeString(o, e5.getOperation());
					writeString(o, e5.getProtocol());
				}
			}
		} else if (e1 instanceof HostVirtualSwitchSimpleBridge) {
			writeEnum(o, VswitchBridgeKind.Simple);
			HostVirtualSwitchSimpleBridge e2 = (HostVirtualSwitchSimpleBridge) e1;
			if (writeNonNull(o, e2)) {
				writeString(o, e2.getNicDevice());
			}
		} else
			writeEnum(o, VswitchBridgeKind.Base);
		writeNetworkPolicy(o, e.getPolicy());
	}

	/**
	 * Writes four optional sub-blocks in fixed order: security, NIC teaming, offload, traffic
	 * shaping. Each has its own guard, so a missing one does not shift the others out of place.
	 */
	private void writeNetworkPolicy(DataOutput o, HostNetworkPolicy e) {
		if (!writeNonNull(o, e))
			return;
		HostNetworkSecurityPolicy e1 = e.getSecurity();
		if (writeNonNull(o, e1)) {
			writeBoolean(o, e1.getAllowPromiscuous());
			writeBoolean(o, e1.getMacChanges());
			writeBoolean(o, e1.getForgedTransmits());
		}
		HostNicTeamingPolicy e2 = e.getNicTeaming();
		if (writeNonNull(o, e2)) {
			writeBoolean(o, e2.getReversePolicy());
			writeBoolean(o, e2.getNotifySwitches());
			writeBoolean(o, e2.getRollingOrder());
			// The failure criteria alternate check flags with their thresholds: speed check and
			// speed, the duplex pair, error check and percentage, then the beacon check.
			HostNicFailureCriteria e3 = e2.getFailureCriteria();
			if (writeNonNull(o, e3)) {
				writeString(o, e3.getCheckSpeed());
				writeInt(o, e3.getSpeed());
				writeBoolean(o, e3.getCheckDuplex());
				writeBoolean(o, e3.getFullDuplex());
				writeBoolean(o, e3.getCheckErrorPercent());
				writeInt(o, e3.getPercentage());
				writeBoolean(o, e3.getCheckBeacon());
			}
			HostNicOrderPolicy e4 = e2.getNicOrder();
			if (writeNonNull(o, e4)) {
				String[] e5;
				if ((e5 = e4.getActiveNic()) == null)
					writeCount(o, 0);
				else {
					writeCount(o, e5.length);
					for (String e6 : e5)
						writeString(o, e6);
				}
				String[] e6;
				if ((e6 = e4.getStandbyNic()) == null)
					writeCount(o, 0);
				else {
					writeCount(o, e6.length);
					for (String e7 : e6)
						writeString(o, e7);
				}
			}
			writeString(o, e2.getPolicy());
		}
		HostNetOffloadCapabilities e3 = e.getOffloadPolicy();
		if (writeNonNull(o, e3)) {
			writeBoolean(o, e3.getCsumOffload());
			writeBoolean(o, e3.getTcpSegmentation());
			writeBoolean(o, e3.getZeroCopyXmit());
		}
		HostNetworkTrafficShapingPolicy e4 = e.getShapingPolicy();
		if (writeNonNull(o, e4)) {
			writeBoolean(o, e4.getEnabled());
			writeLong(o, e4.getAverageBandwidth());
			writeLong(o, e4.getPeakBandwidth());
			writeLong(o, e4.getBurstSize());
		}
	}

	/**
	 * The backing is tagged with NicSpecType. Only the physical-NIC backing carries further data,
	 * a list of pnic device, uplink port key, uplink portgroup key and connection cookie; any
	 * other backing is tagged Base alone.
	 */
	private void writeProxySwitchSpec(DataOutput o, HostProxySwitchSpec e) {
		if (!writeNonNull(o, e))
			return;
		DistributedVirtualSwitchHostMemberBacking e1;
		if ((e1 = e.getBacking()) == null)
			writeEnum(o, NicSpecType.Null);
		else if (e1 instanceof DistributedVirtualSwitchHostMemberPnicBacking) {
			writeEnum(o, NicSpecType.Pnic);
			DistributedVirtualSwitchHostMemberPnicBacking e2 = (DistributedVirtualSwitchHostMemberPnicBacking) e1;
			if (writeNonNull(o, e2)) {
				DistributedVirtualSwitchHostMemberPnicSpec[] e3;
				if ((e3 = e2.getPnicSpec()) == null)
					writeCount(o, 0);
				else {
					writeCount(o, e3.length);
					for (DistributedVirtualSwitchHostMemberPnicSpec e4 : e3) {
						if (!writeNonNull(o, e4))
							continue;
						writeString(o, e4.getPnicDevice());
						writeString(o, e4.getUplinkPortKey());
						writeString(o, e4.getUplinkPortgroupKey());
						writeInt(o, e4.getConnectionCookie());
					}
				}
			}
		} else
			writeEnum(o, NicSpecType.Base);
	}

	/**
	 * The VLAN id comes first, then the switch name and portgroup name, and the policy through the
	 * shared writeNetworkPolicy layout.
	 */
	private void writePortGroupSpec(DataOutput o, HostPortGroupSpec e) {
		if (!writeNonNull(o, e))
			return;
		writeInt(o, e.getVlanId());
		writeString(o, e.getVswitchName());
		writeString(o, e.getName());
		writeNetworkPolicy(o, e.getPolicy());
	}

	/**
	 * Both nested records carry their own guards, so a spec with only a link speed still has the
	 * IP config guard ahead of it.
	 */
	private void writePhysicalNicSpec(DataOutput o, PhysicalNicSpec e) {
		if (!writeNonNull(o, e))
			return;
		writeIpConfig(o, e.getIp());
		writePhysicalNicLinkInfo(o, e.getLinkSpeed());
	}

	/**
	 * Shared by the physical NIC spec, the current link speed and the list of valid link
	 * specifications.
	 */
	private void writePhysicalNicLinkInfo(DataOutput o, PhysicalNicLinkInfo e) {
		if (!writeNonNull(o, e))
			return;
		writeInt(o, e.getSpeedMb());
		writeBoolean(o, e.isDuplex());
	}

	/**
	 * Same order as writeVirtualNic, except that the change operation takes the place of key and
	 * port.
	 */
	private void writeVirtualNicConfig(DataOutput o, HostVirtualNicConfig e) {
		if (!writeNonNull(o, e))
			return;
		writeString(o, e.getPortgroup());
		writeVirtualNicSpec(o, e.getSpec());
		writeString(o, e.getChangeOperation());
		writeString(o, e.getDevice());
	}

	/**
	 * The change operation string precedes the route entry it applies to.
	 */
	private void writeIpRouteOp(DataOutput o, HostIpRouteOp e) {
		if (!writeNonNull(o, e))
			return;
		writeString(o, e.getChangeOperation());
		writeIpRouteEntry(o, e.getRoute());
	}

	/**
	 * Writes the device and gateway, then the prefix length and network. It is used both for table
	 * operations and for live route entries.
	 */
	private void writeIpRouteEntry(DataOutput o, HostIpRouteEntry e) {
		if (!writeNonNull(o, e))
			return;
		writeString(o, e.getDeviceName());
		writeString(o, e.getGateway());
		writeInt(o, e.getPrefixLength());
		writeString(o, e.getNetwork());
	}

	/**
	 * The lease range strings sit between the default and maximum lease durations, and the subnet
	 * address and mask are written last.
	 */
	private void writeDhcpServiceSpec(DataOutput o, HostDhcpServiceSpec e) {
		if (!writeNonNull(o, e))
			return;
		writeString(o, e.getVirtualSwitch());
		writeInt(o, e.getDefaultLeaseDuration());
		writeString(o, e.getLeaseBeginIp());
		writeString(o, e.getLeaseEndIp());
		writeInt(o, e.getMaxLeaseDuration());
		writeBoolean(o, e.isUnlimitedLease());
		writeString(o, e.getIpSubnetAddr());
		writeString(o, e.getIpSubnetMask());
	}

	/**
	 * The NAT spec holds the basic settings, then a guarded port-forward list (host port, guest
	 * port, guest IP, name, type), then an optional name service block with DNS settings, a name
	 * server list and NetBIOS timeouts and retries.
	 */
	private void writeNatServiceSpec(DataOutput o, HostNatServiceSpec e) {
		if (!writeNonNull(o, e))
			return;
		writeString(o, e.getVirtualSwitch());
		writeBoolean(o, e.isActiveFtp());
		writeBoolean(o, e.isAllowAnyOui());
		writeBoolean(o, e.isConfigPort());
		writeString(o, e.getIpGatewayAddress());
		writeInt(o, e.getUdpTimeout());
		HostNatServicePortForwardSpec[] e1;
		if ((e1 = e.getPortForward()) == null)
			writeCount(o, 0);
		else {
			writeCount(o, e1.length);
			for (HostNatServicePortForwardSpec e2 : e1) {
				if (!writeNonNull(o, e2))
					continue;
				writeInt(o, e2.getHostPort());
				writeInt(o, e2.getGuestPort());
				writeString(o, e2.getGuestIpAddress());
				writeString(o, e2.getName());
				writeString(o, e2.getType());
			}
		}
		HostNatServiceNameServiceSpec e2 = e.getNameService();
		if (writeNonNull(o, e2)) {
			writeBoolean(o, e2.isDnsAutoDetect());
			writeString(o, e2.getDnsPolicy());
			writeInt(o, e2.getDnsRetries());
			writeInt(o, e2.getDnsTimeout());
			String[] e3;
			if ((e3 = e2.getDnsNameServer()) == null)
				writeCount(o, 0);
			else {
				writeCount(o, e3.length);
				for (String e4 : e3)
					writeString(o, e4);
			}
			writeInt(o, e2.getNbdsTimeout());
			writeInt(o, e2.getNbnsRetries());
			writeInt(o, e2.getNbnsTimeout());
		}
	}

	/**
	 * Writes the volume capacity, name and type. It has no guard, so every caller confirms the
	 * volume is non-null first.
	 */
	private void writeFileSystemVolume(DataOutput o, HostFileSystemVolume e) {
		if (e == null)
			return;
		writeLong(o, e.getCapacity());
		writeString(o, e.getName());
		writeString(o, e.getType());
	}
}
