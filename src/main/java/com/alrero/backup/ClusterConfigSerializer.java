/*
 * Converts a vSphere cluster configuration spec to and from a binary stream, so the cluster's das,
 * drs and dpm settings, rules and groups can be saved and later rebuilt. One constructor turns a
 * cluster config info into a spec whose array entries are all marked as add operations, and the
 * other wraps an existing spec. Either way the spec sits in one field, which writeTo reads and
 * deserialize replaces. Both methods must visit the sections in one fixed order: das config, das
 * per-VM specs, drs config, drs per-VM specs, rules, dpm config, dpm per-host specs, groups, then
 * swap placement and the spbm flag. Nullable objects carry a presence marker, arrays carry a
 * count, and subclass choices carry a tag, all written through inherited helpers.
 */
package com.alrero.backup;

import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.ArrayUpdateSpec;
import com.vmware.vim25.ClusterAffinityRuleSpec;
import com.vmware.vim25.ClusterAntiAffinityRuleSpec;
import com.vmware.vim25.ClusterConfigInfoEx;
import com.vmware.vim25.ClusterConfigSpecEx;
import com.vmware.vim25.ClusterDasAdmissionControlPolicy;
import com.vmware.vim25.ClusterDasConfigInfo;
import com.vmware.vim25.ClusterDasVmConfigInfo;
import com.vmware.vim25.ClusterDasVmConfigSpec;
import com.vmware.vim25.ClusterDasVmSettings;
import com.vmware.vim25.ClusterDpmConfigInfo;
import com.vmware.vim25.ClusterDpmHostConfigInfo;
import com.vmware.vim25.ClusterDpmHostConfigSpec;
import com.vmware.vim25.ClusterDrsConfigInfo;
import com.vmware.vim25.ClusterDrsVmConfigInfo;
import com.vmware.vim25.ClusterDrsVmConfigSpec;
import com.vmware.vim25.ClusterFailoverHostAdmissionControlPolicy;
import com.vmware.vim25.ClusterFailoverLevelAdmissionControlPolicy;
import com.vmware.vim25.ClusterFailoverResourcesAdmissionControlPolicy;
import com.vmware.vim25.ClusterGroupInfo;
import com.vmware.vim25.ClusterGroupSpec;
import com.vmware.vim25.ClusterHostGroup;
import com.vmware.vim25.ClusterRuleInfo;
import com.vmware.vim25.ClusterRuleSpec;
import com.vmware.vim25.ClusterVmGroup;
import com.vmware.vim25.ClusterVmHostRuleInfo;
import com.vmware.vim25.ClusterVmToolsMonitoringSettings;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.VirtualDiskAntiAffinityRuleSpec;

import java.io.DataInput;
import java.io.DataOutput;

import lombok.SneakyThrows;

/**
 * Stateful wrapper around one ClusterConfigSpecEx. The enum lookup arrays it reads back into
 * (dasVmPriorities, drsBehaviors, dpmBehaviors, arrayUpdateOperations, managedEntityStatuses) are
 * inherited, so their element order is part of the stream format.
 */
public final class ClusterConfigSerializer extends SpecBase implements VimEnumValues {

	/**
	 * The spec that writeTo emits and deserialize overwrites. A null value is legal and is written
	 * as a lone absent marker.
	 */
	private ClusterConfigSpecEx configSpec;
	
	// Builds a spec that re-adds every entry of the given cluster config info
	public ClusterConfigSerializer(VmInventoryHelper vih, ClusterConfigInfoEx configInfo) {
		super(vih);
		// A null config info gives a null spec, which writeTo later writes as a single absent
		// marker.
		ClusterConfigSpecEx spec = null;
		if (configInfo == null) {
			spec = null;
		}else{
			spec = new ClusterConfigSpecEx();
			// The das, dpm and drs config objects are put into the spec as the same objects the
			// info holds, so later changes to the info are visible through the spec.
			spec.setDasConfig(configInfo.getDasConfig());
			spec.setDpmConfig(configInfo.getDpmConfigInfo());
			
			// Each info array below is wrapped entry by entry in a spec with operation add. For
			// example, an info holding three rules and no groups yields three add rule specs and a
			// null group spec array.
			ClusterDpmHostConfigInfo[] dpmHostConfigs = configInfo.getDpmHostConfig();
			ClusterDpmHostConfigSpec[] dpmHostConfigSpecs = null;
			// A null or empty source array leaves the spec array null; a zero-length array is
			// never created.
			if(dpmHostConfigs!=null && 
					dpmHostConfigs.length>0){
				dpmHostConfigSpecs = 
						new ClusterDpmHostConfigSpec[dpmHostConfigs.length];
				for(int i=0; i<dpmHostConfigs.length; i++){
					dpmHostConfigSpecs[i] = new ClusterDpmHostConfigSpec();
					dpmHostConfigSpecs[i].setInfo(dpmHostConfigs[i]);
					dpmHostConfigSpecs[i].setOperation(ArrayUpdateOperation.add);
				}
			}
			spec.setDpmHostConfigSpec(dpmHostConfigSpecs);
			spec.setDrsConfig(configInfo.getDrsConfig());

			ClusterDasVmConfigInfo[] dasVmConfigInfos = configInfo.getDasVmConfig();
			ClusterDasVmConfigSpec[] dasVmConfigSpecs = null;
			if (dasVmConfigInfos != null && dasVmConfigInfos.length > 0) {
				dasVmConfigSpecs = new ClusterDasVmConfigSpec[dasVmConfigInfos.length];
				for (int i = 0; i < dasVmConfigInfos.length; i++) {
					dasVmConfigSpecs[i] = new ClusterDasVmConfigSpec();
					dasVmConfigSpecs[i].setInfo(dasVmConfigInfos[i]);
					dasVmConfigSpecs[i].setOperation(ArrayUpdateOperation.add);
				}
			}
			spec.setDasVmConfigSpec(dasVmConfigSpecs);
			
			ClusterDrsVmConfigInfo[] drsVmConfigInfos = configInfo.getDrsVmConfig();
			ClusterDrsVmConfigSpec[] drsVmConfigSpecs = null;
			if(drsVmConfigInfos!=null && 
					drsVmConfigInfos.length>0){
				drsVmConfigSpecs = 
						new ClusterDrsVmConfigSpec[drsVmConfigInfos.length];
				for(int i=0; i<drsVmConfigInfos.length; i++){
					drsVmConfigSpecs[i] = new ClusterDrsVmConfigSpec();
					drsVmConfigSpecs[i].setInfo(drsVmConfigInfos[i]);
					drsVmConfigSpecs[i].setOperation(ArrayUpdateOperation.add);
				}
			}
			spec.setDrsVmConfigSpec(drsVmConfigSpecs);
			
			ClusterGroupInfo[] groups = configInfo.getGroup();
			ClusterGroupSpec[] groupSpecs = null;
			if(groups!=null && groups.length>0){
				groupSpecs = new ClusterGroupSpec[groups.length];
				for(int i=0; i<groups.length; i++){
					groupSpecs[i] = new ClusterGroupSpec();
					groupSpecs[i].setInfo(groups[i]);
					groupSpecs[i].setOperation(ArrayUpdateOperation.add);
				}
			}
			spec.setGroupSpec(groupSpecs);
			
			ClusterRuleInfo[] rules = configInfo.getRule();
			ClusterRuleSpec[] ruleSpecs = null;
			if(rules!=null && rules.length>0){
				ruleSpecs = new ClusterRuleSpec[rules.length];
				for(int i=0; i<rules.length; i++){
					ruleSpecs[i] = new ClusterRuleSpec();
					ruleSpecs[i].setInfo(rules[i]);
					ruleSpecs[i].setOperation(ArrayUpdateOperation.add);
				}
			}
			spec.setRulesSpec(ruleSpecs);

			// These two plain values need no wrapping and are copied over as they are.
			spec.setSpbmEnabled(configInfo.getSpbmEnabled());
			spec.setVmSwapPlacement(configInfo.getVmSwapPlacement());
		}
		// Assigned once at the end, so the field is either null or a fully populated spec.
		configSpec = spec;
	}
	
	/**
	 * Keeps the caller's spec object as it is, with no wrapping; null is accepted and round-trips
	 * as absent.
	 */
	public ClusterConfigSerializer(VmInventoryHelper vih, ClusterConfigSpecEx configSpec_in) {
		super(vih);
		this.configSpec = configSpec_in;
	}
	
	/**
	 * Returns the held spec object itself. Changes the caller makes to it therefore appear in the
	 * next writeTo, and after deserialize it returns the newly rebuilt spec.
	 */
	public final ClusterConfigSpecEx checksum() {
		return this.configSpec;
	}
	
	@Override
	@SneakyThrows
	public final void writeTo(DataOutput output) {
		ClusterConfigSpecEx spec = this.configSpec;
		// A null spec writes only the absent marker, and deserialize then stops after reading that
		// marker.
		if (!writeNonNull(output, spec)) {
			return;
		}
		
		ClusterDasConfigInfo das_config = spec.getDasConfig();
		if (writeNonNull(output, das_config)) {
			// Nullable writers keep null distinct from false or zero, so unset vSphere fields stay
			// unset after restore.
			writeNullableInt(output, das_config.getFailoverLevel());
			writeNullableBoolean(output, das_config.getEnabled());
			writeString(output, das_config.getVmMonitoring());
			writeString(output, das_config.getHostMonitoring());
			
			ClusterDasAdmissionControlPolicy admission_policy = das_config.getAdmissionControlPolicy();
			// Writes a ResourcePoolScope tag before any policy data, because deserializeDasConfig
			// chooses which class to build from this tag. Subclasses are tested before the final
			// else, and any other subclass is written as Base with no fields, so it comes back as
			// a bare ClusterDasAdmissionControlPolicy.
			if (admission_policy == null) {
				writeEnum(output, ResourcePoolScope.Null);
			}else if (admission_policy instanceof ClusterFailoverHostAdmissionControlPolicy) {
				writeEnum(output, ResourcePoolScope.Host);
				ClusterFailoverHostAdmissionControlPolicy policy = (ClusterFailoverHostAdmissionControlPolicy)admission_policy;
				// The marker is always present here because instanceof already excluded null, but
				// the reader consumes it, so it must still be written.
				if (writeNonNull(output, policy)) {
					ManagedObjectReference[] filtered_aids = policy.getFailoverHosts();
					// A null host list is written as count 0, and the reader turns count 0 back
					// into null. Empty and null lists are therefore indistinguishable after a
					// round trip.
					if(filtered_aids == null){
						writeCount(output, 0);
					}else{
						writeCount(output, filtered_aids.length);
						for (ManagedObjectReference aid : filtered_aids) {
							writeReference(output, aid);
						}
					}
				}
			}else if (admission_policy instanceof ClusterFailoverLevelAdmissionControlPolicy) {
				writeEnum(output, ResourcePoolScope.Level);
				ClusterFailoverLevelAdmissionControlPolicy policy = (ClusterFailoverLevelAdmissionControlPolicy)admission_policy;
				if (writeNonNull(output, policy)) {
					writeInt(output, policy.getFailoverLevel());
				}
			}else if(admission_policy instanceof ClusterFailoverResourcesAdmissionControlPolicy){
				writeEnum(output, ResourcePoolScope.Resources);
				ClusterFailoverResourcesAdmissionControlPolicy policy = (ClusterFailoverResourcesAdmissionControlPolicy)admission_policy;
				if (writeNonNull(output, policy)) {
					writeInt(output, policy.getCpuFailoverResourcesPercent());
					writeInt(output, policy.getMemoryFailoverResourcesPercent());
				}
			}else{
				writeEnum(output, ResourcePoolScope.Base);
			}
			
			writeNullableBoolean(output, das_config.getAdmissionControlEnabled());
			
			// The default VM settings share serializeDasVmSettings with the per-VM entries below,
			// so both use the same field layout.
			serializeDasVmSettings(output, das_config.getDefaultVmSettings());
			
			ManagedObjectReference[] hb_ds = das_config.getHeartbeatDatastore();
			if(hb_ds == null){
				writeCount(output, 0);
			}else{
				writeCount(output, hb_ds.length);
				for (ManagedObjectReference aid : hb_ds) {
					writeReference(output, aid);
				}
			}
			// Written after the heartbeat datastore list and before the options, which is the
			// order deserializeDasConfig reads them in.
			writeString(output, das_config.getHBDatastoreCandidatePolicy());
			
			OptionValue[] option = das_config.getOption();
			if(option == null){
				writeCount(output, 0);
			}else{
				writeCount(output, option.length);
				for(OptionValue opt: option){
					serializeOptionValue(output, opt);
				}
			}
		}
		
		// Each das per-VM entry is written as an entry marker, then an info marker with restart
		// priority (as an enum index), power-off flag, settings and key, then the operation and
		// remove key. The operation part is written even when the info is null.
		ClusterDasVmConfigSpec[] das_vm_config_spec = spec.getDasVmConfigSpec();
		if (das_vm_config_spec == null) {
			writeCount(output, 0);
		} else {
			writeCount(output, das_vm_config_spec.length);
			for (ClusterDasVmConfigSpec das_vm_spec : das_vm_config_spec) {
				if (writeNonNull(output, das_vm_spec)) {
					ClusterDasVmConfigInfo das_vm_cfg = das_vm_spec.getInfo();
					if (writeNonNull(output, das_vm_cfg)) {
						// Here the restart priority is written as an enum index, while
						// serializeDasVmSettings writes its own restart priority as a string; the
						// reader mirrors each form.
						writeEnum(output, das_vm_cfg.getRestartPriority());
						writeNullableBoolean(output, das_vm_cfg.getPowerOffOnIsolation());
						serializeDasVmSettings(output, das_vm_cfg.getDasSettings());
						writeReference(output, das_vm_cfg.getKey());
					}
					serializeArrayUpdateSpec(output, das_vm_spec);
				}
			}
		}
		
		// The drs section has no subclass tag, only a presence marker followed by four scalar
		// fields and the option list.
		ClusterDrsConfigInfo drs_config = spec.getDrsConfig();
		if(writeNonNull(output, drs_config)){
			writeNullableBoolean(output, drs_config.getEnabled());
			writeNullableBoolean(output, drs_config.getEnableVmBehaviorOverrides());
			writeEnum(output, drs_config.getDefaultVmBehavior());
			writeNullableInt(output, drs_config.getVmotionRate());
			OptionValue[] option = drs_config.getOption();
			if(option == null){
				writeCount(output, 0);
			}else{
				writeCount(output, option.length);
				for(OptionValue opt: option){
					serializeOptionValue(output, opt);
				}
			}
		}
		
		// Same layout as the dpm host entries further down: entry marker, info marker, enabled,
		// behavior index, key, then the update spec.
		ClusterDrsVmConfigSpec[] drs_vm_config_spec = spec.getDrsVmConfigSpec();
		if (drs_vm_config_spec == null) {
			writeCount(output, 0);
		} else {
			writeCount(output, drs_vm_config_spec.length);
			for (ClusterDrsVmConfigSpec drs_vm_spec : drs_vm_config_spec) {
				if (writeNonNull(output, drs_vm_spec)) {
					ClusterDrsVmConfigInfo drs_vm_cfg = drs_vm_spec.getInfo();
					if (writeNonNull(output, drs_vm_cfg)) {
						writeNullableBoolean(output, drs_vm_cfg.getEnabled());
						writeEnum(output, drs_vm_cfg.getBehavior());
						writeReference(output, drs_vm_cfg.getKey());
					}
					serializeArrayUpdateSpec(output, drs_vm_spec);
				}
			}
		}
		
		// Each rule is written as an entry marker, an AffinityRuleType tag, then the subclass's
		// own fields followed by the six common rule fields, then the update spec. For example,
		// one affinity rule over two VMs gives count 1, marker, Affinity tag, marker, count 2, two
		// references, six rule fields, operation and remove key.
		ClusterRuleSpec[] rules_spec = spec.getRulesSpec();
		if (rules_spec == null) {
			writeCount(output, 0);
		} else {
			writeCount(output, rules_spec.length);
			for (ClusterRuleSpec rule_spec : rules_spec) {
				if (writeNonNull(output, rule_spec)) {
					ClusterRuleInfo rule_info = rule_spec.getInfo();
					// Tags are checked in this order and must match the branches in deserialize. A
					// null info writes only the Null tag and no further rule data.
					if (rule_info == null) {
						writeEnum(output, AffinityRuleType.Null);
					}else if (rule_info instanceof ClusterAffinityRuleSpec) {
						writeEnum(output, AffinityRuleType.Affinity);
						ClusterAffinityRuleSpec aff = (ClusterAffinityRuleSpec)rule_info;
						if (writeNonNull(output, aff)) {
							ManagedObjectReference[] auid_list = aff.getVm();
							if(auid_list == null){
								writeCount(output, 0);
							}else{
								writeCount(output, auid_list.length);
								for (ManagedObjectReference auid : auid_list) {
									writeReference(output, auid);
								}
							}
							serializeRuleInfo(output, aff);
						}
					}else if (rule_info instanceof ClusterAntiAffinityRuleSpec) {
						writeEnum(output, AffinityRuleType.AntiAffinity);
						ClusterAntiAffinityRuleSpec anti = (ClusterAntiAffinityRuleSpec)rule_info;
						if (writeNonNull(output, anti)) {
							ManagedObjectReference[] auid_list = anti.getVm();
							if(auid_list == null){
								writeCount(output, 0);
							}else{
								writeCount(output, auid_list.length);
								for (ManagedObjectReference auid : auid_list) {
									writeReference(output, auid);
								}
							}
							serializeRuleInfo(output, anti);
						}
					}else if(rule_info instanceof ClusterVmHostRuleInfo){
						writeEnum(output, AffinityRuleType.VmHost);
						ClusterVmHostRuleInfo vm_host = (ClusterVmHostRuleInfo)rule_info;
						if (writeNonNull(output, vm_host)) {
							writeString(output, vm_host.getVmGroupName());
							writeString(output, vm_host.getAffineHostGroupName());
							writeString(output, vm_host.getAntiAffineHostGroupName());
							serializeRuleInfo(output, vm_host);
						}
					}else if (rule_info instanceof VirtualDiskAntiAffinityRuleSpec) {
						writeEnum(output, AffinityRuleType.DiskAntiAffinity);
						VirtualDiskAntiAffinityRuleSpec vdaa = (VirtualDiskAntiAffinityRuleSpec)rule_info;
						if (writeNonNull(output, vdaa)) {
							// Disk ids are plain ints written one by one after their count, with
							// no per-element marker.
							int[] diskids = vdaa.getDiskId();
							if(diskids == null){
								writeCount(output, 0);
							}else{
								writeCount(output, diskids.length);
								for (int diskid : diskids) {
									writeInt(output, diskid);
								}
							}
							serializeRuleInfo(output, vdaa);
						}
					}else{
						// Any other rule subclass stops serialization here, after the count and
						// earlier entries have already been written.
						throw new VmException("[" + getClass()
								+ ".serialize] Unknown ClusterRuleInfoType="
								+ rule_info.toString());
					}
					// Written after the rule body so the reader, having rebuilt the info, can then
					// set the operation and remove key on the same spec.
					serializeArrayUpdateSpec(output, rule_spec);
				}
			}
		}
		
		ClusterDpmConfigInfo dpm_config = spec.getDpmConfig();
		// serializeDpmConfig writes its own presence marker, so a null dpm config costs one
		// marker.
		serializeDpmConfig(output, dpm_config);
		
		ClusterDpmHostConfigSpec[] dpm_host_config_spec = spec.getDpmHostConfigSpec();
		if (dpm_host_config_spec == null) {
			writeCount(output, 0);
		} else {
			writeCount(output, dpm_host_config_spec.length);
			for (ClusterDpmHostConfigSpec dpm_host_spec : dpm_host_config_spec) {
				if (writeNonNull(output, dpm_host_spec)) {
					ClusterDpmHostConfigInfo dpm_host_cfg = dpm_host_spec.getInfo();
					if (writeNonNull(output, dpm_host_cfg)) {
						writeNullableBoolean(output, dpm_host_cfg.getEnabled());
						writeEnum(output, dpm_host_cfg.getBehavior());
						writeReference(output, dpm_host_cfg.getKey());
					}
					serializeArrayUpdateSpec(output, dpm_host_spec);
				}
			}
		}
		
		// Groups are tagged with VmHostScope. Host and Vm groups keep their member references,
		// while any other ClusterGroupInfo subclass is written as Base with only its userCreated
		// flag and name.
		ClusterGroupSpec[] group_spec = spec.getGroupSpec();
		if (group_spec == null) {
			writeCount(output, 0);
		} else {
			writeCount(output, group_spec.length);
			for (ClusterGroupSpec group_spec_ins : group_spec) {
				if (writeNonNull(output, group_spec_ins)) {
					ClusterGroupInfo group_info = group_spec_ins.getInfo();
					if (group_info == null) {
						writeEnum(output, VmHostScope.Null);
					}else if (group_info instanceof ClusterHostGroup) {
						writeEnum(output, VmHostScope.Host);
						serializeHostGroup(output,
								(ClusterHostGroup) group_info);
					}else if (group_info instanceof ClusterVmGroup) {
						writeEnum(output, VmHostScope.Vm);
						serializeVmGroup(output,
								(ClusterVmGroup) group_info);
					}else {
						writeEnum(output, VmHostScope.Base);
						serializeGroupInfo(output, group_info);
					}
					serializeArrayUpdateSpec(output, group_spec_ins);
				}
			}
		}
		
		// These two trailing fields close the stream. The reader takes them last, in this same
		// order: swap placement, then spbm.
		if(spec!=null){
			writeString(output, spec.getVmSwapPlacement());
			writeNullableBoolean(output, spec.getSpbmEnabled());
		}
	} // serialize

	/**
	 * Rebuilds the spec in the exact order writeTo wrote it. Every read depends on the bytes
	 * consumed before it, so reordering any section here or there corrupts everything after it.
	 */
	@SneakyThrows
	public final void deserialize(DataInput input) {
		ClusterConfigSpecEx spec = null;
		// An absent marker leaves spec null, and that null replaces the current field at the end.
		if (readNonNull(input)) {
			spec = new ClusterConfigSpecEx();
			ClusterDasConfigInfo das_config = deserializeDasConfig(input);
			spec.setDasConfig(das_config); // even though ClusterDasConfigInfo maybe null
			spec.setDasVmConfigSpec(null); // if das_vm_config_spec==null, array should also be null
			// Counts are read as short. Only a positive count allocates an array, so zero or a
			// negative value leaves the array null.
			short count = readCount(input);
			if (count > 0) {
				ClusterDasVmConfigSpec[] specs = new ClusterDasVmConfigSpec[count];
				for (int i = 0; i < count; i++) {
					ClusterDasVmConfigSpec das_vm = null;
					if (readNonNull(input)) {
						das_vm = new ClusterDasVmConfigSpec();
						ClusterDasVmConfigInfo dasvminfo = null;
						if (readNonNull(input)) {
							dasvminfo = new ClusterDasVmConfigInfo();
							// A negative index stands for a null enum. Otherwise it indexes
							// dasVmPriorities, so the stored index is only valid against the same
							// array order that writeTo used.
							short infoindex = readIndex(input);
							dasvminfo.setRestartPriority(infoindex < 0 ? null : dasVmPriorities[infoindex]);
							dasvminfo.setPowerOffOnIsolation(readNullableBoolean(input, null));
							dasvminfo.setDasSettings(deserializeDasVmSettings(input));
							dasvminfo.setKey(readReference(input));
						}
						das_vm.setInfo(dasvminfo);
						// Called only for a present entry, matching writeTo, which writes the
						// operation and remove key only inside its present branch.
						deserializeArrayUpdateSpec(input, das_vm);
					}
					specs[i] = das_vm;
				}
				spec.setDasVmConfigSpec(specs);
			}
			
			ClusterDrsConfigInfo drs_config = deserializeDrsConfig(input);
			spec.setDrsConfig(drs_config);
			spec.setDrsVmConfigSpec(null);
			count = readCount(input);
			if(count > 0){
				ClusterDrsVmConfigSpec[] specs = new ClusterDrsVmConfigSpec[count];
				for (int i = 0; i < count; i++) {
					ClusterDrsVmConfigSpec drs_vm_config_spec = null;
					if (readNonNull(input)) {
						drs_vm_config_spec = new ClusterDrsVmConfigSpec();
						ClusterDrsVmConfigInfo drs_vm_cfg = null;
						if (readNonNull(input)) {
							drs_vm_cfg = new ClusterDrsVmConfigInfo();
							drs_vm_cfg.setEnabled(readNullableBoolean(input, null));
							short idx = readIndex(input);
							drs_vm_cfg.setBehavior(idx < 0 ? null : drsBehaviors[idx]);
							drs_vm_cfg.setKey(readReference(input));
						}
						drs_vm_config_spec.setInfo(drs_vm_cfg);
						deserializeArrayUpdateSpec(input, drs_vm_config_spec);
					}
					specs[i] = drs_vm_config_spec;
				}
				spec.setDrsVmConfigSpec(specs);
			}
			
			spec.setRulesSpec(null);
			count = readCount(input);
			if (count > 0) {
				ClusterRuleSpec[] rules_spec = new ClusterRuleSpec[count];
				for (int i = 0; i < count; i++) {
					ClusterRuleSpec rule_spec = null;
					if (readNonNull(input)) {
						ClusterRuleInfo rule_info = null;
						rule_spec = new ClusterRuleSpec();
						// The tag decides which reader runs next. Each reader consumes its own
						// presence marker and then the rule body, mirroring the matching writeTo
						// branch.
						AffinityRuleType idx = AffinityRuleType.fromIndex(readIndex(input));
						if(idx == AffinityRuleType.Null){
							rule_info = null;
						}else if(idx == AffinityRuleType.Affinity){
							rule_info = deserializeAffinityRuleSpec(input);
						}else if(idx == AffinityRuleType.AntiAffinity){
							rule_info = deserializeAntiAffinityRuleSpec(input);
						}else if(idx == AffinityRuleType.VmHost){
							rule_info = null;
							// Unlike the other rule types, VmHost is read inline: marker, three
							// group names, then the six common rule fields.
							if (readNonNull(input)) {
								ClusterVmHostRuleInfo info = new ClusterVmHostRuleInfo();
								info.setVmGroupName(readString(input, null));
								info.setAffineHostGroupName(readString(input, null));
								info.setAntiAffineHostGroupName(readString(input, null));
								deserializeRuleInfo(input, info);
								rule_info = info;
							}
						}else if (idx == AffinityRuleType.DiskAntiAffinity) {
							rule_info = deserializeDiskAntiAffinityRuleSpec(input);
						}else{
							throw new VmException("[" + getClass()
									+ ".deserialize] Unknown ClusterRuleInfoType="
									+ idx.toString());
						}
						rule_spec.setInfo(rule_info);
						deserializeArrayUpdateSpec(input, rule_spec);
					}
					rules_spec[i] = rule_spec;
				}
				spec.setRulesSpec(rules_spec);
			}
			
			ClusterDpmConfigInfo dpm_config = deserializeDpmConfig(input);
			spec.setDpmConfig(dpm_config);
			
			spec.setDpmHostConfigSpec(null);
			count = readCount(input);
			if (count > 0) {
				ClusterDpmHostConfigSpec[] dpm_conf_host_specs = new ClusterDpmHostConfigSpec[count];
				for (int i = 0; i < count; i++) {
					ClusterDpmHostConfigSpec dpm_host_config_spec = null;
					if (readNonNull(input)) {
						dpm_host_config_spec = new ClusterDpmHostConfigSpec();
						ClusterDpmHostConfigInfo dpm_host_cfg = null;
						if (readNonNull(input)) {
							dpm_host_cfg = new ClusterDpmHostConfigInfo();
							dpm_host_cfg.setEnabled(readNullableBoolean(input, null));
							short idx = readIndex(input);
							dpm_host_cfg.setBehavior(idx < 0 ? null : dpmBehaviors[idx]);
							dpm_host_cfg.setKey(readReference(input));
						}
						dpm_host_config_spec.setInfo(dpm_host_cfg);
						deserializeArrayUpdateSpec(input, dpm_host_config_spec);
					}
					dpm_conf_host_specs[i] = dpm_host_config_spec;
				}
				spec.setDpmHostConfigSpec(dpm_conf_host_specs);
			}
					
			spec.setGroupSpec(null);
			count = readCount(input);
			if (count > 0) {
				ClusterGroupSpec[] group_specs = new ClusterGroupSpec[count];
				for (int i = 0; i < count; i++) {
					ClusterGroupSpec ins_spec = null;
						if (readNonNull(input)) {
							ins_spec = new ClusterGroupSpec();
							ClusterGroupInfo group_info = null;
							// Base rebuilds a plain ClusterGroupInfo from only the userCreated
							// flag and name, which is all writeTo stored for unknown group
							// subclasses.
							VmHostScope idx = VmHostScope.fromIndex(readIndex(input));
							if(idx == VmHostScope.Null){
								group_info = null;
							}else if (idx == VmHostScope.Host) {
								group_info = deserializeHostGroup(input);
							}else if(idx == VmHostScope.Vm){
								group_info = deserializeVmGroup(input);
							}else if (idx == VmHostScope.Base) {
								group_info = new ClusterGroupInfo();
								deserializeGroupInfo(input, group_info);
							}else {
								throw new VmException("[" + getClass()
										+ ".deserialize] Unknown ClusterGroupInfoType="
										+ idx.toString());
							}
							ins_spec.setInfo(group_info);
							deserializeArrayUpdateSpec(input, ins_spec);
						}
					group_specs[i] = ins_spec;
				}
				spec.setGroupSpec(group_specs);
			}

			// Reads the last two fields in the order writeTo wrote them: swap placement string,
			// then the spbm nullable boolean.
			if(spec!=null){
				spec.setVmSwapPlacement(readString(input, null));
				spec.setSpbmEnabled(readNullableBoolean(input, null));
			}
		}
		// Reached only when every section was read without an exception, so a failed read never
		// replaces the old spec with a half-built one.
		this.configSpec = spec;
	}
	
	/**
	 * Writes no marker of its own: just the operation as an enum index, then the remove key as a
	 * generic object. The reader must therefore be called at exactly the same points; callers pass
	 * only non-null specs.
	 */
	private void serializeArrayUpdateSpec(DataOutput output, ArrayUpdateSpec ins) {
		if (ins == null) {
			return;
		}
		
		writeEnum(output, ins.getOperation());
		writeObject(output, ins.getRemoveKey());
	}
	
	private void deserializeArrayUpdateSpec(DataInput input, ArrayUpdateSpec ins) {
		if (ins == null) {
			return;
		}
		
		// A negative index restores a null operation. Otherwise it indexes arrayUpdateOperations;
		// for example, the add operation set by the first constructor comes back as whatever
		// element sits at its written index.
		short idx = readIndex(input);
		ins.setOperation(idx < 0 ? null : arrayUpdateOperations[idx]);
		ins.setRemoveKey(readObject(input, null));
	}
	
	@SneakyThrows
	private ClusterDasConfigInfo deserializeDasConfig(DataInput input) {
		ClusterDasConfigInfo das_config = null;
		if(readNonNull(input)){
			das_config = new ClusterDasConfigInfo();
			das_config.setFailoverLevel(readNullableInt(input, null));
			das_config.setEnabled(readNullableBoolean(input, null));
			das_config.setVmMonitoring(readString(input, null));
			das_config.setHostMonitoring(readString(input, null));
			
			// The ResourcePoolScope tag picks the policy class. The Host, Level and Resources
			// readers each consume a presence marker before their fields, just as writeTo wrote
			// one.
			ResourcePoolScope idx = ResourcePoolScope.fromIndex(readIndex(input));
			ClusterDasAdmissionControlPolicy admission_policy = null;
			if (idx == ResourcePoolScope.Null) {
				admission_policy = null;
			} else if (idx == ResourcePoolScope.Host) {
				admission_policy = deserializeHostAdmissionControlPolicy(input);
			} else if (idx == ResourcePoolScope.Level) {
				admission_policy = null;
				if (readNonNull(input)) {
					ClusterFailoverLevelAdmissionControlPolicy policy = new ClusterFailoverLevelAdmissionControlPolicy();
					policy.setFailoverLevel(readInt(input, 0));
					admission_policy = policy;
				}
			} else if (idx == ResourcePoolScope.Resources) {
				admission_policy = null;
				if (readNonNull(input)) {
					ClusterFailoverResourcesAdmissionControlPolicy policy = new ClusterFailoverResourcesAdmissionControlPolicy();
					policy.setCpuFailoverResourcesPercent(readInt(input, 0));
					policy.setMemoryFailoverResourcesPercent(readInt(input, 0));
					admission_policy = policy;
				}
			}else if (idx == ResourcePoolScope.Base) {
				// Base carries no fields in the stream, so a bare base policy is created without
				// reading anything further.
				admission_policy = new ClusterDasAdmissionControlPolicy();
			}else{
				throw new VmException("[" + getClass()
						+ ".deserialize] Unknown ClusterDasAdmissionControlPolicyType="
						+ idx.toString());
			}
			
			das_config.setAdmissionControlPolicy(admission_policy);
			
			das_config.setAdmissionControlEnabled(readNullableBoolean(input, null));
			
			das_config.setDefaultVmSettings(deserializeDasVmSettings(input));
			
			// Pre-set to null so that a count of zero or less leaves the list unset, matching how
			// writeTo encodes null.
			das_config.setHeartbeatDatastore(null);
			short count = readCount(input);
			if(count>0){
				ManagedObjectReference[] mors = new ManagedObjectReference[count];
				for(int i=0; i<count; i++){
					mors[i] = readReference(input);
				}
				das_config.setHeartbeatDatastore(mors);
			}
			
			das_config.setHBDatastoreCandidatePolicy(readString(input, null));
			
			das_config.setOption(null);
			count = readCount(input);
			if(count>0){
				OptionValue[] values = new OptionValue[count];
				for(int i=0; i<count; i++){
					values[i] = deserializeOptionValue(input);
				}
				das_config.setOption(values);
			}
		}
		return das_config;
	}
	
	/**
	 * Layout: presence marker, restart priority and isolation response as strings, then a presence
	 * marker for the tools monitoring settings followed by its seven nullable fields.
	 */
	private void serializeDasVmSettings(DataOutput output, ClusterDasVmSettings das_vm_settings) {
		if (!writeNonNull(output, das_vm_settings)) {
			return;
		}

		writeString(output, das_vm_settings.getRestartPriority());
		writeString(output, das_vm_settings.getIsolationResponse());
		
		ClusterVmToolsMonitoringSettings tools_settings = das_vm_settings.getVmToolsMonitoringSettings();
		if (writeNonNull(output, tools_settings)) {
			writeNullableBoolean(output, tools_settings.getEnabled());
			writeString(output, tools_settings.getVmMonitoring());
			writeNullableBoolean(output, tools_settings.getClusterSettings());
			writeNullableInt(output, tools_settings.getFailureInterval());
			writeNullableInt(output, tools_settings.getMinUpTime());
			writeNullableInt(output, tools_settings.getMaxFailures());
			writeNullableInt(output, tools_settings.getMaxFailureWindow());
		}
	}
	
	/**
	 * Reads the layout of serializeDasVmSettings in the same order. An absent outer marker returns
	 * null without touching the inner fields, and an absent inner marker leaves the tools settings
	 * null.
	 */
	private ClusterDasVmSettings deserializeDasVmSettings(DataInput input){
		ClusterDasVmSettings das_vm_settings = null;
		if(!readNonNull(input)){
			return das_vm_settings;
		}
		
		das_vm_settings = new ClusterDasVmSettings();
		das_vm_settings.setRestartPriority(readString(input, null));
		das_vm_settings.setIsolationResponse(readString(input, null));
		
		ClusterVmToolsMonitoringSettings tools_settings = null;
		if (readNonNull(input)) {
			tools_settings = new ClusterVmToolsMonitoringSettings();
			tools_settings.setEnabled(readNullableBoolean(input, null));
			tools_settings.setVmMonitoring(readString(input, null));
			tools_settings.setClusterSettings(readNullableBoolean(input, null));
			tools_settings.setFailureInterval(readNullableInt(input, null));
			tools_settings.setMinUpTime(readNullableInt(input, null));
			tools_settings.setMaxFailures(readNullableInt(input, null));
			tools_settings.setMaxFailureWindow(readNullableInt(input, null));
		}
		
		das_vm_settings.setVmToolsMonitoringSettings(tools_settings);
		return das_vm_settings;
	}
	
	/**
	 * Writes the value before the key; deserializeOptionValue reads them in that same order.
	 */
	private void serializeOptionValue(DataOutput output, OptionValue value){
		if(!writeNonNull(output, value)){
			return;
		}
		writeObject(output, value.getValue());
		writeString(output, value.getKey());
	}
	
	private OptionValue deserializeOptionValue(DataInput input){
		OptionValue value = null;
		if(readNonNull(input)){
			value = new OptionValue();
			value.setValue(readObject(input, null));
			value.setKey(readString(input, null));
		}
		return value;
	}
	
	/**
	 * Reads enabled, override flag, default behavior index against drsBehaviors, vmotion rate,
	 * then the option list, matching the drs block of writeTo.
	 */
	private ClusterDrsConfigInfo deserializeDrsConfig(DataInput input) {
		ClusterDrsConfigInfo das_config = null;
		if (readNonNull(input)) {
			das_config = new ClusterDrsConfigInfo();
			das_config.setEnabled(readNullableBoolean(input, null));
			das_config.setEnableVmBehaviorOverrides(readNullableBoolean(input, null));
			short index = readIndex(input);
			das_config.setDefaultVmBehavior(index < 0 ? null : drsBehaviors[index]);
			das_config.setVmotionRate(readNullableInt(input, null));
			
			das_config.setOption(null);
			short count = readCount(input);
			if (count > 0) {
				OptionValue[] values = new OptionValue[count];
				for (int i = 0; i < count; i++) {
					values[i] = deserializeOptionValue(input);
				}
				das_config.setOption(values);
			}
		}
		return das_config;
	}
	
	/**
	 * Shared by writeTo for the single dpm config. Its field order (enabled, behavior index, power
	 * action rate, options) is what deserializeDpmConfig expects.
	 */
	private void serializeDpmConfig(DataOutput output, ClusterDpmConfigInfo dpm_config){
		if(!writeNonNull(output, dpm_config)){
			return;
		}
		writeNullableBoolean(output, dpm_config.getEnabled());
		writeEnum(output, dpm_config.getDefaultDpmBehavior());
		writeNullableInt(output, dpm_config.getHostPowerActionRate());
		OptionValue[] option = dpm_config.getOption();
		if(option == null){
			writeCount(output, 0);
		}else{
			writeCount(output, option.length);
			for(OptionValue opt: option){
				serializeOptionValue(output, opt);
			}
		}
	}
	
	/**
	 * A negative behavior index restores null; otherwise it indexes dpmBehaviors.
	 */
	private ClusterDpmConfigInfo deserializeDpmConfig(DataInput input){
		ClusterDpmConfigInfo dpm_config = null;
		if(readNonNull(input)){
			dpm_config = new ClusterDpmConfigInfo();
			dpm_config.setEnabled(readNullableBoolean(input, null));
			short index = readIndex(input);
			dpm_config.setDefaultDpmBehavior(index < 0 ? null : dpmBehaviors[index]);
			dpm_config.setHostPowerActionRate(readNullableInt(input, null));
			
			dpm_config.setOption(null);
			short count = readCount(input);
			if(count > 0){
				OptionValue[] values = new OptionValue[count];
				for(int i=0; i<count; i++){
					values[i] = deserializeOptionValue(input);
				}
				dpm_config.setOption(values);
			}
		}
		return dpm_config;
	}
	
	/**
	 * Reads the VM references, then the common rule fields. For example, a stored count of 2
	 * yields a two-element VM array before the six rule fields are read.
	 */
	private ClusterAffinityRuleSpec deserializeAffinityRuleSpec(DataInput input){
		ClusterAffinityRuleSpec ret = null;
		if(readNonNull(input)){
			ret = new ClusterAffinityRuleSpec();
			ret.setVm(null);
			short count = readCount(input);
			if (count > 0) {
				ManagedObjectReference[] port_mors = new ManagedObjectReference[count];
				for (int i = 0; i < count; i++) {
					port_mors[i] = readReference(input);
				}
				ret.setVm(port_mors);
			}
			deserializeRuleInfo(input, ret);
		}
		return ret;
	}

	/**
	 * Writes the six fields shared by every rule type, always after the subclass-specific data.
	 * Null writes nothing, so callers pass only non-null rules.
	 */
	private void serializeRuleInfo(DataOutput output, ClusterRuleInfo info) {
		if (info == null) {
			return;
		}
		
		writeNullableBoolean(output, info.getEnabled());
		writeNullableBoolean(output, info.getMandatory());
		writeNullableBoolean(output, info.getUserCreated());
		writeNullableBoolean(output, info.getInCompliance());
		writeString(output, info.getName());
		writeEnum(output, info.getStatus());
	}
	
	/**
	 * Fills the common fields into a rule the caller has already created. A negative status index
	 * restores null; otherwise it indexes managedEntityStatuses.
	 */
	private void deserializeRuleInfo(DataInput input, ClusterRuleInfo info){
		if (info == null) {
			return;
		}
		
		info.setEnabled(readNullableBoolean(input, null));
		info.setMandatory(readNullableBoolean(input, null));
		info.setUserCreated(readNullableBoolean(input, null));
		info.setInCompliance(readNullableBoolean(input, null));
		info.setName(readString(input, null));
		short idx = readIndex(input);
		info.setStatus(idx < 0 ? null : managedEntityStatuses[idx]);
	}
	
	/**
	 * Same stream layout as the affinity rule reader; only the class created differs.
	 */
	private ClusterAntiAffinityRuleSpec deserializeAntiAffinityRuleSpec(DataInput input){
		ClusterAntiAffinityRuleSpec ret = null;
		if (readNonNull(input)) {
			ret = new ClusterAntiAffinityRuleSpec();
			ret.setVm(null);
			short count = readCount(input);
			if (count > 0) {
				ManagedObjectReference[] port_mors = new ManagedObjectReference[count];
				for (int i = 0; i < count; i++) {
					port_mors[i] = readReference(input);
				}
				ret.setVm(port_mors);
			}
			
			deserializeRuleInfo(input, ret);
		}
		return ret;
	}

	/**
	 * Disk ids are read as ints, one per counted element, and the array stays null for a
	 * non-positive count.
	 */
	private VirtualDiskAntiAffinityRuleSpec deserializeDiskAntiAffinityRuleSpec(
			DataInput input) {
		VirtualDiskAntiAffinityRuleSpec spec = null;
		if (readNonNull(input)) {
			spec = new VirtualDiskAntiAffinityRuleSpec();
			spec.setDiskId(null);
			short count = readCount(input);
			if (count > 0) {
				int[] ids = new int[count];
				for (int i = 0; i < count; i++) {
					ids[i] = readInt(input, 0);
				}
				spec.setDiskId(ids);
			}

			deserializeRuleInfo(input, spec);
		}
		return spec;
	}
	
	/**
	 * Layout: presence marker, host count, host references, then the group's userCreated flag and
	 * name.
	 */
	private void serializeHostGroup(DataOutput output, ClusterHostGroup host_group){
		if(!writeNonNull(output, host_group)){
			return;
		}
		
		ManagedObjectReference[] host_mors = host_group.getHost();
		if(host_mors == null){
			writeCount(output, 0);
		}else{
			writeCount(output, host_mors.length);
			for (ManagedObjectReference p : host_mors) {
				writeReference(output, p);
			}
		}
		serializeGroupInfo(output, host_group);
	}
	
	/**
	 * Reads back the serializeHostGroup layout, then passes the new group to deserializeGroupInfo
	 * to fill the common fields.
	 */
	private ClusterHostGroup deserializeHostGroup(DataInput input){
		ClusterHostGroup ret = null;
		if(readNonNull(input)){
			ret = new ClusterHostGroup();
			ret.setHost(null);
			short count = readCount(input);
			if (count > 0) {
				ManagedObjectReference[] host_mors = new ManagedObjectReference[count];
				for (int i = 0; i < count; i++) {
					host_mors[i] = readReference(input);
				}
				ret.setHost(host_mors);
			}
			deserializeGroupInfo(input, ret);
		}
		return ret;
	}

	/**
	 * Writes the fields shared by all group types. Null writes nothing, and the reader skips
	 * reading in the same case.
	 */
	private void serializeGroupInfo(DataOutput output, ClusterGroupInfo info) {
		if (info == null) {
			return;
		}
		
		writeNullableBoolean(output, info.getUserCreated());
		writeString(output, info.getName());
	}
	
	private void deserializeGroupInfo(DataInput input, ClusterGroupInfo info){
		if (info == null) {
			return;
		}
		
		info.setUserCreated(readNullableBoolean(input, null));
		info.setName(readString(input, null));
	}
	
	/**
	 * Same layout as serializeHostGroup, except that the references come from the group's VM list.
	 */
	private void serializeVmGroup(DataOutput output, ClusterVmGroup host_group){
		if(!writeNonNull(output, host_group)){
			return;
		}
		
		ManagedObjectReference[] host_mors = host_group.getVm();
		if(host_mors == null){
			writeCount(output, 0);
		}else{
			writeCount(output, host_mors.length);
			for (ManagedObjectReference p : host_mors) {
				writeReference(output, p);
			}
		}
		serializeGroupInfo(output, host_group);
	}
	
	private ClusterVmGroup deserializeVmGroup(DataInput input){
		ClusterVmGroup ret = null;
		if(readNonNull(input)){
			ret = new ClusterVmGroup();
			ret.setVm(null);
			short count = readCount(input);
			if (count > 0) {
				ManagedObjectReference[] host_mors = new ManagedObjectReference[count];
				for (int i = 0; i < count; i++) {
					host_mors[i] = readReference(input);
				}
				ret.setVm(host_mors);
			}
			deserializeGroupInfo(input, ret);
		}
		return ret;
	}
	
	/**
	 * Reads a presence marker, then the failover host references; a non-positive count leaves the
	 * host list null.
	 */
	private ClusterFailoverHostAdmissionControlPolicy deserializeHostAdmissionControlPolicy(DataInput input){
		ClusterFailoverHostAdmissionControlPolicy admission_policy = null;
		if (readNonNull(input)) {
			admission_policy = new ClusterFailoverHostAdmissionControlPolicy();
			admission_policy.setFailoverHosts(null);
			short count = readCount(input);
			if (count > 0) {
				ManagedObjectReference[] mors = new ManagedObjectReference[count];
				for (int i = 0; i < count; i++) {
					mors[i] = readReference(input);
				}
				admission_policy.setFailoverHosts(mors);
			}
		}
		return admission_policy;
	}
	
}
