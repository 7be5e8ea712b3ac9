/*
 * Holds the vCenter custom attribute definitions as one singleton config entry. It is built from a
 * VMHostInfo, and its CustomAttribute spec is serialized right after the base config. On restore,
 * each field definition is recreated through the custom fields manager. customFields starts null,
 * so readConfig or applyConfig must run before writeTo or applyEntity use it. Identity rests on
 * the checksum alone, and matching works by rebuilding a copy from stored state.
 */
package com.alrero.backup;

import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class CustomAttributesObject extends ManagedEntityConfig<ManagedEntity> {

	final private static VmwareObjectType customAttributesType = VmwareObjectType.VCenterCustomAttributes;
	private CustomAttribute customFields = null;
	private String parentPath;

	/**
	 * Passes placeholder base values (zero version, name "<INIT>", empty key) to the other
	 * constructor, and sets parentPath before initialize(initData) runs.
	 */
	private CustomAttributesObject(VmInventoryHelper helper, VMHostInfo initData, String parentPath) {
		this(helper, (short) 0, 0, 0, "<INIT>", EMPTY_BYTES);
		this.parentPath = parentPath;
		initialize(initData);
	}

	CustomAttributesObject(VmInventoryHelper helper, short v, int flags, int hash, String name, byte[] key) {
		super(helper, v, flags, hash, name, key);
	}

	/**
	 * Gives null instead of throwing when helper or initData is null; parentPath may be null.
	 */
	public static CustomAttributesObject create(VmInventoryHelper helper, VMHostInfo initData, String parentPath) {
		if (null == helper || null == initData) {
			return null;
		}

		return new CustomAttributesObject(helper, initData, parentPath);
	}

	@Override
	public final VmwareObjectType getEntityType() {
		return customAttributesType;
	}

	@Override
	public final String getParentName() {
		return InventoryType.VCenterCustomAttributes.toString();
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
		return getServiceInstance().getRootFolder();
	}

	/**
	 * The passed entity is not examined. This object's state is stored into a fresh VMHostInfo, a
	 * second object is built from it with the same parentPath, and equals compares their
	 * checksums. Any exception during the round trip counts as no match.
	 */
	@Override
	public final boolean matchesEntity(ManagedEntity mo) {
		try {
			VMHostInfo info = VMHostInfo.create();
			storeTo(info);
			VmInventoryHelper vmHelper = getHelper();
			CustomAttributesObject other = CustomAttributesObject.create(vmHelper, info, parentPath);
			return equals(other);
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	protected final ArrayList<ManagedEntityConfig> getChildren(boolean includeInventory) {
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

	/**
	 * With syncCustomFields false nothing is changed and true is returned. Otherwise each stored
	 * definition is mapped by the helper and added through the custom fields manager. After the
	 * first addition where the helper reports a duplicate, an "abort" entry keyed by type title
	 * and field name is logged and false is returned. Other exceptions, including a null
	 * customFields, are logged and still yield true.
	 */
	@Override
	public final boolean applyEntity(ManagedEntity mo, boolean syncCustomFields, boolean delayAttributionics) {
		try {
			if (!syncCustomFields) {
				return true;
			}

			CustomFieldsManager fMgr = getServiceInstance().getCustomFieldsManager();
			CustomFieldDef[] fieldDefs = customFields.getFieldDefs();
			if (fMgr != null && fieldDefs != null && fieldDefs.length > 0) {
				for (CustomFieldDef def : fieldDefs) {
					CustomFieldDef mappedDef = getHelper().mapField(def);
					CustomAttribute
							.addFieldDef(getHelper(), fMgr, mappedDef);
					if (getHelper().isDuplicateFound()) {
						getHelper().log("abort", VmInventoryHelper.combineKey(CustomAttribute.formatTitle(def.getManagedObjectType()), def.getName()), def.getName(),
								null);
						return false;
					}
				}
			}
		} catch (Exception ex) {
			logConfigError(ex, "");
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
		customFields = new CustomAttribute(getHelper(), null);
	}

	@Override
	public final void writeTo(DataOutput dataOut) {
		super.writeTo(dataOut);
		customFields.writeTo(dataOut);
	}

	/**
	 * Reads the base config and then the CustomAttribute state, in the same order writeTo writes
	 * them, and registers the spec in specs. parentPath is the entity id up to its last '/':
	 * "a/b/c" gives "a/b". An id with no '/' makes lastIndexOf return -1, so substring throws and
	 * parentPath becomes null.
	 */
	@Override
	public final void readConfig(DataInput dataIn) {
		super.readConfig(dataIn);
		customFields = new CustomAttribute(getHelper(), null);
		customFields.readState(dataIn);
		specs.add(customFields);
		String path = getEntityId();
		try {
			parentPath = path.substring(0, path.lastIndexOf("/"));
		} catch (Exception ex) {
			parentPath = null;
		}
	}

	@Override
	public final boolean isSingleton() {
		return true;
	}

	/**
	 * Two objects are equal whenever their checksums match; name and parentPath are not compared.
	 */
	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof CustomAttributesObject)) {
			return false;
		}

		CustomAttributesObject other = (CustomAttributesObject) obj;
		if (getChecksum() == other.getChecksum()) {
			return true;
		}

		return false;
	}

	@Override
	public final ExtensibleManagedObject getManagedObject() {
		return null;
	}

	/**
	 * For parentPath "a/b" and name "X" this gives "a/b/X"; a null parentPath gives just the name.
	 */
	@Override
	protected final String buildFilter() {
		if (parentPath != null) {
			return parentPath + "/" + getName2();
		}

		return getName2();
	}

}
