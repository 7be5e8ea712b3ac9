/*
 * Logs in to a vSphere SDK endpoint, checks that the reported product matches the expected host
 * type, and then answers VM, snapshot and datastore lookups for backup. initInstance must run
 * first: it sets serviceInstance and inventoryNavigator, which the loaders, lookups and HTTPS
 * helpers dereference. loadDatastoreMap fills the inherited properties and datastores maps keyed
 * by "[name] ", and getLogicalPath, getPhysicalPath and getDataStore scan those maps to convert
 * between bracketed logical paths and datastore URLs. A thread started by the constructor runs
 * maintainSession with a ten-minute period under the shared lock until disconnect stops it and
 * logs out.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.PeriodicAction;
import com.ixdaria.afc.util.StringUtil;
import com.vmware.vim25.AboutInfo;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.InvalidLogin;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachineConnectionState;
import com.vmware.vim25.VirtualMachineFileInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import lombok.SneakyThrows;

/**
 * <pre>
 * Host connection to a VMware server through the vSphere SDK.
 * </pre>
 **/
public class VmHostServer extends VmFusionHost
{
	/**
	 * Properties give minutes and are stored as milliseconds, e.g. "5" gives 5*60*1000 = 300000.
	 * The read timeout applies to openConnection2; the write timeout is used as the connect
	 * timeout of PUT connections.
	 */
	static private int readTimeoutMs, writeTimeoutMs; // in millis
	/**
	 * The property is in KB and is shifted left by 10, e.g. "512" gives 524288 bytes; the default
	 * 1<<21 is 2097152 bytes.
	 */
	protected static int chunkSizeBytes;
	/**
	 * Shared by every instance and set once in the static block; openConnection2 and
	 * runShellCommand put both on each connection they open.
	 */
	private static HostnameVerifier hostnameVerifier;
	private static SSLSocketFactory socketFactory;

	/**
	 * Filled from AboutInfo in initInstance; empty until then.
	 */
	protected String build = "";
	private String serverName = "";

	/**
	 * Volatile because the keep-alive thread reads it while other threads log in and disconnect;
	 * disconnect sets it back to null.
	 */
	protected volatile ServiceInstance serviceInstance;
	protected volatile InventoryNavigator inventoryNavigator;

	/**
	 * Holds every VM the inventory returned, connected or not, so findVm can match any of them;
	 * findVm iterates it, so loadRegisteredVMs must have run first.
	 */
	private VirtualMachine vms[];

	// Keeps the server session alive, every 10 minutes
	private PeriodicAction keepAlive = new PeriodicAction(10 * 60 * 1000L)
	{
		@Override
		public final void doAction()
		{
			// The connection-error flag returned here is ignored; failures are already swallowed
			// inside maintainSession.
			maintainSession();
		}
	};

    /**
     * Each setting is parsed in its own try, so a bad value such as "abc" resets only that setting
     * to its default.
     */
    static
    {
        try
        {
            String sTimeoutMins;
            // A null property picks the 30-minute default; a non-numeric one throws
            // NumberFormatException, which the catch turns into the same default.
            readTimeoutMs = (sTimeoutMins = System.getProperty("com.ixdaria.afc.vmware.http.read.timeout")) != null ?
                            (Integer.parseInt(sTimeoutMins) * 60 * 1000) : 30 * 60 * 1000;
        }
        catch(Throwable t)
        {
            readTimeoutMs = 30 * 60 * 1000;  // 30 minutes
        }

        try
        {
            String sTimeoutMins;
            writeTimeoutMs = (sTimeoutMins = System.getProperty("com.ixdaria.afc.vmware.http.write.timeout")) != null ?
                             (Integer.parseInt(sTimeoutMins) * 60 * 1000) : 10 * 60 * 1000;
        }
        catch(Throwable t)
        {
            writeTimeoutMs = 10 * 60 * 1000; // 10 minutes
        }

        try
        {
            String sChunkLenKB;
            // A null property picks the 2 MB default.
            chunkSizeBytes = (sChunkLenKB = System.getProperty("com.ixdaria.afc.vmware.http.write.chunkLenKB")) != null ?
                             (Integer.parseInt(sChunkLenKB) << 10) : (1<<21);
        }
        catch(Throwable t)
        {
            chunkSizeBytes = (1<<21); // 2 MB
        }
        
        try
        {
            hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            SSLContext sslContext;
            (sslContext = SSLContext.getInstance("TLS")).init(null, null, null);
            socketFactory = sslContext.getSocketFactory();
        }
        catch(NoSuchAlgorithmException e)
        {
        	// Letting the error out of a static initializer makes the JVM report
        	// ExceptionInInitializerError the first time the class is used.
        	String sMsg = "[VMHostServer2.init] Unable to initialize HttpsURLConnection. Error=" + e.getMessage();
        	RuntimeException re = new RuntimeException(sMsg, e);
        	re.initCause(e);throw re;
        }
        catch(KeyManagementException e)
        {
        	String sMsg = "[VMHostServer2.init] Unable to initialize HttpsURLConnection. Error=" + e.getMessage();
        	RuntimeException re = new RuntimeException(sMsg, e);
        	re.initCause(e);throw re;
        }
    }

	public VmHostServer(String sUser, String sPwd, String sSrvName, String sDataStore,
	                     String username, BackupSetEvent bsEvent, VMHostType hostType)
	{
		// The keep-alive thread starts here, before initInstance has logged in; until then its
		// session checks fail and are swallowed.
		super(sUser, sPwd, sSrvName, sDataStore, username, bsEvent, hostType);
        
		//Keep the session alive.
		Thread t = new Thread(keepAlive, "[VMHostServer2.KeepAlive]");
		t.start();
	}

	@Override
	public final ServiceInstance getServiceInstance()
	{
		return serviceInstance;
	}

	@Override
	public final InventoryNavigator getInventoryNavigator()
	{
		return inventoryNavigator;
	}

	/**
	 *  Connect to the vSphere server
	 **/
	@Override
	@SneakyThrows
	protected void initInstance()
	{
		// Only subclasses other than VMHostVSphere and VMHostVCenter run the parent's
		// initialization before the SDK login.
		if (!(this instanceof VMHostVSphere) && !(this instanceof VMHostVCenter))
		{
			super.initInstance();
		}

		String sSdkUrl = "https://" + host + ":" + port + "/sdk";
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.initInstance] sSdkUrl=" + sSdkUrl);

		try
		{
			serviceInstance = new ServiceInstance(new URL(sSdkUrl), username, password, false); // Verify the server certificate.
			Folder rootFolder = serviceInstance.getRootFolder();
			// Every later entity search goes through this navigator rooted at the inventory root
			// folder.
			inventoryNavigator = new InventoryNavigator(rootFolder);
		}
		catch(RemoteException rex)
		{
            String sErrMsg = "";
			Throwable tCause;
            // The cause message is preferred; an unknown host cause is prefixed, e.g. cause "esx1"
            // becomes " Error=UnknownHost: esx1". The outer message is the fallback, and the
            // InvalidLogin text is used only when both messages are empty.
            if((tCause = rex.getCause()) != null)
            {
                sErrMsg = rex.getCause().getMessage();
                if(tCause instanceof UnknownHostException)
                {
                    String sHostPrefix = "UnknownHost";
                    sErrMsg = (sErrMsg != null && !"".equals(sErrMsg)) ? (sHostPrefix + ": " + sErrMsg) : sHostPrefix;
                }
            }

            if(sErrMsg == null || "".equals(sErrMsg))
            {
                sErrMsg = rex.getMessage();
            }

			String insert;
			if (sErrMsg != null && !"".equals(sErrMsg))
			{
				insert = " Error=" + sErrMsg;
			}
			else if (rex instanceof InvalidLogin)
			{
				insert = " Error=Cannot complete login due to an incorrect user name or password.";
			}
			else
			{
				insert = "";
			}

			throw new VmErrorF("Login failed (" + sSdkUrl + ")." + insert);
		}
		catch(MalformedURLException urlEx)
		{
			throw new VmErrorF("Login URL corrupted (" + sSdkUrl + ").");
		}

		AboutInfo aboutInfo;
		// Without AboutInfo no label, version or type check is possible, so the connection is
		// rejected.
		if((aboutInfo = serviceInstance.getAboutInfo()) == null)
		{
			throw new VmErrorM("Fail to get server info");
		}
		// The label joins the full product name with host and port, e.g. "<full name>@esx1:443".
		label = aboutInfo.getFullName() + "@" + host + ":" + port;
		version = aboutInfo.getVersion();
		build = aboutInfo.getBuild();
	   serverName = aboutInfo.getName();
      // Subclasses see version, build and serverName here, before the type checks below can reject
      // the server.
      onServerInfo();
		String sServerNameVersion = aboutInfo.getName() + " " + aboutInfo.getVersion();
      // Each check applies only to its host type, and a mismatch throws the same code-1023 error.
      // Types with no check here are accepted whatever the server reports.
      if (hostType == VMHostType.VM_ESX && !BackupSetActions.isEsxServer(sServerNameVersion))
      {
			throw new VmErrorM("Server mismatches (code 1023) the expected: " + sServerNameVersion);
      }
      if (hostType == VMHostType.VM_ESXI && !BackupSetActions.isEsxiVersion(sServerNameVersion))
      {
			throw new VmErrorM("Server mismatches (code 1023) the expected: " + sServerNameVersion);
      }

		if (hostType == VMHostType.VM_SERVER2)
		{
			// Lower-casing with Locale.US keeps letters such as "I" from changing under other
			// default locales, e.g. name "VMware Server" and version "2.0.2" give "vmware server
			// 2.0.2", which passes.
			if (!sServerNameVersion.toLowerCase(Locale.US).startsWith("vmware server 2"))
			{
				throw new VmErrorM("Server mismatches (code 1023) the expected: " + sServerNameVersion);
			}
		}

		if (hostType == VMHostType.VM_SERVER1)
		{
			if (!sServerNameVersion.toLowerCase(Locale.US).startsWith("vmware server 1"))
			{
				throw new VmErrorM("Server mismatches (code 1023) the expected: " + sServerNameVersion);
			}
		}

		if (hostType == VMHostType.VM_VCENTER || hostType == VMHostType.VM_VCENTER_V2)
		{
			if (!sServerNameVersion.toLowerCase(Locale.US).startsWith("vmware vcenter"))
			{
				throw new VmErrorM("Server mismatches (code 1023) the expected: " + sServerNameVersion);
			}
		}

		if (hostType == VMHostType.VM_ESX_V2 && !BackupSetActions.isEsxServer(sServerNameVersion))
		{
			throw new VmErrorM("Server mismatches (code 1023) the expected: " + sServerNameVersion);
		}

		if (hostType == VMHostType.VM_ESXI_V2 && !BackupSetActions.isEsxiVersion(sServerNameVersion))
		{
			throw new VmErrorM("Server mismatches (code 1023) the expected: " + sServerNameVersion);
		}

		if (hostType == VMHostType.VM_WORKSTATION)
		{
			if (!sServerNameVersion.toLowerCase(Locale.US).startsWith("vmware workstation"))
			{
				throw new VmErrorM("Server mismatches (code 1023) the expected: " + sServerNameVersion);
			}
		}
	}

	@Override
	public final String getDescription()
	{
		return serverName + " " + version;
	}

   /**
    * After server information is obtained here, the referenced
    * variables are available: version, build and serverName
    **/
	protected void onServerInfo()
	{

	}

   /**
    * Called from disconnect's finally block after logout, even when the parent's disconnect
    * throws.
    */
   protected void onDisconnected() throws IOException
   {

   }

   @Override
   public final String getPathSeparator()
   {
   	return "/";
   }

	/**
	 *  Loads the connected registered VMs into snapshots.
	 **/
	@Override
	@SneakyThrows
	protected void loadRegisteredVMs(String sFusionUser, String sFusionPwd, GeneralEvent geAborter)
	{
		// The password is masked so debug output never contains it.
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.loadRegisteredVMs] sFusionUser=" + sFusionUser + " sFusionPwd=******");

		try
		{
			ManagedEntity managedEntities[];

			// A null result returns early and leaves vms as it was before the call.
			if((managedEntities = inventoryNavigator.searchManagedEntities("VirtualMachine")) == null)
			{
				return;
			}

			// The array is filled before the filtering below, so it also holds VMs that get no
			// snapshot entry.
			vms = new VirtualMachine[managedEntities.length];
			for(int i=0;i<managedEntities.length;i++)
			{
				vms[i] = (VirtualMachine)managedEntities[i];
			}

			for(VirtualMachine vm : vms)
			{
				VirtualMachineConfigInfo vmConfigInfo = vm.getConfig();
				VirtualMachineConnectionState vmts;
				VirtualMachineFileInfo vmFile;

				// Only the connected state goes on; every other state, including an unmatched one,
				// maps to a non-connected status and the VM is skipped.
				EntityStatus status = (vm != null) ?
				 ((vmts = vm.getRuntime().getConnectionState()) == VirtualMachineConnectionState.connected ? EntityStatus.Connected :
				  vmts == VirtualMachineConnectionState.disconnected ? EntityStatus.Disconnected :
				  vmts == VirtualMachineConnectionState.orphaned ? EntityStatus.Orphaned :
				  vmts == VirtualMachineConnectionState.inaccessible ? EntityStatus.InAccessible :
				  vmts == VirtualMachineConnectionState.invalid ? EntityStatus.InValid : EntityStatus.Unknown)
				  : EntityStatus.Unknown;

				if (status != EntityStatus.Connected)
				{
					// There is no info on this VM on which to take backup
					continue;
				}

				if (vmConfigInfo != null)
				{
					// The SDK reports the .vmx path in "[datastore] dir/file.vmx" form, and that
					// string identifies the remote guest.
					String vmFilePath = (vmFile = vmConfigInfo.getFiles()).getVmPathName();
					GuestVmRemote gr = new GuestVmRemote(vmFilePath, this, vm, geAborter);
					snapshots.add(gr);
				}
			}
		}
		catch (RemoteException re)
		{
			// The RemoteException becomes the cause of a VmException; @SneakyThrows lets the
			// checked exception out without a throws clause.
			String sMsg = "[VMHostServer2.loadRegisteredVMs] Unable to load registered VMs. Error=" + re.getMessage();
			VmException e = new VmException(sMsg);
			e.initCause(re);throw e;
		}
	}
 
	/**
	 * <pre>
	 * If the input parameters is of the following form
	 * [storage2:BO Storage] win2008r2x86/win2008r2x86.vmx
	 * then the result will be
	 * win2008r2x86/win2008r2x86.vmx
	 * </pre>
	 **/
	public static String findVmxPath(String sPath)
	{
		// With "[ds] dir/a.vmx" the cut starts after "] " and gives "dir/a.vmx". If "] " is
		// missing, indexOf gives -1 and only the leading "[" is dropped.
		if(sPath.startsWith("["))
		{
			try
			{
				sPath = sPath.substring(sPath.indexOf("] ") + 2);
			}
			catch(Exception e) { }
		}
		return sPath;
	}

	/**
	 * <pre>
	 * If the input parameter is of the following form
	 * storage2:BO Storage
	 * the the result will be:
	 * [storage2:BO Storage] 
	 * </pre>
	 **/
	public static String escapeShellArg(String sPath)
	{
		// "ds1" becomes "[ds1] " with the trailing space, matching the map keys so that startsWith
		// matches paths like "[ds1] dir/a.vmx". Bracketed input comes back unchanged.
		if(!sPath.startsWith("["))
		{
			sPath = "[" + sPath + "] ";
		}
		return sPath;
	}

	/**
	 * <pre>
	 * If the input parameter is of the following form
	 * [storage2:BO Storage] 
	 * the the result will be:
	 * storage2:BO Storage
	 * </pre>
	 **/
	public static String getTag(String sPath)
	{
		if(sPath.startsWith("["))
		{
			try
			{
				// "[ds1] dir" gives "ds1". Without "] " the end index is -1, substring throws, the
				// catch swallows it and the input comes back unchanged.
				sPath = sPath.substring(sPath.indexOf("[") + 1, sPath.indexOf("] "));
			}
			catch(Exception e) { }
		}
		return sPath;
	}

	/**
	 * <pre>
	 * Fills the datastore maps, keyed by the bracketed datastore name,
	 * with each datastore's URL (no trailing separator) and object.
	 * </pre>
	 **/
	@Override
	@SneakyThrows
	protected void loadDatastoreMap()
	{
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.loadDatastoreMap]");

		// Both maps are emptied first so datastores no longer present drop out; if a
		// RemoteException interrupts the loop, they stay partly filled.
		properties.clear();
		datastores.clear();

		try
		{
			ManagedEntity com_datacenter[];

			if((com_datacenter = inventoryNavigator.searchManagedEntities("Datacenter")) == null)
			{
				return;
			}

			for(ManagedEntity entity : com_datacenter)
			{
				Datacenter dc;
	         if ((dc = (Datacenter)entity) != null)
	         {
					// A datastore name seen in several datacenters is put again, so the last one
					// met replaces the earlier entry.
					for (Datastore ds : dc.getDatastores())
					{
						DatastoreInfo dinfo = ds.getInfo();
						String sKey = dinfo.name;
						String sValue = dinfo.getUrl();
						// Removes any trailing backlash or slash from the destination path
						if (sValue.length() > 1 && sValue.endsWith("/")) sValue = StringUtil.removeTrailing(sValue, "/");
						if (sValue.length() > 3 && sValue.endsWith("\\")) sValue = StringUtil.removeTrailing(sValue, "\\");
						
						properties.put(escapeShellArg(sKey), sValue);
						datastores.put(escapeShellArg(sKey), ds);
					}
				}
			}
		}
		catch (RemoteException re)
		{
			String sMsg = "[VMHostServer2.loadDatastoreMap] Unable to load datastore map. Error=" + re.getMessage();
			VmException e = new VmException(sMsg);
			e.initCause(re);
			throw e;
		}
	}

	@Override
	public boolean isPoweredOn(VmDiskLocator gvm) throws VmException
	{

		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.isPoweredOn] gvm=" + (gvm==null ? "null" : getVmPath(gvm)));

      // When no VM matches, findVm returns null, the call below throws, and the catch reports it
      // as a VmException; a null runtime returns false instead.
      VirtualMachine vm = findVm(gvm);

		try
		{
			VirtualMachineRuntimeInfo vmRuntime;
			if((vmRuntime = vm.getRuntime()) == null)
			{
				return false;
			}
			VirtualMachinePowerState vmPowerState;
			return (vmPowerState = vmRuntime.getPowerState()).equals(VirtualMachinePowerState.poweredOn);
		}
		catch(Throwable t)
		{
			throw new VmException("[VMHostServer2.isPoweredOn] Failed to obtain the power state of the guest VM", t);  
		}
	}

	@Override
	public void unregisterVm(VmDiskLocator gvm)
	{
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.unregisterVm] gvm=" + (gvm==null ? "null" : getVmPath(gvm)));

		{
			// The registration key is the escaped path from getVmPath below.
			String sVMRegKey = getVmPath(gvm);
         vmrun.unregister(sVMRegKey);
		}
	}

	@Override
	public void registerVm(String sVmxPath)
	{
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.registerVm] sVmxPath=" + sVmxPath);
		
      vmrun.register(sVmxPath);
	}

	@Override
	@SneakyThrows
	public void disconnect()
	{
      try
      {
         super.disconnect();
      }
      finally
      {
			// Runs in finally so the keep-alive stops, the session logs out and the hook runs even
			// if the parent's disconnect throws. Nulling serviceInstance makes a second disconnect
			// skip the logout.
			keepAlive.stop();
			if(serviceInstance != null)
			{
				serviceInstance.getServerConnection().logout();
				serviceInstance = null;
			}
         onDisconnected();
      }
	}

	/**
	 * Hook for subclasses to normalize a file path before it is matched
	 * against the datastore paths. Returns the path unchanged.
	 **/
	public String normalizePath(String sFilePath)
	{ 
		// Called once per map entry in getLogicalPath, so overrides should be cheap and give the
		// same result each time.
		return sFilePath;
	}

	/**
	 * <pre>
	 * Convert into a logical path using the datastore map.
	 * If no datastore matches, then return sFilePath as is.
	 * </pre>
	 **/
	@Override
	public final String getLogicalPath(String sFilePath)
	{
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.getLogicalPath] sFilePath=" + sFilePath);
		
		// Values are datastore URLs, e.g. "/vmfs/volumes/abc". "/vmfs/volumes/abc/vm1/a.vmx"
		// leaves "/vm1/a.vmx", loses its leading separator, and gives "[ds1] vm1/a.vmx". When
		// several URLs are prefixes, the first entry met in iteration wins.
		for (Map.Entry<String,String> me : properties.entrySet())
		{
			String sKey = me.getValue();
			String sFile;
			if((sFile = normalizePath(sFilePath)).equals(sKey))
			{
				String sNewPath = me.getKey();
				return sNewPath;
			}
			else if(sFile.startsWith(sKey))
			{
				String sPathSuffix = StringUtil.removeLeading(sFile, sKey);
				if(sPathSuffix.startsWith("/") || sPathSuffix.startsWith("\\")) sPathSuffix = sPathSuffix.substring(1);
				String sNewPath = me.getKey() + sPathSuffix;
				return sNewPath;
			}
		}
		return sFilePath;
	}

	/**
	 * <pre>
	 * Convert a logical path ([datastore] path) into a physical path
	 * using the datastore map.
	 * If no datastore matches, then return sFilePath as is.
	 * </pre>
	 **/
	@Override
	public final String getPhysicalPath(String sFilePath)
	{
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.getPhysicalPath] sFilePath=" + sFilePath);
		
		// "[ds1] vm1/a.vmx" loses its key, leaving "vm1/a.vmx", which is joined to the URL. An
		// empty URL returns the suffix alone, and an empty suffix returns the URL alone.
		for (Map.Entry<String,String> me : properties.entrySet())
		{
			String sKey = me.getKey();
			if(sFilePath.startsWith(sKey))
			{
				String sNewPath = StringUtil.removeLeading(sFilePath, sKey);
				String sBase = me.getValue();
				if (sBase == null || "".equals(sBase = sBase.trim()))
				{
					return sNewPath;
				}
				if (sNewPath == null || "".equals(sNewPath = sNewPath.trim()))
				{
					return sBase;
				}
				// Only VM_SERVER2 and VM_WORKSTATION use the local separator; every other type,
				// and those two on a "/" platform, end with all backslashes turned into slashes.
				String sSeparator = (hostType == VMHostType.VM_SERVER2 || hostType == VMHostType.VM_WORKSTATION) ? File.separator : "/";
				String sPath = sBase + sSeparator + sNewPath;
				if ("/".equals(sSeparator))
				{
					return StringUtil.replace(sPath, "\\", "/");
				}
				return StringUtil.replace(sPath, "/", "\\");
			}
		}
		return sFilePath;
	}

	protected final VirtualMachine findVm(VmDiskLocator gvm)
	{
		// The locator's VM name is matched against each VM's configuration UUID; a null or empty
		// name returns null before vms is read.
		String vmId = ( gvm != null ? gvm.getVmName() : null) ;
		if (vmId == null || "".equals(vmId)) return null; 

		for(VirtualMachine vm : vms)
		{
			try
			{   
				VirtualMachineConfigInfo vmci = vm.getConfig();
				String vmuuid = vmci.getUuid();
				
				if (vmuuid.equals(vmId))
					return vm;                                            
			}
			catch (Exception ex)
			{
				//Do nothing
			}
		}
		return null;
	}

	public final boolean hasSnapshot(VmDiskLocator gvm, String sSnapName)
	{
		// Calls the parent's check directly, bypassing the snapshot-tree search this class
		// overrides it with.
		return super.containsSnapshot(gvm, sSnapName);
	}

	/**
	 * Searches the snapshot tree of the VM for a snapshot named 'sSnapName'.
	 **/
	@Override
	public boolean containsSnapshot(VmDiskLocator gvm, String sSnapName)
	{
		VirtualMachine vm = findVm(gvm);
		VirtualMachineSnapshotInfo vmsi;
		
		if (vm == null) return false;
		// A VM with no snapshot info has no snapshots, so false.
		if ((vmsi = vm.getSnapshot()) == null) return false;

		VirtualMachineSnapshotTree vmsiList[] = vmsi.getRootSnapshotList();
		
		return containsSnapshotNamed(vmsiList, sSnapName);
	}


	/**
	 * Recursive search for a snapshot with the name of 'sSnapName' in this family tree
	 **/
	protected final boolean containsSnapshotNamed(VirtualMachineSnapshotTree vmsiList[], String sSnapName)
	{
		// Depth first: a node matches by name or through its children, and a null child list ends
		// that branch.
		if (vmsiList == null) return false;

		for (VirtualMachineSnapshotTree vmsTree : vmsiList)
		{
			String sVmsTreeName;
			if((sVmsTreeName = vmsTree.name).equals(sSnapName) ||
			   containsSnapshotNamed(vmsTree.getChildSnapshotList(), sSnapName))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * <pre>
	 * Maintain the connect to the server.
	 * 
	 * return false --  connect ok
	 * return true  -- connection error
	 * </pre>
	 **/
	private boolean maintainSession()
	{
		// Runs under the shared lock so it does not overlap other session use. It keeps both the
		// SDK session and the HTTPS cookie session in use; any failure is swallowed, and the
		// result is true on failure and false on success.
		boolean bSuccess = false;
		synchronized (lock)
		{
			if (debugEnabled)
				System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.maintainSession] Called");
			
			try 
			{
				if(inventoryNavigator != null)
				{
					inventoryNavigator.searchManagedEntities("VirtualMachine");
				}

				HttpURLConnection con = openConnection2("https://"+host+":"+port+"/folder");

				con.connect();
				try
				{
					InputStream input = con.getInputStream();
					try
					{
						byte buffer[] = new byte[2048];
						// The body is read to the end and discarded; only a successful round trip
						// matters.
						while(input.read(buffer) != -1)
						{
						}
					}
					finally
					{
						input.close();
					}
				}
				finally
				{
					con.disconnect();
				}

				bSuccess = true;
			}
			catch(Throwable t)
			{
			}
		}
		return !bSuccess;
	}


	/**
	 * Returns the first datastore whose "[name] " key starts the path, or null when none does.
	 */
	public final Datastore getDataStore(String sLogicalPath)
	{
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.getDataStore] sLogicalPath=" + sLogicalPath);
		
		for (Map.Entry<String,Datastore> me : datastores.entrySet())
		{
			String sKey = me.getKey();
			if(sLogicalPath.startsWith(sKey))
			{
				return me.getValue();
			}
		}

		return null;
	}
	
	/**
	 * Queries the inventory again on each call and matches datastores by name; any exception,
	 * including one from a null ds, returns null.
	 */
	public final Datacenter getDataCenter(Datastore ds)
	{
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.getDataCenter] ds=" + ds);
		
      try
      {
	      ManagedEntity com_datacenter[];
	
	      if((com_datacenter = inventoryNavigator.searchManagedEntities("Datacenter")) == null)
	      {
		         return null;
	      }
	
			for(ManagedEntity entity : com_datacenter)
			{
				Datacenter dc;
	         if ((dc = (Datacenter) entity) != null)
	         {
					for (Datastore ds1 : dc.getDatastores())
					{
						if (ds1.getInfo().name.equals(ds.getInfo().name)) return dc;
					}
				}
			}
		}
      catch(Exception e)
      {
			return null;
		}
		return null;
	}

	/**
	 *  Returns "/" for datastore paths of the form
	 *  [fsp_data_store_name] path/of/vmx/file.vmx
	 *  and for remote guest VMs, otherwise File.separator.
	 **/
	@Override
	public final String getSeparator(VmDiskLocator gvm)
	{
      String sPath;
		// Bracketed datastore paths and remote guests use "/"; other paths use the local
		// separator.
		if((sPath = getVmPath(gvm)).startsWith("["))
		{
         return getPathSeparator();
		}
		else if(gvm instanceof GuestVmRemote)
		{
			return getPathSeparator();
		}
      else
      {
		   return File.separator;
      }
	}

	/**
	 * Opens an HTTPS connection to sURL using the current session cookie.
	 **/
	@SneakyThrows
	protected final HttpURLConnection openConnection2(String sURL)
	{
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.getHttpConnection] sURL='" + sURL + "'");

		// Needs a logged-in serviceInstance for the session cookie. Connect timeout is fixed at 30
		// s, and connect() is already called, so a later connect() by the caller does nothing.
		HttpsURLConnection con = (HttpsURLConnection)(new URL(sURL)).openConnection();
		con.setHostnameVerifier(hostnameVerifier);
		con.setSSLSocketFactory(socketFactory);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setAllowUserInteraction(true);
		con.setReadTimeout(readTimeoutMs);
		con.setConnectTimeout(30000);

		con.setRequestProperty("Connection", "close");

		con.setRequestProperty("Cookie", serviceInstance.getServerConnection().getSessionStr());

		con.connect();
		return con;
	}

	/**
	 * Opens an HTTPS PUT connection to sURL using the current session cookie
	 * and chunked streaming.
	 **/
	@SneakyThrows
	protected final HttpURLConnection runShellCommand(String sURL, String sFusionUser, String sFusionPwd)
	{
		if (debugEnabled)
			System.out.println(LogUtil.getLogPrefix()+"[VMHostServer2.getHttpConnectionPut] sURL='" + sURL + "'");

		HttpsURLConnection con = (HttpsURLConnection)(new URL(sURL)).openConnection();

		// Authenticator.setDefault is JVM-wide, so these credentials apply to every later
		// connection that asks for authentication, not only this one.
		Authenticator.setDefault (new CredentialAuthenticator(this, sFusionUser, sFusionPwd));

		con.setRequestMethod("PUT");
		con.setHostnameVerifier(hostnameVerifier);
		con.setSSLSocketFactory(socketFactory);
		con.setDoInput(true);
		con.setDoOutput(true);
		con.setAllowUserInteraction(true);
		con.setConnectTimeout(writeTimeoutMs);
		// Chunked streaming must be set before connect(); the body is then sent in chunkSizeBytes
		// pieces instead of being buffered. No read timeout is set here.
		con.setChunkedStreamingMode(chunkSizeBytes);
		con.setUseCaches(false);

		con.setRequestProperty("Connection", "close");

		con.setRequestProperty("Cookie", serviceInstance.getServerConnection().getSessionStr());

		con.connect();
		return con;
	}

	@Override
	protected final String getVmPath(VmDiskLocator gvm) 
	{
		// "%" is encoded before "+" so the "%" in "%2B" is not encoded again: "a+b%" becomes
		// "a+b%25" and then "a%2Bb%25". replaceAll takes a regex, hence the escaped "+".
		String path = super.getVmPath(gvm);
		if ((path != null) && !"".equals(path=path.trim()))
		{
			path = path.replaceAll("%", "%25");
			path = path.replaceAll("\\+", "%2B");
		}
		return path;
	}


}
