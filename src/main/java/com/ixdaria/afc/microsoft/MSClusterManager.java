/*
 * Singleton that drives the native cluster library and builds the in-memory tree of the cluster,
 * its virtual machine groups and their resources. loadDLL must succeed before any native method is
 * called. init then opens the local cluster, loads it, opens each group and resource by name to
 * load their details, keeps only groups that hold a "Virtual Machine" resource, sorts those into
 * active and non-active by current owner, and closes the handles it opened. list answers path
 * lookups from a map that loadNodeMap builds on demand from the loaded tree, and clear drops both
 * the map and the tree.
 */
package com.ixdaria.afc.microsoft;

import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.alrero.backup.SystemInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class MSClusterManager implements MSClusterResource
{

	/**
	 * Both debug switches are read once from system properties at class load; only the value
	 * "true", in any case, turns them on.
	 */
	private static boolean msvmDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.msvm.debug"));
	
	private MSClusterManager$MSCluster   oCluster;
	
	private static MSClusterManager oInstance = null;
	private static boolean dllLoaded = false;
	private static boolean clusterDebug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.cluster.debug"));
	/**
	 * Stays null when the registry helper is not available; MSCluster.getPathName uses it to fill
	 * an empty domain.
	 */
	static WindowsRegistryUtil systemInfo = null;
	static
	{
		if (WindowsRegistryUtil.isAvailable)
		{
			systemInfo = new WindowsRegistryUtil();
		}
	}
	
	/**
	 * Maps a backslash-separated tree path to the list of child nodes shown under it.
	 */
	private HashMap<String,ArrayList> oNodeList = new HashMap<String,ArrayList>(128);
	/**
	 * First segment of every key in oNodeList.
	 */
	private String rootName="";

	public native long openCluster(String domainName, VSSDatabaseEvent aoEvent);
	public native void loadCluster(long pointer, MSClusterManager$MSCluster cluster, VSSDatabaseEvent aoEvent);
	public native void loadClusterGroup(long pointer, MSClusterManager$ClusterGroup clusterGroup, VSSDatabaseEvent aoEvent);
	public native void loadClusterGroupResource(long pointer, long clusterGroupHandle, MSClusterManager$ClusterGroupResource clusterGoupResourceHandle, VSSDatabaseEvent aoEvent);
	public native void closeCluster(long pointer, VSSDatabaseEvent aoEvent);
	public native long createClusterGroup(long poninter, String groupName, VSSDatabaseEvent aoEvent);
	public native void closeClusterGroup(long pointer, VSSDatabaseEvent aoEvent);
	public native void setClusterGroupNode(long pointer, long groupHandle, String[] nodeName, int nodeNum);
	
	public native void destroyClusterGroup(long pointer, String groupName);
	public native long createVMClusterGroup(long poninter, String groupName, String sVMID, VSSDatabaseEvent aoEvent);
	public native long createClusterGroupResource(long poninter, long groupHandle, String groupResourceName,String type, VSSDatabaseEvent aoEvent);
	public native void closeClusterGroupResource(long pointer, VSSDatabaseEvent aoEvent);
	public native void setClusterGroupResourceProperties(long resourceHandle, byte[] commonProperties, byte[] privateProperties);
	public native void setClusterGroupResourceDependency(long resourceHandle, long depResourceHandle,String resourceType );
	public native void setClusterGroupProperties(long groupHandle, byte[] commonProperties, byte[] privateProperties);
	public native void addClusterGroupResourceNode(long resourceHandle, long nodeHandle, String nodeName );
	public native void removeClusterGroupResourceNode(long resourceHandle, long nodeHandle, String nodeName);
	public native void setClusterGroupResourceName(long resourceHandle, String resourceName);
	public native void offlineClusterGroupResource(long resourceHandle );
	public native void onlineClusterGroupResource(long resourceHandle );
	
	public native long createClusterGroupResourceClusterDisk(long poninter, long groupHandle, String groupResourceName, byte[] commonProperties, byte[] privateProperties);
	
	public native void changeClusterGroupOwner(long pointer, String groupname, String newClusterName, VSSDatabaseEvent aoEvent);
	


	private MSClusterManager()
	{
		// The default root segment, used by getInstance.
		this("Microsoft Windows Virtualization");
	}
	private MSClusterManager(String clusterName)
	{
		this.rootName=clusterName;
	}


	public void reset()
	{
		this.clear();
	}

	public void changeOwner(long hcluster, String groupName, String newClusterName, VSSDatabaseEvent aoEvent)
	{
		changeClusterGroupOwner(hcluster, groupName, newClusterName, aoEvent);
	}
	
	/**
	 * Dropping oCluster means a later list miss finds no cluster and returns an empty list, so init
	 * must run again before browsing.
	 */
	public void clear()
	{
		this.oNodeList.clear();
		this.oCluster = null;
		
	}
      
    public static MSClusterManager getInstance()
    {
        // Creates the instance on the first call and returns that same one afterwards.
        if (oInstance == null)
        {
            oInstance = new MSClusterManager();
        }

        return oInstance;
    }

    public void destroyClusterGroup(long hCluster, MSClusterManager$ClusterGroup group)
    {

		destroyClusterGroup(hCluster, group.getName());
		// oCluster must be set by init first; after the native call the group is taken out of all
		// three group lists.
		this.oCluster.removeClusterGroup(group);
	
	}
    
    public MSClusterManager$MSCluster getCluster()
	{
	  return this.oCluster;	
	}
    
    public synchronized void loadDLL() throws MSClusterExpt.UnableToLoadLibrary
	{
		// dllLoaded is static, so once it is set every later call returns at once.
		if (dllLoaded) return;

		// Picks the library by process bitness, e.g. MSCluster64 when SystemInfo.is64Bit is true.
		String sDllName = SystemInfo.is64Bit ? "MSCluster64" : "MSCluster32";
		try
		{
			// Off Windows no library is loaded, and the method still marks the load as done below.
			if (SystemInfo.isWindows)
			{
				if (clusterDebug) System.out.println(LogUtil.getLogPrefix() + " [ClusterMgr.loadDLL] Loading " + sDllName + ".dll");
				System.loadLibrary(sDllName);
			}
		}  
		catch(SecurityException e)
		{
			String msg = e.getMessage();
			if (clusterDebug) 
			{
				System.out.println(LogUtil.getLogPrefix() + " [ClusterMgr.loadDLL][SecurityException] " + msg);
				e.printStackTrace();
			}
			// Both failures are wrapped in the same checked type with the original as cause, and
			// dllLoaded stays false, so a later call tries again.
			throw new MSClusterExpt.UnableToLoadLibrary(msg,e); 		  	
		}
		catch(UnsatisfiedLinkError e)
		{
			String msg = e.getMessage();
			if (clusterDebug) 
			{
				System.out.println(LogUtil.getLogPrefix() + " [ClusterMgr.loadDLL][SecurityException] " + msg);
				e.printStackTrace();
			}
			throw new MSClusterExpt.UnableToLoadLibrary(msg,e); 		  	
		}

		dllLoaded = true;
		if (clusterDebug) System.out.println(LogUtil.getLogPrefix() + " [ClusterMgr.loadDLL]Loaded " + sDllName + ".dll successfully");
	}

    public void initCluster(VSSDatabaseEvent aoEvent)
    {
    	// A fresh cluster object replaces any earlier one, so groups from a previous init are not
    	// carried over.
    	this.oCluster = new MSClusterManager$MSCluster();

		if(msvmDebug)
		{
			System.out.println("[MSClusterManager] [initCluster]");
		}
		// Opens the cluster by local host name; the returned handle is stored so load and the
		// close at the end of init use it.
		long hcluster = openCluster(SystemInfo.getLocalHostName(), aoEvent);
		this.oCluster.setPointer(hcluster);
		// An empty parent path marks the cluster as the tree root.
		this.oCluster.setParentPath("");
		
    }

    public void load(long hCluster, MSClusterManager$MSCluster cluster, VSSDatabaseEvent aoEvent) 
    {
    	loadCluster(hCluster, cluster, aoEvent);
		
	}
    
    public void loadGroup(long hCluster, MSClusterManager$ClusterGroup clusterGroup, VSSDatabaseEvent aoEvent)
    {
    	loadClusterGroup(hCluster, clusterGroup, aoEvent);
		
	}
    
    public void loadGroupResource(long hcluster, long groupHandle, MSClusterManager$ClusterGroupResource resource, VSSDatabaseEvent aoEvent)
    {
    	loadClusterGroupResource(hcluster, groupHandle, resource, aoEvent);
		
	}
    public void close(long hCluster,VSSDatabaseEvent aoEvent) 
    {
    	closeCluster(hCluster, aoEvent);
		
	}
    public void init(VSSDatabaseEvent aoEvent)
	{
    	if(msvmDebug)
		{
			System.out.println("[MSClusterManager] [init]");
		}
    	this.initCluster(aoEvent);
    	if(msvmDebug)
		{
			System.out.println("[MSClusterManager] [init], Cluster="+this.oCluster.getDomain());
		}
		HashMap Featurediff;
		long hcluster=this.oCluster.getPointer();
		// The group list read next comes from this load; init adds no groups itself.
		this.load(hcluster, this.oCluster, aoEvent);
		ArrayList<MSClusterManager$ClusterGroup>  groups = this.oCluster.getClusterGroup();
		for (Iterator iter = groups.iterator(); iter.hasNext();) 
		{
			MSClusterManager$ClusterGroup g = (MSClusterManager$ClusterGroup) iter.next();
			if(msvmDebug)
			{
				System.out.println("[MSClusterManager] [init], Group="+g.getName());
			}
			// Each group is opened by name to get a handle, loaded, and closed at the end of its
			// loop pass.
			long hGroup= this.createClusterGroup(hcluster, g.getName(),aoEvent);
			this.loadGroup(hGroup, g, aoEvent);
			ArrayList<MSClusterManager$ClusterGroupResource> cluResources = g.getClusterResource();
			// Set before the resource loop, which builds each virtual machine resource's parent
			// path from it.
			g.setParentPath(this.oCluster.getPathName());
			boolean bFound =false;
			for (Iterator iter2 = cluResources.iterator(); iter2.hasNext();) 
			{
				MSClusterManager$ClusterGroupResource r = (MSClusterManager$ClusterGroupResource) iter2.next();
				// The empty string is passed as the type; the type tested below is the one on the
				// loaded resource.
				long hGroupResource =this.createClusterGroupResource(hcluster, hGroup, r.getName(),"",aoEvent);
	            this.loadGroupResource(hcluster, hGroupResource, r, aoEvent);   			
				String rType = r.getType();
				if ("Virtual Machine".equals(rType))
				{ 
					bFound=true;
					if(msvmDebug)
					{
						System.out.println("[MSClusterManager] [init], VM="+r.getName());
					}
					Featurediff = r.getDisplayPrivateProperties();
					// The group's ID becomes the Vmid display property, so its path segment is the
					// virtual machine's ID; if a group has two such resources, the later one wins.
					String vmId = (String)Featurediff.get("Vmid");
					
					g.setID(vmId);
					// Uses the ID just set, e.g. parent "HV1.corp" and Vmid "vm1" give
					// "HV1.corp\vm1".
					r.setParentPath(g.getParentPath()+"\\"+g.getPathName());
				} 
				// Closed in every pass, whether or not the resource is a virtual machine.
				this.closeClusterGroupResource(hGroupResource,aoEvent);
			}
			// groups without a virtual machine resource are dropped from the list
			if(!bFound) iter.remove();
			else if(g.getCurrentOwner().equals(SystemInfo.getLocalHostName()))
			{
				// Groups owned by the local host are active and any other owner makes them
				// non-active; getCurrentOwner must be non-null for every kept group.
				this.oCluster.addActiveClusterGroup(g);
			}
			else {
				this.oCluster.addNonActiveClusterGroup(g);
			}
			// Runs for dropped groups too, as the removal above only takes the group out of the
			// list.
			this.closeClusterGroup(hGroup, aoEvent);
		}
		// Only the native handle is closed; getPointer still returns the old value afterwards.
		this.closeCluster(hcluster, aoEvent);
	}
    
   public static boolean isClusterResource(String sType)
   {
	   boolean bRet=false;
	   // Returns true for a fixed set of type names, including both spellings of the message queue
	   // types, and false for anything else, including null.
	   if("DHCP Service".equals(sType)|| "NFS Share".equals(sType) ||"Generic Application".equals(sType) ||"Generic Script".equals(sType) ||"Generic Service".equals(sType) ||"IP Address".equals(sType) ||"IPv6 Address".equals(sType) ||"IPv6 Tunnel Address".equals(sType) ||"iSNS Cluster Resource".equals(sType) ||"Microsoft iSNS".equals(sType) ||"Print Spooler".equals(sType) ||"Print Spooler".equals(sType) ||"Physical Disk".equals(sType) ||"Virtual Machine".equals(sType) ||"Virtual Machine Configuration".equals(sType) ||"WINS Service".equals(sType) )  
		   return true;

	   if("Message Queue Triggers".equals(sType) ||"MSMQTriggers".equals(sType))
		   return true;
	   if("Message Queuing".equals(sType) ||"MSMQ".equals(sType))
		   return true;
	   if ("Distributed Transaction Coordinator".equals(sType))
		   return true;
	   if("Network Name".equals(sType))
		     {
		    	 return true;
		     }
		   
	   return bRet;
   }
   /**
    * Rebuilds three levels of keys, overwriting existing ones rather than removing them first.
    * With root "Microsoft Windows Virtualization" and cluster path "HV1.corp", groups sit under
    * "Microsoft Windows Virtualization\HV1.corp" and a group with ID "vm1" lists its resources
    * under "Microsoft Windows Virtualization\HV1.corp\VM1".
    */
   private void loadNodeMap()
	{
		MSClusterManager$MSCluster cluster ;
		ArrayList  oNodeList;
		// Construct path name
		String sRoot = this.rootName;
		cluster = this.getCluster();
		// Nothing is built before init, so every lookup then falls through to an empty list.
		if (cluster == null) return;
		oNodeList = new ArrayList();

		// Cluster root folder
		oNodeList.add(cluster);
        if(msvmDebug)
		{
	      System.out.println("[MSClusterManager] [loadList],  hmBackupNodes.put parent ="+sRoot);
		}
		// The root key lists just the cluster itself.
		this.oNodeList.put(sRoot, oNodeList);

		String sClusterPath = sRoot + "\\" + cluster.getPathName();

		// 1st level folder
		if(msvmDebug)
		{
			System.out.println("[MSClusterManager] [loadList],  hmBackupNodes.put sClusterPath ="+sClusterPath);
		}
		ArrayList  oChildNodeList = cluster.getClusterGroup();
		// Stores the cluster's own group list, not a copy, so later removals show up in lookups.
		this.oNodeList.put(sClusterPath, oChildNodeList);

		for (Iterator iter = oChildNodeList.iterator(); iter.hasNext();)
		{
			MSClusterManager$ClusterGroup folder = (MSClusterManager$ClusterGroup) iter.next();

			// 2nd level folder path name = 1st level folder path name + 2nd level
			// folder path name
			String sGroupPath = sClusterPath + "\\" + folder.getPathName().toUpperCase();
			if(msvmDebug)
			{
				System.out.println("[MSClusterManager] [loadList],  hmBackupNodes.put sGroupPath ="+sGroupPath);
			}
			// 3rd level resource
			ArrayList  resources = folder.getClusterResource();
			this.oNodeList.put(sGroupPath, resources);
		}
	}
	public  Collection list(String FullPath)
	{
		ArrayList  oList;
		if(msvmDebug)
		{
			System.out.println(LogUtil.getLogPrefix() + " [MSClusterManager.list] FullPath='" + FullPath + "'");
		}
		// The lookup is exact and case-sensitive.
		oList = (ArrayList) this.oNodeList.get(FullPath);
		if (oList == null)
		{
			// A miss rebuilds the map once and retries; with no cluster loaded the rebuild does
			// nothing.
			this.loadNodeMap();
			if(msvmDebug)
			{
				System.out.println(LogUtil.getLogPrefix() + " [MSClusterManager.list]get FullPath='" + FullPath + "'");
			}
			oList = (ArrayList) this.oNodeList.get(FullPath);
		}
		if (oList == null)
		{
			if(msvmDebug)
				System.out.println(LogUtil.getLogPrefix() + " [MSClusterManager.list]oNodeList ==null");
			// A fresh empty list for a path that is still unknown.
			return new ArrayList();
		}
		else
		{
			if(msvmDebug)
				System.out.println(LogUtil.getLogPrefix() + " [MSClusterManager.list] oNodeList='" + oList.size() + "'");			
			// The stored list itself, shared with the cluster model, so callers must not change
			// it.
			return oList;
		}

	}

}
