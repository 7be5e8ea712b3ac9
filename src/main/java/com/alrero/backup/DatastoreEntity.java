package com.alrero.backup;

import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Task;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

/**
 * Configuration item for a datastore; like a network it is never created on restore, so it is
 * never editable or supported, but it is required and counts as synced.
 */
public final class DatastoreEntity
  extends ManagedEntityConfig
{
  private static final VmwareObjectType objectType = VmwareObjectType.Datastore;
  private InventoryLink link = null;
  private Datastore datastore = null;
  
  private DatastoreEntity(VmInventoryHelper paramVmInventoryHelper, Datastore paramDatastore, VMHostInfo paramVMHostInfo)
  {
    // Placeholder header values; the real state comes from initialize with the live datastore.
    this(paramVmInventoryHelper, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);
    this.datastore = paramDatastore;
    initialize(paramVMHostInfo);
  }
  
  DatastoreEntity(VmInventoryHelper paramVmInventoryHelper, short paramShort, int paramInt1, int paramInt2, String paramString, byte[] paramArrayOfByte)
  {
    super(paramVmInventoryHelper, paramShort, paramInt1, paramInt2, paramString, paramArrayOfByte);
  }
  
  public static DatastoreEntity create(VmInventoryHelper paramVmInventoryHelper, Datastore paramDatastore, VMHostInfo paramVMHostInfo)
  {
    if ((paramVmInventoryHelper == null) || (paramDatastore == null)) {
      return null;
    }
    return new DatastoreEntity(paramVmInventoryHelper, paramDatastore, paramVMHostInfo);
  }
  
  @Override
  public final VmwareObjectType getEntityType()
  {
    return objectType;
  }
  
  @Override
  public final String getParentName()
  {
    InventoryType localInventoryType = InventoryType.Datastore;
    return localInventoryType.toString();
  }
  
  @Override
  public final String getSearchPath()
  {
    return "Datastore";
  }
  
  @Override
  public final ManagedEntity filterEntity(ManagedEntity paramManagedEntity)
  {
    if ((paramManagedEntity == null) || (!(paramManagedEntity instanceof Datastore))) {
      return null;
    }
    return super.filterEntity(paramManagedEntity);
  }
  
  @Override
  public final ManagedEntity findEntity()
  {
    // The datastore is looked up by name under the entity of the link, which applyConfig sets to the
    // datacenter.
    return findChild2(this.link.getEntity(), getDisplayName());
  }
  
  @Override
  protected final ArrayList<ManagedEntityConfig> getChildren(boolean paramBoolean)
  {
    return null;
  }
  
  @Override
  public final boolean isSupported()
  {
    return false;
  }
  
  @Override
  public final boolean isSynced()
  {
    return true;
  }
  
  @Override
  public final boolean matchesEntity(ManagedEntity paramManagedEntity)
  {
    boolean bool = false;
    if ((paramManagedEntity instanceof Datastore)) {
      try
      {
        // A candidate matches when an item built from it with this item's stored host info has the
        // same checksum.
        VMHostInfo localVMHostInfo = VMHostInfo.create();
        storeTo(localVMHostInfo);
        DatastoreEntity localEntity;
        if ((localEntity = create(getHelper(), (Datastore)paramManagedEntity, localVMHostInfo)) != null) {
          bool = equals(localEntity);
        }
      }
      catch (Exception localException)
      {
        bool = false;
      }
    }
    return bool;
  }
  
  private boolean moveIntoFolder(Datastore paramDatastore, boolean paramBoolean1, boolean paramBoolean2)
  {
    if (paramDatastore == null) {
      return false;
    }
    this.datastore = paramDatastore;
    try
    {
      ManagedEntity localManagedEntity;
      if ((paramBoolean1) && ((localManagedEntity = getReferenceEntity()) != null) && ((localManagedEntity instanceof Folder)))
      {
        Task localTask = ((Folder)localManagedEntity).moveIntoFolder_Task(new ManagedEntity[] { this.datastore });
        if (!VmInventoryHelper.waitForTask(localTask))
        {
          // Only a failed move returns false; an exception is logged and still returns true.
          logConfigError(localTask.getTaskInfo().error.fault, "");
          return false;
        }
      }
      if (paramBoolean2) {
        super.isUpToDate();
      }
    }
    catch (Exception localException)
    {
      logConfigError(localException, "");
    }
    return true;
  }
  
  @Override
  public final boolean isRequired()
  {
    return true;
  }
  
  @Override
  public final void applyConfig()
  {
    super.applyConfig();
    // The link points at the datacenter of the datastore; writeTo depends on it being set here or in
    // readConfig.
    this.link = new InventoryLink(getHelper(), getHelper().getDatacenter(this.datastore));
  }
  
  @Override
  public final void writeTo(DataOutput paramDataOutput)
  {
    super.writeTo(paramDataOutput);
    this.link.writeTo(paramDataOutput);
  }
  
  @Override
  public final void readConfig(DataInput paramDataInput)
  {
    super.readConfig(paramDataInput);
    // The link is read right after the base config, in the order writeTo wrote it, and registered
    // in links for later validation.
    this.link = new InventoryLink(getHelper(), (ManagedEntity)null);
    this.link.readFrom(paramDataInput);
    this.specs.add(this.link);
  }
  
  @Override
  public final boolean isEditable()
  {
    return false;
  }
  
  @Override
  public final boolean equals(Object paramObject)
  {
    if (paramObject == null) {
      return false;
    }
    if (!(paramObject instanceof DatastoreEntity)) {
      return false;
    }
    DatastoreEntity localEntity = (DatastoreEntity)paramObject;
    // Equality depends only on the checksum, so two items with the same checksum are equal even
    // when their names differ.
    if (getChecksum() == localEntity.getChecksum()) {
      return true;
    }
    return false;
  }
  
  @Override
  public final boolean applyEntity(ManagedEntity paramManagedEntity, boolean paramBoolean1, boolean paramBoolean2)
  {
    return moveIntoFolder((Datastore)paramManagedEntity, paramBoolean1, paramBoolean2);
  }
  
  @Override
  public final ManagedEntity getEntity2()
  {
    return this.datastore;
  }
  
  @Override
  public final ExtensibleManagedObject getManagedObject()
  {
    return this.datastore;
  }
}
