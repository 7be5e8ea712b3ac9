/*
 * Manages Microsoft Hyper-V virtual machines for backup, restore and result display. It answers
 * tree listing requests either from locally listed VM disks or from a cluster manager's groups and
 * resources. getInstance keeps one manager. The first call checks that the Hyper-V feature is
 * installed, loads the native library and then the cluster manager. Later calls clear the cached
 * nodes and reload the cluster manager. Most cluster helpers pass through to clusterManager only
 * when it is non-null, and most also require a cluster backup set. Otherwise they do nothing or
 * return 0, an empty list or null.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.alrero.backup.Environment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * MSHyperVMgr class is majorly using to obtain the Microsoft Hyper-V related information which stored in native C. It helps to verify the information for Microsoft Hyper-V being backup, restore and result display. <BR>
 */
public class MSHyperVMgr extends MSVMManager {


	/**
	 * The single manager reused by getInstance; it stays null until the first call builds it.
	 */
	private static MSHyperVMgr instance = null;

	/**
	 * Set by loadClusterManager and set back to null when the cluster library fails for a
	 * non-cluster backup set. Every cluster helper checks it before delegating.
	 */
	private MSClusterManager clusterManager = null;

	/**
	 * Creates the manager, loading the native dll and the cluster manager.
	 * 
	 * @throws FailLoadNativeDll
	 * @throws UnableToLoadLibrary
	 * @throws hyperVNotInstalled
	 */
	public MSHyperVMgr(String selectionPath, VSSDatabaseEvent evt, String backupSetType) throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary, MSVMExpt.hyperVNotInstalled
	{
		// The superclass stores the selection path and backup set type before any check runs.
		super(selectionPath, backupSetType);
		
		// The feature check comes before any library load, so a machine without Hyper-V fails here
		// and loadDLL is never reached.
		if(!isHyperVFeatureInstalled()){
			//hyper V feature is not been intalled
			throw new MSVMExpt.hyperVNotInstalled();
		}
		
		// The native library loads before the cluster manager. A cluster manager failure is fatal
		// only for a cluster backup set; see loadClusterManager.
		loadDLL();
		loadClusterManager(evt);
	}

	/*
	 * Helper Functions_________________________________________________
	 */

	/**
	 * Dynamically load the dll in the current system environment when using API in the native c.
	 */
	@Override
	public synchronized void loadDLL() throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary
	{
		// Passed to System.loadLibrary without an extension; Windows resolves it to
		// MSHyperV64.dll.
		String dllName = "MSHyperV64";

		// Once dllLoaded is set, later calls return at once, and the synchronized method keeps two
		// threads from loading in parallel.
		if(!dllLoaded)
		{
			if(!Environment.nativeSupported)
				throw new MSVMExpt.FailLoadNativeDll("");

			try
			{
				// When loadNativeLibrary is false, nothing is loaded, yet dllLoaded still becomes
				// true below, so later calls skip loading as well.
				if(Environment.loadNativeLibrary)
				{
					if(debug)
						System.out.println(LogUtil.getLogPrefix() + " [MSHyperVMgr.loadDLL] Loading " + dllName + ".dll");

					System.loadLibrary(dllName);
				}
			}
			catch(SecurityException e)
			{
				String msg = e.getMessage();
				if(debug)
				{
					System.out.println(LogUtil.getLogPrefix() + " [MSHyperVMgr.loadDLL][SecurityException] " + msg);
					e.printStackTrace();
				}
				// Both load failures are wrapped in UnableToLoadLibrary with the original cause.
				// dllLoaded stays false, so the next call tries again.
				throw new MSVMExpt.UnableToLoadLibrary(msg, e);
			}
			catch(UnsatisfiedLinkError e)
			{
				String msg = e.getMessage();
				if(debug)
				{
					System.out.println(LogUtil.getLogPrefix() + " [MSHyperVMgr.loadDLL][SecurityException] " + msg);
					e.printStackTrace();
				}
				throw new MSVMExpt.UnableToLoadLibrary(msg, e);
			}
			// Reached only when no exception was thrown.
			dllLoaded = true;

			if(debug)
				System.out.println(LogUtil.getLogPrefix() + " [MSHyperVMgr.loadDLL] Loaded " + dllName + ".dll successfully");
		}
	}

	
	/**
	 * Chooses the listing source by backup set type: cluster groups and resources for a cluster
	 * set, the cached local VM nodes otherwise.
	 */
	@Override
	public ArrayList<MSVMManager$Node> list(String selectionPath, VSSDatabaseEvent evt)
	{
		if(debug){
			String msg = LogUtil.getLogPrefix() + " [MSHyperVMgr.list] SelectionPath='" + selectionPath + "'";
			System.out.println(msg);
		}
		
		if(isClusterBackupSet()){
			return listClusterNodes(selectionPath, evt);
		}
		else{
			return listLocalNodes(selectionPath, evt);
		}
	}

	/** 
	 * check if it is VM, without the full path
	 * 
	 * @param vmName
	 * @return boolean
	 */
	public static boolean isVM(String vmName)
	{
		// A null, empty or whitespace-only name is never a VM. Otherwise the trimmed name goes
		// through FileUtil.getFileName, and only that result is checked by isValidID.
		if (vmName != null && !"".equals(vmName.trim())){
			vmName = vmName.trim();
			String vmID = FileUtil.getFileName(vmName);
			return MSVMManager$VMNode.isValidID(vmID);
		}
		else
			return false;
	}
	
	/**
	 * Manual entry point: builds a manager with an empty selection path and lists that path,
	 * printing any failure.
	 */
	public static void main(String[] args)
	{
		try
		{
			VSSDatabaseEvent evt = new VSSDatabaseEvent();
			MSHyperVMgr mgr = new MSHyperVMgr("", evt, "Microsoft Hyper-V Server R2");
			mgr.list("", evt);
		}
		catch(Throwable t)
		{
			t.printStackTrace();
		}
	}

	/**
	 * Returns a new empty list rather than null when no cluster manager loaded, so callers can
	 * iterate without a null check.
	 */
	public Collection<MSClusterManager$ClusterGroup> getActiveClusterGroup()
	{
		if(clusterManager != null)
			return clusterManager.getCluster().getActiveClusterGroup();

		return new ArrayList<MSClusterManager$ClusterGroup>();
	}
	
	public Collection<MSClusterManager$ClusterGroup> getNonActiveClusterGroup()
	{
		if(clusterManager != null)
			return clusterManager.getCluster().getNonActiveClusterGroup();

		return new ArrayList<MSClusterManager$ClusterGroup>();
	}
	
	/**
	 * Unlike the group getters, this returns null, not an empty collection, when the set is not a
	 * cluster set or no manager loaded.
	 */
	public Collection getClusterVMResource(String selectionPath) {
		//this.clusterManager is set in loadClusterManager(VSSDatabaseEvent evt)
		Collection vmResource = null;
		if(isClusterBackupSet() && clusterManager != null) {
			vmResource = clusterManager.list(selectionPath);
		}
		return vmResource;
	}

	/**
	 * Linear, case-insensitive search on ID over every cluster group; returns null when nothing
	 * matches or no manager loaded.
	 */
	@Override
	public MSClusterManager$ClusterGroup getClusterGroup(String ID)
	{
		if(clusterManager != null)
		{
			ArrayList<MSClusterManager$ClusterGroup> list = clusterManager.getCluster().getClusterGroup();
			for(Iterator<MSClusterManager$ClusterGroup> i = list.iterator(); i.hasNext();)
			{
				MSClusterManager$ClusterGroup cg = i.next();
				if(cg.getID().equalsIgnoreCase(ID))
					return cg;
			}
		}
		return null;
	}

	/**
	 * Same scan as getClusterGroup but compares names, again ignoring case; the first match wins
	 * if names repeat.
	 */
	public MSClusterManager$ClusterGroup getClusterGroupByName(String name)
	{
		if(clusterManager != null)
		{
			ArrayList<MSClusterManager$ClusterGroup> list = clusterManager.getCluster().getClusterGroup();
			for(Iterator<MSClusterManager$ClusterGroup> i = list.iterator(); i.hasNext();)
			{
				MSClusterManager$ClusterGroup cg = i.next();
				if(cg.getName().equalsIgnoreCase(name))
					return cg;
			}
		}
		return null;
	}

	/**
	 * Returns handle 0 when no manager loaded. This and closeCluster check only the manager, not
	 * the backup set type.
	 */
	public long openCluster(String vDiskName, VSSDatabaseEvent evt)
	{
		if(clusterManager != null)
		{
			return clusterManager.openCluster(vDiskName, evt);
		}
		return 0l;
	}

	public void closeCluster(long handle, VSSDatabaseEvent evt)
	{
		if(clusterManager != null)
		{
			clusterManager.closeCluster(handle, evt);
		}
	}

	public void loadClusterGroup(long cHandle, MSClusterManager$ClusterGroup msCluster, VSSDatabaseEvent evt)
	{
		if(clusterManager != null)
		{
			clusterManager.loadClusterGroup(cHandle, msCluster, evt); 
		}
	}

	/**
	 * Returns 0 instead of a group handle when the set is not a cluster set or no manager loaded.
	 */
	public long createVMClusterGroup(long cHandle, String vmGuid, String vmName, VSSDatabaseEvent evt)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			return clusterManager.createVMClusterGroup(cHandle, vmGuid, vmName, evt);
		}

		return 0l;
	}

	public void closeClusterGroup(long groupHandle, VSSDatabaseEvent evt)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.closeClusterGroup(groupHandle, evt);
		}
	}

	/**
	 * Silently does nothing outside a cluster backup set, so callers get no sign that the node was
	 * not set.
	 */
	public void setClusterGroupNode(long gHandle, long nHandle, String buf[], int bufSize)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.setClusterGroupNode(gHandle, nHandle, buf, bufSize);
		}
	}

	public void loadClusterGroupResource(long cHandle, long resourceHandle, MSClusterManager$ClusterGroupResource msCluster, VSSDatabaseEvent evt)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.loadClusterGroupResource(cHandle, resourceHandle, msCluster, evt);
		}
	}

	public long createClusterGroupResource(long cHandle, long resHandle, String guid, String resName, VSSDatabaseEvent evt)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			return clusterManager.createClusterGroupResource(cHandle, resHandle, guid, resName, evt);
		}
		return 0l;
	}

	/**
	 * Requires only a loaded manager, so a resource handle can be closed even when the set is not
	 * a cluster set.
	 */
	public void closeClusterGroupResource(long resHandle, VSSDatabaseEvent evt)
	{
		if(clusterManager != null)
		{
			clusterManager.closeClusterGroupResource(resHandle, evt);
		}
	}

	public void setClusterGroupResourceProperties(long resHandle, byte[] commonBuf, byte[] privateBuf)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.setClusterGroupResourceProperties(resHandle, commonBuf, privateBuf);
		}
	}

	/**
	 * Delegates to the manager's setClusterGroupResourceDependency with the same arguments.
	 */
	public void addClusterGroupResourceDependency(long resHandle, long dRes, String resName)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.setClusterGroupResourceDependency(resHandle, dRes, resName);
		}
	}

	public void setClusterGroupProperties(long gHandle, byte[] commonBuf, byte[] privateBuf)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.setClusterGroupProperties(gHandle, commonBuf, privateBuf);
		}
	}

	public void addClusterGroupResourceNode(long resHandle, long nodeHandle, String nodeName)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.addClusterGroupResourceNode(resHandle, nodeHandle, nodeName);
		}
	}

	public void removeClusterGroupResourceNode(long resHandle, long nodeHandle, String nodeName)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.removeClusterGroupResourceNode(resHandle, nodeHandle, nodeName);
		}
	}

	public void setClusterGroupResourceName(long resHandle, String newResName)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.setClusterGroupResourceName(resHandle, newResName);
		}
	}

	public void offlineClusterGroupResource(long resHandle)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.offlineClusterGroupResource(resHandle);
		}
	}

	public void onlineClusterGroupResource(long resHandle)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.onlineClusterGroupResource(resHandle);
		}
	}

	/**
	 * Returns 0 instead of a disk resource handle under the same conditions as the other create
	 * methods.
	 */
	public long createClusterGroupResourceClusterDisk(long cHandle, long resHandle, String name, byte[] commonBuf, byte[] privateBuf)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			return clusterManager.createClusterGroupResourceClusterDisk(cHandle, resHandle, name, commonBuf, privateBuf);
		}

		return 0l;
	}

	

	/** 
	 * Refresh the metadata
	 * 
	 * @throws FailLoadNativeDll
	 * @throws UnableToLoadLibrary
	 */
	public void reset(VSSDatabaseEvent evt, String backupSetType) throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary
	{
		// Clears every cached node and path so the next listing rebuilds them. The native library
		// is not reloaded because dllLoaded stays set.
		this.backupSetType = backupSetType;
		serverNode = null;
		nodesByPath.clear();
		shadowCopyPaths.clear();
		backupComponents.clear();
		
		loadClusterManager(evt);
		return;
	}

	/**
	 * The first call constructs the manager. Every later call ignores selectionPath and only
	 * resets it with the new event and backup set type, so the selection path given at
	 * construction is kept.
	 */
	public static MSHyperVMgr getInstance(String selectionPath, VSSDatabaseEvent evt, String backupSetType) throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary, MSVMExpt.hyperVNotInstalled
	{
		if(instance == null)
		{
			if(debug)
				System.out.println(LogUtil.getLogPrefix() + " [MSHyperVMgr.getInstance]");
			instance = new MSHyperVMgr(selectionPath, evt, backupSetType);
		}
		else
		{
			instance.reset(evt, backupSetType);
		}
		return instance;
	}

	/**
	 * The subtypes are tested before the general MSCluster case. Path names are upper-cased. A
	 * cluster set takes the parent path from the cluster object; otherwise the server node's name
	 * is the parent. A null argument matches no branch and returns null.
	 */
	public MSVMManager$Node convertMSClusterToNode(MSClusterManager$MSCluster msCluster)
	{
		if(isClusterBackupSet())
		{
			if(msCluster instanceof MSClusterManager$ClusterGroupResource) 
				return new MSVMManager.ClusterResourceNode(msCluster.getParentPath(), ((MSClusterManager$ClusterGroupResource)msCluster).getType(), 
				((MSClusterManager$ClusterGroupResource)msCluster).getPathName().toUpperCase(),
				((MSClusterManager$ClusterGroupResource)msCluster).getName());
			else if(msCluster instanceof MSClusterManager$ClusterGroup)
			{
				if(isClusterBackupSet()){
					return new MSVMManager$ClusterGroupNode(msCluster.getParentPath(),
							((MSClusterManager$ClusterGroup)msCluster).getPathName().toUpperCase(),
							((MSClusterManager$ClusterGroup)msCluster).getName());
				}else{
					return new MSVMManager$ClusterGroupNode(getServerNode().getName(),
						((MSClusterManager$ClusterGroup)msCluster).getPathName().toUpperCase(),
						((MSClusterManager$ClusterGroup)msCluster).getName());
				}
			}
			else if(msCluster instanceof MSClusterManager$MSCluster)
			{
				// In a cluster set the top cluster node is named by the cluster's own path name.
				return new MSVMManager.ClusterNode(msCluster.getPathName());
			}
		}else{
			if(msCluster instanceof MSClusterManager$ClusterGroupResource) 
				return new MSVMManager.ClusterResourceNode(getServerNode().getName(), ((MSClusterManager$ClusterGroupResource)msCluster).getType(), 
				((MSClusterManager$ClusterGroupResource)msCluster).getPathName().toUpperCase(),
				((MSClusterManager$ClusterGroupResource)msCluster).getName());
			else if(msCluster instanceof MSClusterManager$ClusterGroup)
			{
				return new MSVMManager$ClusterGroupNode(getServerNode().getName(),
						((MSClusterManager$ClusterGroup)msCluster).getPathName().toUpperCase(),
						((MSClusterManager$ClusterGroup)msCluster).getName());
			}
			else if(msCluster instanceof MSClusterManager$MSCluster)
			{
				return new MSVMManager.ClusterNode(getServerNode().getName());
			}
		}
		return null;
	}

	/**
	 * Builds a new root node on each call, with an empty path and the backup set type passed for
	 * both of the last two arguments.
	 */
	public MSVMManager$Node getRootNode()
	{
		MSVMManager$Node rootNode = new MSVMManager$Node("", "ROOT_TYPE", backupSetType, backupSetType);
		return rootNode;
	}

	/**
	 * For a cluster set, serverNode is replaced on every call by a ServerNode named after the
	 * cluster's path name before the superclass returns it. Other sets use whatever the superclass
	 * holds.
	 */
	@Override
	/**
	 *  for cluster backup sets, use the cluster's path name as the server node
	 */
	public MSVMManager$Node getServerNode()
	{
		if(isClusterBackupSet() && clusterManager != null) 
		{
			MSClusterManager$MSCluster cluster = clusterManager.getCluster();
			serverNode = new ServerNode(cluster.getPathName());
		}
		return super.getServerNode();
	}

	public void changeClusterGroupOwner(long hCluster, String hyperVGroupName, String node, VSSDatabaseEvent evt)
	{
		if(isClusterBackupSet() && clusterManager != null)
		{
			clusterManager.changeClusterGroupOwner(hCluster, hyperVGroupName, node, evt);
		}
	}

	/**
	 * Returns a new empty list when the set is not a cluster set or no manager loaded.
	 */
	public ArrayList<String> getClusterNodes()
	{
		if(isClusterBackupSet() && clusterManager != null)
			return clusterManager.getCluster().getClusterNodes();
		return new ArrayList<String>();
	}
	
	/**
	 * separate clusterManager loading for reuse
	 * @throws UnableToLoadLibrary 
	 * @throws FailLoadNativeDll 
	 */
	public void loadClusterManager(VSSDatabaseEvent evt) throws MSVMExpt.FailLoadNativeDll, MSVMExpt.UnableToLoadLibrary{
		// Reuses and resets the existing manager; otherwise takes the shared instance from
		// MSClusterManager.getInstance.
		if(clusterManager == null){
			clusterManager = MSClusterManager.getInstance();
		}else{
			clusterManager.reset();
		}
		try
		{
			// The cluster library must load before init runs against it.
			clusterManager.loadDLL();
			clusterManager.init(evt);
		}
		catch(MSClusterExpt.UnableToLoadLibrary e)
		{
			// For a cluster set the failure is rethrown as the matching MSVMExpt type. For any
			// other set clusterManager becomes null, which turns all cluster helpers into no-ops.
			if(isClusterBackupSet()) {
				throw new MSVMExpt.UnableToLoadLibrary(e.getMessage());
			}else{				
				// skip the remaining operation and return
				if(debug)
					System.out.println(LogUtil.getLogPrefix() + " [MSHyperVMgr.loadDLL] fail to load Cluster dll");
				clusterManager = null;
				return;
			}
		}
		catch(Exception e)
		{
			if(isClusterBackupSet()) {
				throw new MSVMExpt.FailLoadNativeDll(e.getMessage());
			}else{
				if(debug)
					System.out.println(LogUtil.getLogPrefix() + " [MSHyperVMgr.loadDLL] " + e.getMessage());
				clusterManager = null;
				return;
			}
		}
	}
	
	/**
	 * Looks up the cache first. On a miss it fills the cache by listing VM disks for the whole
	 * server path and looks again. It returns an empty list when still missing, and otherwise the
	 * cached list itself.
	 */
	private ArrayList<MSVMManager$Node> listLocalNodes(String selectionPath, VSSDatabaseEvent evt){
		if(debug){
			String msg = LogUtil.getLogPrefix() + " [MSHyperVMgr.list] SelectionPath='" + selectionPath + "'";
			System.out.println(msg);
		}
		
		ArrayList<MSVMManager$Node> al = nodesByPath.get(selectionPath);
		if(al == null) 
		{
			String serverPath = getServerNode().getSelectionPath();
			listVMDisk(serverPath, evt, debug);
			al = nodesByPath.get(selectionPath);
		}
		if(al == null) return new ArrayList<MSVMManager$Node>();

		return al;
	}
	
	private ArrayList<MSVMManager$Node> listClusterNodes(String selectionPath, VSSDatabaseEvent evt){
		ArrayList<MSVMManager$Node> al = new ArrayList<MSVMManager$Node>();
		if(clusterManager != null)
		{
			// A path with three backslash-separated parts, such as "A\B\C", lists VM disks for the
			// server name and reads the result from the cache. Any other path converts each
			// cluster object from the manager into a node.
			String[] split = StringUtil.split(selectionPath,"\\");
			if(split.length == 3)
			{
				if(debug){
					String msg = LogUtil.getLogPrefix() + " [MSHyperVMgr.list] SelectionPath='" + selectionPath + "'";
					System.out.println(msg);
				}
				
				if(debug){
					String msg = LogUtil.getLogPrefix() + " [MSHyperVMgr.list] listVMDisk, Server =" + getServerNode().getName();
					System.out.println(msg);
				}
				
				listVMDisk(getServerNode().getName(), evt, debug);
				al = nodesByPath.get(selectionPath);
			}
			else
			{
				Collection clusterGroups = clusterManager.list(selectionPath);
				for(Iterator i = clusterGroups.iterator(); i.hasNext();)
				{
					MSClusterManager$MSCluster msCluster = (MSClusterManager$MSCluster)i.next();
					al.add(convertMSClusterToNode(msCluster));
				}
			}
		}
		return al;
	}	
	
	/**
	 * Lists the nodes under the server's selection path and returns the first whose ID equals vmID
	 * exactly, with case mattering; returns null if none match.
	 */
	public MSVMManager$Node getLocalVM(String vmID, VSSDatabaseEvent evt)
	{
		ArrayList<MSVMManager$Node> al = listLocalNodes(getServerNode().getSelectionPath(), evt);
		for(Iterator<MSVMManager$Node> i = al.iterator(); i.hasNext();)
		{
			MSVMManager$Node node = i.next();
			if(node.getID().equals(vmID))
			{
				return node;
			}
		}
		return null;
	}
	
	
	/**
	 * Requires only a loaded manager, unlike most cluster helpers.
	 */
	public void destroyClusterGroup(long hD, MSClusterManager$ClusterGroup clusterGroup)
	{
		if(clusterManager != null){
			clusterManager.destroyClusterGroup(hD, clusterGroup);
		}
	}
	
	/**
	 * Check if the hyper v role has been installed or not.
	 * @return
	 */
	public boolean isHyperVFeatureInstalled(){
		
		// Fills a list with the installed Windows features read through WindowsRegistryUtil. It
		// returns true at the first feature whose ID is 20; an empty list gives false.
		final WindowsRegistryUtil wru = new WindowsRegistryUtil();
		final ArrayList<com.ixdaria.ani.util.WinServerFeature> wsfList = 
				new ArrayList<com.ixdaria.ani.util.WinServerFeature>();
		wru.getWindowsInstalledFeatures(wsfList);
		
    		for (com.ixdaria.ani.util.WinServerFeature wsf: wsfList) {
    			if(wsf.getID() == 20){ //20 is hyperv id
    				return true;
    			}
    		}
    	    return false;
	}
	
}
