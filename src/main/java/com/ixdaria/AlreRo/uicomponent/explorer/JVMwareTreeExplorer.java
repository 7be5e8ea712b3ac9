/*
 * Builds a Swing tree explorer over a VMware inventory source and supplies the icons and node
 * status used to draw it. The constructor stores the data source and installs the VMware cell
 * renderer. createRootNode, which overrides the JTreeExplorer hook, reads the backup set's
 * application version to pick the root's icon, name and visibility, merges the set's selected and
 * deselected source lists into one exclusion list, and loads the root's children. The static
 * getNodeIcon maps an inventory type string to one of the shared icons, and getNodeState gives the
 * renderer a node's status.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.alrero.backup.VmConstants;
import com.alrero.backup.EntityStatus;
import com.alrero.backup.InventoryType;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.VMHostType;
import com.alrero.backup.ManagedEntityConfig;

import java.util.ArrayList;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Implements VmConstants so its constants can be used here unqualified; the icons below are
 * static, loaded once from the classpath when the class initialises, and shared by every explorer
 * and renderer.
 */
public class JVMwareTreeExplorer extends JTreeExplorer implements VmConstants
{
   protected static final Icon vmwareEsxIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/system/node_vmwareESX-i.gif"));
   protected static final Icon vmwareFusionIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/system/node_vmwareFusion.gif"));
   protected static final Icon vmwarePlayerIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/system/node_vmwarePlayer.gif"));
   protected static final Icon vmwareServerIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/system/node_vmwareServer.gif"));
   protected static final Icon vmwareWorkstationIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/system/node_vmwareWorkstation.gif"));

   protected static final Icon folderOpenIcon = new ImageIcon(JVMwareTreeExplorer.class.getResource("/images/system/node_vmware_folder-open.gif"));
   /**
    * The OpenableImageIcon pairs the closed folder image with folderOpenIcon, so it must be
    * declared after it: static fields initialise in text order, and a field declared later would
    * still be null here.
    */
   protected static final Icon folderIcon = new OpenableImageIcon(JVMwareTreeExplorer.class.getResource("/images/system/node_vmware_folder.gif"), folderOpenIcon);

   protected static final Icon datacenterIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_datacenter.gif"));
   protected static final Icon hostFolderIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_hostFolder.gif"));
   protected static final Icon clusterIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_cluster.gif"));
   protected static final Icon hostDisconnectedIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_host-disconnected.gif"));
   protected static final Icon hostNotRespondingIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_host-notResponding.gif"));
   /**
    * ConnectionStatusIcon takes the not-responding image before the disconnected one, and the
    * renderer picks between them from the node's status.
    */
   protected static final Icon hostIcon = new ConnectionStatusIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_host.gif"), hostNotRespondingIcon, hostDisconnectedIcon);
   protected static final Icon resourcePoolIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_resourcePool.gif"));
   protected static final Icon vAppRunningIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vApp-running.gif"));
   protected static final Icon vAppSuspendedIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vApp-suspended.gif"));
   /**
    * PowerStateIcon takes the running image first and the suspended image second; vmIcon below is
    * built the same way and is public.
    */
   protected static final Icon vAppIcon = new PowerStateIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vApp.gif"), vAppRunningIcon, vAppSuspendedIcon);
   protected static final Icon vmPoweredOnIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vm-on.gif"));
   protected static final Icon vmSuspendedIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vm-suspended.gif"));
   public static final Icon vmIcon = new PowerStateIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vm.gif"), vmPoweredOnIcon, vmSuspendedIcon);

   protected static final Icon vmFolderIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vmFolder.gif"));
   protected static final Icon folderVmOpenIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_folder-vm-open.gif"));
   protected static final Icon folderVmIcon = new OpenableImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_folder-vm.gif"), folderVmOpenIcon);
   protected static final Icon vmTemplateIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vmTemplate.gif"));

   protected static final Icon datastoreFolderIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_datastoreFolder.gif"));
   protected static final Icon datastoreIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_datastore.gif"));
   protected static final Icon datastoreClusterIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_datastoreCluster.gif"));

   protected static final Icon networkFolderIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_networkFolder.gif"));
   protected static final Icon distributedPortGroupIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_distributedPortGroup.gif"));
   protected static final Icon standardSwitchNetworkIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_standardSwitchNetwork.gif"));
   protected static final Icon uplinkPortGroupIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_uplinkPortGroup.gif"));
   protected static final Icon vSphereDistributedSwitchIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vSphereDistributedSwitch.gif"));

   protected static final Icon settingsFolderIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_settingsFolder.gif"));
   protected static final Icon customAttributesSettingIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_customAttributesSetting.gif"));
   protected static final Icon customizationSpecsSettingIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_customizationSpecsSetting.gif"));
   protected static final Icon hostProfilesSettingIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_hostProfilesSetting.gif"));
   protected static final Icon licensingSettingIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_licensingSetting.gif"));
   protected static final Icon messageOfTheDaySettingIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_messageOfTheDaySetting.gif"));
   protected static final Icon rolesSettingIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_rolesSetting.gif"));
   protected static final Icon scheduledTasksSettingIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_scheduledTasksSetting.gif"));
   protected static final Icon serverSettingIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_serverSetting.gif"));
   protected static final Icon vmStorageProfilesSettingIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vmStorageProfilesSetting.gif"));

   protected static final Icon fileIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_file.gif"));
   protected static final Icon flpFileIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_flpFile.gif"));
   protected static final Icon isoFileIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_isoFile.gif"));
   protected static final Icon logFileIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_logFile.gif"));
   protected static final Icon nvramFileIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_nvramFile.gif"));
   protected static final Icon vmdkFileIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vmdkFile.gif"));
   protected static final Icon vmsnFileIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vmsnFile.gif"));
   /**
    * These two reuse existing icons, so a .vmx file gets the same PowerStateIcon as a VM node and
    * a .vmtx file gets the template icon.
    */
   protected static final Icon vmtxFileIcon = vmTemplateIcon;
   protected static final Icon vmxFileIcon = vmIcon;
   protected static final Icon vpfFileIcon = new ImageIcon(JVMwareTreeExplorer.class
         .getResource("/images/system/node_vmware_vpfFile.gif"));

   /**
    * The object containing the tree data source
    */
   private VMHostBase treeSource;

   /**
    * Constructor of <code>JVMwareTreeExplorer</code>
    */
   public JVMwareTreeExplorer(ComponentController controller, VMHostBase treeSource)
   {
      super(controller);
      // treeSource may be null, in which case createRootNode returns a root with no children.
      this.treeSource = treeSource;

      // Any exception while the tree is configured is printed and swallowed, so construction still
      // completes.
      try
      {
         // Starts visible; createRootNode may hide the root again depending on the application
         // version.
         jExplorerTree.setRootVisible(true);
         // The renderer's constructor is protected, and the call works because both classes are in
         // the same package.
         jExplorerTree.setCellRenderer(new JVMwareTreeExplorer$VMwareExplorerTreeCellRenderer());
         setBorder(null);
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   /* (non-Javadoc)
    * @see com.ixdaria.AlreRo.uicomponent.explorer.JTreeExplorer#createRootNode()
    */
   protected final ExplorerTreeNode createRootNode()
   {
      // These defaults stay in use when there is no backup set, when the version counts as a
      // supported host type, or when the version lookup throws before they are replaced.
      Icon rootNodeIcon = vmwareEsxIcon;
      String rootNodeName = "VMware Virtualization";

      boolean rootVisible = true;
      if (backupSet != null)
      {
         String appVersion = backupSet.getApplicationVersion();
         try
         {
            // A supported host type hides the root so its children become the top-level rows; any
            // other version keeps the root visible, with an icon and name derived from the
            // version.
            if (VMHostBase.isSupportedHostType(appVersion))
            {
               rootVisible = false;
            }
            else
            {
               rootNodeIcon = getVersionIcon(appVersion);
               // If fromAppVersion throws, rootNodeIcon has already changed but the name stays the
               // default, because the catch below ignores every Throwable.
               VMHostType type = VMHostType.fromAppVersion(appVersion);
               rootNodeName = type.getConfigPath();
            }
         }
         catch (Throwable e)
         {
         }
      }
      // Set only after the lookup, so a lookup that throws early leaves the root visible.
      jExplorerTree.setRootVisible(rootVisible);

      // Stays null unless at least one list is non-empty; for example, selected [A, B] and
      // deselected [C] give [A, B, C], while two empty lists give null.
      ArrayList excludeList = null;
      if (backupSet != null)
      {
         ArrayList selectedList = backupSet.getSelectedSourceList();
         if (selectedList != null)
         {
            if (selectedList.size() > 0)
            {
               // Copying into a new ArrayList keeps the addAll below from changing the backup
               // set's own selected list.
               excludeList = new ArrayList(selectedList);
            }
         }
         ArrayList deselectedList = backupSet.getDeselectedSourceList();
         if (deselectedList != null)
         {
            if (deselectedList.size() > 0)
            {
               if (excludeList == null)
               {
                  excludeList = new ArrayList(deselectedList);
               }
               else
               {
                  excludeList.addAll(deselectedList);
               }
            }
         }
      }

      // The root gets the source, the backup set, the chosen icon and name, and the merged
      // exclusion list; isSelectable() comes from the base explorer.
      VMwareTreeNode rootNode = new VMwareTreeNode(treeSource, backupSet, rootNodeIcon, rootNodeName, true,
         false, isSelectable(), true, excludeList);

      if (treeSource == null)
      {
         // With no source there is nothing to load, so the root is returned empty.
         return rootNode;
      }

      // Load children
      rootNode.loadChildren();

      return rootNode;
   }

   /**
    * Matches an application-version string without regard to case; a null or unrecognised value
    * falls back to the ESX icon, as do the vCenter and ESX variants.
    */
   private static Icon getVersionIcon(String nodeType)
   {
      if ("APPVERSION_VCENTER".equalsIgnoreCase(nodeType) || "APPVERSION_ESX".equalsIgnoreCase(nodeType)
         || "APPVERSION_ESXI".equalsIgnoreCase(nodeType) || "APPVERSION_ESX_V2".equalsIgnoreCase(nodeType)
         || "APPVERSION_ESXI_V2".equalsIgnoreCase(nodeType))
      {
         return vmwareEsxIcon;
      }
      if ("APPVERSION_FUSION".equalsIgnoreCase(nodeType) || "APPVERSION_FUSION5".equalsIgnoreCase(nodeType))
      {
         return vmwareFusionIcon;
      }
      if ("APPVERSION_PLAYER".equalsIgnoreCase(nodeType))
      {
         return vmwarePlayerIcon;
      }
      if ("APPVERSION_VMSERVER1".equalsIgnoreCase(nodeType) || "APPVERSION_VMSERVER2".equalsIgnoreCase(nodeType))
      {
         return vmwareServerIcon;
      }
      if ("APPVERSION_WORKSTATION".equalsIgnoreCase(nodeType) || "APPVERSION_WORKSTATION8".equalsIgnoreCase(nodeType))
      {
         return vmwareWorkstationIcon;
      }
      return vmwareEsxIcon;
   }

   /**
    * Picks an icon by file extension: the name is trimmed and lower-cased first, so " Disk1.VMDK"
    * gives vmdkFileIcon, while a null or blank name gives the plain file icon.
    */
   private static Icon getFileIcon(String nodeType)
   {
      if (nodeType == null || "".equals(nodeType = nodeType.trim()))
      {
         return fileIcon;
      }
      // Each check is a suffix test, so an unlisted extension such as "a.vmxf" falls through every
      // case to fileIcon.
      nodeType = nodeType.toLowerCase();

      if (nodeType.endsWith(".flp"))
      {
         return flpFileIcon;
      }
      if (nodeType.endsWith(".iso"))
      {
         return isoFileIcon;
      }
      if (nodeType.endsWith(".log"))
      {
         return logFileIcon;
      }
      if (nodeType.endsWith(".nvram"))
      {
         return nvramFileIcon;
      }
      if (nodeType.endsWith(".vmdk"))
      {
         return vmdkFileIcon;
      }
      if (nodeType.endsWith(".vmsn"))
      {
         return vmsnFileIcon;
      }
      if (nodeType.endsWith(".vmtx"))
      {
         return vmtxFileIcon;
      }
      if (nodeType.endsWith(".vmx"))
      {
         return vmxFileIcon;
      }
      if (nodeType.endsWith(".vpf"))
      {
         return vpfFileIcon;
      }
      return fileIcon;
   }

   /**
    * Calculates what icon that will be displayed for the node.
    *
    * @return an icon that will be displayed for the node.
    */
   public static Icon getNodeIcon(String appVersion, String nodeType)
   {
      // nodeType is compared in turn with each InventoryType's string form and the first match
      // wins; a null or unknown type reaches the generic folder icon at the end.
      if (InventoryType.GeneralFolder.toString().equals(nodeType))
      {
         return folderIcon;
      }
      else if (InventoryType.RootFolder.toString().equals(nodeType))
      {
         return vmwareEsxIcon;
      }
      else if (InventoryType.RootServer.toString().equals(nodeType))
      {
         // RootServer and Host share hostIcon, so both get connection-status variants from the
         // renderer.
         return hostIcon;
      }
      else if (InventoryType.HostFolder.toString().equals(nodeType))
      {
         return hostFolderIcon;
      }
      else if (InventoryType.DataCenter.toString().equals(nodeType))
      {
         return datacenterIcon;
      }
      else if (InventoryType.Cluster.toString().equals(nodeType))
      {
         return clusterIcon;
      }
      else if (InventoryType.VApp.toString().equals(nodeType))
      {
         return vAppIcon;
      }
      else if (InventoryType.ResourcePool.toString().equals(nodeType))
      {
         return resourcePoolIcon;
      }
      else if (InventoryType.Host.toString().equals(nodeType))
      {
         return hostIcon;
      }
      else if (InventoryType.Vm.toString().equals(nodeType) || InventoryType.VddkVm.toString().equals(nodeType))
      {
         // Vm and VddkVm share the power-state icon, which the renderer swaps for the running or
         // suspended image.
         return vmIcon;
      }
      else if (InventoryType.VmFloppyDrive.toString().equals(nodeType))
      {
         return flpFileIcon;
      }
      else if (InventoryType.VmHardDisk.toString().equals(nodeType)
         || InventoryType.VddkVmHardDisk.toString().equals(nodeType))
      {
         return vmdkFileIcon;
      }
      else if (InventoryType.VmFolder.toString().equals(nodeType))
      {
         return vmFolderIcon;
      }
      else if (InventoryType.GeneralVmFolder.toString().equals(nodeType))
      {
         return folderVmIcon;
      }
      else if (InventoryType.VmTemplate.toString().equals(nodeType))
      {
         return vmTemplateIcon;
      }
      else if (InventoryType.DatastoreFolder.toString().equals(nodeType))
      {
         return datastoreFolderIcon;
      }
      else if (InventoryType.DatastoreCluster.toString().equals(nodeType))
      {
         return datastoreClusterIcon;
      }
      else if (InventoryType.Datastore.toString().equals(nodeType))
      {
         return datastoreIcon;
      }
      else if (InventoryType.NetworkFolder.toString().equals(nodeType))
      {
         return networkFolderIcon;
      }
      else if (InventoryType.SwitchNetwork.toString().equals(nodeType))
      {
         return standardSwitchNetworkIcon;
      }
      else if (InventoryType.DistributedSwitch.toString().equals(nodeType))
      {
         return vSphereDistributedSwitchIcon;
      }
      else if (InventoryType.UplinkPortGroup.toString().equals(nodeType))
      {
         return uplinkPortGroupIcon;
      }
      else if (InventoryType.DistributedPortGroup.toString().equals(nodeType))
      {
         return distributedPortGroupIcon;
      }
      else if (InventoryType.SettingsFolder.toString().equals(nodeType))
      {
         return settingsFolderIcon;
      }
      else if (InventoryType.VCenterLicensing.toString().equals(nodeType))
      {
         return licensingSettingIcon;
      }
      else if (InventoryType.VCenterServerSettings.toString().equals(nodeType))
      {
         return serverSettingIcon;
      }
      else if (InventoryType.VCenterCustomAttributes.toString().equals(nodeType))
      {
         return customAttributesSettingIcon;
      }
      else if (InventoryType.VCenterMessageOfTheDay.toString().equals(nodeType))
      {
         return messageOfTheDaySettingIcon;
      }
      else if (InventoryType.VCenterRoles.toString().equals(nodeType))
      {
         return rolesSettingIcon;
      }
      else if (InventoryType.VCenterScheduledTasks.toString().equals(nodeType))
      {
         return scheduledTasksSettingIcon;
      }
      else if (InventoryType.VCenterHostProfiles.toString().equals(nodeType))
      {
         return hostProfilesSettingIcon;
      }
      else if (InventoryType.File.toString().equals(nodeType) || InventoryType.VddkFile.toString().equals(nodeType))
      {
         // For file nodes, the appVersion argument is passed to getFileIcon as the name whose
         // extension is matched; for example, "disk.vmdk" gives vmdkFileIcon.
         return getFileIcon(appVersion);
      }
      else if ("HYPERVISOR_NODE".equals(nodeType))
      {
         // These three literal types are checked only after every InventoryType value; for a
         // hypervisor node, appVersion chooses the product icon.
         return getVersionIcon(appVersion);
      }
      else if ("VMFOLDER_NODE".equals(nodeType))
      {
         return vmIcon;
      }
      else if ("VMFILE_NODE".equals(nodeType))
      {
         return getFileIcon(appVersion);
      }
      // Use generic folder icon
      return folderIcon;
   }

   /**
    * Calculates state for VMware node.
    *
    * @param obj
    *           VMware node object
    * @return state for VMware node.
    */
   protected static EntityStatus getNodeState(final Object obj)
   {
      try
      {
         if (obj instanceof ManagedEntityConfig)
         {
            // The status is whatever getPermissionLevel returns for the entity; objects of any
            // other type, including null, get None.
            return ((ManagedEntityConfig)obj).getPermissionLevel();
         }
         return EntityStatus.None;
      }
      catch (Throwable t)
      {
         // Any failure while the status is read also yields None, so no exception from here
         // reaches the renderer.
         return EntityStatus.None;
      }
   }
}
