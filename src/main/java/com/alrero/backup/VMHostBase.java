/*
 * Abstract base for connections to a virtualization host: subclasses supply connection, file,
 * power and snapshot operations, while this class validates settings, keeps the list of VM disk
 * locators and manages a fixed-name backup snapshot. createHost is the entry point: it checks
 * local installation, picks a subclass by host type, connects to read the version, rejects
 * unsupported versions, disconnects, then fills the locator list through loadRegisteredVMs and
 * loads each entry. The lookup methods read that shared list, and listSnapshots rebuilds it on
 * every call. Two system properties, read once at class load, turn off snapshot removal and
 * quiescing.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.StringUtil;
import com.vmware.vim25.mo.Datastore;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class VMHostBase implements VmConstants
{
	/**
	 * When true, removeBackupSnapshot does nothing and hasBackupSnapshot always answers false. The
	 * field is not final, so code can change it after class load.
	 */
	public static boolean skipRemoveSnapshot = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.VMHost.SkipRemoveSnapshot"));
	
    protected final Object lock = new Object();
    public static boolean connected = false; 
    
    /**
     * True unless the SkipQuiesce property is "true"; createBackupSnapshot passes it as the
     * quiesce argument.
     */
    public static final boolean quiesceEnabled = !"true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vmware.VMHost.SkipQuiesce"));
        
    /**
     * Both start as ""; createHost reads version after connect() and passes label into the
     * unsupported-version exception.
     */
    protected String  label   = "";
    protected String  version = "";

    protected       String host;
    protected       String username;
    protected       String password;
    protected       String port;
    protected       int sshPort;
    /**
     * Returned by getProperties as this same map, so callers' changes are seen here.
     */
    protected Map<String, String> properties = new HashMap<String, String>(32);
    protected Map<String, Datastore> datastores   = new HashMap<String, Datastore>(32);
    
    /**
     * Holds the locators added by loadRegisteredVMs during reloadSnapshots; findVm, findOtherHost
     * and getSnapshotByName all scan this list.
     */
    protected ArrayList<VmDiskLocator> snapshots = new ArrayList<VmDiskLocator>(128);
    protected BackupSetEvent event;  
    protected VMHostType hostType;
        
    public abstract String resolveFilePath(String fullDiskPath) ;    
    public abstract String  toDatastorePath(String path);      
        
    protected abstract void  loadRegisteredVMs(String hostname, String friendlyName, GeneralEvent e) ;
    protected abstract void connect()
    throws HostConnectException, HostAccessException ;
    public abstract void disconnect() ;     

    public abstract boolean fileExists(String path) ;      
    public abstract long getFileSize (String path) ;      
    public abstract long getLastModified (String path) ;      
    public abstract boolean isDirectory (String path) ;   
    public abstract void deleteFile(String path)
    throws VmException ;
    public abstract void deleteDirectory(String path)
    throws VmException ;
    public abstract void setLastModified(String path, long time)  ;
    
    public abstract InputStream openInputStream(String src) ;
    public abstract OutputStream openOutputStream(String dest, long size) 
    throws java.io.IOException ; 
    
    public abstract void renameFile(String oldFilePath, String newFilePath) ;
    public abstract boolean mkdirs(String path) ;
    
    public abstract void                takeSnapshot(VmDiskLocator loc, String name, String description, boolean saveState, boolean quiesce) ; 
    public abstract void                removeSnapshot(VmDiskLocator loc, String name) throws VmException ; 
    public abstract void                selectVm(String vmName) ;
    public abstract void                powerOnGuest(VmDiskLocator loc) ;
    public abstract boolean             isPoweredOn(VmDiskLocator loc)
    throws VmException ; 
    public abstract void                powerOffGuest(VmDiskLocator loc);
    public abstract void                unregisterVm(VmDiskLocator loc);
    public abstract void                commitSnapshot(VmDiskLocator loc)
    throws CommitSnapshotException ;
    public abstract void                refresh() ;  
    public abstract boolean             containsSnapshot(VmDiskLocator loc, String getSnapshotName) ;
    public abstract void                checkVmReady(VmDiskLocator loc) throws VmException ;
        
    /**
     * SneakyThrows lets the checked exceptions below escape without a throws clause. An empty or
     * null host is rejected before any field is set. The SSH port is parsed before the port, so if
     * both are invalid the SSH port error is the one thrown.
     */
    @SneakyThrows
    protected VMHostBase(final String host, final String username, final String password, final String port, final String sshPort, final BackupSetEvent event, final VMHostType hostType)
    {
        if ((host == null) || "".equals(host))
            throw new InvalidHostException("Invalid VMware VMHost");     
        
        this.host           = host;
        this.username       = username;
        this.password       = password; 
        this.sshPort        = parseSshPort(sshPort);
        this.port           = resolvePort(port, hostType);
        this.event          = event;       
        this.hostType       = hostType;
    }
        
    @SneakyThrows
    public static final VMHostBase createHost(final String host, final String username, final String password, final String port, final String sshPort, final BackupSetEvent event, final VMHostType hostType)
    {
        VMHostBase vmHost;
        
        if (!hostType.isInstalledLocally(host))
            throw new NotInstalledException(hostType.getConfigPath() + " is not installed locally");

        // Create Specialized Host                  
        if (hostType == VMHostType.VM_SERVER1 || hostType == VMHostType.VM_PLAYER)
            vmHost = new VMPlayerHost(host,username,password,port,sshPort, event, hostType);   
        else if (hostType == VMHostType.VM_WORKSTATION || hostType == VMHostType.VM_FUSION)
            vmHost = new VmFusionHost(host,username,password,port,sshPort, event, hostType);  
        else if (hostType == VMHostType.VM_SERVER2)
            vmHost = new VmHostServer(host,username,password,port,sshPort, event, hostType);               
        else if (hostType == VMHostType.VM_WORKSTATION8)
        	vmHost = new VmWorkstationProxy(host,username,password,port,sshPort, event, hostType);  
        else if (hostType == VMHostType.VM_VCENTER)
            vmHost = new VMHostVCenter(host,username,password,port,sshPort, event, hostType);           
        else if (hostType == VMHostType.VM_FUSION5)
            vmHost = new VMFusion5Host(host,username,password,port,sshPort, event, hostType);          
        else if (hostType == VMHostType.VM_ESX_V2 || hostType == VMHostType.VM_ESXI_V2)
        	vmHost = new VmHostEsx(host,username,password,port,sshPort, event, hostType);
        else if (hostType == VMHostType.VM_VCENTER_V2)
            vmHost = new VCenterV2Host(host,username,password,port,sshPort, event, hostType);
        else
        	vmHost = new VMHostVSphere(host,username,password,port,sshPort, event, hostType);
                
        // The connection is needed here because the version check reads the version field right
        // after it.
        vmHost.connect(); // Always connect after creating a new Host
        
        if (!VMHostType.isVersionSupported(vmHost.getType(), vmHost.version))
            throw new UnsupportedVersionException(vmHost.label);
        
        vmHost.disconnect(); // Always disconnect after creating a new Host
        // The locator list is filled only after the host is disconnected.
        vmHost.reloadSnapshots();       
        
        return vmHost;        
    }
        
    public final void removeBackupSnapshot(VmDiskLocator loc) throws VmException
    {
    	if(skipRemoveSnapshot) return;
        this.removeSnapshot(loc, getSnapshotName()); 
    }    
    
    public final String getLabel()  
    { 
        return this.label ; 
    }
    
    public String getDisplayLabel()  
    { 
        return this.label ; 
    }
        
    public final String getHost()      
    { 
        return this.host ; 
    }
    
    public final String getUsername()      
    { 
        return this.username ; 
    }
    
    public final String getPassword()      
    { 
        return this.password ; 
    }

    /**
     * The list is cleared first so that repeated calls do not pile up duplicates. A locator whose
     * load() throws VmException stays in the list; the error is printed only when debugEnabled.
     */
    private void  reloadSnapshots()
    {
        this.snapshots.clear() ;              
        this.loadRegisteredVMs(username, password, event);       
           
        for (VmDiskLocator snapshot : this.snapshots)
        {   
        	try
        	{
        		snapshot.load();       
        	}
        	catch(VmException ex)
        	{
        		if(debugEnabled)
        			System.out.println(ex.getMessage());
        	}
        }                
    }
    
    /**
     * Returns the live list rather than a copy, so later reloads change what callers hold.
     */
    public final ArrayList<VmDiskLocator> getSnapshots()
    { 
        return this.snapshots ; 
    }    
    
    /**
     * Matches on the VM name, not the snapshot name, and returns the first match or null.
     */
    public final VmDiskLocator getSnapshotByName(String name)
    {
        for (VmDiskLocator snapshot : this.snapshots)
        {
            if (snapshot.getVmName() != null && snapshot.getVmName().equals(name) == true)
                return snapshot;
        }

        return null;
    }
    
    public VMHostType getType()
    {
        return this.hostType;
    }

    /**
     * False for a null type; otherwise the type's legacyFlag entry decides.
     */
    public final boolean hasSnapshotSupport() 
    {    
        VMHostType type = this.getType();
        
        if (type != null && type.isSnapshotSupported()) 
        {
            return true;
        }
        else 
        {
            return false;
        }            
    }
    
    /**
     * True only for ESX_V2, ESXI_V2, VCENTER and VCENTER_V2 strings. A null string gives false,
     * and an unknown string makes fromAppVersion throw, which is caught here and also gives false.
     */
    public static boolean isSupportedHostType(String appVersion)
    {
        boolean isSupported = false;        
        try
        {
            VMHostType type;
            if(appVersion != null 
                && ((type = VMHostType.fromAppVersion(appVersion)) != null && type.isV2Api()))
            {
                isSupported = true;

            }
        }
        catch (Exception ex)
        {
            isSupported = false;                        
        }

        return isSupported;
    }
    
    /**
     * One fixed name shared by create, remove and has checks, so every backup snapshot on a VM
     * uses the same name.
     */
    public static String getSnapshotName() {
        return "__snapshot_for_backup__";        
    }

    public static String createSnapshotDescription() {        
        // The current time is formatted with DATE_FORMAT.
        return "Snapshot taken for backup " + DATE_FORMAT.format(Calendar.getInstance().getTime());
    }

    public final void createBackupSnapshot(VmDiskLocator loc)
    {    	
        // Memory state is never saved; quiescing follows the quiesceEnabled flag.
        this.takeSnapshot(loc, getSnapshotName(), createSnapshotDescription(), false, quiesceEnabled);                
    }
    
    public final boolean hasBackupSnapshot(final VmDiskLocator loc)
    {  
        if(skipRemoveSnapshot) return false;
        
        return containsSnapshot(loc, getSnapshotName());
    }
    
    public final Map<String,String> getProperties()
    {    
        return this.properties;      
    }
    
    /**
     * Runs the command with path as working directory and returns the first output line starting
     * with "VMware", or "" when no line does.
     */
    protected static String getVersionFromCommand(String[] command, String path)
    throws IOException, InterruptedException
    {
        String lastLine = "";
        LineCommandResult result = LineCommand.run(command, null, new File(path)); 
        for (Object item : result.getAllLines())
        {            
            String line = (String) item;
            if (line.startsWith("VMware"))
            {
                lastLine = line;
                break;
            }
        }      
        return lastLine;
    } 

    /**
     * A blank port becomes the default for the type, read from defaultPorts by ordinal. Otherwise
     * the text is only checked with parseInt and returned untrimmed, so " 443" fails with
     * VmException even though it is numeric after trimming.
     */
    @SneakyThrows
    private static String resolvePort(String port, VMHostType type)
    {
        if (port == null || "".equals(port.trim()))
            return defaultPorts[type.ordinal()];    

        try { Integer.parseInt(port); } catch (NumberFormatException nfe)
        {
            throw new VmException("Invalid VMware Port '" + port + "'");
        }

        return port;
    }
    
    /**
     * A blank value gives 22, "2222" gives 2222, and "abc" throws VmException.
     */
    @SneakyThrows
    private static int parseSshPort(String text)
    {
        if (text == null || "".equals(text.trim())) return 22;
        try
        { return Integer.parseInt(text); }
        catch (NumberFormatException nfe) { throw new VmException("Invalid VMware SSH Port '" + text + "'"); }
    }
    
    /**
     * Reloads the host's VMs on every call, then returns the same live list.
     */
    public final Collection<VmDiskLocator> listSnapshots()
    {
        reloadSnapshots();
        return snapshots;
    }

    /**
     * Defaults to the local File.separator through getPathSeparator; subclasses may override
     * either method.
     */
    public String getSnapshotSeparator(VmDiskLocator loc)
    {    
        return getPathSeparator();
    }
    
    public String getPathSeparator()
    {    
        return File.separator;
    }
    
    public static String toUnixPath(String path)
    {    	
        return StringUtil.replace(path, "\\", "/");
    }

    /**
     * Null gives false. A message that contains the ignored phrase in any letter case also gives
     * false. Every other exception gives true, including one with a null message.
     */
    public static boolean isSnapshotError(Exception ex)
    { 
        if(ex == null)
            return false;
        
        //Add error condition that needs to be ignored
        String[] ignoreErr = new String[] 
        {
            "the state of the virtual machine has not changed since the last snapshot operation"
        };
        
        //check if exception message contains the particular error message that is ignored...
        if(ex.getMessage() != null)
        {
            for(String e : ignoreErr)
            {
                if(ex.getMessage().toUpperCase().contains(e.toUpperCase()))
                    return false;
            }
        }
        
        return true;
    }
    
    /**
     * Hook called per added locator; the base version does nothing.
     */
    public void onSnapshotAdded(VmDiskLocator disk)
    {    
    }

    /**
     * Returns the escaped name of the first locator with the same VM name but a different vmx
     * path. This is how a VM name registered more than once is detected. Returns null if either
     * argument is null or no such locator exists.
     */
    public String findOtherHost(final String vmName, final String thisVmxPath)
    {
        if (vmName != null && thisVmxPath != null)
        {
            if (this.snapshots != null)
            {
                for (VmDiskLocator diskLoc : this.snapshots)
                {
                    if (vmName.equals(diskLoc.getVmName()) && !thisVmxPath.equals(diskLoc.getVmxPath()))
                        return diskLoc.getEscapedName();
                }
            }
        }

        return null;
    }
    
    /**
     * Ports are normalized the same way the constructor did it, so a host built with "" matches a
     * later "" call because both resolve to the type's default. Any exception, such as an invalid
     * port, counts as no match.
     */
    public final boolean matchesConfig(String host, String username, String password, String port, String sshPort, VMHostType type)
    {
        try
        {
            if (this.getType() != type)               
                return false;
                            
            if (!StringUtil.isEqual(this.host, host))
                return false;
            
            if (!StringUtil.isEqual(this.username, username))
                return false;
            
            if (!StringUtil.isEqual(this.password, password))
                return false;
            
            if (!StringUtil.isEqual(this.port, resolvePort(port, type)))
                return false;
            
            if (this.sshPort != parseSshPort(sshPort))
                return false;
            
            return true;
            
        }
        catch (Exception e)
        {
            return false;
        }        
    } 

    /**
     * Returns the listed VM whose id is the given UUID, or null.
     */
    public final VmDiskLocator findVm(String uuid)
    {
        // Linear scan; a null uuid never matches and gives null.
        for (VmDiskLocator loc : this.snapshots)
        {
            if (uuid != null && uuid.equals(loc.getVmId()))
                return loc;
        }
        return null;
    }

    /**
     * The VM's UUID as an extra folder when its name is also registered elsewhere, else "".
     */
    public final String getUuidSuffix(VmDiskLocator loc)
    {
        // Example: two locators are both named "web" but have different vmx paths, and this one's
        // id is "abc", so the result is "abc" followed by the separator. A unique name or a null
        // id gives "".
        if (loc.getVmId() == null || findOtherHost(loc.getVmName(), loc.getVmxPath()) == null)
            return "";
        return loc.getVmId() + getPathSeparator();
    }

    /**
     * Rotated logs are backed up; the live vmware.log, still being written, is not.
     */
    public boolean isLogIncluded(String path)
    {
        // Backslashes are turned into slashes first, so "C:\vm\vmware.log" is excluded while
        // "vmware-1.log" is kept. A bare "vmware.log" with no folder has no leading slash and is
        // kept.
        return !toUnixPath(path).endsWith("/vmware.log");
    }
}
