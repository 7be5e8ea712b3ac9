/*
 * Abstract base for the saved configuration of one vSphere inventory entity: it captures that
 * entity from a live server, turns it into a self-describing byte record, rebuilds it from that
 * record and pushes it back. Capture runs initialize, then applyConfig and loadReference, and
 * buildData later calls writeTo and writeConfig to produce the record. fromString and readEntity
 * pick the concrete subclass from the header's type index and hand it the payload through
 * readConfig. Restoring goes through isUpToDate and applyState, which reuse the alarm and
 * permission specs filled in by either writeConfig or readConfig. Child configs come from
 * getChildren and get slash-joined paths in listChildren and getFileEntries.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.vmware.vim25.AlarmInfo;
import com.vmware.vim25.AlarmSpec;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.Permission;
import com.vmware.vim25.mo.Alarm;
import com.vmware.vim25.mo.AlarmManager;
import com.vmware.vim25.mo.AuthorizationManager;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;

public abstract class ManagedEntityConfig<T extends ManagedEntity>
  extends EntityConfigBase<T>
  implements VmConstants
{
  protected static final byte[] EMPTY_BYTES = new byte[0];
  /**
   * Shared 128-byte placeholder written at the front of every record before the real header fields
   * are patched into the copy; nothing in this class writes to it after the static block.
   */
  private static byte[] header = new byte[128];
  /**
   * Format version stored in the first header field; initialize sets it to 1 for enabled entities,
   * and otherwise it keeps the constructor value.
   */
  private short version = 0;
  private int checksum;
  /**
   * Payload length without the 128 header bytes, recomputed whenever buildData runs.
   */
  private int dataLength = 0;
  private String name = null;
  private String alias = null;
  protected String entityId = null;
  protected String path = null;
  protected String resolvedPath = null;
  /**
   * Cached full record. Once it is non-empty buildData returns at once, so a record read by
   * readEntity is served unchanged.
   */
  private byte[] data = null;
  private boolean alarmActionsEnabled = false;
  private PermissionSpec[] permissions = null;
  private AlarmSpecConfig[] alarms = null;
  /**
   * Link to the parent entity, set by loadReference on capture or by readConfig on load;
   * getReferenceName and getReferenceEntity resolve through it and return null without it.
   */
  protected InventoryLink entityRef = null;
  /**
   * True only after initialize finished applyConfig without an exception; buildData writes the
   * payload only when it is set.
   */
  protected boolean ready = false;
  /**
   * Include and exclude filters copied from the VMHostInfo in initialize when it is consistent;
   * buildFilter uses them and storeTo writes them back.
   */
  protected ArrayList<String> includeFilters = null;
  protected ArrayList<String> excludeFilters = null;
  
  public abstract VmwareObjectType getEntityType();
  
  public abstract String getParentName();
  
  public abstract String getSearchPath();
  
  public abstract T getEntity2();
  
  public abstract boolean matchesEntity(ManagedEntity entity);
  
  /**
   * checkVm is passed through from listChildren and collectEntries, while hasNoChildren always
   * asks with false.
   */
  protected abstract ArrayList<ManagedEntityConfig> getChildren(boolean checkVm);
  
  public abstract boolean isSynced();
  
  public abstract boolean applyEntity(T entity, boolean overwrite, boolean recursive);
  
  public abstract boolean isRequired();
  
  /**
   * readEntity calls this with the decoded header values and the full record, so getData and
   * getChecksum then return those bytes as stored.
   */
  protected ManagedEntityConfig(VmInventoryHelper helper, short version, int checksum, int dataLength, String name, byte[] data)
  {
    super(helper);
    this.version = version;
    this.checksum = checksum;
    this.dataLength = dataLength;
    this.name = name;
    this.data = data;
  }
  
  /**
   * Builds the record first if needed, so the value is the CRC32 of a zeroed header followed by
   * the payload.
   */
  public final int getChecksum()
  {
    buildData();
    return this.checksum;
  }
  
  public final byte[] getData()
  {
    buildData();
    return this.data;
  }
  
  // Serializes the config as a 128-byte header (version, type, length, CRC32, name) followed by the payload
  private void buildData()
  {
    // An empty array counts as not built, so the record is rebuilt until it holds at least the
    // header.
    if ((this.data != null) && (this.data.length != 0)) {
      return;
    }
    try
    {
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream(4096);
      try
      {
        CheckedOutputStream checkedStream = new CheckedOutputStream(byteStream, new CRC32());
        try
        {
          DataOutputStream dataStream = new DataOutputStream(checkedStream);
          try
          {
            // Because the zero header goes through the checksum stream, the CRC covers 128 zero
            // bytes plus the payload, not the header fields patched in later.
            dataStream.write(header);
            try
            {
              // When ready is false only the header is written, giving a dataLength of 0.
              if (this.ready) {
                writeTo(dataStream);
              }
            }
            catch (Exception e)
            {
              // A failure in writeTo is logged, but the record is still finished with whatever
              // bytes were written before the failure.
              logFault(e, "getInstance", null);
              if (e.getCause() != null) {
                e.getCause().printStackTrace();
              }
            }
          }
          finally
          {
            // Closing the data stream flushes it before the checksum is read below; the streams
            // close innermost first.
            dataStream.close();
          }
        }
        finally
        {
          checkedStream.close();
        }
        // CRC32 returns an unsigned 32-bit value in a long; the cast keeps the low 32 bits, so
        // values of 2^31 and above become negative ints.
        this.checksum = ((int)checkedStream.getChecksum().getValue());
      }
      finally
      {
        byteStream.close();
      }
      // toByteArray still works after close, because closing a ByteArrayOutputStream has no
      // effect.
      this.data = byteStream.toByteArray();
      // For example, a 300-byte payload gives a 428-byte record and a dataLength of 300.
      this.dataLength = (this.data.length - 128);
      
      int offset = 0;
      // Header layout: short version at 0, short type ordinal at 2, int length at 4, int checksum
      // at 8 and the name string from 12, the same offsets readEntity reads; each write returns
      // the next offset.
      offset = NumberUtil.writeShort(this.version, this.data, offset, true);
      
      offset = NumberUtil.writeShort((short)getEntityType().ordinal(), this.data, offset, true);
      offset = NumberUtil.writeInt(this.dataLength, this.data, offset, true);
      offset = NumberUtil.writeInt(this.checksum, this.data, offset, true);
      StringUtil.writeString(this.name, "UTF8", this.data, offset, true);
    }
    catch (Exception ex) {}
  }
  
  /**
   * Text form of the record via LineCommandUtil.toText; fromString reads text back through
   * LineCommandUtil.toBytes.
   */
  public final String getDataString()
  {
    return LineCommandUtil.toText(getData());
  }
  
  public final String getName2()
  {
    return this.name;
  }
  
  protected final void setName2(String name)
  {
    this.name = name;
  }
  
  /**
   * Falls back to the stored name when the alias is null or empty; for example, alias "" with name
   * "web" gives "web".
   */
  public final String getDisplayName()
  {
    if ((this.alias == null) || (this.alias.length() == 0)) {
      return this.name;
    }
    return this.alias;
  }
  
  public final void setAlias(String alias)
  {
    this.alias = alias;
  }
  
  /**
   * Converts text to bytes and parses one record. It throws VmException for an unknown type and
   * IOException when the data is shorter than its header says.
   */
  public static ManagedEntityConfig fromString(VmInventoryHelper helper, String value)
    throws VmException, IOException
  {
    return fromBytes(helper, LineCommandUtil.toBytes(value));
  }
  
  private static ManagedEntityConfig fromBytes(VmInventoryHelper helper, byte[] data)
    throws VmException, IOException
  {
    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(data));
    try
    {
      return readEntity(helper, dataInput);
    }
    finally
    {
      dataInput.close();
    }
  }
  
  private static ManagedEntityConfig readEntity(VmInventoryHelper helper, DataInput input)
    throws VmException, IOException
  {
    // readFully throws EOFException when fewer than 128 bytes remain, so a truncated header fails
    // here.
    byte[] head = new byte[128];
    input.readFully(head);
    short version = NumberUtil.readShort(head, 0, true);
    VmwareObjectType type = VmwareObjectType.fromIndex(NumberUtil.readShort(head, 2, true));
    
    int dataLength = NumberUtil.readInt(head, 4, true);
    int checksum = NumberUtil.readInt(head, 8, true);
    StringBuffer sb = new StringBuffer(64);
    StringUtil.readString(head, 12, true, "UTF8", sb);
    
    // The record is rebuilt as header plus payload, so a later getData returns the bytes exactly
    // as read without serializing again.
    byte[] data = new byte[dataLength + 128];
    System.arraycopy(head, 0, data, 0, 128);
    // Reads exactly dataLength payload bytes; shorter input ends in EOFException.
    input.readFully(data, 128, dataLength);
    
    // The type index picks the concrete subclass, and each one receives the same header values and
    // record bytes.
    ManagedEntityConfig entity = null;
    if (type == VmwareObjectType.DataCenter) {
      entity = new DatacenterEntity(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.ResourcePool) {
      entity = new ResourcePoolSpec(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VirtualApp) {
      entity = new VirtualAppNode(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.ClusterComputeRes) {
      entity = new ClusterEntity(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.Folder) {
      entity = new InventoryFolder(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.HostSystem) {
      entity = new HostEntity(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VirtualMachine) {
      entity = new VmConfig(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.Datastore) {
      entity = new DatastoreEntity(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.Network) {
      entity = new NetworkItem(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.DistributedVirtualSwitch) {
      entity = new DistributedSwitchEntity(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.DistributedVirtualPortGroup) {
      entity = new PortGroupEntity(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.StoragePod) {
      entity = new StoragePodNode(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VCenterServerSettings) {
      entity = new VCenterSettings(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VCenterCustomAttributes) {
      entity = new CustomAttributesObject(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VCenterMessageOfTheDay) {
      entity = new MessageOfTheDayNode(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VCenterLicensing) {
      entity = new LicensingNode(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VCenterRoles) {
      entity = new RolesNode(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VCenterScheduledTasks) {
      entity = new ScheduledTasksNode(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VCenterHostProfiles) {
      entity = new HostProfileGroup(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VmDrive) {
      entity = new VmDriveConfig(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.File) {
      entity = new ConfigFile(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.FileHostProfile) {
      entity = new ChildFactory(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.FileVm) {
      entity = new FileVmConfig(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.FileVmVddkDisk) {
      entity = new VddkDiskFile(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.FileVmVddkDelta) {
      entity = new BackupFile2(helper, version, checksum, dataLength, sb.toString(), data);
    } else if (type == VmwareObjectType.VirtualMachineVddk) {
      entity = new VddkVm(helper, version, checksum, dataLength, sb.toString(), data);
    } else {
      // Any type without a branch here is rejected before any payload is parsed.
      throw new VmException("[ManagedEntityConfig.getInstance] Type, " + type + ", not supported");
    }
    // The payload view skips the 128-byte header, so readConfig sees only what writeConfig produced.
    ByteArrayInputStream bais = new ByteArrayInputStream(data, 128, data.length - 128);
    try
    {
      DataInputStream dataInput = new DataInputStream(bais);
      try
      {
        // readConfig is virtual, so the subclass's own version reads the payload.
        entity.readConfig(dataInput);
      }
      finally
      {
        dataInput.close();
      }
    }
    finally
    {
      bais.close();
    }
    return entity;
  }
  
  /**
   * Loads the fields of the current entity through loadFields, then records its parent link and
   * alarm flag; initialize calls this only for active entities.
   */
  public void applyConfig()
  {
    loadFields();
    T entity = getEntity2();
    loadReference(entity, entity);
  }
  
  /**
   * Writes the payload for the live entity returned by getEntity2, using it both for alarms and
   * for permissions.
   */
  public void writeTo(DataOutput output)
  {
    T entity = getEntity2();
    writeConfig(output, entity, entity);
  }
  
  protected final void loadReference(ManagedEntity entity, ManagedEntity entity2)
  {
    // With a null entity the previous entityRef is kept, while the alarm flag below is reset in
    // every case.
    if (entity != null) {
      this.entityRef = new InventoryLink(getHelper(), getHelper().getParentEntity(entity));
    }
    this.alarmActionsEnabled = false;
    if (entity2 != null) {
      try
      {
        // Any failure reading the flag leaves it false.
        this.alarmActionsEnabled = entity2.getAlarmActionEabled();
      }
      catch (Exception ignored) {}
    }
  }
  
  /**
   * Field order here must match readConfig exactly: alias, id, optional parent reference, alarm
   * flag, base fields, alarms, permissions.
   */
  protected final void writeConfig(DataOutput output, ManagedEntity entity, ManagedEntity entity2)
  {
    writeNullableString(output, this.alias);
    writeNullableString(output, this.entityId);
    if (writePresence(output, this.entityRef)) {
      this.entityRef.writeTo(output);
    }
    writeBoolean(output, this.alarmActionsEnabled);
    super.writeState(output);
    Alarm[] alarms = null;
    // Having no entity and a failed lookup are handled alike: both write an alarm count of 0.
    if (entity != null)
    {
      AlarmManager mgr = getServiceInstance().getAlarmManager();
      try
      {
        alarms = mgr.getAlarm(entity);
      }
      catch (Exception ex)
      {
        alarms = null;
      }
    }
    if (alarms == null)
    {
      writeShort(output, 0);
    }
    else
    {
      ArrayList<Alarm> list = new ArrayList();
      for (Alarm alarm : alarms) {
        list.add(alarm);
      }
      // Sorting by alarm name makes the written order independent of the order the server returns.
      Collections.sort(list, new AlarmNameComparator(this));
      alarms = (Alarm[])list.toArray(new Alarm[list.size()]);
      writeShort(output, alarms.length);
      // Besides being written, the captured specs are kept in this.alarms so applyAlarms can use
      // them on the same object.
      this.alarms = new AlarmSpecConfig[alarms.length];
      for (int i = 0; i < alarms.length; i++)
      {
        Alarm alarm = alarms[i];
        AlarmInfo info = alarm.getAlarmInfo();
        AlarmSpecConfig config = new AlarmSpecConfig(getHelper(), info);
        config.writeTo(output);
        this.alarms[i] = config;
      }
    }
    Permission[] perms = null;
    if (entity2 != null) {
      perms = entity2.getPermission();
    }
    // writePermissions likewise keeps the written specs in this.permissions.
    writePermissions(output, perms);
  }
  
  public void readConfig(DataInput input)
  {
    // Reads fields in the order writeConfig wrote them; each nested spec is also added to specs so
    // allValid checks it.
    this.alias = readNullableString(input, null);
    this.entityId = readNullableString(input, null);
    if (readPresence(input))
    {
      this.entityRef = new InventoryLink(getHelper(), (ManagedEntity)null);
      this.entityRef.readFrom(input);
      this.specs.add(this.entityRef);
    }
    this.alarmActionsEnabled = readBoolean(input, false);
    super.readState(input);
    // A count of 0 or less leaves alarms as it was, which is null on a fresh object.
    int length = readShortQuiet(input);
    if (length > 0)
    {
      this.alarms = new AlarmSpecConfig[length];
      for (int i = 0; i < length; i++)
      {
        this.alarms[i] = new AlarmSpecConfig(getHelper(), null);
        this.alarms[i].deserialize(input);
        this.specs.add(this.alarms[i]);
      }
    }
    length = readShortQuiet(input);
    if (length > 0)
    {
      this.permissions = new PermissionSpec[length];
      for (int i = 0; i < length; i++)
      {
        this.permissions[i] = new PermissionSpec(getHelper(), null);
        this.permissions[i].readFrom(input);
        this.specs.add(this.permissions[i]);
      }
    }
  }
  
  /**
   * Returns applyState for the current entity, which changes the server's alarm flag, custom
   * fields, permissions and alarms as it goes.
   */
  public final boolean isUpToDate()
  {
    T entity = getEntity2();
    return applyState(entity, entity);
  }
  
  protected final boolean applyState(ManagedEntity entity, ManagedEntity entity2)
  {
    AlarmManager mgr = getServiceInstance().getAlarmManager();
    try
    {
      // The flag is changed only when it differs from the server's; any failure, such as a null
      // entity, is ignored.
      if (this.alarmActionsEnabled != entity.getAlarmActionEabled()) {
        mgr.enableAlarmActions(entity, this.alarmActionsEnabled);
      }
    }
    catch (Exception ignored) {}
    // Each later step runs only if the earlier ones succeeded, so a false from custom fields skips
    // both permissions and alarms.
    boolean success = applyCustomFields();
    if (success) {
      success = applyPermissions(entity2);
    }
    if (success) {
      success = applyAlarms(entity);
    }
    return success;
  }
  
  /**
   * Recreates each stored alarm on the entity. It returns false only when reportDuplicated answers
   * with neither "rename" nor "overwrite"; create and reconfigure failures are logged and the loop
   * goes on.
   */
  private boolean applyAlarms(ManagedEntity entity)
  {
    try
    {
      AlarmManager mgr = getServiceInstance().getAlarmManager();
      // Fetched once for all specs. The entity's own alarms are instead re-read for every spec, so
      // alarms created earlier in the loop are seen.
      Alarm[] sysAlarms = mgr.getAlarm(null);
      nextSpec:
      for (AlarmSpecConfig spec1 : this.alarms)
      {
        Alarm[] alarms = mgr.getAlarm(entity);
        AlarmSpec spec = spec1.checksum();
        String name = spec.getName();
        // a same-named alarm already on the entity is updated in place
        for (Alarm alarm : alarms)
        {
          AlarmInfo info = alarm.getAlarmInfo();
          if (info.getName().equals(name))
          {
            AlarmSpecConfig spec2 = new AlarmSpecConfig(getHelper(), info);
            // An identical alarm needs no change, and the spec is skipped.
            if (!spec1.isSameAs(spec2))
            {
              // The alternative name is VMHostVCenter.getDatastoreDirectory applied to the spec's
              // name, and it is offered to reportDuplicated.
              String sysName = spec.getName();getHelper().getConnection();String altName = VMHostVCenter.getDatastoreDirectory(sysName);
              String action = getHelper().reportDuplicated(VmInventoryHelper.combineKey("Alarm", sysName), sysName, null, true, altName);
              if ("rename".equals(action))
              {
                // On rename the existing alarm stays, and a copy is created under the new name.
                spec.setName(altName);
                getHelper().logWithTag("rename", VmInventoryHelper.combineKey("Alarm", sysName), sysName, null, altName);
                try
                {
                  mgr.createAlarm(entity, spec);
                }
                catch (Exception ex)
                {
                  logFaultWarning(ex, "createAlarm", spec.getName());
                }
              }
              else if ("overwrite".equals(action))
              {
                try
                {
                  // Overwrite keeps the existing alarm's system name, so reconfigureAlarm updates
                  // that same alarm.
                  spec.setSystemName(info.getSystemName());
                  alarm.reconfigureAlarm(spec);
                }
                catch (Exception ex)
                {
                  logFaultWarning(ex, "reconfigAlarm", name);
                }
              }
              else
              {
                return false;
              }
            }
            continue nextSpec;
          }
        }
        // a same-named alarm elsewhere is a conflict to resolve before creating
        for (Alarm alarm : sysAlarms)
        {
          AlarmInfo sysInfo = alarm.getAlarmInfo();
          if (sysInfo.getName().equals(name))
          {
            String oldName = spec.getName();getHelper().getConnection();String newName = VMHostVCenter.getDatastoreDirectory(oldName);
            String action = getHelper().reportDuplicated(VmInventoryHelper.combineKey("Alarm", oldName), oldName, null, true, newName);
            if ("rename".equals(action))
            {
              spec.setName(newName);
              getHelper().logWithTag("rename", VmInventoryHelper.combineKey("Alarm", oldName), oldName, null, newName);
            }
            else if ("overwrite".equals(action))
            {
              try
              {
                // Overwrite here deletes the other alarm first; if removal fails this spec is
                // skipped rather than created as a duplicate.
                alarm.removeAlarm();
              }
              catch (Exception ex)
              {
                logFaultWarning(ex, "removeAlarm", sysInfo.getName());
                continue nextSpec;
              }
            }
            else
            {
              return false;
            }
            try
            {
              mgr.createAlarm(entity, spec);
            }
            catch (Exception ex)
            {
              logFaultWarning(ex, "createAlarm", spec.getName());
            }
            continue nextSpec;
          }
        }
        // No name clash anywhere, so the alarm is simply created.
        try
        {
          mgr.createAlarm(entity, spec);
        }
        catch (Exception ex)
        {
          logFaultWarning(ex, "createAlarm", spec.getName());
        }
      }
      return true;
    }
    catch (Exception ex) {}
    // Exceptions outside the per-alarm handlers end the loop and still return true; this includes
    // a null alarms array when none were stored.
    return true;
  }
  
  /**
   * Writes a count, then one spec per permission. A null or empty array writes 0 and leaves
   * this.permissions unchanged.
   */
  private void writePermissions(DataOutput output, Permission[] perms)
  {
    if (perms == null)
    {
      writeShort(output, 0);
    }
    else
    {
      writeShort(output, perms.length);
      if (perms.length > 0)
      {
        this.permissions = new PermissionSpec[perms.length];
        for (int i = 0; i < perms.length; i++)
        {
          Permission perm = perms[i];
          this.permissions[i] = new PermissionSpec(getHelper(), perm);
          this.permissions[i].writeTo(output);
        }
      }
    }
  }
  
  /**
   * Maps each stored permission's role to this server, then sets the changed ones on the entity
   * one at a time so one failure does not block the rest; returns false only when the helper
   * reports an abort.
   */
  private boolean applyPermissions(ManagedEntity entity)
  {
    if (this.permissions == null) {
      return true;
    }
    AuthorizationManager mgr = getServiceInstance().getAuthorizationManager();
    ArrayList<Permission> permList = new ArrayList();
    for (PermissionSpec spec : this.permissions)
    {
      boolean success = true;
      Permission perm = spec.checksum();
      if (perm != null)
      {
        AuthorizationRole[] roles = spec.roles;
        // Only specs with exactly one recorded role are remapped; others keep whatever modified
        // flag they already had.
        if ((roles != null) && (roles.length == 1))
        {
          AuthorizationRole role = getHelper().mapRole(roles[0]);
          // addRole gives the role id on this server; a null id marks the spec unmodified, so it
          // is not written.
          Integer roleId = PermissionSpec.addRole(getHelper(), mgr, role);
          // An abort during role creation stops the whole method with false, before any permission
          // is set.
          if (getHelper().isAborted())
          {
            getHelper().log("abort", VmInventoryHelper.combineKey("Roles", role.getName()), role.getName(), null);
            success = false;
          }
          else if (roleId != null)
          {
            perm.setRoleId(roleId.intValue());
            spec.setModified(true);
          }
          else
          {
            spec.setModified(false);
          }
        }
      }
      if (!success) {
        return false;
      }
      if (spec.isModified()) {
        permList.add(spec.checksum());
      }
    }
    Permission[] sysPerms = entity.getPermission();
    // administrator permissions (role id -1) are only set when not already present
    for (Permission currPerm : permList) {
      if (currPerm.getRoleId() == -1)
      {
        boolean write = true;
        // A null sysPerms means nothing exists yet, so the permission is written; a match needs
        // both the same principal and the same role id.
        for (int i = 0; (sysPerms != null) && (i < sysPerms.length); i++) {
          if ((currPerm.getPrincipal().equals(sysPerms[i].getPrincipal())) && (currPerm.getRoleId() == sysPerms[i].getRoleId()))
          {
            write = false;
            break;
          }
        }
        if (write) {
          try
          {
            mgr.setEntityPermissions(entity, new Permission[] { currPerm });
          }
          catch (Exception ex)
          {
            logFaultWarning(ex, "setEntityPermission (Admin)", "");
          }
        }
      }
    }
    // Non-administrator permissions are written after the administrator ones, each without a
    // presence check.
    for (Permission perm : permList) {
      if (perm.getRoleId() != -1) {
        try
        {
          mgr.setEntityPermissions(entity, new Permission[] { perm });
        }
        catch (Exception ex)
        {
          logFaultWarning(ex, "setEntityPermission", "");
        }
      }
    }
    return true;
  }
  
  public final String getPath()
  {
    return this.path;
  }
  
  /**
   * Resets the resolved path to the new path, so any custom resolved path must be set after this
   * call.
   */
  public final void setPath(String path)
  {
    this.path = path;
    setResolvedPath(null);
  }
  
  /**
   * Gives a child this config's path plus "/" plus the child's own key. For example, path "dc"
   * with key "vm1" gives "dc/vm1", and an empty or null path gives just "vm1".
   */
  private void assignPath(ManagedEntityConfig config)
  {
    if (config != null)
    {
      String prefix;
      if ((this.path != null) && (this.path.length() > 0)) {
        prefix = this.path + "/";
      } else {
        prefix = "";
      }
      config.setPath(prefix + config.buildPath());
    }
  }
  
  /**
   * Returns the display name, so paths built by buildPath use the alias when one is set.
   */
  public String getName5()
  {
    return getDisplayName();
  }
  
  protected final String getResolvedPath()
  {
    return this.resolvedPath;
  }
  
  /**
   * Null means no override, and the resolved path then equals the current path.
   */
  protected void setResolvedPath(String resolvedPath)
  {
    if (resolvedPath == null)
    {
      this.resolvedPath = this.path;
      return;
    }
    this.resolvedPath = resolvedPath;
  }
  
  /**
   * Same joining rule as assignPath, applied to the resolved paths.
   */
  private void assignResolvedPath(ManagedEntityConfig config)
  {
    if (config != null)
    {
      String prefix;
      if ((this.resolvedPath != null) && (this.resolvedPath.length() > 0)) {
        prefix = this.resolvedPath + "/";
      } else {
        prefix = "";
      }
      config.setResolvedPath(prefix + config.buildPath());
    }
  }
  
  private String buildPath()
  {
    return VmInventoryHelper.buildPathKey(getParentName(), getName5());
  }
  
  /**
   * Unlike buildPath, this uses the stored name rather than the alias.
   */
  public String getFullPath()
  {
    return VmInventoryHelper.buildPathKey(getParentName(), this.name);
  }
  
  public final Collection<ManagedEntityConfig> getChildEntries()
  {
    return listChildren(true);
  }
  
  public final Collection<ManagedEntityConfig> listChildren(boolean checkVm)
  {
    // getChildren may return null, which is passed straight back.
    ArrayList<ManagedEntityConfig> list = getChildren(checkVm);
    if (list != null)
    {
      for (ManagedEntityConfig config : list)
      {
        // assignPath must come first: its setPath resets the child's resolved path, which
        // assignResolvedPath then overwrites.
        assignPath(config);
        assignResolvedPath(config);
      }
      // Sorting runs after the paths are set, because the comparator orders by getPath.
      Collections.sort(list, new ConfigPathComparator(this));
    }
    return list;
  }
  
  /**
   * Adds to collected the highest nodes selected whole. Excluded nodes drop their whole subtree,
   * fully selected nodes are added without their children, and partially selected nodes are
   * descended into.
   */
  public final void collectEntries(ArrayList<ManagedEntityConfig> collected, boolean checkVm)
  {
    if (getHelper().getConnection().isExcludedNode(this)) {
      return;
    }
    if (!getHelper().getConnection().isPartiallySelected(this))
    {
      collected.add(this);
      return;
    }
    // Children come from getChildren directly, so their paths are not assigned here.
    ArrayList<ManagedEntityConfig> children = getChildren(checkVm);
    if (children != null) {
      for (ManagedEntityConfig config : children) {
        config.collectEntries(collected, checkVm);
      }
    }
  }
  
  public final boolean hasNoChildren()
  {
    // Asks with checkVm false, and both null and an empty list count as no children.
    ArrayList<ManagedEntityConfig> list = getChildren(false);
    if ((list == null) || (list.size() == 0)) {
      return true;
    }
    return false;
  }
  
  public boolean isSupported()
  {
    return true;
  }
  
  /**
   * Accepts the entity only when its name equals the display name, otherwise returns null; for
   * example, an entity named "web" against alias "db" gives null.
   */
  public ManagedEntity filterEntity(ManagedEntity entity)
  {
    if (entity != null)
    {
      getHelper();if (VmInventoryHelper.getEntityName(entity).equals(getDisplayName())) {
        return entity;
      }
    }
    return null;
  }
  
  public ManagedEntity findEntity()
  {
    ManagedEntity entity = getHelper().findEntityByPath(getReferenceName());
    return filterEntity(entity);
  }
  
  /**
   * Returns an entity found at the reference path only when its name differs from the display
   * name, meaning something else occupies the place; a matching or absent entity gives null.
   */
  protected ManagedEntity findExistingEntity()
  {
    ManagedEntity entity = getHelper().findEntityByPath(getReferenceName());
    if ((entity != null) && (filterEntity(entity) == null)) {
      return entity;
    }
    return null;
  }
  
  /**
   * Searches below context for an entity of the getSearchPath type with the given name; a search
   * failure and a name mismatch both give null.
   */
  protected final ManagedEntity findChild2(ManagedEntity context, String name)
  {
    InventoryNavigator nav = new InventoryNavigator(context);
    ManagedEntity entity;
    try
    {
      entity = nav.searchManagedEntity(getSearchPath(), name);
    }
    catch (Exception ex)
    {
      entity = null;
    }
    return filterEntity(entity);
  }
  
  protected final ManagedEntity getReferenceEntity()
  {
    // Resolves the parent link through its checksum method; null when there is no link.
    ManagedEntity entity = null;
    if (this.entityRef != null) {
      entity = this.entityRef.checksum();
    }
    return entity;
  }
  
  /**
   * Null when there is no parent link; otherwise the link resolves the display name into a full
   * path.
   */
  public final String getReferenceName()
  {
    String name = null;
    if (this.entityRef != null) {
      name = this.entityRef.resolvePath(getDisplayName());
    }
    return name;
  }
  
  public final String getEntityId()
  {
    return this.entityId;
  }
  
  /**
   * Relies on the include and exclude filters, which initialize sets before calling this; null
   * when there is no live entity.
   */
  protected String buildFilter()
  {
    ManagedEntity entity = getEntity2();
    if (entity != null) {
      return getHelper().getMappedPath(entity, this.includeFilters, this.excludeFilters);
    }
    return null;
  }
  
  /**
   * The id of an entity that has no mapped inventory path of its own, such as the root folder.
   */
  protected final String getDefaultFilter()
  {
    return getDisplayName();
  }
  
  /**
   * Unlike findEntity, any entity at the reference path counts, whatever its name.
   */
  public boolean existsOnServer()
  {
    ManagedEntity entity = getHelper().findEntityByPath(getReferenceName());
    if (entity != null) {
      return true;
    }
    return false;
  }
  
  public boolean isEditable()
  {
    return true;
  }
  
  public final boolean hasEntity()
  {
    ManagedEntity entity = findExistingEntity();
    if (entity != null) {
      return true;
    }
    return false;
  }
  
  /**
   * Removes the differently named entity that findExistingEntity reports at this config's path,
   * treating it as top level; nothing found counts as success.
   */
  public final boolean removeConflicts()
  {
    ManagedEntity entity = findExistingEntity();
    boolean success = removeConflict(entity, true);
    return success;
  }
  
  /**
   * Clears an entity's contents out of the way recursively, then destroys it. Child results are
   * ignored, so only the top-level outcome is returned.
   */
  private boolean removeConflict(ManagedEntity entity, boolean checkParent)
  {
    if (entity == null) {
      return true;
    }
    // For a datacenter each of the four folders is cleared in its own try, so a failure in one
    // still lets the others run before the datacenter itself is destroyed.
    if ((entity instanceof Datacenter))
    {
      try
      {
        ManagedEntity[] childEntity = ((Datacenter)entity).getHostFolder().getChildEntity();
        for (int i = 0; (childEntity != null) && (i < childEntity.length); i++) {
          removeConflict(childEntity[i], false);
        }
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "Datacenter Host Folder");
      }
      try
      {
        ManagedEntity[] childEntity = ((Datacenter)entity).getVmFolder().getChildEntity();
        for (int i = 0; (childEntity != null) && (i < childEntity.length); i++) {
          removeConflict(childEntity[i], false);
        }
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "Datacenter Vm Folder");
      }
      try
      {
        ManagedEntity[] childEntity = ((Datacenter)entity).getDatastoreFolder().getChildEntity();
        for (int i = 0; (childEntity != null) && (i < childEntity.length); i++) {
          removeConflict(childEntity[i], false);
        }
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "Datacenter Datastore Folder");
      }
      try
      {
        ManagedEntity[] childEntity = ((Datacenter)entity).getNetworkFolder().getChildEntity();
        for (int i = 0; (childEntity != null) && (i < childEntity.length); i++) {
          removeConflict(childEntity[i], false);
        }
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "Datacenter Network Folder");
      }
    }
    else if ((entity instanceof Folder))
    {
      try
      {
        // A folder's children are cleared first; the folder then falls through to destroy_Task
        // below.
        ManagedEntity[] childEntity = ((Folder)entity).getChildEntity();
        for (int i = 0; (childEntity != null) && (i < childEntity.length); i++) {
          removeConflict(childEntity[i], false);
        }
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "Folder");
      }
    }
    else if ((entity instanceof ClusterComputeResource))
    {
      // Clusters are matched before the ComputeResource branch below, which they would also
      // satisfy; the child pools of their root pool and their hosts are cleared first.
      try
      {
        ResourcePool[] pools = ((ClusterComputeResource)entity).getResourcePool().getResourcePools();
        for (int i = 0; (pools != null) && 
          (i < pools.length); i++) {
          removeConflict(pools[i], false);
        }
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "Cluster ResPool");
      }
      try
      {
        HostSystem[] hosts = ((ClusterComputeResource)entity).getHosts();
        for (int i = 0; (hosts != null) && 
          (i < hosts.length); i++) {
          removeConflict(hosts[i], false);
        }
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "Cluster Host");
      }
    }
    else if ((entity instanceof ComputeResource))
    {
      try
      {
        HostSystem[] hosts = ((ComputeResource)entity).getHosts();
        for (int i = 0; (hosts != null) && 
          (i < hosts.length); i++)
        {
          // Standalone hosts are disconnected and waited for before their compute resource is
          // destroyed.
          Task task = hosts[i].disconnectHost();
          getHelper();VmInventoryHelper.waitForTask(task);
        }
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "ComputeResource Disconnect Host");
      }
    }
    else if ((entity instanceof HostSystem))
    {
      try
      {
        // A host is disconnected and then destroyed by the common step below.
        Task task = ((HostSystem)entity).disconnectHost();
        getHelper();VmInventoryHelper.waitForTask(task);
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "Disconnect Host");
      }
    }
    else if ((entity instanceof ResourcePool))
    {
      try
      {
        ResourcePool[] pools = ((ResourcePool)entity).getResourcePools();
        for (int i = 0; (pools != null) && 
          (i < pools.length); i++) {
          removeConflict(pools[i], false);
        }
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "ResourcePool ResPool");
      }
      try
      {
        VirtualMachine[] vms = ((ResourcePool)entity).getVMs();
        for (int i = 0; (vms != null) && 
          (i < vms.length); i++) {
          removeConflict(vms[i], false);
        }
      }
      catch (Exception ex)
      {
        logFaultWarning(ex, "removeChildConflict", "ResourcePool Vm");
      }
    }
    else
    {
      // Virtual machines are never destroyed here. A pending question aborts with false; a
      // top-level VM is powered off if needed and unregistered; a nested VM is moved to its
      // compute resource's root pool, so destroying its parent leaves it intact.
      if ((entity instanceof VirtualMachine))
      {
        try
        {
          VirtualMachine vm = (VirtualMachine)entity;
          String path = getHelper().getMappedPath(vm, null, null);
          getHelper();String name = VmInventoryHelper.decodeUrl(VmInventoryHelper.getEntityName(vm));
          if (getHelper().getConnection().checkPendingQuestion(vm, path, name)) {
            return false;
          }
          if (checkParent)
          {
            getHelper().getConnection();
            if (VMHostVCenter.isPoweredOn(vm)) {
              getHelper().getConnection().powerOffGuest(vm, path, name);
            }
            vm.unregisterVM();
          }
          else
          {
            ComputeResource comp = getHelper().getComputeResource(entity);
            comp.getResourcePool().moveIntoResourcePool(new ManagedEntity[] { entity });
          }
        }
        catch (Exception ex)
        {
          logFaultWarning(ex, "removeConflict", VmInventoryHelper.getEntityName(entity));
          return false;
        }
        return true;
      }
      // Datastores and networks are left in place and count as removed.
      if (((entity instanceof Datastore)) || ((entity instanceof Network))) {
        return true;
      }
    }
    try
    {
      getHelper();
      // All other entities, including the containers handled above, end in destroy_Task; its wait
      // result is returned, and a failure is logged and gives false.
      return VmInventoryHelper.waitForTask(entity.destroy_Task());
    }
    catch (Exception ex)
    {
      getHelper();logFaultWarning(ex, "removeConflict", VmInventoryHelper.getEntityName(entity));
    }
    return false;
  }
  
  public boolean isSingleton()
  {
    return false;
  }
  
  public EntityStatus getPermissionLevel()
  {
    return EntityStatus.None;
  }
  
  public String getTypeName()
  {
    return "";
  }
  
  public String getSecondaryName()
  {
    return "";
  }
  
  public boolean isVirtual()
  {
    return false;
  }
  
  public String getResolvedName()
  {
    return getName5();
  }
  
  public final ArrayList<ConfigFile> getFileEntries()
  {
    ArrayList<ConfigFile> list = getFiles2();
    if (list != null)
    {
      for (ConfigFile config : list)
      {
        assignPath(config);
        assignResolvedPath(config);
      }
      // Files are then ordered by stored name through FileNameComparator.
      sortFiles(list);
    }
    return list;
  }
  
  protected ArrayList<ConfigFile> getFiles2()
  {
    return null;
  }
  
  protected final void sortFiles(ArrayList<ConfigFile> list)
  {
    Collections.sort(list, new FileNameComparator(this));
  }
  
  public boolean shouldApply(boolean checkRequired)
  {
    return checkRequired;
  }
  
  public String getOwnerPath()
  {
    return this.path;
  }
  
  /**
   * Returns the resolved path only when it differs from the path; for example, path "dc/a" with
   * resolved "dc/b" gives "dc/b", while equal paths give null.
   */
  public String getOverridePath()
  {
    if (!this.path.equals(this.resolvedPath)) {
      return this.resolvedPath;
    }
    return null;
  }
  
  public final boolean allValid()
  {
    boolean valid = true;
    // Because of the short-circuit, isValid is no longer called on later specs once one is
    // invalid, though the loop still visits them.
    for (SpecBase item : this.specs) {
      valid = (valid) && (item.isValid());
    }
    return valid;
  }
  
  public boolean isActive()
  {
    return true;
  }
  
  public final boolean isReady()
  {
    return this.ready;
  }
  
  public boolean isHidden()
  {
    return false;
  }
  
  /**
   * Copies both paths directly, bypassing setPath's reset of the resolved path.
   */
  public final void copyPathFrom(ManagedEntityConfig config)
  {
    this.path = config.path;
    this.resolvedPath = config.resolvedPath;
  }
  
  /**
   * Captures state from the live entity. ready ends true only when data is null or enabled,
   * isActive holds and applyConfig throws nothing.
   */
  protected final void initialize(VMHostInfo data)
  {
    this.ready = false;
    if (getEntity2() != null) {
      // The alias comes from the live entity's name. The stored name prefers the VMHostInfo text
      // and otherwise falls back to the decoded alias.
      getHelper();this.alias = VmInventoryHelper.getEntityName(getEntity2());
    }
    this.name = null;
    if (data != null) {
      this.name = data.getText();
    }
    if ((this.name == null) || (this.name.length() == 0)) {
      this.name = VmInventoryHelper.decodeUrl(this.alias);
    }
    // The path is built before the version and filters, from getName5, so it reflects the alias.
    setPath(buildPath());
    // A disabled VMHostInfo leaves ready false and the version unchanged, so buildData then writes
    // only the header.
    if ((data == null) || (data.isEnabled()))
    {
      this.version = 1;
      if ((data != null) && (data.isConsistent()))
      {
        this.includeFilters = new ArrayList();
        this.excludeFilters = new ArrayList();
        data.copyInto(this.includeFilters, this.excludeFilters);
      }
      // entityId needs the filters above, so it is computed only after they are copied.
      this.entityId = buildFilter();
      try
      {
        if (isActive())
        {
          applyConfig();
          this.ready = true;
        }
      }
      catch (Exception ex)
      {
        logFault(ex, "getInstance", null);
        if (ex.getCause() != null) {
          ex.getCause().printStackTrace();
        }
      }
    }
  }
  
  /**
   * Writes the name and filters back into the VMHostInfo, the reverse of what initialize reads; a
   * null data does nothing.
   */
  public final void storeTo(VMHostInfo data)
  {
    if (data != null)
    {
      data.setText(this.name);
      data.setKeysAndValues(this.includeFilters, this.excludeFilters);
    }
  }
  
  protected final void logListError(Exception ex, String name)
  {
    logFault(ex, "list", name);
  }
  
  protected final void logCreateError(Exception ex, String name)
  {
    logFaultWarning(ex, "createEntity", name);
  }
  
  protected final void logConfigError(Exception ex, String name)
  {
    logFaultWarning(ex, "configEntity", name);
  }
  
  /**
   * Both log helpers report the entity id, the name, the operation, this class's name and a note;
   * logFault goes to the helper's logFault, and logFaultWarning goes to its logError.
   */
  private void logFault(Exception ex, String op, String note)
  {
    getHelper().logFault(ex, "fault", this.entityId, this.name, new String[] { op, getClass().getName(), note });
  }
  
  private void logFaultWarning(Exception ex, String op, String note)
  {
    getHelper().logError(ex, "fault", this.entityId, this.name, new String[] {op, getClass().getName(), note });
  }
  
  /**
   * Fills the shared header with zeros once, when the class loads.
   */
  static
  {
    for (int i = 0; i < 128; i++) {
      header[i] = 0;
    }
  }
}
