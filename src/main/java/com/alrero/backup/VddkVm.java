/*
 * Represents a virtual machine backed up through VDDK, adding to VmConfig the checks and VM
 * changes needed before disk-level access. open verifies library, server, license, template,
 * connection and raw-disk conditions, then makes sure changed block tracking is supported and
 * enabled, optionally upgrading the hardware or turning tracking on after two yes/no prompts.
 * Turning tracking on powers the VM off, removes all its snapshots and reconfigures it; a declined
 * prompt sets the helper's duplicate flag instead. Snapshot memory and state files and the
 * checkpoint state file are kept out of backups.
 */
package com.alrero.backup;

import com.ixdaria.afc.vmware.vddk.VddkException2;
import com.vmware.vim25.AlreadyUpgraded;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConfigSpec;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import lombok.SneakyThrows;

import java.util.ArrayList;

public final class VddkVm extends VmConfig
{
	private static final VmwareObjectType mode = VmwareObjectType.VirtualMachineVddk;
	
	/**
	 * Names appended to the excluded keys on every backup, after the base class adds its own.
	 */
	private static final String[] checkpointFiles = {
		"checkpoint.vmState"
	};

	private VddkVm(VmInventoryHelper q, VirtualMachine machine, VMHostInfo ungroupedInfo)
	{
		super(q, machine, ungroupedInfo);
	}
	
    VddkVm(VmInventoryHelper q, short type, int inventoryId, int stateId, String name, byte[] misc)
	{
	    super(q, type, inventoryId, stateId, name, misc);
	}
	
	public static VddkVm create(VmInventoryHelper q, VirtualMachine machine, VMHostInfo ungroupedInfo)
	{
		// Returns null for a null helper or machine, or when buildData fails for the new instance.
		if (q == null || machine == null)
		{
			return null;
		}
		
		VddkVm vm = new VddkVm(q, machine, ungroupedInfo);
		return (vm.buildData() ? vm : null);
	}
	
    @Override
    public final VmwareObjectType getEntityType()
	{
		return mode;
	}
	
    @Override
    public final String getParentName()
    {
        return InventoryType.VddkVm.toString();
    }

    @Override
    public final boolean matchesEntity(ManagedEntity vmInstance)
	{
		boolean found = false;
		if (vmInstance instanceof VirtualMachine)
		{
			try
			{
				VMHostInfo info = VMHostInfo.create();
				storeTo(info);
				// Builds a fresh instance from the candidate machine using this instance's stored
				// host info and compares it with equals; any failure while building counts as no
				// match.
				found = this.equals(create(getHelper(), (VirtualMachine)vmInstance, info));
			}
			catch (Exception e)
			{
				found = false;
			}
		}
		return found;
	}

    @Override
    protected final boolean skipFile(FileEntry file)
	{
		String path = file.getPath();
		// .vmsn and .vmss snapshot files are skipped in addition to whatever the base class skips.
		return (
				path.endsWith(".vmsn")					||
				path.endsWith(".vmss")				||
				super.skipFile(file)
	   );
	}

    @Override
    protected final boolean skipDisk(FileEntry file)
	{
		String path = file.getPath();
		// The disk pass additionally skips the .vmsd snapshot descriptor.
		return (path.endsWith(".vmsd") || super.skipDisk(file));
	}
	
    @Override
    protected final void addExcludedKeys(boolean isFileBackup, boolean willDiskBackup, ArrayList<String> keys)
	{
		super.addExcludedKeys(isFileBackup, willDiskBackup, keys);		
		if (checkpointFiles != null)
		{
			for (String str : checkpointFiles)
			{
				keys.add(str);
			}
		}
	}
	
    @Override
    public final boolean isDiskBacked()
	{
		return true;
	}
	
    /**
     * Builds a plain VmConfig for the same machine from this instance's stored host info and
     * copies this instance's settings into it; returns null if any step throws.
     */
    public final VmConfig getBaseVm()
	{
		try
		{
			VMHostInfo info = VMHostInfo.create();
			storeTo(info);
			VmConfig vmConfig = VmConfig.create(getHelper(), machine, info, false);
			vmConfig.copyFrom(this);
			return vmConfig;
		}
		catch (Exception e)
		{
			return null;
		}
	}

    /**
     * SneakyThrows lets VddkException2 escape without a throws clause; the checks run in order and
     * stop at the first failure.
     */
    @SneakyThrows
    public final void open(boolean changeHardwareVersion, boolean enableChangeTracking)
    {
        if (!getHelper().getConnection().isVddkAvailable())
        {
            throw new VddkException2("VDDK not support (OS)");
        }
        
        if (!getHelper().getConnection().isVddkSupported())
        {
            throw new VddkException2("VDDK not support (Server version)");
        }
        
        if (!getHelper().getConnection().isNonEsxBasic(machine.getRuntime().getHost().getVal()))
        {
            throw new VddkException2("VDDK not support (Server license)");
        }

        if (getHelper().getConnection().getVddkLibrary() == null)
        {
            throw new VddkException2("Fail to initialize library (VDDK)");
        }
        
        if (isTemplateVm())
        {
            throw new VddkException2("VDDK not support (VM template)");
        }
        
        if (!isActive())
        {
            throw new VddkException2("VM is not in a valid connection status (VDDK)");
        }
        
        refreshDiskFlags();
        
        if (hasRawDisks())
        {
            throw new VddkException2("VDDK not support (VM raw disk)");
        }
        
        // A null tracking flag in the VM config makes isChangeTrackingEnabled throw; only that
        // case enters the hardware-upgrade path, and only when changeHardwareVersion is set,
        // otherwise supported is forced to false.
        boolean supp = isChangeTrackingSupported();
        boolean enab = false;
        try
        {
            enab = isChangeTrackingEnabled();
        }
        catch (Exception e)
        {
            if (changeHardwareVersion)
            {
                String confirm;

                String message = getHelper().getConnection().buildMessage(
                        "Upgrading VM hardware version is required for VDDK mode.", 
                        "Select 'Yes' to enable VDDK backup and restore mode.",
                        "Select 'No' to keep using non-VDDK backup and restore mode", 
                        true,
                        true
                );
                
                confirm = getHelper().reportTask(
                        getDisplayName(),
                        getCacheKey(),
                        null,
                        "yesno", 
                        getHelper().translate("Virtual Machine Message"),
                        message,
                        null,
                        0,
                        false
                );

                // The second, irreversible-snapshot confirmation is asked only after a first yes,
                // and both answers must be exactly "yes".
                if (confirm != null && "yes".equals(confirm))
                {
                    confirm = getHelper().reportTask(
                            getDisplayName(),
                            getCacheKey(),
                            null,
                            "yesno", 
                            getHelper().translate("Virtual Machine Message"),
                            getHelper().translate("There is NO way to recover all previous snapshots of VM. Continue?"),
                            null,
                            0,
                            true
                    );
                }
                
                if (confirm != null && "yes".equals(confirm))
                {
                    try
                    {
                        getHelper().log("vmUpgrade", getDisplayName(), getCacheKey(), null);
                        getHelper().getConnection();
                        // The VM is powered off before the upgrade task and tracking is then
                        // enabled without prompting; AlreadyUpgraded is ignored so the flow
                        // continues, while any other failure is wrapped.
                        if (VMHostVCenter.isPoweredOn(machine))
                        {
                            getHelper().getConnection().powerOff(this);
                        }
                        Task task = machine.upgradeVM_Task(null);
                        getHelper().getConnection().waitTask(task, this);
                        enableChangeTracking(true); // silent
                    }
                    catch (AlreadyUpgraded x)
                    {
                        // already upgraded, continue
                    }
                    catch (Exception x)
                    {
                        throw new VddkException2("Upgrade VM hardware version failed", x);
                    }
                }
                else
                {
                    // A declined or unanswered prompt sets the duplicate flag and falls through to
                    // the re-check below.
                    getHelper().setDuplicateFound(true);
                }

                // Both flags are re-read after the upgrade attempt; if either read throws, the VM
                // is treated as unsupported.
                try
                {
                    supp = isChangeTrackingSupported();
                    enab = isChangeTrackingEnabled();
                }
                catch (Exception x2)
                {
                    supp = false;
                }
            }
            else
            {
                supp = false;
            }
        }
        
        // Example: supported but disabled with enableChangeTracking false skips enabling and ends
        // in the "not enabled" exception; with it true the user is prompted and the flag is read
        // again.
        if (!supp)
        {
            throw new VddkException2("VDDK not support (VM hardware version)");
        }
        else if (!enab)
        {
            if (enableChangeTracking)
            {
                enableChangeTracking(false); // not silent
                enab = isChangeTrackingEnabled();
            }
        }
        
        if (!enab)
        {
            throw new VddkException2("Change tracking option is not enabled (VDDK)");
        }
    }
    
    /**
     * A null capability value is reported as an unsupported hardware version rather than as false.
     */
    @SneakyThrows
    private boolean isChangeTrackingSupported()
    {
        Boolean b = machine.getCapability().getChangeTrackingSupported();
        if (b == null)
        {
            throw new VddkException2("VDDK not support (VM hardware version)");
        }
        return b;
    }
    
    /**
     * A null config value throws the same hardware-version error, which open treats as the trigger
     * for an upgrade.
     */
    @SneakyThrows
    private boolean isChangeTrackingEnabled()
    {
        Boolean b = machine.getConfig().getChangeTrackingEnabled();
        if (b == null)
        {
            throw new VddkException2("VDDK not support (VM hardware version)");
        }
        return b;
    }
    
	/**
	 * Quiet mode skips both prompts; otherwise any answer other than two yeses sets the duplicate
	 * flag and returns without touching the VM, and failures from setChangeTracking are wrapped in
	 * VddkException2.
	 */
	private void enableChangeTracking(boolean quietMode) throws VddkException2
	{
	    if (!quietMode)
	    {
	        String confirm;
	        
            String message = getHelper().getConnection().buildMessage(
                    "Enabling VM Changed Block Tracking (CBT) option is required for VDDK mode.", 
                    "Select 'Yes' to enable VDDK backup and restore mode.",
                    "Select 'No' to keep using non-VDDK backup and restore mode", 
                    true,
                    true
            );            
	        
            confirm = getHelper().reportTask(
                    getDisplayName(),
                    getCacheKey(),
                    null,
                    "yesno", 
                    getHelper().translate("Virtual Machine Message"),
                    message,
                    null,
                    0,
                    false
            );

	        if (confirm != null && "yes".equals(confirm))
	        {
	            confirm = getHelper().reportTask(
	                    getDisplayName(),
	                    getCacheKey(),
	                    null,
	                    "yesno", 
	                    getHelper().translate("Virtual Machine Message"),
	                    getHelper().translate("There is NO way to recover all previous snapshots of VM. Continue?"),
	                    null,
	                    0,
	                    true
	            );
	        }
    	    
            if (confirm == null || !"yes".equals(confirm))
            {
                getHelper().setDuplicateFound(true);
                return; // cancel
            }
	    }
	    
        getHelper().log("vmVddkOptEnable", getDisplayName(), getCacheKey(), null);
	    
	    try
	    {
	        setChangeTracking(true);
	    }
	    catch (Exception e)
	    {
	        throw new VddkException2("Enable VM change tracking option failed", e);
	    }
	}
	
	public static boolean isSupportedByDefault()
	{
		return false;
	}
	
	public final void setChangeTracking(boolean doEnable)
	{
	    // The VM is powered on and off again only when the reconfiguration task reported success.
	    if (applyChangeTracking(doEnable))
	    {
	        getHelper().getConnection().powerOn(this);
	        getHelper().getConnection().powerOff(this);
	    }
	}
	
    /**
     * Templates are left untouched and yield false. Otherwise the VM is powered off and every
     * snapshot removed before reconfiguring, the result is what waitForTask returns for the
     * reconfigure task, and any exception is wrapped.
     */
    @SneakyThrows
    private boolean applyChangeTracking(boolean doEnable)
    {
        boolean hasChanged = false;
        
        if (isTemplateVm())
        {
            return hasChanged;
        }
        
        try
        {
            getHelper().getConnection();
            if (VMHostVCenter.isPoweredOn(machine))
            {
                getHelper().getConnection().powerOff(this);
            }
            
            VirtualMachineSnapshotInfo snapshotInfo = machine.getSnapshot();
            if (snapshotInfo != null)
            {
                VirtualMachineSnapshotTree snapshot[] = snapshotInfo.getRootSnapshotList();

                if (snapshot != null && snapshot.length > 0)
                {
                    getHelper();
                    Task task = machine.removeAllSnapshots_Task();
                    VmInventoryHelper.waitForTask(task);
                }
            }

            VirtualMachineConfigSpec vmConfigSpec = new VirtualMachineConfigSpec();
            VirtualMachineConfigInfo vmConfigInfo = machine.getConfig();
            // Passing the current changeVersion makes vSphere reject the edit if the configuration
            // changed after it was read.
            vmConfigSpec.setChangeVersion(vmConfigInfo.getChangeVersion());

            // enable changed block tracking
            vmConfigSpec.setChangeTrackingEnabled(doEnable);

            getHelper();
            Task task = machine.reconfigVM_Task(vmConfigSpec);
            hasChanged = VmInventoryHelper.waitForTask(task);
            
        }
        catch (Exception e)
        {
            throw new VddkException2("Fail to enable change tracking option (VDDK)", e);
        }
        return hasChanged;
    }
}
