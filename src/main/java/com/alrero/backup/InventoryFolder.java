/*
 * Represents one inventory folder in the backup tree, wrapping a live Folder and recording whether
 * it is the inventory root, a general datacenter folder, and which FolderType it holds.
 * getChildren applies the helper's filter mappings to a VMHostInfo and then uses folderKind to
 * pick a list method. That method walks the folder's child entities, builds a config node for each
 * recognised type and lets each node add its entries to one result list. The real root also gets a
 * Settings folder with no live folder behind it, whose children are fixed configuration nodes.
 * writeTo and readConfig persist the three flags after the base state, and equals compares
 * checksums only, which matchesEntity uses to test a live folder against this node.
 */
package com.alrero.backup;

import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.DistributedVirtualPortgroup;
import com.vmware.vim25.mo.DistributedVirtualSwitch;
import com.vmware.vim25.mo.ExtensibleManagedObject;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Network;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.StoragePod;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.DataInput;
import java.io.DataOutput;
import java.util.ArrayList;

public final class InventoryFolder extends ManagedEntityConfig {
    
    /**
     * Returned by getEntityType for every instance.
     */
    private static final VmwareObjectType type = VmwareObjectType.Folder;
    
    /**
     * True when the wrapped folder has no parent entity; such a folder is fetched from the service
     * instance, is a singleton and is not editable.
     */
    private boolean rootFolder;
    /**
     * Set from the last argument of create; it chooses the specific parent name and is reported by
     * isLinked and buildData.
     */
    private boolean generalFolder;
    /**
     * Selects the list method in getChildren and the parent name; nested folders are created with
     * the same kind, so a whole folder tree keeps the kind of its top folder.
     */
    private FolderType folderKind;
    /**
     * The live folder; null for the Settings folder and for nodes rebuilt from stored data until
     * applyEntity or isSynced sets it.
     */
    private Folder vimFolder;
    
    /**
     * Starts from the placeholder state of the stream constructor and sets the live fields before
     * initialize, so that initialize runs only after rootFolder, generalFolder and folderKind hold
     * their final values.
     */
    private InventoryFolder(VmInventoryHelper context, Folder vimFolder, VMHostInfo tmp, FolderType folderKind, boolean generalFolder) {
        this(context, (short)0, 0, 0, "<INIT>", EMPTY_BYTES);
        this.vimFolder = vimFolder;
        
        // A null folder, as used for the Settings folder, never counts as a root, and
        // getParentEntity is not called for it.
        if (this.vimFolder != null && VmInventoryHelper.getParentEntity(this.vimFolder) == null) {
            this.rootFolder = true;
        } else {
            this.rootFolder = false;
        }
        this.generalFolder = generalFolder;
        this.folderKind = folderKind;
        
        super.initialize(tmp);
    }
    
    /**
     * Used when rebuilding from stored data: the flags stay false and folderKind null until
     * readConfig fills them.
     */
    InventoryFolder(VmInventoryHelper context, short flags, int filter, int cgFolder, String path, byte[] data) {
        super(context, flags, filter, cgFolder, path, data);
        this.rootFolder = false;
        this.generalFolder = false;
        this.folderKind = null;
        this.vimFolder = null;
    }
    
    /**
     * Returns null when context or folderKind is null; vimFolder and tmp may be null, and the last
     * argument becomes generalFolder.
     */
    public static InventoryFolder create(VmInventoryHelper context, Folder vimFolder, VMHostInfo tmp, FolderType folderKind, boolean subFolder) { 
        if (context != null && folderKind != null) {
            return new InventoryFolder(context, vimFolder, tmp, folderKind, subFolder);
        }
        return null;
    }

    @Override
    public final VmwareObjectType getEntityType() {
        return type;
    }

    @Override
    public final String getParentName() {
        // Root and general folders take a name from their kind: the root kind gives the
        // connection's instance name, the other standard kinds their own InventoryType name, and
        // any other kind GeneralFolder.
        if (this.rootFolder || this.generalFolder) {
            if (this.folderKind == FolderType.RootFolder) {
                return getHelper().getConnection().getInstanceName();
            } else if (this.folderKind == FolderType.HostFolder) {
                return InventoryType.HostFolder.toString();
            }
            if (this.folderKind == FolderType.VmFolder) {
                return InventoryType.VmFolder.toString();
            }
            if (this.folderKind == FolderType.NetworkFolder) {
                return InventoryType.NetworkFolder.toString();
            }
            if (this.folderKind == FolderType.DatastoreFolder) {
                return InventoryType.DatastoreFolder.toString();
            }
            if (this.folderKind == FolderType.SettingsFolder) {
                return InventoryType.SettingsFolder.toString();
            }
            return InventoryType.GeneralFolder.toString();
        }
        // Nested folders keep one distinction only: a nested folder of kind VmFolder gets
        // GeneralVmFolder, while a nested one of kind NetworkFolder falls through to
        // GeneralFolder.
        if (this.folderKind == FolderType.VmFolder) {
            return InventoryType.GeneralVmFolder.toString();
        }
        return InventoryType.GeneralFolder.toString();
        }

    @Override
    public final String getSearchPath() {
        return "Folder";
    }

    @Override
    public final ManagedEntity filterEntity(ManagedEntity entity) {
        // Non-folders are rejected before the base class filtering is applied.
        if (entity != null && entity instanceof Folder) {
            return super.filterEntity(entity);
        }
        return null;
    }

    @Override
    public final ManagedEntity findEntity() {
        // The root has no parent to search under, so it comes straight from the service instance.
        if (this.rootFolder) {
            return this.getServiceInstance().getRootFolder();
        }
        return super.findEntity();
    }

    @Override
    public final boolean matchesEntity(ManagedEntity entity) {
        if (entity instanceof Folder) {
            try {
                // A candidate is built from the live folder with this node's stored state copied
                // into a fresh VMHostInfo and the same kind and general flag, then compared
                // through equals; any exception on the way counts as no match.
                VMHostInfo tmp = VMHostInfo.create();
                super.storeTo(tmp);
                InventoryFolder targetGroup = InventoryFolder.create(getHelper(), (Folder)entity, tmp,this.folderKind,this.generalFolder);
                return this.equals(targetGroup);
            } catch (Exception e) {

            }
        }
        return false;
    }
    
    @Override
    protected final ArrayList<ManagedEntityConfig> getChildren(boolean checked) {
        VMHostInfo tmp = VMHostInfo.create();
        // The checked flag travels as tmp.isEnabled() and reaches every child's collectEntries
        // call.
        tmp.setEnabled(checked);

        // Mappings are applied once before dispatch; the same tmp object then serves every child,
        // and only its text is reset per child.
        getHelper().applyMappings(tmp, super.includeFilters, super.excludeFilters,this.vimFolder);
        if (this.folderKind == FolderType.RootFolder) {
                return this.listRootChildren(tmp);
        } else if (this.folderKind == FolderType.HostFolder) {
                return this.listHostChildren(tmp);
        } else if (this.folderKind == FolderType.VmFolder) {
                return this.listVmChildren(tmp);
        } else if (this.folderKind == FolderType.NetworkFolder) {
                return this.listNetworkChildren(tmp);
        } else if (this.folderKind == FolderType.DatastoreFolder) {
                return this.listDatastoreChildren(tmp);
        } else if (this.folderKind == FolderType.SettingsFolder) {
                return this.listSettings(tmp);
        }
        // A null or unlisted kind yields no children.
        return null;
    }
        
    @Override
    public final boolean isSynced() {
        // Creates a folder named after this node's display name under the reference entity when
        // that entity is a folder, and keeps the result as vimFolder. Returns true only when a
        // folder comes back; a thrown error is logged and gives false.
        ManagedEntity parentEnity = super.getReferenceEntity();
        if (parentEnity != null && parentEnity instanceof Folder) {
            try {
                this.vimFolder = ((Folder)parentEnity).createFolder(this.getDisplayName());
            } catch (Exception e) {
                super.logCreateError(e, "");
                return false;
            }
            if (this.vimFolder != null) {
                return true;
            }
        }
        return false;
    }
    
    private boolean setFolder(Folder tmp, boolean checkTarget) {
        // A null folder leaves vimFolder unchanged and returns false.
        if (tmp == null) {
            return false;
            }
        this.vimFolder = tmp;
        try {
            // With checkTarget set, isUpToDate is called and any exception from it is only logged;
            // the folder stays set and the method still returns true.
            if (checkTarget) {
                super.isUpToDate();
            }
        } catch (Exception e) {
            super.logConfigError(e, "");
        }
        return true;
        }

    @Override
    public final boolean isRequired() {
        return false;
    }

    @Override
    public final boolean isSingleton() {
        // Only the root folder is a singleton.
        return this.rootFolder;
    }

    /**
     * A general folder of a datacenter (hosts, VMs, networks, datastores) comes with the
     * datacenter, so it is linked to rather than created.
     */
    public final boolean isLinked() {
        return this.generalFolder;
    }
      
    @Override
    public final void applyConfig() {
        super.applyConfig();
    }
    
    @Override
    public final void writeTo(DataOutput out) {
        // The three fields follow the base state in this order, and readConfig reads them back in
        // the same order.
        super.writeTo(out);
        super.writeBoolean(out, this.rootFolder);
        super.writeBoolean(out, this.generalFolder);
        super.writeEnum(out, this.folderKind);
    }

    @Override
    public final void readConfig(DataInput in) {
        super.readConfig(in);
        this.rootFolder = super.readBoolean(in,false);
        this.generalFolder = super.readBoolean(in,false);
        // folderKind comes back from its ordinal, so reordering the FolderType constants changes
        // how stored data is read.
        this.folderKind = FolderType.fromOrdinal(super.readEnumOrdinal(in));
    }
    
    @Override
    public final boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (o instanceof InventoryFolder) {
        InventoryFolder target = (InventoryFolder)o;
            // Equality rests on the checksum alone; the flags, kind and live folder are not
            // compared.
            if (this.getChecksum() != target.getChecksum()) {
                return false;
            }
            return true;
        }
        return false;
        }
    
    @Override
    public final boolean isEditable() {
        // The root folder is never editable; every other folder defers to the base class.
        if (this.rootFolder) {
            return false;
        }
        return super.isEditable();
    }
    
    @Override
    protected final String buildFilter() {
        String result = super.buildFilter();
        // A non-root folder uses the base filter when that is not null; the root, or a null base
        // result, falls back to the default filter.
        if (this.rootFolder == false && result != null) {
            return result;
        }
        return super.getDefaultFilter();
    }
    
    public final boolean buildData() {
        // Mirrors isLinked: true only for general folders.
        return this.generalFolder;
    }
    
    /**
     * Lists the root's subfolders and datacenters as nodes; other child types are skipped, and
     * each node adds its own entries to targets.
     */
    private ArrayList<ManagedEntityConfig> listRootChildren(VMHostInfo tmp) {
        if (this.vimFolder == null) {
            return null;
        }
        ArrayList<ManagedEntityConfig> targets = new ArrayList<ManagedEntityConfig>();
        try {
            ManagedEntity[] nodes = this.vimFolder.getChildEntity();
            if (nodes == null) {
                return null;
            }
            for (ManagedEntity tmp2 : nodes) {
                ManagedEntityConfig myobject = null;
                // Clears any text left in the shared tmp by the previous child before the next
                // factory runs.
                tmp.setText((String)null);
                if (tmp2 instanceof Folder) {
                    myobject = InventoryFolder.create(getHelper(), (Folder)tmp2, tmp, this.folderKind,false);
                } else if (tmp2 instanceof Datacenter) {
                    myobject = DatacenterEntity.create(getHelper(), (Datacenter)tmp2, tmp);
                }
                if (myobject != null) {
                    myobject.collectEntries(targets, tmp.isEnabled());
                }
            }
            // Only the real root gets the Settings folder, created with no live folder, kind
            // SettingsFolder and marked general.
            if (this.rootFolder) {
                tmp.setText("Settings");
                InventoryFolder vhost = InventoryFolder.create(getHelper(),null,tmp,FolderType.SettingsFolder,true);
                if (vhost != null) {
                    vhost.collectEntries(targets, tmp.isEnabled());
                }
            }
        } catch (Exception e) {
            // Any failure discards the partial results, so the caller never receives part of the
            // list.
            super.logListError(e, e.getClass().getName() + " listTypeRoot");
            targets.clear();
        }
        // An empty list is returned as null, so callers see null both for no children and after a
        // failure.
        if (targets.size() > 0) {
            return targets;
        }
        return null;
    }
    
    private ArrayList<ManagedEntityConfig> listHostChildren(VMHostInfo tmp) {
        if (this.vimFolder == null) {
            return null;
        }
        ArrayList<ManagedEntityConfig> targets = new ArrayList<ManagedEntityConfig>();
        try {
            ManagedEntity[] nodes = this.vimFolder.getChildEntity();
            if (nodes == null) {
                return null;
            }
            for (ManagedEntity tmp2 : nodes) {
                ManagedEntityConfig myobject = null;
                tmp.setText((String)null);
                if (tmp2 instanceof Folder) {
                    myobject = InventoryFolder.create(getHelper(), (Folder)tmp2, tmp, this.folderKind,false);
                } else if (tmp2 instanceof ClusterComputeResource) {
                    myobject = ClusterEntity.create(getHelper(), (ClusterComputeResource)tmp2, tmp);
                } else if (tmp2 instanceof ComputeResource) {
                    myobject = HostEntity.create(getHelper(), (ComputeResource)tmp2, tmp);
                } else if (tmp2 instanceof VirtualApp) {
                    myobject = VirtualAppNode.create(getHelper(), (VirtualApp)tmp2, tmp);
                } else if (tmp2 instanceof ResourcePool) {
                    myobject = ResourcePoolSpec.create(getHelper(), (ResourcePool)tmp2, tmp);
                }
                if (myobject != null) {
                    myobject.collectEntries(targets, tmp.isEnabled());
                }
            }
        } catch (Exception e) {
            super.logListError(e, e.getClass().getName() + " listTypeHost");
            targets.clear();
        }
        if (targets.size() > 0) {
            return targets;
        }
        return null;
    }
    
    /**
     * Lists subfolders and template VMs of a VM folder; ordinary VMs are skipped, and so is any VM
     * whose getConfig returns null.
     */
    private ArrayList<ManagedEntityConfig> listVmChildren(VMHostInfo tmp) {
        if (this.vimFolder == null) {
            return null;
        }
        ArrayList<ManagedEntityConfig> targets = new ArrayList<ManagedEntityConfig>();
        try {
            ManagedEntity[] nodes = this.vimFolder.getChildEntity();
            if (nodes == null) {
                return null;
            }
            for (ManagedEntity tmp2 : nodes) {
                ManagedEntityConfig myobject = null;
                tmp.setText((String)null);
                if (tmp2 instanceof VirtualMachine) {
                    VirtualMachineConfigInfo vmCfg = ((VirtualMachine)tmp2).getConfig();
                    // only templates are listed here
                    if (vmCfg == null || vmCfg.isTemplate() == false) {
                        continue;
                    }
                    myobject = VmConfig.create(getHelper(), (VirtualMachine)tmp2, tmp, true);
                } else if (tmp2 instanceof Folder) {
                    myobject = InventoryFolder.create(getHelper(), (Folder)tmp2, tmp, this.folderKind,false);
                }
                if (myobject != null) {
                    myobject.collectEntries(targets, tmp.isEnabled());
                }
            }
        } catch (Exception e) {
            super.logListError(e, e.getClass().getName() + " listTypeVM");
            targets.clear();
        }
        if (targets.size() > 0) {
            return targets;
        }
        return null;
    }
    
    private ArrayList<ManagedEntityConfig> listNetworkChildren(VMHostInfo tmp) {
        if (this.vimFolder == null) {
            return null;
        }
        ArrayList<ManagedEntityConfig> targets = new ArrayList<ManagedEntityConfig>();
        try {
            ManagedEntity[] nodes = this.vimFolder.getChildEntity();
            if (nodes == null) {
                return null;
            }
            for (ManagedEntity tmp2 : nodes) {
                ManagedEntityConfig myobject = null;
                tmp.setText((String)null);
                if (tmp2 instanceof Folder) {
                    myobject = InventoryFolder.create(getHelper(), (Folder)tmp2, tmp, this.folderKind,false);
                } else if (tmp2 instanceof DistributedVirtualSwitch) {
                    myobject = DistributedSwitchEntity.create(getHelper(), (DistributedVirtualSwitch)tmp2, tmp);
                } else if (!(tmp2 instanceof DistributedVirtualPortgroup) && tmp2 instanceof Network) {
                    myobject = NetworkItem.create(getHelper(), (Network)tmp2, tmp);
                }
                if (myobject != null) {
                    myobject.collectEntries(targets, tmp.isEnabled());
                }
            }
        } catch (Exception e) {
            super.logListError(e, e.getClass().getName() + " listTypeNetwork");
            targets.clear();
        }
        if (targets.size() > 0) {
            return targets;
        }
        return null;
    }
    
    private ArrayList<ManagedEntityConfig> listDatastoreChildren(VMHostInfo tmp) {
        if (this.vimFolder == null) {
            return null;
        }
        ArrayList<ManagedEntityConfig> targets = new ArrayList<ManagedEntityConfig>();
        try {
            ManagedEntity[] nodes = this.vimFolder.getChildEntity();
            if (nodes == null) {
                return null;
            }
            for (ManagedEntity tmp2 : nodes) {
                ManagedEntityConfig myobject = null;
                tmp.setText((String)null);
                // StoragePod is checked before Folder because StoragePod is a Folder subtype; in
                // the opposite order pods would be listed as plain folders.
                if (tmp2 instanceof StoragePod) {
                    myobject = StoragePodNode.create(getHelper(), (StoragePod)tmp2, tmp);
                } else if (tmp2 instanceof Folder) {
                    myobject = InventoryFolder.create(getHelper(), (Folder)tmp2, tmp, this.folderKind,false);
                } else if (tmp2 instanceof Datastore) {
                    myobject = DatastoreEntity.create(getHelper(), (Datastore)tmp2, tmp);
                }
                if (myobject != null) {
                    myobject.collectEntries(targets, tmp.isEnabled());
                }
            }
        } catch (Exception e) {
            super.logListError(e, e.getClass().getName() + " listTypeDatastore");
            targets.clear();
        }
        if (targets.size() > 0) {
            return targets;
        }
        return null;
    }

        
    /**
     * Builds the fixed settings nodes in a set order, setting tmp's text to each node's label
     * before its factory runs and passing this folder's entity id to each. vimFolder is not read
     * here, so it works for the Settings folder whose live folder is null.
     */
    private ArrayList<ManagedEntityConfig> listSettings(VMHostInfo tmp) {
        ArrayList<ManagedEntityConfig> targets = new ArrayList<ManagedEntityConfig>();
        try {
            tmp.setText("Licensing");
            ManagedEntityConfig licensingNode = LicensingNode.fromConfig(getHelper(),tmp,this.getEntityId());
            if (licensingNode != null) {
                licensingNode.collectEntries(targets, tmp.isEnabled());
            }
            tmp.setText("Server Settings");
            ManagedEntityConfig sett = VCenterSettings.create(getHelper(),tmp,this.getEntityId());
            if (sett != null) {
                sett.collectEntries(targets, tmp.isEnabled());
            }
            tmp.setText("Roles");
            ManagedEntityConfig roles = RolesNode.fromConfig(getHelper(),tmp,this.getEntityId());
            if (roles != null) {
                roles.collectEntries(targets, tmp.isEnabled());
            }
            tmp.setText("Custom Attributes");
            ManagedEntityConfig cus = CustomAttributesObject.create(getHelper(),tmp,this.getEntityId());
            if (cus != null) {
                cus.collectEntries(targets, tmp.isEnabled());
            }
            tmp.setText("Message of the Day");
            ManagedEntityConfig motd = MessageOfTheDayNode.fromConfig(getHelper(),tmp,this.getEntityId());
            if (motd != null) {
                motd.collectEntries(targets, tmp.isEnabled());
            }
            tmp.setText("Host Profiles");
            ManagedEntityConfig hostProfiles = HostProfileGroup.create(getHelper(),tmp,this.getEntityId());
            if (hostProfiles != null) {
                hostProfiles.collectEntries(targets, tmp.isEnabled());
            }

            tmp.setText("Scheduled Tasks");
            ManagedEntityConfig scheduledTasks = ScheduledTasksNode.fromConfig(getHelper(),tmp,this.getEntityId());
            if (scheduledTasks != null) {
                scheduledTasks.collectEntries(targets, tmp.isEnabled());
            }
 
        } catch (Exception e) {
            // A failure in any one factory drops every settings node collected so far.
            super.logListError(e, e.getClass().getName() + " listTypeSetting");
            targets.clear();
        }
        if (targets.size() > 0) {
            return targets;
        }
        return null;
    }
    @Override
    public final boolean applyEntity(ManagedEntity entity, boolean isOK, boolean checkTarget) { 

        // A null entity passes the cast and makes setFolder return false.
        return this.setFolder((Folder)entity, checkTarget);
    }
    @Override
    public final ManagedEntity getEntity2() {
        // Null until a live folder has been set; getManagedObject returns the same object.
        return this.vimFolder;
    }
    
    @Override
    public final ExtensibleManagedObject getManagedObject() {
        return this.vimFolder;
    }
}
