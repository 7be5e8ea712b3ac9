/*
 * Captures the licenses known to a license manager and the licenses assigned to one entity, and
 * writes them to or reads them from a stream. The constructor queries both lists, turning any
 * failure into a null field. writeTo and readFrom share one positional layout built from
 * count-prefixed arrays and writeNonNull markers. Licenses, key-value labels and tagged
 * key-any-value properties each have a write helper paired with a read helper that must consume
 * fields in the same order. Assignments keep only the license key and the entity display name.
 */
package com.alrero.backup;

import com.vmware.vim25.ArrayOfKeyAnyValue;
import com.vmware.vim25.KeyAnyValue;
import com.vmware.vim25.KeyValue;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.LicenseManagerLicenseInfo;
import com.vmware.vim25.mo.LicenseAssignmentManager;
import com.vmware.vim25.mo.LicenseManager;

import java.io.DataInput;
import java.io.DataOutput;

public final class LicenseState
  extends SpecBase
  implements VimEnumValues
{
  private LicenseManagerLicenseInfo[] licenses;
  private LicenseAssignmentManagerLicenseAssignment[] licenseAssignments;
  private LicenseManager licenseManager;
  /**
   * Entity id whose license assignments are queried in the constructor.
   */
  private String entityId;
  
  public LicenseState(VmInventoryHelper paramVmInventoryHelper, LicenseManager paramLicenseManager, String paramString)
  {
    super(paramVmInventoryHelper);
    this.licenseManager = paramLicenseManager;
    this.entityId = paramString;
    try
    {
      this.licenses = this.licenseManager.getLicenses();
    }
    catch (Exception localException1)
    {
      this.licenses = null;
    }
    // Assignments are queried only when the assignment manager can be obtained; in that case, and
    // when the query throws, the field stays null.
    Object localObject = null;
    try
    {
      localObject = this.licenseManager.getLicenseAssignmentManager();
    }
    catch (Exception localException2)
    {
      localObject = null;
    }
    if (localObject != null) {
      try
      {
        this.licenseAssignments = ((LicenseAssignmentManager)localObject).queryAssignedLicenses(this.entityId);
      }
      catch (Exception localException3) {}
    }
  }
  
  public final LicenseManagerLicenseInfo[] getLicenses()
  {
    return this.licenses;
  }
  
  public final LicenseAssignmentManagerLicenseAssignment[] getLicenseAssignments()
  {
    return this.licenseAssignments;
  }
  
  @Override
  public final void writeTo(DataOutput paramDataOutput)
  {
    if (!writeNonNull(paramDataOutput, this.licenseManager)) {
      return;
    }
    // A null license array is written as a count of 0, which readFrom reads the same way as an
    // empty one.
    if (this.licenses == null)
    {
      writeCount(paramDataOutput, 0);
    }
    else
    {
      writeCount(paramDataOutput, this.licenses.length);
      for (LicenseManagerLicenseInfo localLicenseManagerLicenseInfo : this.licenses) {
        writeLicense(paramDataOutput, localLicenseManagerLicenseInfo);
      }
    }
    if (this.licenseAssignments != null)
    {
      if (this.licenseAssignments == null)
      {
        writeCount(paramDataOutput, 0);
      }
      else
      {
        writeCount(paramDataOutput, this.licenseAssignments.length);
        for (int i = 0; i < this.licenseAssignments.length; i++)
        {
          LicenseAssignmentManagerLicenseAssignment localLicenseAssignmentManagerLicenseAssignment = this.licenseAssignments[i];
          // Each assignment has its own presence marker, so null entries come back as null array
          // slots.
          if (writeNonNull(paramDataOutput, localLicenseAssignmentManagerLicenseAssignment))
          {
            // Only the license key and display name are stored; the other assignment fields are
            // not written.
            writeString(paramDataOutput, localLicenseAssignmentManagerLicenseAssignment.getAssignedLicense().getLicenseKey());
            writeString(paramDataOutput, localLicenseAssignmentManagerLicenseAssignment.getEntityDisplayName());
          }
        }
      }
    }
  }
  
  public final void readFrom(DataInput paramDataInput)
  {
    if (!readNonNull(paramDataInput)) {
      return;
    }
    int i = 0;
    i = readCount(paramDataInput);
    // A count of 0 leaves the field unchanged instead of assigning an empty array.
    if (i > 0)
    {
      this.licenses = new LicenseManagerLicenseInfo[i];
      for (int j = 0; j < i; j++) {
        this.licenses[j] = readLicense(paramDataInput);
      }
    }
    i = readCount(paramDataInput);
    if (i > 0)
    {
      this.licenseAssignments = new LicenseAssignmentManagerLicenseAssignment[i];
      for (int j = 0; j < i; j++)
      {
        LicenseAssignmentManagerLicenseAssignment localLicenseAssignmentManagerLicenseAssignment = null;
        if (readNonNull(paramDataInput))
        {
          // The rebuilt assignment carries a license info that holds only the key, matching what
          // writeTo stored.
          localLicenseAssignmentManagerLicenseAssignment = new LicenseAssignmentManagerLicenseAssignment();
          LicenseManagerLicenseInfo localLicenseManagerLicenseInfo;
          (localLicenseManagerLicenseInfo = new LicenseManagerLicenseInfo()).setLicenseKey(readString(paramDataInput, null));
          localLicenseAssignmentManagerLicenseAssignment.setAssignedLicense(localLicenseManagerLicenseInfo);
          localLicenseAssignmentManagerLicenseAssignment.setEntityDisplayName(readString(paramDataInput, null));
        }
        this.licenseAssignments[j] = localLicenseAssignmentManagerLicenseAssignment;
      }
    }
  }
  
  /**
   * Field order is key, edition key, used (nullable), cost unit, labels, name, properties, total.
   * readLicense reads them in the same order.
   */
  private void writeLicense(DataOutput paramDataOutput, LicenseManagerLicenseInfo paramLicenseManagerLicenseInfo)
  {
    if (!writeNonNull(paramDataOutput, paramLicenseManagerLicenseInfo)) {
      return;
    }
    writeString(paramDataOutput, paramLicenseManagerLicenseInfo.getLicenseKey());
    writeString(paramDataOutput, paramLicenseManagerLicenseInfo.getEditionKey());
    writeNullableInt(paramDataOutput, paramLicenseManagerLicenseInfo.getUsed());
    writeString(paramDataOutput, paramLicenseManagerLicenseInfo.getCostUnit());
    KeyValue[] arrayOfKeyValue;
    if ((arrayOfKeyValue = paramLicenseManagerLicenseInfo.getLabels()) == null)
    {
      writeCount(paramDataOutput, 0);
    }
    else
    {
      writeCount(paramDataOutput, arrayOfKeyValue.length);
      for (KeyValue localKeyValue : arrayOfKeyValue) {
        writeKeyValue(paramDataOutput, localKeyValue);
      }
    }
    writeString(paramDataOutput, paramLicenseManagerLicenseInfo.getName());
    KeyAnyValue[] arrayOfKeyAnyValue;
    if ((arrayOfKeyAnyValue = paramLicenseManagerLicenseInfo.getProperties()) == null)
    {
      writeCount(paramDataOutput, 0);
    }
    else
    {
      writeCount(paramDataOutput, arrayOfKeyAnyValue.length);
      for (KeyAnyValue localKeyAnyValue : arrayOfKeyAnyValue) {
        writeKeyAnyValue(paramDataOutput, localKeyAnyValue);
      }
    }
    writeInt(paramDataOutput, paramLicenseManagerLicenseInfo.getTotal());
  }
  
  private LicenseManagerLicenseInfo readLicense(DataInput paramDataInput)
  {
    if (!readNonNull(paramDataInput)) {
      return null;
    }
    LicenseManagerLicenseInfo localLicenseManagerLicenseInfo;
    (localLicenseManagerLicenseInfo = new LicenseManagerLicenseInfo()).setLicenseKey(readString(paramDataInput, null));
    localLicenseManagerLicenseInfo.setEditionKey(readString(paramDataInput, null));
    localLicenseManagerLicenseInfo.setUsed(readNullableInt(paramDataInput, null));
    localLicenseManagerLicenseInfo.setCostUnit(readString(paramDataInput, null));
    // Labels and properties are reset to null first, so a zero count yields null rather than an
    // empty array.
    localLicenseManagerLicenseInfo.setLabels(null);
    int i = readCount(paramDataInput);
    if (i > 0)
    {
      KeyValue[] arrayOfKeyValue = new KeyValue[i];
      for (int j = 0; j < i; j++) {
        arrayOfKeyValue[j] = readKeyValue(paramDataInput);
      }
      localLicenseManagerLicenseInfo.setLabels(arrayOfKeyValue);
    }
    localLicenseManagerLicenseInfo.setName(readString(paramDataInput, null));
    localLicenseManagerLicenseInfo.setProperties(null);
    i = readCount(paramDataInput);
    if (i > 0)
    {
      KeyAnyValue[] arrayOfKeyAnyValue = new KeyAnyValue[i];
      for (int j = 0; j < i; j++) {
        arrayOfKeyAnyValue[j] = readKeyAnyValue(paramDataInput);
      }
      localLicenseManagerLicenseInfo.setProperties(arrayOfKeyAnyValue);
    }
    // A missing total defaults to 0.
    localLicenseManagerLicenseInfo.setTotal(readInt(paramDataInput, 0));
    return localLicenseManagerLicenseInfo;
  }
  
  private void writeKeyValue(DataOutput paramDataOutput, KeyValue paramKeyValue)
  {
    if (!writeNonNull(paramDataOutput, paramKeyValue)) {
      return;
    }
    // The value comes before the key on the stream, and readKeyValue reads them in that order.
    writeString(paramDataOutput, paramKeyValue.getValue());
    writeString(paramDataOutput, paramKeyValue.getKey());
  }
  
  private KeyValue readKeyValue(DataInput paramDataInput)
  {
    if (!readNonNull(paramDataInput)) {
      return null;
    }
    KeyValue localKeyValue = null;
    (localKeyValue = new KeyValue()).setValue(readString(paramDataInput, null));
    localKeyValue.setKey(readString(paramDataInput, null));
    return localKeyValue;
  }
  
  // The value is preceded by a type tag so that it can be rebuilt on read.
  private void writeKeyAnyValue(DataOutput paramDataOutput, KeyAnyValue paramKeyAnyValue)
  {
    if (!writeNonNull(paramDataOutput, paramKeyAnyValue)) {
      return;
    }
    Object localObject1;
    // Nested arrays recurse through this method, so they are written depth-first. Any value that
    // is not one of the three known types falls back to writeObject under the Base tag.
    if ((localObject1 = paramKeyAnyValue.getValue()) instanceof KeyValue)
    {
      writeEnum(paramDataOutput, LicenseDataType.KeyValue);
      writeKeyValue(paramDataOutput, (KeyValue)localObject1);
    }
    else if ((localObject1 instanceof LicenseManagerLicenseInfo))
    {
      writeEnum(paramDataOutput, LicenseDataType.License);
      writeLicense(paramDataOutput, (LicenseManagerLicenseInfo)localObject1);
    }
    else if ((localObject1 instanceof ArrayOfKeyAnyValue))
    {
      writeEnum(paramDataOutput, LicenseDataType.KeyValueArray);
      KeyAnyValue[] arrayOfKeyAnyValue;
      if ((arrayOfKeyAnyValue = ((ArrayOfKeyAnyValue)localObject1).getKeyAnyValue()) == null) {
        writeCount(paramDataOutput, 0);
      } else {
        writeCount(paramDataOutput, arrayOfKeyAnyValue.length);
        for (KeyAnyValue localKeyAnyValue1 : arrayOfKeyAnyValue) {
          writeKeyAnyValue(paramDataOutput, localKeyAnyValue1);
        }
      }
    }
    else
    {
      writeEnum(paramDataOutput, LicenseDataType.Base);
      writeObject(paramDataOutput, localObject1);
    }
    // The key follows the value, so readKeyAnyValue reads the value first.
    writeString(paramDataOutput, paramKeyAnyValue.getKey());
  }
  
  private KeyAnyValue readKeyAnyValue(DataInput paramDataInput)
  {
    if (!readNonNull(paramDataInput)) {
      return null;
    }
    KeyAnyValue localKeyAnyValue = new KeyAnyValue();
    Object localObject = null;
    LicenseDataType localLicenseDataType;
    // The tag is read as an index and mapped back with fromOrdinal. Every tag other than the three
    // named ones, Base included, is read with readObject.
    if ((localLicenseDataType = LicenseDataType.fromOrdinal(readIndex(paramDataInput))) == LicenseDataType.KeyValue)
    {
      localObject = readKeyValue(paramDataInput);
    }
    else if (localLicenseDataType == LicenseDataType.License)
    {
      localObject = readLicense(paramDataInput);
    }
    else if (localLicenseDataType == LicenseDataType.KeyValueArray)
    {
      int i = 0;
      // A zero count leaves the value null rather than an empty ArrayOfKeyAnyValue.
      if ((i = readCount(paramDataInput)) > 0)
      {
        KeyAnyValue[] arrayOfKeyAnyValue = new KeyAnyValue[i];
        for (int j = 0; j < i; j++) {
          arrayOfKeyAnyValue[j] = readKeyAnyValue(paramDataInput);
        }
        ArrayOfKeyAnyValue localArrayOfKeyAnyValue = new ArrayOfKeyAnyValue();
        localArrayOfKeyAnyValue.setKeyAnyValue(arrayOfKeyAnyValue);
        localObject = localArrayOfKeyAnyValue;
      }
    }
    else
    {
      localObject = readObject(paramDataInput, null);
    }
    localKeyAnyValue.setValue(localObject);
    localKeyAnyValue.setKey(readString(paramDataInput, null));
    return localKeyAnyValue;
  }
}
