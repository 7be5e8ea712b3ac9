/*
 * Wraps a VMHostVCenter connection with helpers for walking and naming managed entities. It keeps
 * an optional ErrorHandler2 listener that receives logged errors, progress and duplicate reports.
 * Without a listener, those calls only emit debug output or return null or their input. Three
 * MatchRule lists map names: prefix replacements for strings, exact-name role mappings, and
 * name-plus-type custom field mappings. Path methods walk parent links from an entity upward to
 * build a slash-separated path, rewrite its prefixes with pairs supplied by the connection or the
 * caller, and URL-decode the result.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.vmware.vim25.AuthorizationRole;
import com.vmware.vim25.CustomFieldDef;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.net.URLDecoder;
import java.util.ArrayList;

public final class VmInventoryHelper
{
   private boolean closed = false;

   private VMHostVCenter connection;
   private StreamCodec serializer;
   private GeneralEvent event;
   /**
    * Set to true by reportDuplicated or reportTask when the listener's formatError returns null,
    * and cleared only through setDuplicateFound.
    */
   private boolean duplicateFound = false;

   /**
    * Each rule holds one prefix pattern, and its value is the replacement text.
    */
   private ArrayList<MatchRule> replacements = new ArrayList<MatchRule>();
   private ArrayList<MatchRule> roleMappings = new ArrayList<MatchRule>();
   private ArrayList<MatchRule> fieldMappings = new ArrayList<MatchRule>();

   private ErrorHandler2 listener = null;

   /**
    * Entities are compared by managed object reference type and value in containsEntity, not by
    * object identity.
    */
   private ArrayList<ManagedEntity> entities = new ArrayList<ManagedEntity>();

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   public static String decodeUrl(String aValue)
   {
      // Null or empty input gives null. Any failure while decoding returns the input unchanged.
      if(aValue == null || aValue.length() == 0)
      {
         return null;
      }

      try
      {
         // "+" is turned into "%2B" first because URLDecoder would otherwise decode it as a space.
         // For example, "a+b%20c" becomes "a+b c".
         return URLDecoder.decode(StringUtil.replaceAll(aValue, "+", "%2B"), "UTF-8");
      }
      catch (Exception e)
      {
         return aValue;
      }
   }

   public static String encodeUrl(String aValue)
   {
      if(aValue == null || aValue.length() == 0)
      {
         return null;
      }

      // "%" is escaped first so the escapes added for "/" and "\" are not escaped again. For
      // example, "a/b%" becomes "a/b%25" and then "a%2fb%25". An empty string gives null, not "".
      return StringUtil.replaceAll(StringUtil.replaceAll(StringUtil.replaceAll(aValue, "%", "%25"), "/", "%2f"), "\\", "%5c");
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   public static String buildPathKey(String aType, String aVal)
   {
      String rPrefix = "";

      if(InventoryType.GeneralFolder.toString().equals(aType))
      {
         rPrefix += "00";
      }
      else if(InventoryType.RootFolder.toString().equals(aType)
          ||  InventoryType.RootServer.toString().equals(aType))
      {
         rPrefix += "01";
      }
      else if(InventoryType.DataCenter.toString().equals(aType))
      {
         rPrefix += "02";
      }
      else if(InventoryType.VmHiddenFolder.toString().equals(aType))
      {
         // 99 is the highest prefix, so these keys come after all other prefixed keys when
         // compared as strings.
         rPrefix += "99";
      }
      else if(InventoryType.HostFolder.toString().equals(aType))
      {
         rPrefix += "10";
      }
      else if(InventoryType.Cluster.toString().equals(aType))
      {
         rPrefix += "11";
      }
      else if(InventoryType.Host.toString().equals(aType))
      {
         rPrefix += "12";
      }
      else if(InventoryType.ResourcePool.toString().equals(aType))
      {
         rPrefix += "13";
      }
      else if(InventoryType.VApp.toString().equals(aType))
      {
         rPrefix += "14";
      }
      else if(InventoryType.Vm.toString().equals(aType)
          ||  InventoryType.VddkVm.toString().equals(aType))
      {
         rPrefix += "15";
      }
      else if(InventoryType.VmFolder.toString().equals(aType))
      {
         rPrefix += "20";
      }
      else if(InventoryType.GeneralVmFolder.toString().equals(aType))
      {
         rPrefix += "21";
      }
      else if(InventoryType.VmTemplate.toString().equals(aType))
      {
         rPrefix += "22";
      }
      else if(InventoryType.DatastoreFolder.toString().equals(aType))
      {
         rPrefix += "30";
      }
      else if(InventoryType.DatastoreCluster.toString().equals(aType))
      {
         rPrefix += "31";
      }
      else if(InventoryType.Datastore.toString().equals(aType))
      {
         rPrefix += "32";
      }
      else if(InventoryType.NetworkFolder.toString().equals(aType))
      {
         rPrefix += "40";
      }
      else if(InventoryType.SwitchNetwork.toString().equals(aType))
      {
         rPrefix += "41";
      }
      else if(InventoryType.DistributedSwitch.toString().equals(aType))
      {
         rPrefix += "42";
      }
      else if(InventoryType.UplinkPortGroup.toString().equals(aType))
      {
         rPrefix += "43";
      }
      else if(InventoryType.DistributedPortGroup.toString().equals(aType))
      {
         rPrefix += "44";
      }
      else if(InventoryType.SettingsFolder.toString().equals(aType))
      {
         rPrefix += "50";
      }
      else if(InventoryType.VCenterLicensing.toString().equals(aType))
      {
         rPrefix += "51";
      }
      else if(InventoryType.VCenterServerSettings.toString().equals(aType))
      {
         rPrefix += "52";
      }
      else if(InventoryType.VCenterCustomAttributes.toString().equals(aType))
      {
         rPrefix += "53";
      }
      else if(InventoryType.VCenterMessageOfTheDay.toString().equals(aType))
      {
         rPrefix += "54";
      }
      else if(InventoryType.VCenterRoles.toString().equals(aType))
      {
         rPrefix += "55";
      }
      else if(InventoryType.VCenterHostProfiles.toString().equals(aType))
      {
         rPrefix += "56";
      }
      else if(InventoryType.VCenterScheduledTasks.toString().equals(aType))
      {
         rPrefix += "57";
      }

      // A known type gets its two-digit code and a dash. For example, Datastore with "ds1" gives
      // "32-ds1". An unrecognised type adds nothing, so "ds1" comes back as is.
      return (rPrefix.length() > 0 ? rPrefix + "-" : rPrefix) + aVal;
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   public static VmInventoryHelper from(VMHostBase aHost)
   {
      // Only a VMHostVCenter host gets a helper, and any other host type returns null, so callers
      // must check the result.
      if(aHost instanceof VMHostVCenter)
      {
         return new VmInventoryHelper((VMHostVCenter)aHost);
      }
      else
      {
         return null;
      }
   }

   private VmInventoryHelper(VMHostVCenter aHost)
   {
      connection = aHost;
      serializer = StreamCodec.getInstance();
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   public final VMHostVCenter getConnection()
   {
      return connection;
   }

   public final StreamCodec getSerializer()
   {
      return serializer;
   }

   public final void setEvent(GeneralEvent anEvent)
   {
      event = anEvent;
   }

   public final GeneralEvent getEvent()
   {
      return event;
   }

   public final boolean isDuplicateFound()
   {
      return duplicateFound;
   }

   public final void setDuplicateFound(boolean aState)
   {
      duplicateFound = aState;
   }

   public final void setListener(ErrorHandler2 anEventListener)
   {
      listener = anEventListener;
   }

   public final ErrorHandler2 getListener()
   {
      return listener;
   }

   public final String reportDuplicated(String aType, String anAction, String[] aHint, boolean anError, String aResolution)
   {
      if(listener != null)
      {
         // The listener formats the error. A null message is taken to mean a duplicate was found
         // and sets duplicateFound. With no listener, this returns null and leaves the flag
         // unchanged.
         OperationError error = new OperationError("duplicated", null, aType, anAction, null);

         if(aResolution != null)
         {
            error.setResolution(aResolution, true);
         }

         String rMsg = listener.formatError(error);
         if(rMsg == null)
         {
            duplicateFound = true;
         }
         return rMsg;
      }

      return null;
   }

   public final String reportTask(String aType, String anAction, String[] aHint, String aKind, String aPath, String aUsername, NamePair[] anOptions, int anVersion, boolean anError)
   {
      if(listener != null)
      {
         OperationError error = new OperationError(aKind, null, aType, anAction, null);

         // Attaches the queue details (path, user, options, version and error flag) before the
         // listener formats the error. A null message sets duplicateFound, as in reportDuplicated.
         error.setQueue(aPath, aUsername, anOptions, anVersion, anError);

         String rMsg = listener.formatError(error);
         if(rMsg == null)
         {
            duplicateFound = true;
         }
         return rMsg;
      }

      return null;
   }

   public final void log(String aType, String anAction, String anObjName, String[] aDesc)
   {
      logWithTag(aType, anAction, anObjName, aDesc, null);
   }

   public final void logWithTag(String aType, String anAction, String anObjName, String[] aDesc, String aTag)
   {
      OperationError error = new OperationError(aType, null, anAction, anObjName, aDesc);

      if(aTag != null)
      {
         // The tag is attached with false as the second argument, whereas reportDuplicated passes
         // true.
         error.setResolution(aTag, false);
      }

      if(listener != null)
      {
         listener.addError(error);
      }

      // Debug output is written whether or not a listener is set, but only while the debug flag is
      // on.
      logDebug("Log - " + error.toString());
   }

   public final void logFault(Exception anException, String aType, String anAction, String anObjName, String[] aDesc)
   {
      OperationError error = new OperationError(aType, anException, anAction, anObjName, aDesc);

      if(listener != null)
      {
         listener.addError(error);
      }

      logDebug("Log with fault - " + error.toString());
   }

   public final void logError(Exception anException, String aType, String anAction, String aMsg, String[] aDesc)
   {
      OperationError error = new OperationError(aType, anException, anAction, aMsg, aDesc);

      // The error is recorded with the listener and also logged here.
      if(listener != null)
      {
         listener.addError(error);
      }

      logDebug("Fault - " + error.toString());
   }

   public final void logProgress(String aHint, int aVal)
   {
      if(listener != null)
      {
         listener.setProgress(aHint, aVal);
      }

      logDebug("Progress - " + aHint + " (" + aVal + "%)");
   }

   public final String translate(String anError)
   {
      if(listener != null)
      {
         return listener.translate(anError);
      }
      else
      {
         return anError;
      }
   }

   public final boolean isAborted()
   {
      // With no listener, work never counts as aborted. Otherwise the listener's hasErrors
      // decides.
      if(listener != null && listener.hasErrors())
      {
         return true;
      }
      else
      {
         return false;
      }
   }

   public final void addReplacement(String aName, String aValue)
   {
      MatchRule mr = MatchRule.create(aValue);
      // The name is matched as a prefix of the text, and the rule's value is the text that
      // replaces it.
      mr.addPattern(aName, MatchRule.MATCH_PREFIX);
      replacements.add(mr);
   }

   public final String applyReplacements(String aVal)
   {
      if(aVal != null && replacements.size() > 0)
      {
         for(MatchRule rule : replacements)
         {
            String value;

            // Rules run in insertion order, and each sees the text left by the previous one. An
            // earlier replacement can therefore create or remove a prefix that a later rule tests.
            if((value = (String)rule.match(new String[]{aVal})) != null)
            {
               aVal = StringUtil.replace(aVal, rule.getKeys()[0], value, 1);
            }
         }
      }

      return aVal;
   }

   public final void addFieldMapping(String aNewField, CustomFieldDef aField)
   {
      MatchRule mr = MatchRule.create(aField);
      mr.addPattern(aNewField, MatchRule.MATCH_EXACT);
      // A null managed object type is stored as "". mapField applies the same substitution, so
      // fields without a type still compare equal.
      mr.addPattern((aField.getManagedObjectType() == null ? "" : aField.getManagedObjectType()), MatchRule.MATCH_EXACT);
      fieldMappings.add(mr);
   }

   public final CustomFieldDef mapField(CustomFieldDef aField)
   {
      if(aField != null && fieldMappings.size() > 0)
      {
         String[] keys = new String[]{aField.getName(), (aField.getManagedObjectType() == null ? "" : aField.getManagedObjectType())};
         CustomFieldDef value;

         for(MatchRule rule : fieldMappings)
         {
            // The first rule whose name and type both match exactly wins. A field with no match is
            // returned unchanged.
            if((value = (CustomFieldDef)rule.match(keys)) != null)
            {
               return value;
            }
         }
      }

      return aField;
   }

   public final void addRoleMapping(String aName, AuthorizationRole aRole)
   {
      MatchRule mr = MatchRule.create(aRole);
      // Roles are matched only by exact name, so the first mapping added for a name wins in
      // mapRole.
      mr.addPattern(aName, MatchRule.MATCH_EXACT);
      roleMappings.add(mr);
   }

   public final AuthorizationRole mapRole(AuthorizationRole aRole)
   {
      if(aRole != null && roleMappings.size() > 0)
      {
         String[] keys = new String[]{aRole.getName()};
         AuthorizationRole value;

         for(MatchRule rule : roleMappings)
         {
            if((value = (AuthorizationRole)rule.match(keys)) != null)
            {
               return value;
            }
         }
      }

      return aRole;
   }

   public final void addEntity(ManagedEntity anEntity)
   {
      entities.add(anEntity);
   }

   public final boolean containsEntity(ManagedEntity anEntity)
   {
      for(ManagedEntity entity : entities)
      {
         // Comparing type and value of the reference means two different objects for the same
         // server entity count as the same. The lookup is linear in the number of added entities.
         if(anEntity.getMOR().getType().equals(entity.getMOR().getType())
         && anEntity.getMOR().getVal().equals(entity.getMOR().getVal()))
         {
            return true;
         }
      }
      return false;
   }

   public final ServiceInstance getServiceInstance()
   {
      return connection.getServiceInstance();
   }

   public final String encodePath(String aValue)
   {
      return connection.getPhysicalPath(aValue);
   }

   public final String decodePath(String aValue)
   {
      return connection.getLogicalPath(aValue);
   }

   public final String fromStoredName(String aName)
   {
      try
      {
         // Stored names are URL-encoded logical paths. This decodes the name first and then maps
         // it to a physical path, and any failure returns the name unchanged.
         return connection.getPhysicalPath(VMHostVCenter.decodeUrl(aName));
      }
      catch(Exception e)
      {
         return aName;
      }
   }

   public final String toStoredName(String aName)
   {
      try
      {
         // The reverse of fromStoredName: maps a physical path to a logical one and then encodes
         // it. Any failure returns the name unchanged.
         return VMHostVCenter.encodeUrl(connection.getLogicalPath(aName));
      }
      catch(Exception e)
      {
         return aName;
      }
   }

   public static String getEntityName(ManagedEntity anEntity)
   {
      // For a Datastore, the name comes from its info object instead of getName.
      return (anEntity instanceof Datastore) ? ((Datastore)anEntity).getInfo().getName() : anEntity.getName();
   }

   public static ManagedEntity getParentEntity(ManagedEntity anEntity)
   {
      if(anEntity == null)
      {
         return null;
      }

      // a virtual machine without a parent folder is placed under its resource pool

      try
      {
         // Exceptions in this check are ignored, and the code falls through to the plain parent
         // lookup below.
         if((anEntity instanceof VirtualMachine) && anEntity.getParent() == null)
         {
            return ((VirtualMachine)anEntity).getResourcePool();
         }
      }
      catch(Exception ex)
      {
      }

      try
      {
         // Any failure while fetching the parent counts as having no parent.
         return anEntity.getParent();
      }
      catch(Exception ex)
      {
         return null;
      }
   }

   public final String getInventoryPath(ManagedEntity anEntity, boolean isAlias)
   {
      // When isAlias is true, the entity's own name is left out, so the result is the path of its
      // container.
      if(anEntity == null)
      {
         return null;
      }

      String rEntityPath = "";

      // The loop adds each ancestor that still has a parent of its own, so the top root never
      // appears. For example, root, then datacenter "DC", then folder "vm", then VM "web" gives
      // "vm/web", then "DC/vm/web", then stops at root, and the end marker makes it "DC/vm/web/".
      // With isAlias true, the result is "DC/vm/".
      ManagedEntity entity = anEntity;

      try
      {
         if(!isAlias)
         {
            rEntityPath = getEntityName(entity);
         }

         // check for root folder

         if((entity instanceof Folder) && getParentEntity(entity) == null)
         {
            // A root folder has an empty path, so no name or end marker is added for it.
            rEntityPath = "";
         }

         // get path from me to a root folder

         while((entity = getParentEntity(entity)) != null && getParentEntity(entity) != null)
         {
            if(rEntityPath.equals(""))
            {
               rEntityPath = getEntityName(entity);
            }
            else
            {
               rEntityPath = getEntityName(entity) + "/" + rEntityPath;
            }
         }

         // append end marker

         if(!rEntityPath.equals(""))
         {
            rEntityPath += "/";
         }
      }
      catch(Exception ex)
      {
         // On any failure, null is returned and the error is passed to logError together with the
         // entity's class name.
         rEntityPath = null;

         logError(ex, "instanceFault", anEntity.getClass().getName(), null, new String[]{"getMeInventory", this.getClass().getName()});
      }

      return rEntityPath;
   }

   public final Datacenter getDatacenter(ManagedEntity anEntity)
   {
      if(anEntity instanceof Datacenter)
      {
         return (Datacenter)anEntity;
      }

      ManagedEntity entity = anEntity;

      // Walks the same parent chain as getParentEntity, including the resource-pool step for a VM
      // with no parent, and returns the first Datacenter found. Null input gives null.
      while((entity = getParentEntity(entity)) != null)
      {
         if(entity instanceof Datacenter)
         {
            return (Datacenter)entity;
         }
      }

      return null;
   }

   public final VirtualApp getVirtualApp(ManagedEntity anEntity)
   {
      if(anEntity instanceof VirtualApp)
      {
         return (VirtualApp)anEntity;
      }

      ManagedEntity entity = anEntity;

      // Returns the nearest VirtualApp ancestor, or the entity itself when it is one.
      while((entity = getParentEntity(entity)) != null)
      {
         if(entity instanceof VirtualApp)
         {
            return (VirtualApp)entity;
         }
      }

      return null;
   }

   public final ComputeResource getComputeResource(ManagedEntity anEntity)
   {
      if(anEntity instanceof ComputeResource)
      {
         return (ComputeResource)anEntity;
      }

      ManagedEntity entity = anEntity;

      // Returns the nearest ComputeResource ancestor, or the entity itself when it is one.
      while((entity = getParentEntity(entity)) != null)
      {
         if(entity instanceof ComputeResource)
         {
            return (ComputeResource)entity;
         }
      }

      return null;
   }

   public final ManagedEntity findEntityByPath(String aPath)
   {
      if(aPath == null)
      {
         return null;
      }

      try
      {
         // Any failure while searching the index gives null, the same result as a path that was
         // not found.
         return getServiceInstance().getSearchIndex().findByInventoryPath(aPath);
      }
      catch(Exception e)
      {
         return null;
      }
   }

   public static boolean waitForTask(Task aTask)
   {
      try
      {
         TaskInfo taskInfo;
         TaskInfoState taskStatus;
         // Polls the task state once a second until it succeeds (true) or reports an error
         // (false). Every other state keeps waiting, with no time limit. Any exception, including
         // an interrupt during sleep, gives false.
         while((taskStatus = (taskInfo = aTask.getTaskInfo()).getState()) != TaskInfoState.success)
         {
            if(taskStatus == TaskInfoState.error)
            {
               return false;
            }
            Thread.sleep(1000L);
         }
         return true;
      }
      catch(Exception e)
      {
         return false;
      }
   }

   public final String getInventoryPathOf(ManagedEntity anEntity)
   {
      // Passing null lists makes resolvePath take its prefix pairs from the connection.
      return getMappedPath(anEntity, null, null);
   }

   public final String getMappedPath(ManagedEntity anEntity, ArrayList<String> aPrefix, ArrayList<String> aReplacement)
   {
      return resolvePath(null, anEntity, aPrefix, aReplacement);
   }

///////////////////////////////////////////////////////////////////////////////////////////////////
//
//  1. Take aCachedPath, or the inventory path of anEntity when it is empty.
//  2. Replace each matching prefix in aPrefix with the entry at the same index in aReplacement;
//     both lists are filled from the connection when one of them is missing.
//  3. Pass the result through StringUtil.removeTrailing and decode it.
//
///////////////////////////////////////////////////////////////////////////////////////////////////

   public final String resolvePath(String aCachedPath, ManagedEntity anEntity, ArrayList<String> aPrefix, ArrayList<String> aReplacement)
   {
      if(anEntity == null)
      {
         return null;
      }

      String mappedPath = aCachedPath;

      // The cached path is used only when it is non-empty. Otherwise the full path including the
      // entity's own name is rebuilt. If that rebuild fails, it returns null.
      if(mappedPath == null || "".equals(mappedPath))
      {
         mappedPath = getInventoryPath(anEntity, false);
      }

      // If either list is missing, both are replaced with new lists filled by the connection, so a
      // single list passed by the caller is ignored.
      if(aPrefix == null || aReplacement == null)
      {
         aPrefix = new ArrayList<String>();
         aReplacement = new ArrayList<String>();

         connection.addParentPaths(anEntity, aPrefix, aReplacement);
      }

      // Prefixes are tested in list order against the current text, so later entries see the
      // results of earlier replacements. aReplacement must have an entry at every index of
      // aPrefix.
      for(int i = 0; i < aPrefix.size(); i++)
      {
         if(mappedPath.startsWith(aPrefix.get(i)))
         {
            mappedPath = StringUtil.replace(mappedPath, aPrefix.get(i), aReplacement.get(i), 1);
         }
      }

      // The trailing end marker is removed before decoding. For example, "DC/vm/web/" becomes
      // "DC/vm/web".
      return decodeUrl(StringUtil.removeTrailing(mappedPath, "/"));
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   public static String combineKey(String aType, String aVal)
   {
      // The joined text always contains " - ", so decodeUrl never sees an empty string here and
      // the result is never null. For example, "Vm" and "web" give "Vm - web".
      return decodeUrl(aType + " - " + aVal);
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   public final void applyMappings(VMHostInfo anInfo, ArrayList<String> someKeys, ArrayList<String> someMappings, ManagedEntity anEntity)
   {
      ArrayList<String> prefixTmp = new ArrayList<String>();
      ArrayList<String> replacementTmp = new ArrayList<String>();

      // The caller's lists are copied, so whatever addEntityPaths does to its lists does not reach
      // them. If either input is null, both copies start empty.
      if(someKeys != null && someMappings != null)
      {
         for(String prefix : someKeys)
         {
            prefixTmp.add(prefix);
         }
         for(String replacement : someMappings)
         {
            replacementTmp.add(replacement);
         }
      }

      connection.addEntityPaths(anEntity, prefixTmp, replacementTmp);

      anInfo.setKeysAndValues(prefixTmp, replacementTmp);
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   public final void logDebug(String aMsg)
   {
      // Output goes to standard out with the log prefix, and only while VmConstants.debugEnabled6
      // is set.
      if(VmConstants.debugEnabled6)
      {
         System.out.println(LogUtil.getLogPrefix() + aMsg);
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////
}
