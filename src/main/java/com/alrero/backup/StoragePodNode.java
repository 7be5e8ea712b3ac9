/*
 * Represents a vSphere storage pod (datastore cluster) as a backup inventory node that can be
 * listed, serialized, compared and recreated. Listing walks the pod's child entities and wraps
 * each datastore in a DatastoreEntity. Recreation has a parent folder create a pod by display
 * name, then applyEntity replays the saved Storage DRS settings through the
 * StorageResourceManager. The DRS settings live in a StorageDrsConfigSerializer that applyConfig
 * fills from a live pod or readConfig fills from a stream, and writeTo and applyDrsConfig rely on
 * one of those having run first. Equality, and so matchesEntity, rests only on the base checksum.
 */
package com.alrero.backup;

import com.vmware.vim25.ArrayUpdateOperation;
import com.vmware.vim25.ClusterAffinityRuleSpec;
import com.vmware.vim25.ClusterAntiAffinityRuleSpec;
import com.vmware.vim25.ClusterRuleInfo;
import com.vmware.vim25.ClusterRuleSpec;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.StorageDrsConfigInfo;
import com.vmware.vim25.StorageDrsConfigSpec;
import com.vmware.vim25.StorageDrsPodConfigSpec;
import com.vmware.vim25.StorageDrsVmConfigSpec;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.StorageResourceManager;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class StoragePodNode extends ManagedEntityConfig {

	private static final VmwareObjectType entityType = VmwareObjectType.StoragePod;

	/**
	 * Holds the pod's Storage DRS settings; null until applyConfig or readConfig sets it.
	 */
	private StorageDrsConfigSerializer drsConfig = null;
	/**
	 * The live pod this node describes; set by the private constructor and replaced by isSynced
	 * and applyDrsConfig.
	 */
	private StoragePod storagePod = null;

	private StoragePodNode(VmInventoryHelper ctx, StoragePod storagePod, VMHostInfo inventory) {
		this(ctx, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
		// Set before initialize runs, so getEntity2 and getManagedObject already return the pod
		// while initialize runs.
		this.storagePod = storagePod;
		this.initialize(inventory);
	}

	StoragePodNode(VmInventoryHelper ctx, short entryFlags, int entryIndex, int validFlags, String displayText, byte[] extraData) {
		super(ctx, entryFlags, entryIndex, validFlags, displayText, extraData);
	}

	/**
	 * Returns null when either the helper or the pod is null; the inventory is passed on without a
	 * check.
	 */
	public static StoragePodNode create(VmInventoryHelper ctx, StoragePod storagePod, VMHostInfo inventory) {
		if (ctx != null && storagePod != null) {
			return new StoragePodNode(ctx, storagePod, inventory);
		} else {
			return null;
		}
	}

	@Override
	public final VmwareObjectType getEntityType() {
		return entityType;
	}

	@Override
	public final String getParentName() {
		return InventoryType.DatastoreCluster.toString();
	}

	@Override
	public final String getSearchPath() {
		return "StoragePod";
	}

	@Override
	public final ManagedEntity filterEntity(ManagedEntity storagePodCandidate) {
		if (storagePodCandidate != null && storagePodCandidate instanceof StoragePod) {
			return super.filterEntity(storagePodCandidate);
		} else {
			return null;
		}
	}

	@Override
	public final boolean matchesEntity(ManagedEntity entity) {
		if (entity instanceof StoragePod) {
			try {
				VMHostInfo tempInfo = VMHostInfo.create();
				this.storeTo(tempInfo);
				StoragePodNode compare = StoragePodNode.create(this.getHelper(), (StoragePod) entity, tempInfo);
				return this.equals(compare);
			} catch (Exception e) {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	protected final ArrayList<ManagedEntityConfig> getChildren(boolean enabled) {
		if (this.storagePod == null) {
			return null;
		}
		ArrayList<ManagedEntityConfig> result = new ArrayList<ManagedEntityConfig>();
		VMHostInfo inventory = VMHostInfo.create();
		inventory.setEnabled(enabled);
		// Applies this node's include and exclude filters to one inventory, which every child
		// datastore then reuses.
		getHelper().applyMappings(inventory, includeFilters, excludeFilters, storagePod);
		try {
			ManagedEntity[] children = storagePod.getChildEntity();
			if (children == null) {
				return null;
			}
			for (ManagedEntity entity : children) {
				if (entity instanceof Datastore) {
					// Cleared before each child so text set while handling an earlier datastore is
					// not carried into the next one.
					inventory.setText(null);
					DatastoreEntity datastore = DatastoreEntity.create(getHelper(), (Datastore) entity, inventory);
					if (datastore != null) {
						// Each datastore adds its own entries straight into result.
						datastore.collectEntries(result, enabled);
					}
				} else {
					logListError(null, "unknown: "+getHelper().getEntityName(entity)+" ("+entity.getClass().toString()+")");
				}
			}
		} catch (Exception e) {
			// Any exception discards the partial results, so the method then returns null.
			logListError(e, "");
			result.clear();
		}
		// An empty list is reported as null, the same as having no pod or no children.
		if (result.size() > 0) {
			return result;
		} else {
			return null;
		}
	}

	@Override
	public final boolean isSynced() {
		ManagedEntity parent = this.getReferenceEntity();
		// Only a Folder reference entity can host the new pod; anything else, including null,
		// returns false.
		if (parent == null || !(parent instanceof Folder)) {
			return false;
		}
		try {
			// Creates a new storage pod under the parent folder using the display name; a failure
			// is logged and reported as not synced.
			this.storagePod = ((Folder) parent).createStoragePod(getDisplayName());
		} catch (Exception e) {
			logCreateError(e, "");
			return false;
		}
		if (this.storagePod != null) {
			return true;
		} else {
			return false;
		}
	}

	private boolean applyDrsConfig(StoragePod storagePod, boolean enabled, boolean normal) {
		if (storagePod == null) {
			return false;
		}
		this.storagePod = storagePod;
		try {
			if (enabled) {
				// When there is no StorageResourceManager reference, or building its managed
				// object throws, the DRS step is skipped and the method still returns true.
				ManagedObjectReference morStorageResourceManager = getServiceInstance().getServiceContent().getStorageResourceManager();
				if (morStorageResourceManager != null) {
					StorageResourceManager resourceManager = null;
					try {
						resourceManager = (StorageResourceManager) MorUtil.createExactManagedObject(getServiceInstance().getServerConnection(), morStorageResourceManager);
					} catch (Exception ignored) {
					}
					if (resourceManager != null) {
						// A null saved spec sends a null drsSpec to
						// configureStorageDrsForPod_Task.
						StorageDrsConfigSpec savedSpec = this.drsConfig.checksum();
						StorageDrsConfigSpec drsSpec = null;
						if (savedSpec != null) {
							drsSpec = new StorageDrsConfigSpec();
							drsSpec.setPodConfigSpec(copyPodConfigSpec(savedSpec.getPodConfigSpec()));
							// Only VM overrides that still reference a VM are re-applied
							StorageDrsVmConfigSpec[] vmSpecs = null;
							StorageDrsVmConfigSpec[] vmSpecSrc = savedSpec.getVmConfigSpec();
							ArrayList<StorageDrsVmConfigSpec> vmSpecArray = new ArrayList<StorageDrsVmConfigSpec>();
							for (int i = 0; vmSpecSrc != null && i < vmSpecSrc.length; i++) {
								if (vmSpecSrc[i].getInfo().getVm() != null) {
									// Each kept override is marked edit in place, so the saved
									// spec's own entries are changed.
									vmSpecSrc[i].setOperation(ArrayUpdateOperation.edit);
									vmSpecArray.add(vmSpecSrc[i]);
								}
							}
							if (vmSpecArray.size() > 0) {
								vmSpecs = vmSpecArray.toArray(new StorageDrsVmConfigSpec[vmSpecArray.size()]);
							}
							drsSpec.setVmConfigSpec(vmSpecs);
						}
						Task drsTask = resourceManager.configureStorageDrsForPod_Task(storagePod, drsSpec, false);
						// A failed task makes this method return false. Exceptions are
						// logged, and the method then returns false as well.
						if (!VmInventoryHelper.waitForTask(drsTask)) {
							logConfigError(drsTask.getTaskInfo().error.fault, "");
							return false;
						}
					}
				}
			}
			// The base isUpToDate call is made only in normal mode, and its result is not used.
			if (normal) {
				super.isUpToDate();
			}
		} catch (Exception e) {
			logConfigError(e, "");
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
		StorageDrsConfigInfo drsConfig = storagePod.getPodStorageDrsEntry().getStorageDrsConfig();
		this.drsConfig = new StorageDrsConfigSerializer(getHelper(), drsConfig);
	}

	@Override
	public final void writeTo(DataOutput out) {
		// Writes the base data first and the DRS settings second, the same order readConfig reads
		// them in. drsConfig must already be set by applyConfig or readConfig.
		super.writeTo(out);
		drsConfig.writeTo(out);
	}

	@Override
	public final void readConfig(DataInput in) {
		super.readConfig(in);
		// Starts from empty info so that only the serialized stream fills it. Adding it to
		// specs lets it take part in the base handling of sub-configurations.
		drsConfig = new StorageDrsConfigSerializer(getHelper(), (StorageDrsConfigInfo) null);
		drsConfig.deserialize(in);
		specs.add(drsConfig);
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof StoragePodNode)) {
			return false;
		}
		StoragePodNode other = (StoragePodNode) obj;
		if (this.getChecksum() != other.getChecksum()) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Builds a new pod spec that takes the source's field values but keeps only rules with no null
	 * VM reference. Only affinity and anti-affinity rule infos are checked, and other rule kinds
	 * are always kept. For example, with three rules where the second lists VMs [ref, null], the
	 * result holds the first and third. Kept rules are marked add on the source objects
	 * themselves. When no rule survives, the rule array is set to null rather than left empty.
	 */
	private static StorageDrsPodConfigSpec copyPodConfigSpec(StorageDrsPodConfigSpec storageDrsPodConfigSpec) {
		if (storageDrsPodConfigSpec == null) {
			return null;
		}
		StorageDrsPodConfigSpec result = new StorageDrsPodConfigSpec();
		result.setDefaultIntraVmAffinity(storageDrsPodConfigSpec.getDefaultIntraVmAffinity());
		result.setDefaultVmBehavior(storageDrsPodConfigSpec.getDefaultVmBehavior());
		result.setEnabled(storageDrsPodConfigSpec.getEnabled());
		result.setIoLoadBalanceConfig(storageDrsPodConfigSpec.getIoLoadBalanceConfig());
		result.setIoLoadBalanceEnabled(storageDrsPodConfigSpec.getIoLoadBalanceEnabled());
		result.setLoadBalanceInterval(storageDrsPodConfigSpec.getLoadBalanceInterval());
		result.setOption(storageDrsPodConfigSpec.getOption());

		// Rules that reference a missing VM are skipped
		ClusterRuleSpec[] rule = null;
		ClusterRuleSpec[] ruleSrc = storageDrsPodConfigSpec.getRule();
		ArrayList<ClusterRuleSpec> ruleArray = new ArrayList<ClusterRuleSpec>();
		for (int i = 0; ruleSrc != null && i < ruleSrc.length; i++) {
			boolean bad = false;
			ClusterRuleInfo info = ruleSrc[i].getInfo();
			ManagedObjectReference[] vm = null;
			if (info instanceof ClusterAffinityRuleSpec) {
				vm = ((ClusterAffinityRuleSpec) info).getVm();
			} else if (info instanceof ClusterAntiAffinityRuleSpec) {
				vm = ((ClusterAntiAffinityRuleSpec) info).getVm();
			}
			if (vm != null) {
				for (ManagedObjectReference v : vm) {
					if (v == null) {
						bad = true;
						break;
					}
				}
			}
			if (!bad) {
				ruleSrc[i].setOperation(ArrayUpdateOperation.add);
				ruleArray.add(ruleSrc[i]);
			}
		}
		if (ruleArray.size() > 0) {
			rule = ruleArray.toArray(new ClusterRuleSpec[ruleArray.size()]);
		}
		result.setRule(rule);
		result.setSpaceLoadBalanceConfig(storageDrsPodConfigSpec.getSpaceLoadBalanceConfig());
		return result;
	}

	@Override
	public final boolean applyEntity(ManagedEntity storagePod, boolean enabled, boolean normal) {
		return applyDrsConfig((StoragePod) storagePod, enabled, normal);
	}

	@Override
	public final ManagedEntity getEntity2() {
		return this.storagePod;
	}

	@Override
	public final ExtensibleManagedObject getManagedObject() {
		return this.storagePod;
	}
}
