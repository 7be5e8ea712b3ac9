/*
 * Turns a vApp's VAppConfigInfo into a VAppConfigSpec and streams it to and from a binary form,
 * field by field. The constructor copies scalar fields and wraps each OVF section, product and
 * property info in its matching spec type. writeTo emits the entity config, UUID, managed-by and
 * annotation, then delegates the remaining fields to writeVAppSpec. read and readVAppSpec consume
 * the stream in exactly the same order, so any field added to one side must be added at the same
 * position on the other. Array update specs and IP assignment have their own paired helpers.
 */
package com.alrero.backup;

import com.vmware.vim25.ArrayUpdateSpec;
import com.vmware.vim25.ManagedByInfo;
import com.vmware.vim25.VAppConfigInfo;
import com.vmware.vim25.VAppConfigSpec;
import com.vmware.vim25.VAppEntityConfigInfo;
import com.vmware.vim25.VAppIPAssignmentInfo;
import com.vmware.vim25.VAppOvfSectionInfo;
import com.vmware.vim25.VAppOvfSectionSpec;
import com.vmware.vim25.VAppProductInfo;
import com.vmware.vim25.VAppProductSpec;
import com.vmware.vim25.VAppPropertyInfo;
import com.vmware.vim25.VAppPropertySpec;
import com.vmware.vim25.VmConfigSpec;

import java.io.DataInput;
import java.io.DataOutput;

public final class VAppConfigSerializer extends SpecBase implements VimEnumValues {

	/**
	 * Null when the constructor got no config info or when the stream's leading marker was null.
	 */
	private VAppConfigSpec configSpec;

	/**
	 * Entity config, managed-by, EULA and IP assignment are assigned by reference from configInfo
	 * rather than rebuilt.
	 */
	public VAppConfigSerializer(VmInventoryHelper helper, VAppConfigInfo configInfo) {
		super(helper);
		if (configInfo == null) {
			configSpec = null;
		} else {
			VAppConfigSpec spec = new VAppConfigSpec();
			spec.setAnnotation(configInfo.getAnnotation());
			spec.setInstanceUuid(configInfo.getInstanceUuid());
			spec.setEntityConfig(configInfo.getEntityConfig());
			spec.setManagedBy(configInfo.getManagedBy());
			spec.setEula(configInfo.getEula());
			spec.setInstallBootRequired(configInfo.isInstallBootRequired());
			spec.setInstallBootStopDelay(configInfo.getInstallBootStopDelay());
			spec.setIpAssignment(configInfo.getIpAssignment());
			// A config with no IP assignment skips the placeholders below. The spec holds the same
			// IP assignment object, so the placeholders set below also show up in the spec.
			if (configInfo.getIpAssignment() != null && configInfo.getIpAssignment().getSupportedAllocationScheme() == null) {
				String[] array = { "" };
				configInfo.getIpAssignment().setSupportedAllocationScheme(array);
			}
			if (configInfo.getIpAssignment() != null && configInfo.getIpAssignment().getSupportedIpProtocol() == null) {
				String[] array = { "" };
				configInfo.getIpAssignment().setSupportedIpProtocol(array);
			}
			spec.setOvfEnvironmentTransport(configInfo.getOvfEnvironmentTransport());

			// A null or empty info array leaves the spec array null; writeTo then writes count 0,
			// and read turns count 0 back into null, so empty and null arrays both come back as
			// null.
			VAppOvfSectionSpec[] ovfSections = null;
			VAppOvfSectionInfo[] ovfSectionInfos = configInfo.getOvfSection();
			if (ovfSectionInfos != null && ovfSectionInfos.length > 0) {
				ovfSections = new VAppOvfSectionSpec[ovfSectionInfos.length];
				for (int i = 0; i < ovfSectionInfos.length; i++) {
					// Only the info is set on each wrapper; its operation and remove key keep
					// whatever a fresh spec holds, and writeUpdateSpec streams them as is.
					ovfSections[i] = new VAppOvfSectionSpec();
					ovfSections[i].setInfo(ovfSectionInfos[i]);
				}
			}
			spec.setOvfSection(ovfSections);

			VAppProductSpec[] products = null;
			VAppProductInfo[] productInfos = configInfo.getProduct();
			if (productInfos != null && productInfos.length > 0) {
				products = new VAppProductSpec[productInfos.length];
				for (int i = 0; i < productInfos.length; i++) {
					products[i] = new VAppProductSpec();
					products[i].setInfo(productInfos[i]);
				}
			}
			spec.setProduct(products);

			VAppPropertySpec[] properties = null;
			VAppPropertyInfo[] propertyInfos = configInfo.getProperty();
			if (propertyInfos != null && propertyInfos.length > 0) {
				properties = new VAppPropertySpec[propertyInfos.length];
				for (int i = 0; i < propertyInfos.length; i++) {
					properties[i] = new VAppPropertySpec();
					properties[i].setInfo(propertyInfos[i]);
				}
			}
			spec.setProperty(properties);
			configSpec = spec;
		}
	}

	/**
	 * Returns the held spec object itself, not a computed value; null when there is no config.
	 */
	public final VAppConfigSpec checksum() {
		return configSpec;
	}

	/**
	 * Layout: non-null marker, then entity config count with a per-entry marker and fields,
	 * instance UUID, managed-by marker with extension key and type, annotation, then the
	 * writeVAppSpec block. A null spec writes only the marker.
	 */
	@Override
	public final void writeTo(DataOutput dataOut) {
		VAppConfigSpec spec;
		VAppEntityConfigInfo[] entityConfig;

		if (writeNonNull(dataOut, spec = configSpec)) {
			// A null entity config writes count 0, the same as an empty one, so read cannot tell
			// them apart.
			if ((entityConfig = spec.getEntityConfig()) == null) {
				writeCount(dataOut, 0);
			} else {
				writeCount(dataOut, entityConfig.length);
				for (VAppEntityConfigInfo config : entityConfig) {
					if (writeNonNull(dataOut, config)) {
						writeNullableInt(dataOut, config.getStartOrder());
						writeNullableInt(dataOut, config.getStartDelay());
						writeNullableBoolean(dataOut, config.getWaitingForGuest());
						writeString(dataOut, config.getStartAction());
						writeNullableInt(dataOut, config.getStopDelay());
						writeString(dataOut, config.getStopAction());
						writeNullableBoolean(dataOut, config.getDestroyWithParent());
						writeReference(dataOut, config.getKey());
						writeString(dataOut, config.getTag());
					}
				}
			}

			writeString(dataOut, spec.getInstanceUuid());

			ManagedByInfo managedBy = spec.getManagedBy();
			if (writeNonNull(dataOut, managedBy)) {
				writeString(dataOut, managedBy.getExtensionKey());
				writeString(dataOut, managedBy.getType());
			}

			writeString(dataOut, spec.getAnnotation());
			writeVAppSpec(dataOut, spec);
		}
	}

	/**
	 * Takes VmConfigSpec, the type VAppConfigSpec extends. The order is products, IP assignment,
	 * EULA, OVF sections, environment transport, install-boot flag, stop delay, properties. Each
	 * array element carries its own null marker, then an info marker and fields, then the update
	 * spec, which is written even when the info is null.
	 */
	private void writeVAppSpec(DataOutput dataOut, VmConfigSpec s) {

		VAppProductSpec[] products;
		if (s != null) {
			if ((products = s.getProduct()) == null) {
				writeCount(dataOut, 0);
			} else {
				writeCount(dataOut, products.length);
				for (VAppProductSpec spec : products) {
					if (writeNonNull(dataOut, spec)) {
						VAppProductInfo productInfo = spec.getInfo();
						if (writeNonNull(dataOut, productInfo)) {
							writeString(dataOut, productInfo.getClassId());
							writeString(dataOut, productInfo.getInstanceId());
							writeString(dataOut, productInfo.getVendor());
							writeString(dataOut, productInfo.getFullVersion());
							writeString(dataOut, productInfo.getVendorUrl());
							writeString(dataOut, productInfo.getProductUrl());
							writeString(dataOut, productInfo.getAppUrl());
							writeString(dataOut, productInfo.getName());
							writeInt(dataOut, productInfo.getKey());
							writeString(dataOut, productInfo.getVersion());
						}
						writeUpdateSpec(dataOut, spec);
					}
				}
			}

			VAppIPAssignmentInfo ipAssignment;
			if (writeNonNull(dataOut, ipAssignment = s.getIpAssignment())) {
				String[] allocationScheme;
				// For a spec built by the constructor, a missing scheme list was replaced by {""},
				// so this writes count 1 and an empty string rather than 0.
				if ((allocationScheme = ipAssignment.getSupportedAllocationScheme()) == null) {
					writeCount(dataOut, 0);
				} else {
					writeCount(dataOut, allocationScheme.length);
					for (String data : allocationScheme) {
						writeString(dataOut, data);
					}
				}
				writeString(dataOut, ipAssignment.getIpAllocationPolicy());
				String[] ipProtocol;
				if ((ipProtocol = ipAssignment.getSupportedIpProtocol()) == null) {
					writeCount(dataOut, 0);
				} else {
					writeCount(dataOut, ipProtocol.length);
					for (String data : ipProtocol) {
						writeString(dataOut, data);
					}
				}
				writeString(dataOut, ipAssignment.getIpProtocol());
			}

			String[] eula;
			if ((eula = s.getEula()) == null) {
				writeCount(dataOut, 0);
			} else {
				writeCount(dataOut, eula.length);
				for (String data : eula) {
					writeString(dataOut, data);
				}
			}

			VAppOvfSectionSpec[] ovfSection;
			if ((ovfSection = s.getOvfSection()) == null) {
				writeCount(dataOut, 0);
			} else {
				writeCount(dataOut, ovfSection.length);
				for (VAppOvfSectionSpec spec : ovfSection) {
					if (writeNonNull(dataOut, spec)) {
						VAppOvfSectionInfo ovfSectionInfo = spec.getInfo();
						if (writeNonNull(dataOut, ovfSectionInfo)) {
							writeString(dataOut, ovfSectionInfo.getNamespace());
							writeNullableBoolean(dataOut, ovfSectionInfo.getAtEnvelopeLevel());
							writeNullableInt(dataOut, ovfSectionInfo.getKey());
							writeString(dataOut, ovfSectionInfo.getType());
							writeString(dataOut, ovfSectionInfo.getContents());
						}
						writeUpdateSpec(dataOut, spec);
					}
				}
			}

			String[] ovfEnvTransport;
			if ((ovfEnvTransport = s.getOvfEnvironmentTransport()) == null) {
				writeCount(dataOut, 0);
			} else {
				writeCount(dataOut, ovfEnvTransport.length);
				for (String data : ovfEnvTransport) {
					writeString(dataOut, data);
				}
			}

			writeNullableBoolean(dataOut, s.getInstallBootRequired());
			writeNullableInt(dataOut, s.getInstallBootStopDelay());

			VAppPropertySpec[] properties;
			if ((properties = s.getProperty()) == null) {
				writeCount(dataOut, 0);
			} else {
				writeCount(dataOut, properties.length);
				for (VAppPropertySpec spec : properties) {
					if (writeNonNull(dataOut, spec)) {
						VAppPropertyInfo propertyInfo = spec.getInfo();
						if (writeNonNull(dataOut, propertyInfo)) {
							writeString(dataOut, propertyInfo.getClassId());
							writeString(dataOut, propertyInfo.getInstanceId());
							writeString(dataOut, propertyInfo.getCategory());
							writeNullableBoolean(dataOut, propertyInfo.getUserConfigurable());
							writeString(dataOut, propertyInfo.getValue());
							writeInt(dataOut, propertyInfo.getKey());
							writeString(dataOut, propertyInfo.getId());
							writeString(dataOut, propertyInfo.getType());
							writeString(dataOut, propertyInfo.getDefaultValue());
							writeString(dataOut, propertyInfo.getLabel());
							writeString(dataOut, propertyInfo.getDescription());
						}
						writeUpdateSpec(dataOut, spec);
					}
				}
			}
		}
	}

	/**
	 * Mirrors writeTo step by step. A count of zero or less leaves the array null, and null
	 * entries written with a null marker come back as null elements.
	 */
	public final void read(DataInput dataIn) {
		VAppConfigSpec spec;
		if (!readNonNull(dataIn)) {
			configSpec = null;
		} else {
			spec = new VAppConfigSpec();
			spec.setEntityConfig(null);
			// Counts are read as short, which sizes the arrays and bounds the loops.
			short num = readCount(dataIn);
			if (num > 0) {
				VAppEntityConfigInfo[] entityConfig = new VAppEntityConfigInfo[num];
				for (int i = 0; i < num; i++) {
					VAppEntityConfigInfo config;
					if (!readNonNull(dataIn)) {
						config = null;
					} else {
						config = new VAppEntityConfigInfo();
						config.setStartOrder(readNullableInt(dataIn, null));
						config.setStartDelay(readNullableInt(dataIn, null));
						config.setWaitingForGuest(readNullableBoolean(dataIn, null));
						config.setStartAction(readString(dataIn, null));
						config.setStopDelay(readNullableInt(dataIn, null));
						config.setStopAction(readString(dataIn, null));
						config.setDestroyWithParent(readNullableBoolean(dataIn, null));
						config.setKey(readReference(dataIn));
						config.setTag(readString(dataIn, null));
					}
					entityConfig[i] = config;
				}
				spec.setEntityConfig(entityConfig);
			}

			spec.setInstanceUuid(readString(dataIn, null));

			ManagedByInfo managedBy;
			if (!readNonNull(dataIn)) {
				managedBy = null;
			} else {
				managedBy = new ManagedByInfo();
				managedBy.setExtensionKey(readString(dataIn, null));
				managedBy.setType(readString(dataIn, null));
			}
			spec.setManagedBy(managedBy);
			spec.setAnnotation(readString(dataIn, null));
			readVAppSpec(dataIn, spec);
			configSpec = spec;
		}
	}

	/**
	 * Each array field is cleared to null before its count is read, so a zero count leaves it null
	 * instead of keeping what the spec held before. A null spec reads nothing, which would leave
	 * the stream unconsumed.
	 */
	private void readVAppSpec(DataInput dataIn, VmConfigSpec s) {
		short num;
		if (s == null)
			return;

		s.setProduct(null);
		if ((num = readCount(dataIn)) > 0) {
			VAppProductSpec[] products = new VAppProductSpec[num];
			for (int i = 0; i < num; i++) {
				VAppProductSpec spec;
				if (!readNonNull(dataIn)) {
					spec = null;
				} else {
					VAppProductInfo productInfo;
					spec = new VAppProductSpec();
					if (readNonNull(dataIn)) {
						productInfo = new VAppProductInfo();
						productInfo.setClassId(readString(dataIn, null));
						productInfo.setInstanceId(readString(dataIn, null));
						productInfo.setVendor(readString(dataIn, null));
						productInfo.setFullVersion(readString(dataIn, null));
						productInfo.setVendorUrl(readString(dataIn, null));
						productInfo.setProductUrl(readString(dataIn, null));
						productInfo.setAppUrl(readString(dataIn, null));
						productInfo.setName(readString(dataIn, null));
						// The key was written with writeInt, not the nullable form, so it is read
						// with a plain default of 0.
						productInfo.setKey(readInt(dataIn, 0));
						productInfo.setVersion(readString(dataIn, null));
					} else {
						productInfo = null;
					}
					spec.setInfo(productInfo);
					readUpdateSpec(dataIn, spec);
				}
				products[i] = spec;
			}
			s.setProduct(products);
		}

		// The IP assignment block sits between products and EULA here, matching its position in
		// writeVAppSpec.
		s.setIpAssignment(readIpAssignment(dataIn));
		s.setEula(null);
		if ((num = readCount(dataIn)) > 0) {
			String[] eula = new String[num];
			for (int i = 0; i < num; i++) {
				eula[i] = readString(dataIn, null);
			}
			s.setEula(eula);
		}

		s.setOvfSection(null);
		if ((num = readCount(dataIn)) > 0) {
			VAppOvfSectionSpec[] ovfSection = new VAppOvfSectionSpec[num];
			for (int i = 0; i < num; i++) {
				VAppOvfSectionSpec spec;
				if (!readNonNull(dataIn)) {
					spec = null;
				} else {
					VAppOvfSectionInfo ovfSectionInfo;
					spec = new VAppOvfSectionSpec();
					if (readNonNull(dataIn)) {
						ovfSectionInfo = new VAppOvfSectionInfo();
						ovfSectionInfo.setNamespace(readString(dataIn, null));
						ovfSectionInfo.setAtEnvelopeLevel(readNullableBoolean(dataIn, null));
						ovfSectionInfo.setKey(readNullableInt(dataIn, null));
						ovfSectionInfo.setType(readString(dataIn, null));
						ovfSectionInfo.setContents(readString(dataIn, null));
					} else {
						ovfSectionInfo = null;
					}
					spec.setInfo(ovfSectionInfo);
					readUpdateSpec(dataIn, spec);
				}
				ovfSection[i] = spec;
			}
			s.setOvfSection(ovfSection);
		}

		s.setOvfEnvironmentTransport(null);
		if ((num = readCount(dataIn)) > 0) {
			String[] ovfEnvTransport = new String[num];
			for (int i = 0; i < num; i++) {
				ovfEnvTransport[i] = readString(dataIn, null);
			}
			s.setOvfEnvironmentTransport(ovfEnvTransport);
		}

		s.setInstallBootRequired(readNullableBoolean(dataIn, null));
		s.setInstallBootStopDelay(readNullableInt(dataIn, null));

		s.setProperty(null);
		if ((num = readCount(dataIn)) > 0) {
			VAppPropertySpec[] properties = new VAppPropertySpec[num];
			for (int i = 0; i < num; i++) {
				VAppPropertySpec spec;
				if (!readNonNull(dataIn)) {
					spec = null;
				} else {
					spec = new VAppPropertySpec();
					VAppPropertyInfo propertyInfo;
					if (!readNonNull(dataIn)) {
						propertyInfo = null;
					} else {
						propertyInfo = new VAppPropertyInfo();
						propertyInfo.setClassId(readString(dataIn, null));
						propertyInfo.setInstanceId(readString(dataIn, null));
						propertyInfo.setCategory(readString(dataIn, null));
						propertyInfo.setUserConfigurable(readNullableBoolean(dataIn, null));
						propertyInfo.setValue(readString(dataIn, null));
						propertyInfo.setKey(readInt(dataIn, 0));
						propertyInfo.setId(readString(dataIn, null));
						propertyInfo.setType(readString(dataIn, null));
						propertyInfo.setDefaultValue(readString(dataIn, null));
						propertyInfo.setLabel(readString(dataIn, null));
						propertyInfo.setDescription(readString(dataIn, null));
					}
					spec.setInfo(propertyInfo);
					readUpdateSpec(dataIn, spec);
				}
				properties[i] = spec;
			}
			s.setProperty(properties);
		}
	}

	/**
	 * Writes the operation as an enum value followed by the remove key; a null spec writes
	 * nothing, though every caller passes one it has already marked non-null.
	 */
	private void writeUpdateSpec(DataOutput dataOut, ArrayUpdateSpec s) {
		if (s == null) {
			return;
		}

		writeEnum(dataOut, s.getOperation());
		writeObject(dataOut, s.getRemoveKey());
	}

	/**
	 * A negative index means no operation was stored. Any other index is looked up in
	 * arrayUpdateOperations, so the encoding used by writeEnum must follow that table's order.
	 */
	private void readUpdateSpec(DataInput dataIn, ArrayUpdateSpec s) {
		if (s == null) {
			return;
		}
		short index = readIndex(dataIn);
		s.setOperation(index < 0 ? null : arrayUpdateOperations[index]);
		s.setRemoveKey(readObject(dataIn, null));
	}

	/**
	 * Mirrors the IP assignment block of writeVAppSpec: marker, allocation schemes, allocation
	 * policy, supported protocols, protocol. A {""} placeholder written by the constructor comes
	 * back as a one-element array holding whatever readString returns for that entry.
	 */
	private VAppIPAssignmentInfo readIpAssignment(DataInput dataIn) {

		if (!readNonNull(dataIn)) {
			return null;
		}

		VAppIPAssignmentInfo assignment = new VAppIPAssignmentInfo();
		assignment.setSupportedAllocationScheme(null);
		short num;
		if ((num = readCount(dataIn)) > 0) {
			String[] allocation = new String[num];
			for (int i = 0; i < num; i++) {
				allocation[i] = readString(dataIn, null);
			}
			assignment.setSupportedAllocationScheme(allocation);
		}

		assignment.setIpAllocationPolicy(readString(dataIn, null));
		assignment.setSupportedIpProtocol(null);
		if ((num = readCount(dataIn)) > 0) {
			String[] ipProtocol = new String[num];
			for (int i = 0; i < num; i++) {
				ipProtocol[i] = readString(dataIn, null);
			}
			assignment.setSupportedIpProtocol(ipProtocol);
		}
		assignment.setIpProtocol(readString(dataIn, null));
		return assignment;
	}
}
