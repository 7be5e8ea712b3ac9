/*
 * Drives a Hyper-V volume shadow copy backup or restore through native methods and keeps a
 * Java-side tree of what it finds. Backup and restore share one native handle and one created
 * flag: startShadowCopy or startRestore opens a session, the file-list, component and XML-saving
 * calls need it open, and endShadowCopy or endRestore closes it, so at most one session is open
 * per manager. Discovered VMs and their disk files go into nodesByPath, keyed by parent selection
 * path, under a server node made on first use. Static helpers classify tree paths by segment
 * count, map volume paths to shadow copy paths and back, and build XML attributes.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.IVSSBasic.BackupOption;
import com.ixdaria.afc.vssdatabase.IVSSBasic.RestoreOption;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.afc.vssdatabase.VSSDatabaseExpt;
import com.alrero.backup.Environment;
import com.alrero.backup.NamePair;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import com.ixdaria.afc.util.FileUtil;

/**
 * <b>This class is used to</b>
 * <p>
 * <ul>
 * <li>List the VM backup component information</li>
 * <li>Backup the VM backup components files</li>
 * <li>restore the VM backup components files</li>
 * </ul>
 */
public abstract class MSVMManager implements MSClusterResource, MSVMResource, IVSSBasic
{
	/**
	 * Only set and read through setBackupSuccess and getBackupSuccess.
	 */
	private boolean backupSuccess = false;
    /**
     * Each pair maps a version name to its display name; getDisplayName and getVersion search the
     * table in opposite directions.
     */
    public static NamePair [] versionTable = 
    {
    	new NamePair("Microsoft Hyper-V Server", "Microsoft Hyper-V Server 2008"),
        new NamePair("Microsoft Hyper-V Server R2", "Microsoft Hyper-V Server 2008 R2"),
        new NamePair("Microsoft Hyper-V Server 2012", "Microsoft Hyper-V Server 2012"),
    };
    /**
     * Read once when the class loads; debug is true only for "true" in any letter case.
     */
    private static String debugProperty = System.getProperty("com.ixdaria.afc.msvm.debug");
    public final static boolean debug = "true".equalsIgnoreCase(debugProperty);          
	protected static boolean dllLoaded = false;
    
    /**
     * Child lists keyed by parent selection path. addNode fills them, and startShadowCopy clears
     * them.
     */
    protected HashMap<String, ArrayList<MSVMManager$Node>> nodesByPath = new HashMap<String, ArrayList<MSVMManager$Node>>(128);
    /**
     * Native handle from startShadowCopy or startRestore; it is -1 while no session is open.
     */
    private long shadowCopyPointer = -1L;
    public HashMap shadowCopyPaths = new HashMap();                 // Store volume name to shadow path (which volume is snapshot on)
    /**
     * Keyed by node ID, so a later component with the same ID replaces the earlier one.
     */
    protected HashMap<String, MSVMManager$Node> backupComponents = new HashMap<String, MSVMManager$Node>();
    public MSVMManager$Node serverNode = null;
    /**
     * Assigned by the constructor; each manager keeps its own type.
     */
    protected String backupSetType;
    /**
     * True from a successful native start until the matching end call; every handle-using wrapper
     * checks it.
     */
    private boolean shadowCopyCreated = false;
    private String serverName;
    public MSVMManager(String serverName, String backupSetType) {
    	this.serverName = serverName;
    	this.backupSetType = backupSetType;
    }
    
    // Convert volume full path to shadow path --> we grab info from shadow path
    // For example: C:\tmp\xxx => \\?\GLOBALROOT\Device\HarddiskVolumeShadowCopy2\tmp\xxx
    public String VolumeToShadowPath(String volumePath)
    {
        // The longest volume key that prefixes the path wins, so overlapping keys such as "C:"
        // and "C:\mnt" map to the most specific volume.
        String sBestVolumePath = null, sBestShadowCopyPath = null;
        for(Map.Entry entry : (Set<Map.Entry>)this.shadowCopyPaths.entrySet())
        {
            String sShadowCopyPath, sVolumePath;
            if((sVolumePath = (String)entry.getKey()) != null &&
               // Should be in the path key list
               volumePath.startsWith(sVolumePath) &&!"".equals(sVolumePath)
               && (sShadowCopyPath = (String)entry.getValue()) != null
               && (sBestVolumePath == null || sVolumePath.length() > sBestVolumePath.length()))
            {
                sBestVolumePath = sVolumePath;
                sBestShadowCopyPath = sShadowCopyPath;
            }
        }
        // A match whose shadow path is empty leaves the input unchanged, as does no match.
        // Example: with key "C:\" mapped to shadow root S, "C:\tmp\xxx" leaves suffix "tmp\xxx"
        // and returns S + "\" + "tmp\xxx".
        if(sBestVolumePath != null && !"".equals(sBestShadowCopyPath))
        {
            // Remove the path
            String sSuffix = volumePath.substring(sBestVolumePath.length());
            String sSnapShortPath = sBestShadowCopyPath + File.separator + sSuffix;
            return sSnapShortPath;
        }
        return volumePath;
    }
    
    // Convert shadow path to volume full path --> we grab info from shadow path
    // For example: \\?\GLOBALROOT\Device\HarddiskVolumeShadowCopy2\tmp\xxx => C:\tmp\xxx
    public String ShadowPathToVolume(String shadowCopyPath)
    {
        // HashMap order decides which entry is tried first. The boundary check stops shadow root
        // "...Copy2" from matching "...Copy21\tmp".
        for(Map.Entry entry : (Set<Map.Entry>)this.shadowCopyPaths.entrySet())
        {
            String sShadowCopyPath;
            if((sShadowCopyPath = (String)entry.getValue()) != null &&
                shadowCopyPath.startsWith(sShadowCopyPath) &&
                (shadowCopyPath.length() == sShadowCopyPath.length() ||
                 shadowCopyPath.startsWith(File.separator, sShadowCopyPath.length())))
            {
                String sVolume = (String)entry.getKey();
                // Example: with shadow root S for key "C:\", input S + "\tmp\xxx" gives "C:\" +
                // "tmp\xxx", since the +1 drops the separator. Input equal to S returns the key
                // alone.
                if(sShadowCopyPath.length() < shadowCopyPath.length())
                    return sVolume + shadowCopyPath.substring(sShadowCopyPath.length() + 1);
                else
                    return sVolume;
            }
        }
        return shadowCopyPath;
    }
    
    public void addShadowCopyPath(String volumeFullPath, String shadowCopyPath)
    {
        // A volume added again keeps only its newest shadow path.
        this.shadowCopyPaths.put(volumeFullPath, shadowCopyPath);        
    }

    public void addBackupComponent(String componentName, String componentDisplayName, String xml)
    {    
    	// Creates the server node on first use, so the component's path sits under it.
    	MSVMManager$Node node = getServerNode();
    	MSVMManager$Node component = new MSVMManager$VMNode(node.getSelectionPath(), componentName, componentDisplayName, xml);
    	backupComponents.put(component.getID(), component);
    }
    
    
    public HashMap getBackupComponentList()
    {
    	return backupComponents;
    }
    
    public void startShadowCopy(IVSSBasic.BackupOption backupOption, VSSDatabaseEvent event)
    {
        // sneakyThrow lets the checked exception pass without a throws clause.
        if(shadowCopyCreated)
            throw sneakyThrow(new VSSDatabaseExpt("Snapshot created"));
        else
        {
        	// Lists from an earlier session are dropped before the native call fills them again.
        	backupComponents.clear();
        	nodesByPath.clear();
    		// The cast requires callers to pass an MSVMManager.BackupOption; any other
    		// IVSSBasic.BackupOption fails with ClassCastException.
    		shadowCopyPointer = startShadowCopy((MSVMManager.BackupOption)backupOption, event, debug);
    		// Set only after the native call returns, so a failed start leaves no session open.
    		shadowCopyCreated = true;
    		if(debug)
    			System.out.println("[MSVMManager.startShadowCopy] lShadowCopyClassPointer =  " + shadowCopyPointer);
        }
    }
    
    public void endShadowCopy(boolean backupCompleted, VSSDatabaseEvent event)
    {
       	if(debug)
       	{
   			System.out.println("[MSVMManager.endShadowCopy] snapshot creaded? " + shadowCopyCreated
   							+ "lShadowCopyClassPointer =  " + shadowCopyPointer);
       	}
		try
		{
			// The native end runs only for an open session. The finally block resets the handle
			// and flag even if that call throws, so a new session can start.
			if(shadowCopyCreated)
			{
				endShadowCopy(shadowCopyPointer, backupCompleted, event);
			}
		}
		finally
		{
			shadowCopyPointer = -1L;
			shadowCopyCreated = false;
		}
    }
    
    public void getFileList(String componentName, MSVMManager.BackupOption backupOption) throws IOException
    {
        // The native call needs the live handle, so a closed session is reported as IOException
        // instead.
        if(shadowCopyCreated)
        {
            if (debug)
                System.out.println("[MSVMManager.getFileList] lShadowCopyClassPointer =  " + shadowCopyPointer + ", sComponentName = " + componentName);
            getFileList(shadowCopyPointer, componentName, backupOption);
        }
        else
            throw new IOException("Cannot get file list, Shadow Copy is closed by other process.");
    }
    
    public void finishBackupComponent(String componentName, boolean success, VSSDatabaseEvent event) throws IOException
    {
        if(shadowCopyCreated)
        {
            if (debug)
                System.out.println("[MSVMManager.finishBackupComponent] lShadowCopyClassPointer =  " + shadowCopyPointer + ", sComponentName = " + componentName);
            setComponentSuccess(shadowCopyPointer, componentName, success, event);
        }
        else
            throw new IOException("Cannot finish backup, Shadow Copy is closed by other process.");
    }
    
    /**
     * Without an open session, the IOException is thrown undeclared through sneakyThrow;
     * saveWriterXML behaves the same.
     */
    public void saveComponentXML(String sFilePath, VSSDatabaseEvent event)
    {
        if(shadowCopyCreated)
        {
            if (debug)
                System.out.println("[MSVMManager.saveComponentXML] lShadowCopyClassPointer =  " + shadowCopyPointer + ", File Path = " + sFilePath);
            saveComponentXML(shadowCopyPointer, sFilePath, event);
        }
        else
            throw sneakyThrow(new IOException("Cannot save " + sFilePath + ", Shadow Copy is closed by other process."));
    }
    
    public void saveWriterXML(String sFilePath, VSSDatabaseEvent event)
    {
        if(shadowCopyCreated)
        {
            if (debug)
                System.out.println("[MSVMManager.saveWriterXML] lShadowCopyClassPointer =  " + shadowCopyPointer + ", File Path = " + sFilePath);
        	saveWriterXML(shadowCopyPointer, sFilePath, event);
        }
        else
            throw sneakyThrow(new IOException("Cannot save " + sFilePath + ", Shadow Copy is closed by other process."));
    }

    public void startRestore(String sourcePath, String targetPath, String fileSpec, String logPath, 
            IVSSBasic.RestoreOption restoreOption, VSSDatabaseEvent event) throws MSVMExpt
    {
        // Any open session, backup or restore, blocks a restore start. The native restore always
        // gets debug false and the server name given at construction.
        if(shadowCopyCreated)
        {
            throw new MSVMExpt("Restore cannot be started because snapshot has been created by another process already");
        }
        else
        {
        	shadowCopyPointer = startRestore(sourcePath, targetPath, fileSpec, logPath, serverName, restoreOption, event, false);
    		shadowCopyCreated = true;
        }
    }
    
    public void endRestore(VSSDatabaseEvent event)
    {
    	if(debug)
   			System.out.println("[MSVMManager.endRestore] lShadowCopyClassPointer =  " + shadowCopyPointer);
        // Mirrors endShadowCopy: the native call runs only for an open session, and the reset
        // always happens.
        try
        {
            if(shadowCopyCreated)
                endRestore(shadowCopyPointer, event);
        }
        finally
        {
    		shadowCopyPointer = -1L;
    		shadowCopyCreated = false;
        }
    }
    
    abstract public void loadDLL() throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary;
    
    public MSVMManager$Node getServerNode()
    {
    	// Defaults to a ServerNode named after the local host, unless setServerNode supplied one
    	// first.
    	if(serverNode == null)
    		serverNode = new MSVMManager.ServerNode(Environment.getHostName());
    	return serverNode;
    }
    
    public void setServerNode(MSVMManager$Node node)
	{
		serverNode = node;
	}

    public abstract ArrayList<MSVMManager$Node> list(String variable, VSSDatabaseEvent event);
    
	public abstract MSClusterManager$ClusterGroup getClusterGroup(String nodeId);

	public boolean isClusterBackupSet()
	{
		return isClusterBackupSet(backupSetType);
	}
		
	public static boolean isClusterBackupSet(String type)
	{
		// Exact, case-sensitive match against the two failover cluster type names.
		if("Microsoft Hyper-V Server R2 (Failover Cluster)".equals(type) || 
				"Microsoft Hyper-V Server 2012 (Failover Cluster)".equals(type))
			return true;		
		return false;
	}
	
	public static boolean isServerPath(String path)
	{
		// True only when the path has a single non-empty segment.
		String sUploadType = getUploadType(path);
		return sUploadType.equals("SERVER_TYPE");
	}
	
	private void addNode(String parentPath, MSVMManager$Node node)
	{
		ArrayList<MSVMManager$Node> nodeList;
		// A new parent gets a fresh list. An existing list rejects a node whose ID matches one
		// already there, ignoring case, so listing a VM or file again adds no duplicate.
		if ( (nodeList = nodesByPath.get(parentPath)) == null )
		{
			nodeList = new ArrayList<MSVMManager$Node>();
			nodeList.add(node);
		}
		else
    	{
    		for (MSVMManager$Node n : nodeList)
    		{
    			if (n.getID().equalsIgnoreCase(node.getID()))
    			{
    				return;
    			}
    		}
    		nodeList.add(node);
    	}
    	nodesByPath.put(parentPath, nodeList);
	}
	
	public void addVMNode(MSVMManager$VMNode vmNode)
	{
		MSVMManager$Node serverNode = getServerNode();
    	// The server node is filed under the root on every call; addNode's ID check keeps it to
    	// one entry.
    	addNode("Microsoft Windows Virtualization", serverNode);
		String sVMName = vmNode.getName();
     	if(debug)
    	{
    		String sMessage = LogUtil.getLogPrefix() + " [MSHyperVMgr.addVMNode] sServerName='" + serverNode.getName() + "' sVMName='" + sVMName + "'";
    		System.out.println(sMessage);
    	}
		
    	// Ignore the "Initial Store" & "Host Component"
    	if(isDefaultConfigComponent(sVMName))
    	{
    		return;
    	}
    	
    	// The VM goes under the server's path and its files under the VM's own path, the same
    	// parent the file nodes were built with.
    	addNode(serverNode.getSelectionPath(), vmNode);    	

    	String parentPath = vmNode.getSelectionPath();
    	Iterator iter = vmNode.vmFiles.iterator();

    	while(iter.hasNext())
        {
            MSVMManager.VMFileNode n = (MSVMManager.VMFileNode) iter.next();
            addNode(parentPath,n);
    	}
		
	}

	public static String getVMFromSelectedPath(String sSelectedPath)
	{
		// Returns "" unless the path has at least three segments and the third is GUID-shaped.
		String[] path = StringUtil.split(sSelectedPath, "\\");
		if(path.length >= 3)
			if(MSVMManager$VMNode.isValidID(path[2]))
				return StringUtil.join(path, "\\", 3);
		
		return "";
	}
	
	public static boolean isVSSConfigXMLDir(String fileSpec)
	{
		// Same format as vm path
		return isVMDir(fileSpec);
	}
	
	public static String getUploadType(String path)
	{
		// The path is split on "\", and a single resulting piece is split again on "/". The
		// segment count picks the type: one non-empty segment is a server, two a VM, three a
		// folder named by the path's ending, and any other count gives "".
		String[] sSpecialPath = StringUtil.split(path, MSVMManager$Node.PATH_SEPARATOR);
		// A path without the separator is split again with "/".
		if(sSpecialPath.length == 1)
		{
			sSpecialPath = StringUtil.split(path, "/");
			if(sSpecialPath.length == -1)
				return "";
		}
		
		String type = "";
		switch(sSpecialPath.length)
		{
		case 1:
			if(!"".equals(sSpecialPath[0]))
				type = "SERVER_TYPE";
			break;
		case 2:	
			type = "VM_TYPE";			
			break;
		case 3:
			String sParentName = path;
			// Endings are tested on the whole path; "Resource Types" does not end with "Resource",
			// so those two branches never overlap.
			if(sParentName.endsWith("Snapshots"))
				type = "VM_SNAPSHOT_DIR_TYPE";		
			else if(sParentName.endsWith("Virtual Machines"))
				type = "VM_DIR_TYPE";
			else if(sParentName.endsWith("Virtual Hard Disks"))
				type = "VIRTUAL_HARD_DISK_DIR_TYPE";
			else if(sParentName.endsWith("Resource"))
				type = "VM_RESOURCE_TYPE";
			else if(sParentName.endsWith("Resource Types"))
				type = "RESOURCE_TYPES_TYPE";					
			
			break;		
		}
		
		return type;
	}

	public static boolean isVMDir(String path)
	{
		return "VM_TYPE".equals(getUploadType(path));
	}
		
	public boolean isClusterVM(MSVMManager$VMNode vmNode)
	{		
		// A VM counts as clustered when getClusterGroup finds a group for its ID.
		String id = vmNode.getID();
		MSClusterManager$ClusterGroup clusterGroup = null;
		
		if((clusterGroup = getClusterGroup(id)) != null)
		{
			return true;
		}
	
		return false;
	}
		
	public int getClusterSharedVolumeStatus(String root)
	{
		return getClusterSharedVolumeStatus(root, debug);
	}

	public static boolean isVirtualDiskFile(String filePath)
	{
		if(isVHDFile(filePath) || isSnapShotVHDFile(filePath))
			return true;
		return false;
	}
	
	public static boolean isVHDFile(String filePath)
	{
		// Case-insensitive suffix test. The leading dot keeps ".avhd" files from matching.
		if(filePath.toUpperCase().endsWith(".vhd".toUpperCase()) || filePath.toUpperCase().endsWith(".vhdx".toUpperCase()))
			return true;
		return false;
	}	
	
	public static boolean isSnapShotVHDFile(String filePath)
	{
		if(filePath.toUpperCase().endsWith(".avhd".toUpperCase()) || filePath.toUpperCase().endsWith(".avhdx".toUpperCase()))
			return true;
		return false;
	}	
	
	public static boolean isDefaultConfigComponent(String name)
	{
		// Null or blank names are not default components; any other name matches by
		// case-insensitive substring.
		if(name == null || "".equals(name = name.trim()))
    	{
    		return false;
    	}
		
		if(name.toUpperCase().indexOf("Initial Store".toUpperCase()) >= 0
				|| name.toUpperCase().indexOf("Host Component".toUpperCase()) >= 0)
    	{
    		return true;
    	}
		
		return false;
	}
	
    public static String getDisplayName(String version)
    {
        // Returns "" when the version is not in versionTable; getVersion does the reverse lookup.
        int nIndex = NamePair.findByName(versionTable, version);
        if(nIndex != -1)
            return versionTable[nIndex].getValue();
        return "";
    }

	public static String getVersion(String displayName)
	{
		int nIndex = NamePair.findByValue(versionTable, displayName);
		if(nIndex != -1)
		    return versionTable[nIndex].getName();
		return "";
	}

	public static String getSnapShotHardDiskOriginalName(String path)
	{
		// Gives the same display path a VMFileNode uses as its ID.
		String sSelectedPath = MSVMManager.VMFileNode.getSelectionPath(path);
		return sSelectedPath;
	}
    
	public static int getUploadedDirTypeLevel(String type)
	{	// SERVER_TYPE, VM_TYPE VM_DIR_TYPE, VIRTUAL_HARD_DISK_DIR_TYPE, VM_SNAPSHOT_DIR_TYPE, RESOURCE_TYPES_TYPE
		// Tree depth: server 0, VM 1, the four folder types 2. VM_RESOURCE_TYPE, CLUSTER_TYPE and
		// unknown types give -1.
		if("SERVER_TYPE".equals(type))
			return 0;
		else if("VM_TYPE".equals(type))
			return 1;
		else if("VM_DIR_TYPE".equals(type))
			return 2;
		else if("VIRTUAL_HARD_DISK_DIR_TYPE".equals(type))
			return 2;
		else if("VM_SNAPSHOT_DIR_TYPE".equals(type))
			return 2;
		else if("RESOURCE_TYPES_TYPE".equals(type))
			return 2;		
		return -1;
	}

	public static String getAttrib(Object name, Object value)
	{
		// Builds ' NAME="value"' with a leading space, so attributes can be appended one after
		// another. A null name gives "" and a null value gives empty quotes, e.g. ("GROUP", null)
		// gives ' GROUP=""'.
		if(name == null)
		{
			return "";
		}
		StringBuffer sbAttrib = new StringBuffer(100);
		sbAttrib.append(" ");
		sbAttrib.append(name.toString());
		sbAttrib.append("=\"");
		if(value != null)
		{
			sbAttrib.append(StringUtil.escapeXML(value.toString()));
		}
		sbAttrib.append("\"");
		return sbAttrib.toString();
	}
	
	public void setBackupSuccess(boolean bool)
	{
		backupSuccess = bool;
	}

	public boolean getBackupSuccess()
	{
		return backupSuccess;
	}
	
	/**
	 * The long these native methods take is the handle startShadowCopy or startRestore returned;
	 * the wrappers above pass it only while a session is open.
	 */
	public native long startShadowCopy(MSVMManager.BackupOption backupOption, VSSDatabaseEvent event, boolean debug);
	private native long startRestore(String sourcePath, String targetPath, String fileSpec, String logPath, String serverName, IVSSBasic.RestoreOption restoreOption, VSSDatabaseEvent event, boolean debug);
	public native void endRestore(long lShadowCopyClassPointer, VSSDatabaseEvent event);
	public native void endShadowCopy(long lShadowCopyClassPointer, boolean isSuccess, VSSDatabaseEvent event);
	public native void getFileList(long lShadowCopyClassPointer, String sComponentName, MSVMManager.BackupOption backupOption);
	public native void setComponentSuccess(long lShadowCopyClassPointer, String sComponentName, boolean isSuccess, VSSDatabaseEvent event);
	public native void saveComponentXML(long lShadowCopyClassPointer, String sFilePath, VSSDatabaseEvent event);
	public native void saveWriterXML(long lShadowCopyClassPointer, String sFilePath, VSSDatabaseEvent event);
	
	/**
	 * These two take no handle, so they need no open session.
	 */
	public native void listVMDisk(String sVMID, VSSDatabaseEvent event, boolean debug);	
	public native int getClusterSharedVolumeStatus(String root, boolean debug);

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked and erased, so the original Throwable is thrown as it is. Callers
		// write "throw sneakyThrow(...)" so the compiler treats that branch as ending.
		throw (T) thrown;
	}

/**
 * Backup callbacks of a Hyper-V snapshot; the native code reaches them through this type.
 */
public interface BackupOption extends IVSSBasic.BackupOption
{
}

/**
 * The Hyper-V host itself, directly under the root.
 */
public static class ServerNode extends MSVMManager$Node
{
	/**
	 * Its parent is the root, so its selection path is the root, the separator and the host name.
	 */
	public ServerNode(String name)
	{
		super("Microsoft Windows Virtualization", name, name, "SERVER_TYPE");
	}
}

/**
 * A failover cluster, directly under the root.
 */
public static class ClusterNode extends MSVMManager$Node
{
	public ClusterNode(String name)
	{
		super("Microsoft Windows Virtualization", name, name, "CLUSTER_TYPE");
	}
}

/**
 * A resource of a cluster group; the ID is its path name and the display name its name.
 */
public static class ClusterResourceNode extends MSVMManager$Node
{
	public ClusterResourceNode(String parentPath, String type, String id, String name)
	{
		// Node's argument order is parent, name, ID, type, so id and name swap places here.
		super(parentPath, name, id, type);
	}
}

/**
 * A file of a virtual machine. Its ID is the original path of the file; the shadow path is where
 * the snapshot exposes it.
 */
public static class VMFileNode extends MSVMManager$Node
{
	private String shadowPath;
	private long length;
	private long lastModified;

	public VMFileNode(String parentPath, String type, String filePath, String shadowPath)
	{
		// Length and last-modified time default to 0.
		this(parentPath, type, filePath, shadowPath, 0L, 0L);
	}

	public VMFileNode(String parentPath, String type, String filePath, String shadowPath, long length, long lastModified)
	{
		// The file path serves as both display name and ID.
		super(parentPath, filePath, filePath, type);
		this.shadowPath = shadowPath;
		this.length = length;
		this.lastModified = lastModified;
	}

	public String getShadowPath()
	{
		return shadowPath;
	}

	public long getLength()
	{
		return length;
	}

	public long getLastModified()
	{
		return lastModified;
	}

	/**
	 * The ID under which a file stands in the tree: its original path, outside any shadow copy.
	 */
	public static String getSelectionPath(String filePath)
	{
		return FileUtil.getDisplayPath(filePath);
	}
}
}
