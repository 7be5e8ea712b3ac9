/*
 * Keeps a reference to one inventory entity that can be written to a stream as paths and later
 * resolved against a possibly different inventory. A live entity is stored through setEntity,
 * which caches its inventory path and, for virtual machines, its datastore file path and
 * datacenter path. writeTo saves those paths. readFrom reads them back, applies the helper's
 * replacements, and looks the entity up by inventory path or, for virtual machines, by datastore
 * path inside the datacenter. isValid retries that lookup and can rebuild a missing folder branch
 * from the root.
 */
package com.alrero.backup;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class InventoryLink
  extends SpecBase
  implements VimEnumValues
{
  private ManagedEntity entity;
  /**
   * Stays null for links built from a live entity. readFrom sets it to an empty reference, which
   * bindEntity later fills with the found entity's value and type. Its presence is what makes
   * isValid re-resolve the link.
   */
  private ManagedObjectReference reference;
  private String inventoryPath;
  /**
   * True only for plain folders; a StoragePod is a Folder subclass but is excluded.
   */
  private boolean isFolder;
  private boolean isVirtualMachine;
  /**
   * A virtual machine's configuration file path and its datacenter's path are kept so that it can
   * be found by datastore path rather than by its inventory location.
   */
  private String vmPathName;
  private String datacenterPath;
  private boolean isDatastore;
  /**
   * Set when readFrom finds no entity and cleared again by bindEntity.
   */
  private boolean isMissing;
  
  public InventoryLink(VmInventoryHelper paramVmInventoryHelper, ManagedEntity paramManagedEntity)
  {
    super(paramVmInventoryHelper);
    isFolder = false;
    isVirtualMachine = false;
    isDatastore = false;
    isMissing = false;
    
    setEntity(paramManagedEntity);
  }
  
  public InventoryLink(VmInventoryHelper paramVmInventoryHelper, ManagedObjectReference paramManagedObjectReference)
  {
    super(paramVmInventoryHelper);
    isFolder = false;
    isVirtualMachine = false;
    isDatastore = false;
    isMissing = false;
    // With a null reference no entity is set, so all flags stay false and the path stays null.
    if (paramManagedObjectReference != null) {
      setEntity(MorUtil.createExactManagedEntity(getService().getServerConnection(), paramManagedObjectReference));
    }
  }
  
  public final void setEntity(ManagedEntity paramManagedEntity)
  {
    entity = paramManagedEntity;
    isFolder = ((paramManagedEntity instanceof Folder)) && (!(paramManagedEntity instanceof StoragePod));
    isVirtualMachine = (paramManagedEntity instanceof VirtualMachine);
    isDatastore = (paramManagedEntity instanceof Datastore);
    // A null entity resets the type flags but keeps the previously cached paths, so getId still
    // names the link.
    if (paramManagedEntity != null)
    {
      inventoryPath = getContext().getInventoryPath(paramManagedEntity, false);
      if (isVirtualMachine)
      {
        vmPathName = ((VirtualMachine)paramManagedEntity).getConfig().getFiles().getVmPathName();
        Datacenter localDatacenter = getContext().getDatacenter(paramManagedEntity);
        datacenterPath = getContext().getInventoryPath(localDatacenter, false);
      }
    }
  }
  
  public final ManagedEntity getEntity()
  {
    return this.entity;
  }
  
  /**
   * The linked entity, as resolved so far; null while it is missing.
   */
  public final ManagedEntity checksum()
  {
    return getEntity();
  }
  
  /**
   * The inventory path that names the link, used when the entity cannot be found.
   */
  public final String getId()
  {
    return this.inventoryPath;
  }
  
  /**
   * Prefers the stored reference, which exists only after readFrom; otherwise falls back to the
   * live entity's own reference, or null when there is none.
   */
  public final ManagedObjectReference getReference()
  {
    if (this.reference == null)
    {
      if (this.entity != null) {
        return this.entity.getMOR();
      }
      return null;
    }
    return this.reference;
  }
  
  public final boolean isMissing()
  {
    return this.isMissing;
  }
  
  // Re-resolves a link read from a stream against the current inventory.
  @Override
  public final boolean isValid()
  {
    // Links built from a live entity have no stored reference and go straight to the base check.
    if (this.reference != null) {
      if (this.isVirtualMachine)
      {
        // Replacements are applied to each stored path before the lookup, and the fields are
        // overwritten with the replaced paths only after the lookup succeeds.
        String str1 = getContext().applyReplacements(this.inventoryPath);
        String str2 = getContext().applyReplacements(getContext().decodePath(this.vmPathName));
        String str3 = getContext().applyReplacements(this.datacenterPath);
        Object localObject1 = findEntity(str3);
        Object localObject2 = null;
        // Any lookup failure, including a datacenter path that names something other than a
        // Datacenter, is swallowed and treated as not found.
        try
        {
          localObject2 = getService().getSearchIndex().findByDatastorePath((Datacenter)localObject1, str2);
        }
        catch (Exception localException) {}
        if (localObject2 == null)
        {
          getContext().log("instanceFault", this.inventoryPath, null, null);
          return false;
        }
        this.inventoryPath = str1;
        this.vmPathName = str2;
        this.datacenterPath = str3;
        bindEntity((ManagedEntity)localObject2);
        log("~~~MOR Repaired Link \"" + this.inventoryPath + "\"");
      }
      else
      {
        String str4 = getContext().applyReplacements(this.inventoryPath);
        ManagedEntity localManagedEntity;
        if ((localManagedEntity = findEntity(str4)) == null)
        {
          // Only a folder that readFrom marked missing is rebuilt; any other unresolved link is
          // logged and fails validation.
          if ((this.isFolder) && (this.isMissing)) {
            return recoverFolder();
          }
          getContext().log("instanceFault", this.inventoryPath, null, null);
          return false;
        }
        this.inventoryPath = str4;
        bindEntity(localManagedEntity);
        log("~~~MOR Repaired Link \"" + this.inventoryPath + "\"");
      }
    }
    return super.isValid();
  }
  
  /**
   * Returns true at once when the link is not missing. Otherwise the path is split on "/" and
   * created from the root: for "A/B/C" where only A exists, B is created under A and C under B,
   * and the deepest new folder is bound to this link.
   */
  public final boolean recoverFolder()
  {
    if (this.isMissing)
    {
      Folder localFolder = null;
      if ((localFolder = createFolderPath(this.inventoryPath.split("/"))) == null) {
        return false;
      }
      bindEntity(localFolder);
      log("~~~MOR Folder Recovered Link \"" + this.inventoryPath + "\"");
    }
    return true;
  }
  
  /**
   * Appends the argument to the link's path and ensures a trailing slash on any non-empty result;
   * for example, path "dc/vm" with "" gives "dc/vm/", and a null or empty path with "" gives "".
   */
  public final String resolvePath(String paramString)
  {
    String str = paramString;
    if ((this.inventoryPath != null) && (!this.inventoryPath.equals(""))) {
      str = this.inventoryPath + str;
    }
    if ((!"".equals(str)) && (!str.endsWith("/"))) {
      str = str + "/";
    }
    return str;
  }
  
  public final String getPath()
  {
    return this.inventoryPath;
  }
  
  @Override
  public final void writeTo(DataOutput paramDataOutput)
  {
    // The rest of the record is written only when writeNonNull reports an entity. readFrom stops
    // at the same point through readNonNull, so the two layouts must stay in step field by field.
    if (!writeNonNull(paramDataOutput, this.entity)) {
      return;
    }
    writeBoolean(paramDataOutput, this.isDatastore);
    if (this.isDatastore)
    {
      // A datastore's path is rebuilt from the live entity rather than the cached field, and its
      // name is written as a separate string converted with fromStoredName; readFrom joins the two
      // after converting the name back with toStoredName.
      writeString(paramDataOutput, getContext().getInventoryPath(this.entity, true) + "/");
      VmInventoryHelper localVmInventoryHelper = getContext();
      String str = VmInventoryHelper.getEntityName(this.entity);
      writeString(paramDataOutput, localVmInventoryHelper.fromStoredName(str));
    }
    else
    {
      writeString(paramDataOutput, this.inventoryPath);
    }
    writeBoolean(paramDataOutput, this.isFolder);
    writeBoolean(paramDataOutput, this.isVirtualMachine);
    if (this.isVirtualMachine)
    {
      // The file path is encoded here and decoded again in readFrom and isValid.
      writeString(paramDataOutput, getContext().encodePath(this.vmPathName));
      writeString(paramDataOutput, this.datacenterPath);
    }
  }
  
  public final void readFrom(DataInput paramDataInput)
  {
    if (!readNonNull(paramDataInput)) {
      return;
    }
    // The placeholder reference marks the link as read from a stream, which isValid relies on to
    // re-resolve it.
    if (this.reference == null) {
      this.reference = new ManagedObjectReference();
    }
    this.isDatastore = readBoolean(paramDataInput, false);
    if (this.isDatastore)
    {
      this.inventoryPath = readString(paramDataInput, null);
      this.inventoryPath += getContext().toStoredName(readString(paramDataInput, null));
      this.inventoryPath = getContext().applyReplacements(this.inventoryPath);
    }
    else
    {
      this.inventoryPath = getContext().applyReplacements(readString(paramDataInput, null));
    }
    this.isFolder = readBoolean(paramDataInput, false);
    this.isVirtualMachine = readBoolean(paramDataInput, false);
    if (this.isVirtualMachine)
    {
      this.vmPathName = getContext().applyReplacements(getContext().decodePath(readString(paramDataInput, null)));
      this.datacenterPath = getContext().applyReplacements(readString(paramDataInput, null));
      ManagedEntity localManagedEntity = findEntity(this.datacenterPath);
      try
      {
        // A failed lookup, or a datacenter path that does not name a Datacenter, leaves the entity
        // null.
        this.entity = getService().getSearchIndex().findByDatastorePath((Datacenter)localManagedEntity, this.vmPathName);
      }
      catch (Exception localException)
      {
        this.entity = null;
      }
    }
    else
    {
      this.entity = findEntity(this.inventoryPath);
    }
    // Nothing found still leaves a usable link: isMissing is set, the path is kept for logging and
    // for recoverFolder, and the reference stays empty.
    if (this.entity == null)
    {
      this.isMissing = true;
      log("~~~MOR Missing Link \"" + this.inventoryPath + "\"");
      return;
    }
    // Refreshes the cached fields from the found entity and copies its reference into the
    // placeholder.
    bindEntity(this.entity);
  }
  
  /**
   * Returns null for a null path and for any lookup exception, so callers only need a null check.
   */
  private ManagedEntity findEntity(String paramString)
  {
    if (paramString == null) {
      return null;
    }
    Object localObject;
    try
    {
      localObject = getService().getSearchIndex().findByInventoryPath(paramString);
    }
    catch (Exception localException)
    {
      localObject = null;
    }
    return (ManagedEntity)localObject;
  }
  
  /**
   * Needs a non-null entity, because its reference is read directly.
   */
  private void bindEntity(ManagedEntity paramManagedEntity)
  {
    setEntity(paramManagedEntity);
    if (this.reference != null)
    {
      this.reference.setVal(paramManagedEntity.getMOR().getVal());
      this.reference.setType(paramManagedEntity.getMOR().getType());
    }
    this.isMissing = false;
  }
  
  // Creates the remaining path segments below the given folder; on failure the partly created branch is destroyed.
  private Folder createFolders(Folder paramFolder, String[] paramArrayOfString, int paramInt)
  {
    Object localObject1 = null;
    ArrayList localArrayList = new ArrayList();
    if ((paramFolder != null) && (paramArrayOfString != null) && (paramArrayOfString.length > 0))
    {
      boolean bool = false;
      Folder localFolder = null;
      localObject1 = paramFolder;
      for (int i = paramInt; i < paramArrayOfString.length; i++) {
        try
        {
          // Each new folder becomes the parent for the next segment. The first one is remembered
          // because destroying it removes everything created below it.
          localObject1 = ((Folder)localObject1).createFolder(paramArrayOfString[i]);
          localArrayList.add(localObject1);
          if (localFolder == null) {
            localFolder = (Folder)localObject1;
          }
        }
        catch (Exception localException2)
        {
          bool = true;
          getContext().logError(localException2, "fault", paramArrayOfString[i], paramArrayOfString[i], new String[] { "createFolder", getClass().getName() });
          
          break;
        }
      }
      // On failure the result becomes null and the collected list is emptied, so nothing is
      // registered; errors while destroying the branch are ignored.
      if (bool)
      {
        localObject1 = null;
        localArrayList.clear();
        try
        {
          if (localFolder != null)
          {
            VmInventoryHelper.waitForTask(localFolder.destroy_Task());
          }
        }
        catch (Exception localException3) {}
      }
    }
    // On success each created folder is passed to addEntity and logged as created, and the deepest
    // one is returned.
    if (localObject1 != null) {
      for (ManagedEntity localManagedEntity : (ArrayList<ManagedEntity>)localArrayList)
      {
        getContext().addEntity(localManagedEntity);
        VmInventoryHelper localVmInventoryHelper = getContext();
        String str1 = getContext().getInventoryPathOf(localManagedEntity);
        String str2 = VmInventoryHelper.getEntityName(localManagedEntity);
        localVmInventoryHelper.log("create", str1, str2, null);
      }
    }
    return (Folder)localObject1;
  }
  
  /**
   * Walks down from the root folder, descending into one existing child per segment. At the first
   * missing segment it creates the rest if the current entity is a Folder; otherwise it logs a
   * fault and returns null. Any unexpected exception also yields null.
   */
  private Folder createFolderPath(String[] paramArrayOfString)
  {
    Object localObject1 = null;
    try
    {
      ManagedEntity localManagedEntity1 = getService().getRootFolder();
      int i = 0;
      while ((paramArrayOfString != null) && (i < paramArrayOfString.length))
      {
        Object localObject2;
        try
        {
          localObject2 = getService().getSearchIndex().findChild(localManagedEntity1, paramArrayOfString[i]);
        }
        catch (Exception localException2)
        {
          localObject2 = null;
        }
        if (localObject2 != null)
        {
          localManagedEntity1 = (ManagedEntity)localObject2;
          i++;
        }
        else
        {
          if ((localManagedEntity1 instanceof Folder)) {
            return createFolders((Folder)localManagedEntity1, paramArrayOfString, i);
          }
          getContext().log("fault", paramArrayOfString[i], paramArrayOfString[i], new String[] { "createFolderFromRoot" });
          return (Folder)localObject1;
        }
      }
    }
    catch (Exception localException1) {}
    return (Folder)localObject1;
  }
}
