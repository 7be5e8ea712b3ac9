/*
 * Captures vCenter license keys and their assignments as one required singleton node and replays
 * them on restore. applyConfig snapshots the live LicenseManager into a LicenseState. writeTo
 * serializes the base fields and then that state, and readConfig reads them back in the same
 * order, registers the state in specs and derives parentPath from the entity id. applyEntity adds
 * every stored key to the LicenseManager before it updates the assignments. Two nodes are equal
 * when their checksums match, and matchesEntity relies on that after a store-and-rebuild round
 * trip.
 */
package com.alrero.backup;

import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.LicenseAssignmentManager;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class LicensingNode extends ManagedEntityConfig<ManagedEntity>
{
	private static final VmwareObjectType category;
	/**
	 * Null until applyConfig or readConfig runs, and writeTo and applyEntity dereference it, so
	 * one of those two must come first.
	 */
	private LicenseState licenseData = null;
	/**
	 * Prefix used by buildFilter. It is supplied by fromConfig or recovered from the entity id in
	 * readConfig, and it is null when the id has no slash.
	 */
	private String parentPath;

	private LicensingNode(VmInventoryHelper helper, VMHostInfo info, String parentPath) {
		this(helper, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);
		// parentPath is assigned before initialize(info), so it already holds its value while that
		// call runs.
		this.parentPath = parentPath;
		this.initialize(info);
	}

	LicensingNode(VmInventoryHelper helper, short flags, int id, int size, String name, byte[] data) {
		super(helper, flags, id, size, name, data);
	}

	public static LicensingNode fromConfig(VmInventoryHelper helper, VMHostInfo info, String parentPath) {
		// Returns null instead of building a node when helper or info is null.
		return helper != null && info != null?new LicensingNode(helper, info, parentPath):null;
	}

	@Override
	public final VmwareObjectType getEntityType() {
		return category;
	}

	@Override
	public final String getParentName() {
		return InventoryType.VCenterLicensing.toString();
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
		// getEntity2 returns null, so lookup resolves to the inventory root folder.
		return this.getServiceInstance().getRootFolder();
	}

	@Override
	public final boolean matchesEntity(ManagedEntity entity) {
		// The entity argument is ignored. The node stores itself into a fresh VMHostInfo, rebuilds
		// a node from it and compares checksums through equals, and any exception yields false.
		try {
			VMHostInfo info = VMHostInfo.create();
			this.storeTo(info);
			LicensingNode node = fromConfig(this.getHelper(), info, this.parentPath);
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
			if(!apply) {
				return true;
			}

			LicenseManager licenseManager = this.getServiceInstance().getLicenseManager();
			if(licenseManager == null) {
				// A missing LicenseManager is reported as success, with nothing changed.
				return true;
			}

			// The license list comes from getLicenses() and is re-added key by key with its labels,
			// before any assignment is made.
			LicenseManagerLicenseInfo[] licenses = this.licenseData.getLicenses();
			if(licenses != null && licenses.length > 0) {
				for(int i = 0, length = licenses.length; i < length; ++i) {
					LicenseManagerLicenseInfo license = licenses[i];
					licenseManager.addLicense(license.getLicenseKey(), license.getLabels());
				}
			}

			LicenseAssignmentManager assignmentManager = licenseManager.getLicenseAssignmentManager();
			// Every assignment is made against this vCenter's own instance UUID, paired with the
			// stored license key and the entity display name.
			String instanceUuid = this.getServiceInstance().getAboutInfo().getInstanceUuid();
			LicenseAssignmentManagerLicenseAssignment[] assignments = this.licenseData.getLicenseAssignments();
			if(assignmentManager != null && assignments != null && assignments.length > 0) {
				for(int i = 0, length = assignments.length; i < length; ++i) {
					LicenseAssignmentManagerLicenseAssignment assignment = assignments[i];
					assignmentManager.updateAssignedLicense(instanceUuid, assignment.getAssignedLicense().getLicenseKey(), assignment.getEntityDisplayName());
				}
			}
		} catch (Exception e) {
			// Errors are logged, but the method still returns true, so a partial restore is
			// reported as success.
			this.logCreateError(e, "");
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
		this.licenseData = new LicenseState(this.getHelper(), this.getServiceInstance().getLicenseManager(), this.getServiceInstance().getAboutInfo().getInstanceUuid());
	}

	@Override
	public final void writeTo(DataOutput output) {
		super.writeTo(output);
		// Must stay after super.writeTo, because readConfig reads the base fields first and this
		// state second.
		this.licenseData.writeTo(output);
	}

	@Override
	public final void readConfig(DataInput input) {
		super.readConfig(input);
		// The state is rebuilt with no LicenseManager because its content comes from the stream.
		this.licenseData = new LicenseState(this.getHelper(), (LicenseManager)null, this.getServiceInstance().getAboutInfo().getInstanceUuid());
		this.licenseData.readFrom(input);
		this.specs.add(this.licenseData);
		String entityId = this.getEntityId();

		try {
			// Keeps everything before the last slash, so an id "a/b/c" gives "a/b". With no slash,
			// lastIndexOf returns -1 and substring throws; a null id also throws; either way
			// parentPath becomes null.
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
		if(other == null) {
			return false;
		} else {
			LicensingNode node = null;
			if(other instanceof LicensingNode) {
				node = (LicensingNode)other;
			} else {
				return false;
			}

			return this.getChecksum() == node.getChecksum()?true:false;
		}
	}

	@Override
	protected final String buildFilter() {
		// For example, parentPath "a/b" and name "Licensing" give "a/b/Licensing", and a null
		// parentPath gives the name alone.
		return this.parentPath != null?this.parentPath + "/" + this.getName2():this.getName2();
	}

	@Override
	public final ExtensibleManagedObject getManagedObject() {
		return null;
	}

	static {
		category = VmwareObjectType.VCenterLicensing;
	}
}
