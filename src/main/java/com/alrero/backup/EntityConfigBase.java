/*
 * Generic base that holds an inventory helper and the custom attribute values of a vSphere object,
 * and wraps the helper's serializer for subclasses. loadFields reads the string custom values of
 * getManagedObject into a sorted fieldDefs array. writeState stores them as a short count followed
 * by each record, and readState reads them back and also adds each one to specs. applyCustomFields
 * maps each stored field definition through the helper, ensures the definition exists and sets the
 * value on the entity, stopping when the helper reports a duplicate. The primitive writers write
 * to the stream directly and turn IOException into an unchecked throw.
 */
package com.alrero.backup;

import lombok.SneakyThrows;
import com.ixdaria.afc.util.LogUtil;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.CustomFieldStringValue;
import com.vmware.vim25.CustomFieldValue;
import com.vmware.vim25.mo.CustomFieldsManager;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public abstract class EntityConfigBase<T>
implements VmConstants, VimEnumValues
{
  /**
   * Every serialization helper and applyCustomFields go through this helper.
   */
  private VmInventoryHelper helper = null;
  
  /**
   * Null means nothing has been loaded or read; writeState then writes a count of 0.
   */
  private CustomAttribute[] fieldDefs = null;
  
  /**
   * readState appends each attribute it reads; loadFields does not add to this list.
   */
  protected ArrayList<SpecBase> specs = new ArrayList();
  
  protected EntityConfigBase(VmInventoryHelper paramVmInventoryHelper)
  {
    this.helper = paramVmInventoryHelper;
  }
  
  protected final ServiceInstance getServiceInstance()
  {
    return this.helper.getServiceInstance();
  }
  
  protected final VmInventoryHelper getHelper()
  {
    return this.helper;
  }
  
  public abstract ExtensibleManagedObject getManagedObject();
  
  /**
   * Rebuilds fieldDefs from the live object; any failure leaves fieldDefs null and is thrown on to
   * the caller.
   */
  public void loadFields()
  {
    // Cleared first, so a null managed object or a failed load leaves it null.
    this.fieldDefs = null;
    ExtensibleManagedObject localExtensibleManagedObject;
    if ((localExtensibleManagedObject = getManagedObject()) != null) {
      try
      {
        CustomFieldValue[] arrayOfCustomFieldValue = localExtensibleManagedObject.getValues();
        ArrayList localArrayList = new ArrayList();
        for (CustomFieldValue localCustomFieldValue : arrayOfCustomFieldValue) {
          if ((localCustomFieldValue instanceof CustomFieldStringValue)) {
            localArrayList.add(new CustomAttribute(this.helper, (CustomFieldStringValue)localCustomFieldValue));
          } else {
            // A value that is not a string value aborts the whole load and is thrown on to the
            // caller.
            throw new VmException("[ExtensibleManagedObjectConfig.serialize] Unexpected non CustomFieldStringValue. Class=" + localCustomFieldValue
              .getClass().getName());
          }
        }
        // 先按托管对象类型排序
        Collections.sort(localArrayList, new Comparator()
        {
          // Orders by the managed object type of each attribute's single field definition, null
          // types counting as empty; an attribute without exactly one definition returns 1, and
          // any exception returns 0.
          public final int compare(Object paramAnonymousObject1, Object paramAnonymousObject2)
          {
            try
            {
              CustomAttribute localCustomAttribute1 = null;
              CustomAttribute localCustomAttribute2 = null;
              if (((paramAnonymousObject1 instanceof CustomAttribute)) && ((paramAnonymousObject2 instanceof CustomAttribute))) {
                localCustomAttribute1 = (CustomAttribute)paramAnonymousObject1;
                localCustomAttribute2 = (CustomAttribute)paramAnonymousObject2;
              } else {
                return 0;
              }
              CustomFieldDef[] arrayOfCustomFieldDef1 = localCustomAttribute1.getFieldDefs();
              CustomFieldDef[] arrayOfCustomFieldDef2 = localCustomAttribute2.getFieldDefs();
              if ((arrayOfCustomFieldDef1 == null) || (arrayOfCustomFieldDef1.length != 1)) {
                return 1;
              }
              if ((arrayOfCustomFieldDef2 == null) || (arrayOfCustomFieldDef2.length != 1)) {
                return 1;
              }
              String str1 = arrayOfCustomFieldDef1[0].getManagedObjectType();
              String str2 = arrayOfCustomFieldDef2[0].getManagedObjectType();
              if (str1 == null) {
                str1 = "";
              }
              if (str2 == null) {
                str2 = "";
              }
              return str1.compareTo(str2);
            }
            catch (Exception localException) {}
            return 0;
          }
        });
        // 再按字段名称排序
        Collections.sort(localArrayList, new Comparator()
        {
          // Collections.sort is stable, so this second pass orders by field name and keeps the
          // type order among equal names: (VM,"b"), (Host,"b"), (Host,"a") become (Host,"b"),
          // (Host,"a"), (VM,"b") after the first pass and (Host,"a"), (Host,"b"), (VM,"b") after
          // this one.
          public final int compare(Object paramAnonymousObject1, Object paramAnonymousObject2)
          {
            try
            {
              CustomAttribute localCustomAttribute1 = null;
              CustomAttribute localCustomAttribute2 = null;
              if (((paramAnonymousObject1 instanceof CustomAttribute)) && ((paramAnonymousObject2 instanceof CustomAttribute))) {
                localCustomAttribute1 = (CustomAttribute)paramAnonymousObject1;
                localCustomAttribute2 = (CustomAttribute)paramAnonymousObject2;
              } else {
                return 0;
              }
              CustomFieldDef[] arrayOfCustomFieldDef1 = localCustomAttribute1.getFieldDefs();
              CustomFieldDef[] arrayOfCustomFieldDef2 = localCustomAttribute2.getFieldDefs();
              if ((arrayOfCustomFieldDef1 == null) || (arrayOfCustomFieldDef1.length != 1)) {
                return 1;
              }
              if ((arrayOfCustomFieldDef2 == null) || (arrayOfCustomFieldDef2.length != 1)) {
                return 1;
              }
              String str1 = arrayOfCustomFieldDef1[0].getName();
              String str2 = arrayOfCustomFieldDef2[0].getName();
              if (str1 == null) {
                str1 = "";
              }
              if (str2 == null) {
                str2 = "";
              }
              return str1.compareTo(str2);
            }
            catch (Exception localException) {}
            return 0;
          }
        });
        // Assigned only after both sorts succeed, so a partial result never becomes visible.
        this.fieldDefs = ((CustomAttribute[])localArrayList.toArray(new CustomAttribute[localArrayList.size()]));
        return;
      }
      catch (Exception localException)
      {
        // Checked and unchecked exceptions leave unchanged, without being wrapped.
        throw rethrowUnchecked(localException);
      }
    }
  }
  
  public void writeState(DataOutput paramDataOutput)
  {
    // With nothing loaded a 0 count is written, which readState reads back without touching
    // fieldDefs.
    if (this.fieldDefs == null)
    {
      writeShort(paramDataOutput, 0);
    }
    else
    {
      // The count is written as 16 bits, so it must fit a short for readState to read it back.
      writeShort(paramDataOutput, this.fieldDefs.length);
      CustomAttribute[] arrayOfCustomAttribute;
      int i = (arrayOfCustomAttribute = this.fieldDefs).length;
      for (int j = 0; j < i; j++)
      {
        CustomAttribute localCustomAttribute;
        (localCustomAttribute = arrayOfCustomAttribute[j]).writeTo(paramDataOutput);
      }
    }
  }
  
  public void readState(DataInput paramDataInput)
  {
    short s;
    // A count of zero or less leaves fieldDefs as it was; each attribute read is also appended to
    // specs, so repeated reads add to specs each time.
    if ((s = readShortQuiet(paramDataInput)) > 0)
    {
      this.fieldDefs = new CustomAttribute[s];
      for (int i = 0; i < s; i++)
      {
        this.fieldDefs[i] = new CustomAttribute(this.helper, null);
        this.fieldDefs[i].readState(paramDataInput);
        this.specs.add(this.fieldDefs[i]);
      }
    }
  }
  
  // 将已读取的自定义字段写回实体；发现重复时中止并返回 false
  @SneakyThrows
  public final boolean applyCustomFields()
  {
    // With nothing loaded there is nothing to apply, which counts as success.
    if (this.fieldDefs == null) {
      return true;
    }
    ExtensibleManagedObject localExtensibleManagedObject;
    // Only a ManagedEntity can receive values; a null or other object returns true unchanged.
    if (((localExtensibleManagedObject = getManagedObject()) == null) || (!(localExtensibleManagedObject instanceof ManagedEntity))) {
      return true;
    }
    ManagedEntity localManagedEntity = (ManagedEntity)localExtensibleManagedObject;
    CustomFieldsManager localCustomFieldsManager;
    if (((localCustomFieldsManager = this.helper.getServiceInstance().getCustomFieldsManager()) != null) && 
      (this.fieldDefs != null) && (this.fieldDefs.length > 0))
    {
      CustomAttribute[] arrayOfCustomAttribute;
      int i = (arrayOfCustomAttribute = this.fieldDefs).length;
      for (int j = 0; j < i; j++)
      {
        CustomAttribute localCustomAttribute;
        // checksum() yields the string value to write for this attribute.
        CustomFieldStringValue localCustomFieldStringValue = (localCustomAttribute = arrayOfCustomAttribute[j]).checksum();
        CustomFieldDef[] arrayOfCustomFieldDef;
        // Attributes without exactly one field definition are skipped.
        if (((arrayOfCustomFieldDef = localCustomAttribute.getFieldDefs()) != null) && (arrayOfCustomFieldDef.length == 1))
        {
          CustomFieldDef localCustomFieldDef1 = this.helper.mapField(arrayOfCustomFieldDef[0]);
          CustomFieldDef localCustomFieldDef2 = CustomAttribute.addFieldDef(this.helper, localCustomFieldsManager, localCustomFieldDef1);
          // Checked right after the definition is added; the abort is logged under a key combining
          // the formatted type title and field name, and values set for earlier attributes stay
          // set.
          if (this.helper.isDuplicateFound())
          {
            this.helper.log("abort", VmInventoryHelper.combineKey(CustomAttribute.formatTitle(localCustomFieldDef1.getManagedObjectType()), localCustomFieldDef1.getName()), localCustomFieldDef1.getName(), null);
            return false;
          }
          if (localCustomFieldDef2 != null)
          {
            // The value takes the key of the target definition before it is written to the entity.
            localCustomFieldStringValue.setKey(localCustomFieldDef2.getKey());
            localCustomFieldsManager.setField(localManagedEntity, localCustomFieldStringValue.getKey(), localCustomFieldStringValue.getValue());
            this.helper.logDebug("set CustomFields : " + localCustomFieldStringValue.getValue());
          }
        }
      }
    }
    return true;
  }
  
  public static String getRestoredSuffix()
  {
    // Gives " (restored at " + current time in yyyy-MM-dd HH:mm:ss + ")".
    return " (restored at " + LogUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss") + ")";
  }
  
  protected final void writeBoolean(DataOutput paramDataOutput, boolean paramBoolean)
  {
    this.helper.getSerializer();
    try
    {
      // An IOException from the stream leaves as unchecked through rethrowUnchecked.
      paramDataOutput.writeBoolean(paramBoolean);
    }
    catch (IOException localIOException)
    {
      throw rethrowUnchecked(localIOException);
    }
  }
  
  protected final boolean readBoolean(DataInput paramDataInput, boolean paramBoolean)
  {
    return this.helper.getSerializer().readBoolean(paramDataInput);
  }
  
  protected final void writeInt(DataOutput paramDataOutput, int paramInt)
  {
    this.helper.getSerializer();
    try
    {
      paramDataOutput.writeInt(paramInt);
    }
    catch (IOException localIOException)
    {
      throw rethrowUnchecked(localIOException);
    }
  }
  
  protected final int readInt(DataInput paramDataInput, int paramInt)
  {
    return this.helper.getSerializer().readInt(paramDataInput);
  }
  
  protected final void writeNullableInteger(DataOutput paramDataOutput, Integer paramInteger)
  {
    this.helper.getSerializer().writeNullableInteger(paramDataOutput, paramInteger);
  }
  
  protected final Integer readNullableInteger(DataInput paramDataInput, Integer paramInteger)
  {
    return this.helper.getSerializer().readNullableInteger(paramDataInput);
  }
  
  protected final void writeNullableString(DataOutput paramDataOutput, String paramString)
  {
    this.helper.getSerializer().writeNullableString(paramDataOutput, paramString);
  }
  
  protected final String readNullableString(DataInput paramDataInput, String paramString)
  {
    return this.helper.getSerializer().readNullableString(paramDataInput);
  }
  
  protected final void writeValue(DataOutput paramDataOutput, Object paramObject)
  {
    this.helper.getSerializer().writeValue2(paramDataOutput, paramObject);
  }
  
  protected final Object readValue(DataInput paramDataInput, Object paramObject)
  {
    return this.helper.getSerializer().readValue2(paramDataInput);
  }
  
  /**
   * DataOutput.writeShort writes only the low 16 bits of the int.
   */
  protected final void writeShort(DataOutput paramDataOutput, int paramInt)
  {
    this.helper.getSerializer();
    try
    {
      paramDataOutput.writeShort(paramInt);
    }
    catch (IOException localIOException)
    {
      throw rethrowUnchecked(localIOException);
    }
  }
  
  protected final short readShortQuiet(DataInput paramDataInput)
  {
    return this.helper.getSerializer().readShortQuiet(paramDataInput);
  }
  
  protected final boolean writePresence(DataOutput paramDataOutput, Object paramObject)
  {
    return this.helper.getSerializer().writePresence(paramDataOutput, paramObject);
  }
  
  protected final boolean readPresence(DataInput paramDataInput)
  {
    return this.helper.getSerializer().readPresence(paramDataInput);
  }
  
  protected final void writeEnum(DataOutput paramDataOutput, Enum<?> paramEnum)
  {
    this.helper.getSerializer().writeEnum(paramDataOutput, paramEnum);
  }
  
  protected final short readEnumOrdinal(DataInput paramDataInput)
  {
    return this.helper.getSerializer().readEnumOrdinal(paramDataInput);
  }
  
  // 将受检异常原样抛出，调用方无需声明
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable paramThrowable) throws T
  {
    // The cast is erased at runtime, so the throwable leaves unchanged while the compiler treats
    // it as unchecked.
    throw (T)paramThrowable;
  }
}
