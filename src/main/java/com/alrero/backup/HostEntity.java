/*
 * Represents one host for backup and restore, either as a standalone host reached through its
 * ComputeResource or as a cluster member reached as a HostSystem, with usesComputeResource
 * recording which. On capture, applyConfig reads the product version and, for standalone hosts,
 * the compute resource configuration, and writeTo serializes both after the base config;
 * readConfig reads them back in the same order. On restore, isSynced adds the host to the
 * reference folder or cluster with the credentials from setCredentials, while applyEntity binds an
 * existing entity; both leave host and computeResource pointing at live objects.
 */
package com.alrero.backup;

import com.vmware.vim25.ComputeResourceConfigInfo;
import com.vmware.vim25.ComputeResourceConfigSpec;
import com.vmware.vim25.HostConnectSpec;
import com.vmware.vim25.HostSystemConnectionState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodFault;
import com.vmware.vim25.SSLVerifyFault;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class HostEntity extends ManagedEntityConfig<ManagedEntity> {
	private static final VmwareObjectType TYPE = VmwareObjectType.HostSystem;

	private String version;
	private ComputeConfigSpecHolder configuration;
	private HostConfigWriter settings;
	/**
	 * True when the host is handled through its standalone ComputeResource; it selects the search
	 * path, the entity from getEntity2 and the target types that filterEntity and applyEntity
	 * accept.
	 */
	private boolean usesComputeResource;
	private HostSystem host;
	private ComputeResource computeResource;
	private String userName;
	private String password;

	/**
	 * With a compute resource, host becomes that resource's first host and the entity works in
	 * compute-resource mode; otherwise the given HostSystem is used as is, and the settings are
	 * applied last through initialize.
	 */
	private HostEntity(VmInventoryHelper context, HostSystem hostSystem, ComputeResource compute, VMHostInfo config) {
		this(context, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
		version = null;
		configuration = null;
		settings = null;
		usesComputeResource = false;
		host = null;
		computeResource = null;
		userName = null;
		password = null;
		computeResource = compute;
		host = hostSystem;
		if (computeResource != null) {
			host = firstHost(computeResource);
			usesComputeResource = true;
		} else {
			usesComputeResource = false;
		}
		super.initialize(config);
	}

	HostEntity(VmInventoryHelper context, short shortValue, int conduitId, int injectId, String injectName,
			byte[] bootBytes) {
		super(context, shortValue, conduitId, injectId, injectName, bootBytes);
		version = null;
		configuration = null;
		settings = null;
		usesComputeResource = false;
		host = null;
		computeResource = null;
		userName = null;
		password = null;
	}

	/**
	 * Returns null rather than throwing when context or resource is null; the HostSystem overload
	 * below follows the same rule.
	 */
	public static HostEntity create(VmInventoryHelper context, ComputeResource resource, VMHostInfo config) {
		if (context != null && resource != null)
			return new HostEntity(context, (HostSystem) null, resource, config);
		else
			return null;
	}

	public static HostEntity create(VmInventoryHelper context, HostSystem hostSystem, VMHostInfo config) {
		if (context != null && hostSystem != null)
			return new HostEntity(context, hostSystem, null, config);
		else
			return null;
	}

	@Override
	public final VmwareObjectType getEntityType() {
		return TYPE;
	}

	@Override
	public final String getParentName() {
		return InventoryType.Host.toString();
	}

	@Override
	public final String getSearchPath() {
		if (usesComputeResource)
			return "ComputeResource";
		else
			return "HostSystem";
	}

	@Override
	public final ManagedEntity getEntity2() {
		if (usesComputeResource)
			return computeResource;
		else
			return host;
	}

	@Override
	public final ManagedEntity filterEntity(ManagedEntity target) {
		// Only a target of the type matching the current mode reaches the base filter; anything
		// else, including null, yields null.
		if (usesComputeResource) {
			if (target != null && (target instanceof ComputeResource))
				return super.filterEntity(target);
		} else {
			if (target != null && (target instanceof HostSystem))
				return super.filterEntity(target);
		}
		return null;
	}

	@Override
	public final boolean matchesEntity(ManagedEntity target) {
		try {
			VMHostInfo config;
			// This entity's own settings are stored into a fresh VMHostInfo so the entity built
			// from target is configured identically, and equals then compares the two checksums;
			// any exception counts as no match.
			storeTo(config = VMHostInfo.create());
			if (target instanceof ComputeResource) {
				HostEntity otherHost2 = create(getHelper(), (ComputeResource) target, config);
				return equals(otherHost2);
			}
			if (target instanceof HostSystem) {
				HostEntity otherHost2 = create(getHelper(), (HostSystem) target, config);
				return equals(otherHost2);
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected final ArrayList<ManagedEntityConfig> getChildren(boolean needsMore) {
		// A cluster member has no compute resource of its own, so it reports no children.
		if (computeResource == null)
			return null;
		ArrayList<ManagedEntityConfig> result = new ArrayList<ManagedEntityConfig>();
		VMHostInfo config;
		(config = VMHostInfo.create()).setEnabled(needsMore);
		getHelper().applyMappings(config, includeFilters, excludeFilters, computeResource);
		try {
			ResourcePoolSpec inner2;
			if (computeResource.getResourcePool() != null) {
				config.setText(null);
				if ((inner2 = ResourcePoolSpec.create(getHelper(), computeResource.getResourcePool(),
						config)) != null)
					inner2.collectEntries(result, needsMore);
			}
		} catch (Exception inner) {
			// Entries gathered before the failure are discarded, so callers get either the full
			// list or nothing.
			String key = "";
			logListError(inner, key);
			result.clear();
		}
		// An empty result is reported as null, not as an empty list.
		if (result.size() > 0)
			return result;
		else
			return null;
	}

	@Override
	public final boolean isSupported() {
		// Cluster members are never supported here; only standalone hosts defer to the base check.
		if (!usesComputeResource)
			return false;
		else
			return super.isSupported();
	}

	@Override
	public final boolean isSynced() {
		ManagedEntity reference;
		if ((reference = getReferenceEntity()) == null)
			return false;

		try {
			if ((reference instanceof Folder)) {
				Folder folder = (Folder) reference;
				// configuration is set by applyConfig or readConfig; if neither ran, the resulting
				// exception lands in the catch below and the method returns false.
				ComputeResourceConfigSpec resourceSpec = configuration.checksum();
				HostConnectSpec hostSpec = buildData();
				boolean usesOriginal = true;
				Task task;
				// An SSL verification failure is retried once with the thumbprint the host reported
				while (true) {
					task = folder.addStandaloneHost_Task(hostSpec, resourceSpec, true, null);
					getHelper();
					if (VmInventoryHelper.waitForTask(task))
						break;
					MethodFault error = task.getTaskInfo().error.fault;
					// A second failure of any kind, or a first failure that is not an SSL fault,
					// is logged and ends with false. Example: the first attempt fails with an
					// SSLVerifyFault carrying thumbprint T, the spec is given T, the second
					// attempt succeeds and the loop exits.
					if (!usesOriginal || !(error instanceof SSLVerifyFault)) {
						logCreateError(error, "standalone Host");
						return false;
					}
					String text = ((SSLVerifyFault) error).getThumbprint();
					hostSpec.setSslThumbprint(text);
					usesOriginal = false;
				}
				// The standalone task's result is the new ComputeResource, and host becomes its
				// first host.
				ManagedObjectReference morRef = (ManagedObjectReference) task.getTaskInfo().getResult();
				computeResource = (ComputeResource) MorUtil.createExactManagedEntity(getServiceInstance()
						.getServerConnection(), morRef);
				host = firstHost(computeResource);
				return true;
			}
			if ((reference instanceof ClusterComputeResource)) {
				ClusterComputeResource cluster = (ClusterComputeResource) reference;
				HostConnectSpec hostSpec = buildData();
				boolean usesOriginal = true;
				Task task;
				// Same single retry with the reported thumbprint as in the folder branch.
				while (true) {
					task = cluster.addHost_Task(hostSpec, true, null, null);
					getHelper();
					if (VmInventoryHelper.waitForTask(task))
						break;
					MethodFault error = task.getTaskInfo().error.fault;
					if (!usesOriginal || !(error instanceof SSLVerifyFault)) {
						logCreateError(error, "Host");
						return false;
					}
					String text = ((SSLVerifyFault) error).getThumbprint();
					hostSpec.setSslThumbprint(text);
					usesOriginal = false;
				}
				// The cluster task's result is the HostSystem itself; computeResource is cleared
				// because a cluster member has none of its own.
				ManagedObjectReference params = (ManagedObjectReference) task.getTaskInfo().getResult();
				host = (HostSystem) MorUtil.createExactManagedEntity(getServiceInstance()
						.getServerConnection(), params);
				computeResource = null;
				return true;
			}
			// A reference that is neither a folder nor a cluster cannot receive a host.
			return false;
		} catch (Exception e) {
			String key = "";
			logCreateError(e, key);
			return false;
		}
	}

	@Override
	public final boolean applyEntity(ManagedEntity target, boolean isRoot, boolean needsMore) {
		// Rejects null and any target whose type does not match the mode, such as a HostSystem for
		// an entity captured as standalone.
		if (target == null || (usesComputeResource && !(target instanceof ComputeResource))
				|| (!usesComputeResource && !(target instanceof HostSystem)))
			return false;
		if ((target instanceof HostSystem)) {
			host = (HostSystem) target;
			getHelper();
			ManagedEntity inner;
			// A host whose parent is a cluster gets no compute resource; any other parent is taken
			// as its standalone ComputeResource.
			if ((inner = VmInventoryHelper.getParentEntity(((ManagedEntity) (target)))) instanceof ClusterComputeResource)
				computeResource = null;
			else
				computeResource = (ComputeResource) inner;
		} else {
			computeResource = (ComputeResource) target;
			host = firstHost(computeResource);
		}
		getHelper().logDebug("force skip reconfig");
		try {
			// Configuration is pushed only when needsMore is set; a failure is logged, but the
			// host still counts as applied.
			if (needsMore)
				super.applyState(host, getEntity2());
		} catch (Exception e) {
			String key = "";
			logConfigError(e, key);
		}
		return true;
	}

	@Override
	public final boolean isRequired() {
		return true;
	}

	@Override
	public final void applyConfig() {
		ManagedEntity defaultEntity = getEntity2();
		HostSystem defaultHost = host;
		loadReference(defaultEntity, defaultHost);
		// host must be non-null here, since its config supplies the version; a compute resource
		// without hosts leaves it null.
		version = host.getConfig().getProduct().getVersion();
		ComputeResourceConfigInfo configInfo = null;
		// Cluster members have no compute resource, so the holder is built from null configuration
		// info.
		if (computeResource != null)
			configInfo = computeResource.getConfigurationEx();
		configuration = new ComputeConfigSpecHolder(getHelper(), configInfo);
	}

	@Override
	public final void writeTo(DataOutput output) {
		// The write order must mirror readConfig: base config, nullable version, mode flag, then
		// the compute configuration.
		super.writeConfig(output, host, getEntity2());
		writeNullableString(output, version);
		writeBoolean(output, usesComputeResource);
		configuration.writeTo(output);
	}

	@Override
	public final void readConfig(DataInput input) {
		super.readConfig(input);
		version = readNullableString(input, (String) null);
		usesComputeResource = readBoolean(input, false);
		// The holder starts empty, is filled from the stream and is registered in specs alongside
		// the other settings.
		configuration = new ComputeConfigSpecHolder(getHelper(), null);
		configuration.readState(input);
		specs.add(configuration);
	}

	@Override
	public final ManagedEntity findExistingEntity() {
		// Searches from the inventory root by display name.
		return findChild2(getServiceInstance().getRootFolder(), getDisplayName());
	}

	@Override
	public final boolean isSingleton() {
		return true;
	}

	@Override
	public final EntityStatus getPermissionLevel() {
		if (host != null) {
			// The connection state maps to a status; any other state is Unknown, and without a
			// host the base class decides.
			HostSystemConnectionState state = host.getRuntime().getConnectionState();
			if (state == HostSystemConnectionState.connected)
				return EntityStatus.Connected;
			if (state == HostSystemConnectionState.disconnected)
				return EntityStatus.Disconnected;
			if (state == HostSystemConnectionState.notResponding)
				return EntityStatus.NotResponse;
			return EntityStatus.Unknown;
		} else {
			return super.getPermissionLevel();
		}
	}

	@Override
	public final boolean isActive() {
		// Only a connected host counts as active.
		if (getPermissionLevel() == EntityStatus.Connected)
			return true;
		else
			return false;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null)
			return false;
		if ((!(obj instanceof HostEntity)))
			return false;
		HostEntity otherHost = (HostEntity) obj;
		// Equality rests on getChecksum alone, which matchesEntity relies on.
		if (getChecksum() == otherHost.getChecksum())
			return true;
		return false;
	}

	@Override
	public final String getTypeName() {
		// The captured product version serves as the type name; it stays null until applyConfig or
		// readConfig runs.
		return version;
	}

	private HostConnectSpec buildData() {
		HostConnectSpec spec = new HostConnectSpec();
		// The connection is forced, the display name serves as host address, and the credentials
		// stay null unless setCredentials ran. No thumbprint is set, so the first attempt may fail
		// with one to retry.
		spec.setForce(true);
		spec.setHostName(getDisplayName());
		spec.setUserName(userName);
		spec.setPassword(password);
		return spec;
	}

	private static HostSystem firstHost(ComputeResource computeResource) {
		if (computeResource != null) {
			HostSystem[] hostList;
			// Null for a null resource or for one with no hosts.
			if ((hostList = computeResource.getHosts()) != null && hostList.length > 0)
				return hostList[0];
			else
				return null;
		} else {
			return null;
		}
	}

	/**
	 * Must be called before isSynced, which builds its connect spec from these values.
	 */
	public final void setCredentials(String user, String pass) {
		userName = user;
		password = pass;
	}

	@Override
	public final ExtensibleManagedObject getManagedObject() {
		// Returns the host even in compute-resource mode, unlike getEntity2.
		return host;
	}
}
