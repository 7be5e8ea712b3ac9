/*
 * Extends the vSphere host with vCenter-specific work: license edition checks, retried datastore
 * file operations, inventory listing and VM-creation validation, snapshot and power control
 * through a VmConfig, and VDDK disk access. After initInstance creates the shared
 * VmInventoryHelper, most methods delegate logging, path building and user questions to it.
 * Uploads, VDDK read streams and VDDK write streams are tracked in three lists; waitUploads and
 * waitAllStreams poll them, report progress and then clear them. VDDK use depends on initVddk
 * setting three flags, and the VDDK session stores the single current connection that
 * openVddkConnection sets and closeVddkConnection clears.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vmware.vddk.VddkConfig;
import com.ixdaria.afc.vmware.vddk.VddkConnection;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkFailure;
import com.ixdaria.afc.vmware.vddk.VddkInputStream;
import com.ixdaria.afc.vmware.vddk.VddkOutputStream;
import com.ixdaria.afc.vmware.vddk.VddkSession;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.LicenseAssignmentManagerLicenseAssignment;
import com.vmware.vim25.OptionValue;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.VirtualMachineConfigOption;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.mo.ClusterComputeResource;
import com.vmware.vim25.mo.ComputeResource;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.LicenseManager;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.OptionManager;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.ServiceInstance;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualApp;
import com.vmware.vim25.mo.VirtualMachine;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

import lombok.SneakyThrows;

/**
 * vCenter Server backup module.
 */

public class VMHostVCenter extends VMHostVSphere
{
	/**
	 * Characters that make validateVmCreation return InValidNameChar when any of them appears
	 * anywhere in the proposed VM name.
	 */
	public static final String[] INVALID_NAME_CHARS = { ":", "#", "*", "=", "|", "?", "{", "}", "\\", "/", "\"" };
	
	/**
	 * Event kept by loadRegisteredVMs and handed to the helper in initInstance.
	 */
	private GeneralEvent event;
	/**
	 * Created in initInstance; almost every other method uses it, so nothing here works before
	 * initInstance has run.
	 */
	protected VmInventoryHelper helper;

	/**
	 * Every stream opened by openSshOutputStream, closed or not; it is only emptied by
	 * clearUploads, which waitStreams calls after a full wait.
	 */
	private ArrayList<UploadStream> uploadStreams = new ArrayList<UploadStream>();
	private VMHostBrowser browser = null;
	/**
	 * Set by maintainSession from the vCenter license edition; initVddk turns it into
	 * noVddkFallback.
	 */
	protected boolean esxBasic = false;
	
	/**
	 * Opened lazily by initVddk and released by disconnect; it also holds the current VDDK
	 * connection.
	 */
	private VddkSession vddkLibrary = null;	
	private boolean vddkAvailable = false;
	private boolean vddkSupported = false;
	protected boolean noVddkFallback = false;
		
	/**
	 * VDDK streams registered by addReadStream/addWriteStream; openRemoteStream and
	 * getOutputStream return a matching one by name before falling back to the parent's streams.
	 */
	private ArrayList<VddkInputStream> readStreams = new ArrayList<VddkInputStream>();
	private ArrayList<VddkOutputStream> writeStreams = new ArrayList<VddkOutputStream>();

	public VMHostVCenter(final String sURL, final String sUsername, final String sPassword, final String sDir, final String sBackupSession, final BackupSetEvent event, final VMHostType hostType)
	{
		super( sURL, sUsername, sPassword, sDir, sBackupSession, event, hostType);
	}

	/**
	 * Marks the host as basic edition when the license assigned to this vCenter instance UUID has
	 * an edition key starting with "esxBasic"; a failed license query propagates.
	 */
	protected void maintainSession()
	{
		esxBasic = getDecodedPath(queryEditionKey(getServiceInstance().getAboutInfo().getInstanceUuid()));
	}

	@Override
	protected final void initInstance()
	{
		// The parent must set up the service instance first, because the helper and the license
		// query below both read it.
		super.initInstance();
		
		helper = VmInventoryHelper.from(this);
		helper.setEvent(event);
		
		logDebug("Connecting to " + serviceInstance.getAboutInfo().getName() + " " + serviceInstance.getAboutInfo().getVersion());
		
		// Runs last because it needs the helper-backed service instance and sets esxBasic, which
		// initVddk later reads.
		maintainSession();
	}

	@Override
	public final void disconnect()
	{
		// The finally block makes sure the parent connection is closed even if releasing the VDDK
		// handle throws; the field is cleared so a later initVddk opens a new session.
		try
		{
			if (vddkLibrary != null)
			{
				VddkSession oVddkLibrary = vddkLibrary;
			
				if (oVddkLibrary != null)
				{
					oVddkLibrary.releaseHandle();
				}
				
				vddkLibrary = null;
			}
		}
		finally
		{
			super.disconnect();
		}
	}

	@Override
	protected final void loadRegisteredVMs(String sUrl, String sUsername, GeneralEvent event)
	{
		// Only keeps the event; it is handed to the helper in initInstance()
		this.event = event;
	}
	
	public final boolean isEsxBasic()
	{
		return esxBasic;
	}
	
	/**
	 * Matches case-insensitively, so "ESXBASIC-x" and "esxbasic" both give true; a null key or any
	 * other prefix gives false.
	 */
	protected static boolean getDecodedPath(String sEditionKey)
	{
		if (sEditionKey != null && sEditionKey.toLowerCase().startsWith("esxBasic".toLowerCase()))
		{
			return true;
		}
		return false;
	}
	
	@SneakyThrows
	private String queryEditionKey(String sInstanceUUID)
	{
		try
		{
			ServiceInstance si = getServiceInstance();
			LicenseManager licenseManager = si.getLicenseManager();
			LicenseAssignmentManagerLicenseAssignment[] licAssignMgrs = licenseManager.getLicenseAssignmentManager().queryAssignedLicenses(sInstanceUUID);
			
			if (licAssignMgrs == null || licAssignMgrs.length == 0)
			{
				throw new VmException("License not found");
			}

			return licAssignMgrs[0].getAssignedLicense().getEditionKey();
		}
		catch (Exception e)
		{
			throw new VmException(e.getMessage());
		}
	}
	
	/**
	 * The managed object reference value is passed where the license query expects an entity id,
	 * so a host is judged by its own assigned license.
	 */
	private boolean isEsxBasicMoRef(String sMoRef)
	{
		return getDecodedPath(queryEditionKey(sMoRef));
	}

	public boolean isEsxBasicHost(HostSystem hostSystem)
	{
		String sMoRef = hostSystem.getMOR().getVal();

		return isEsxBasicMoRef(sMoRef);
	}

	/**
	 * With isAll false the wait stops as soon as fewer than three uploads are still open, which
	 * limits concurrent uploads without checking errors or clearing the list; with isAll true it
	 * waits for every upload.
	 */
	public final void waitUploads(boolean isAll) throws Exception
	{
		boolean isWrite = false;
		waitStreams(isWrite, isAll);
	}

	/**
	 * Counts streams not yet closed; the result drives the three-upload limit in waitStreams.
	 */
	protected int countPendingUploads()
	{
		int iCount = 0;
		for (UploadStream child: uploadStreams)
		{
			if (!child.isClosed())
			{
				iCount++;
			}
		}
		return iCount;
	}

	/**
	 * Returns the index of the first open upload, or -1 when all are closed or the list is empty,
	 * which ends the wait loop.
	 */
	protected int firstPendingUpload()
	{
		for (int i = 0; i < uploadStreams.size(); i++)
		{
			if (!uploadStreams.get(i).isClosed())
			{
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Percentage is current*100/total computed in long to avoid int overflow, e.g. 512 of 2048
	 * bytes gives 25; a closed stream reports 100. Any failure, such as a zero total size or a bad
	 * index, is swallowed so progress logging never stops the wait.
	 */
	protected void updateProgress(int i)
	{
		try
		{
			UploadStream stream = uploadStreams.get(i);
			helper.logProgress(stream.getName(), stream.isClosed() ? 100 : (int) ((stream.getCurrentSize() * 100L) / stream.getTotalSize()));
		}
		catch (Exception e)
		{
		
		}
	}

	protected void clearUploads()
	{
		uploadStreams.clear();
	}
	
	/**
	 * True if any tracked upload recorded an error; waitStreams then throws with the first
	 * non-null message from uploadErrorMessage.
	 */
	protected boolean hasUploadError()
	{
		for (UploadStream stream: uploadStreams)
		{
			if (stream.hasError())
			{
				return true;
			}
		}
		return false;
	}

	protected String uploadErrorMessage()
	{
		for (UploadStream stream: uploadStreams)
		{
			String sMessage = stream.getErrorMessage();
			if (sMessage != null)
			{
				return sMessage;
			}
		}
		return null;
	}
	
	/**
	 * The HTTP connection's body is wrapped in an UploadStream and registered so waitUploads can
	 * follow its progress and errors; the caller writes to the returned stream, not to the raw
	 * body.
	 */
	@Override
	protected final OutputStream openSshOutputStream(String sTargetPath, long iRestoreSize) throws IOException
	{
		try
		{
			HttpURLConnection connection = runShellCommand(getUrl(sTargetPath), username, password);
			OutputStream body = connection.getOutputStream();

			UploadStream stream = new UploadStream(
					connection, 
					body, 
					super.event, 
					iRestoreSize, 
					toDatastorePath(sTargetPath));
			uploadStreams.add(stream);
			return stream;
		}
		catch (FileNotFoundException e)
		{
			// Replaces the connection's message with one naming the target path so the failing
			// file is visible in the log.
			throw new FileNotFoundException("File \"" + sTargetPath + "\" does not exist");
		}
	}
	
	@Override
	protected boolean isApiAvailable()
	{
		return false;
	}

	/**
	 * A size of 0 is treated as a failed read and retried, up to five calls logged as "getSize
	 * (5)" down to "getSize (1)"; a file that really is empty therefore also costs five calls, an
	 * accessFail entry and a 0 result.
	 */
	@Override
	public final long getSize(String srcPath)
    {
		int i = 5;
		
		while (i > 0)
		{
			long size = super.getSize(srcPath);
			
			if (size != 0)
			{
				return size;
			}
			
			logDebug("getSize (" + i-- + ")");
		}
		
		helper.log("accessFail", srcPath, null, new String[] { "getSize" });
		
		return 0;
    }
	
	/**
	 * Same five-attempt loop as getSize, with 0 as the failure value and an accessFail entry after
	 * the last try.
	 */
	@Override
	public final long getLastModified(String dataFile)
    {
		int i = 5;
		
		while (i > 0)
		{
			long lastModified = super.getLastModified(dataFile);
			
			if (lastModified != 0)
			{
				return lastModified;
			}
			
			logDebug("getLastModified (" + i-- + ")");
		}
		
		helper.log("accessFail", dataFile, null, new String[] { "getLastModified" });
		
		return 0;
    }
	
	@Override
	public final boolean exists(String dataFile)
    {
		return checkExists(dataFile, false);
	}

	@Override
	public final boolean pathExists(String dataFile)
    {
		return checkExists(dataFile, true);
	}
	
	/**
	 * Only exceptions are retried; a normal false from super.exists returns at once. After five
	 * exceptions exists() logs accessFail and throws the last error's message, while pathExists()
	 * quietly answers false.
	 */
	@SneakyThrows
	private boolean checkExists(String dataFile, boolean isPath)
    {
		int i = 5;
		Exception e = null;
		
		while (i > 0)
		{
			try
			{
				return super.exists(dataFile);
			}
			catch (Exception e1)
			{
				e = e1;
			}
			
			logDebug("exists (" + i-- + ")");
		}
		
		if (!isPath)
		{
			helper.log("accessFail", dataFile, null, new String[] { "exists" });
			throw new VmException( e != null ? e.getMessage() : "");
		}

		return false;
    }

	/**
	 * Retries only on exceptions, five times, then logs accessFail and throws the last message;
	 * the first call that returns ends the loop with its result.
	 */
	@Override
	@SneakyThrows
	public final boolean mkdirs(String dataDir)
    {
		int i = 5;
		Exception e = null;
		
		while (i > 0)
		{
			try
			{
				return super.mkdirs(dataDir);
			}
			catch (Exception e1)
			{
				e = e1;
			}
			
			logDebug("mkdirs (" + i-- + ")");
		}
		
		helper.log("accessFail", dataDir, null, new String[] { "mkdirs" });
		
		throw new VmException( e != null ? e.getMessage() : "");
    }

	/**
	 * Same retry scheme as mkdirs; return after a successful delete stops the loop, otherwise the
	 * last exception's message is rethrown after five tries.
	 */
	@Override
	@SneakyThrows
	public final void deleteFile(String dataFile)
    {
		int i = 5;
		Exception e = null;
		
		while (i > 0)
		{
			try
			{
				super.deleteFile(dataFile);
				return;
			}
			catch (Exception e1)
			{
				e = e1;
			}
			
			logDebug("deleteFile (" + i-- + ")");
		}
		
		helper.log("accessFail", dataFile, null, new String[] { "deleteFile" });
		
		throw new VmException( e != null ? e.getMessage() : "");
    }
	
	/**
	 * Checks if folder is empty by querying the datastore, using
	 * HostDatastoreBrowser.searchDatastore_Task
	 *
	 * @param dataDir
	 * @return true if folder is empty, false otherwise
	 */
	@SneakyThrows
	private boolean isEmptyDatastoreFolder(String dataDir)
	{
		if (debugEnabled)
		{
			System.out.println(LogUtil.getLogPrefix() + "[VMHostVCenter.isEmptyDatastoreFolder] sDir=" + dataDir);
		}
		
		// A missing datastore, an exception from the search or a result of another type all fall
		// through to the VmException below, so callers only ever see true, false or that
		// exception.
		String datastorePath = toDatastorePath(dataDir);
		Datastore ds = getDataStore(datastorePath);
		if (ds != null)
		{
			HostDatastoreBrowser browser = ds.getBrowser();
		
			try
			{
				Task task = browser.searchDatastore_Task(toDatastorePath(dataDir), null);
				waitForTask(task);
				
				TaskInfo taskInfo = task.getTaskInfo();
				Object result = taskInfo.getResult();
				if (result instanceof HostDatastoreBrowserSearchResults)
				{
					HostDatastoreBrowserSearchResults hdbsr = (HostDatastoreBrowserSearchResults)result;
					FileInfo[] fileInfo = hdbsr.getFile();
					
					return fileInfo == null || fileInfo.length == 0;
				}
			}
			catch (Exception e)
			{
				e.getMessage();
			}
		}
		
		throw new VmException("Error during folder exist check from " + datastorePath);
	}
	
	/**
	 * Counts a folder as absent when its search returns no files, and also when all five searches
	 * fail; only a search that finds files gives false.
	 */
	private boolean isFolderAbsent(String fullDatastorePath)
	{
		int i = 5;
		
		while (i > 0)
		{
			try
			{
				return isEmptyDatastoreFolder(fullDatastorePath);
			}
			catch (Exception e)
			{
				logDebug("notExists (" + i-- + ")");
			}
		}
		
		return true; // cannot query, treat the folder as absent
	}

	@Override
	public String normalizePath(String dataFile)
	{
		if (dataFile.startsWith("/vmfs"))
		{
			return "ds://" + dataFile;
		}
		else
		{
			return dataFile;
		}
	}
	
	public String getEncodedPath(String path)
	{
		if (path.startsWith("ds:///vmfs"))
		{
			return path.substring(5);
		}
		else
		{
			return path;
		}
	}

	@Override
	protected final String getDatacenterName(Datacenter dcMor)
	{
		return helper.getInventoryPath(dcMor, false);
	}

	/**
	 * Opens the connection again (the host is left disconnected once created) and starts VDDK on
	 * it; the error handler set before is kept.
	 */
	public final void loadInventory()
	{
		// The handler is read before connect() and put back afterwards so that reconnecting does
		// not lose it; VDDK is initialised only once connected.
		ErrorHandler2 handler = getHandler();
		connect();
		setHandler(handler);
		initVddk();
	}

	@Override
	protected final String getVmDatastorePath(VirtualMachine vmMor)
	{
		if (vmMor != null)
		{
			return helper.getMappedPath(vmMor, null, null);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the VM's instance UUID rather than a file path; an empty value triggers one reload
	 * and a second read, and any failure gives null.
	 */
	@Override
	public final String getVmPath(VirtualMachine vmMor)
	{
		if (vmMor == null)
		{
			return null;
		}
		
		try
		{
			String sPath = instanceUuidOf(vmMor);
			if (sPath == null || "".equals(sPath))
			{
				try
				{
					vmMor.reload();				
					sPath = instanceUuidOf(vmMor);
				}		
				catch (Exception e)
				{
					// fail to reload VM, not a big problem, just return null path
					return null;
				}
			}
			return sPath;
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	protected String instanceUuidOf(VirtualMachine vmMor)
	{
		return vmMor.getConfig().getInstanceUuid();
	}
	
	/**
	 * Tries the instance UUID, reloads once if it is empty, then falls back to the configuration's
	 * plain UUID; returns null for a null VM or any exception outside the reload.
	 */
	public static String findInstanceUuid(VirtualMachine vm)
	{
		if (vm == null)
		{
			return null;
		}
		
		try
		{
			String sUuid = vm.getConfig().getInstanceUuid();
			if (sUuid == null || "".equals(sUuid))
			{
				try
				{
					vm.reload();				
					sUuid = vm.getConfig().getInstanceUuid();
				}		
				catch (Exception e)
				{
					// fail to reload VM, not a big problem, just return instanceUuid with null
					sUuid = null;
				}
			}
			if (sUuid == null || "".equals(sUuid))
			{
				sUuid = vm.getConfig().getUuid();
			}
			return sUuid;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	public VirtualMachine findVmByPath(Datacenter dc, String sPath)
	{
		try
		{
			return getServiceInstance().getSearchIndex().findByDatastorePath(dc, sPath);		
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	/**
	 * Any failure in the environment browser query is reported as unsupported.
	 */
	public boolean supportsConfigOption(String sName, ComputeResource cr, HostSystem host)
	{
		try
		{
			VirtualMachineConfigOption coption = cr.getEnvironmentBrowser().queryConfigOption(sName, host);
			return (coption != null);
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Scans the vCenter advanced settings for "VirtualCenter.InstanceName"; if the setting is
	 * absent or the query fails, the connection's host field is used as the display name.
	 */
	protected String getInstanceName()
	{
		try
		{
			OptionManager optionManager = getServiceInstance().getOptionManager();
			if (optionManager != null)
			{
				OptionValue[] settings = optionManager.getSetting();
				if (settings != null)
				{
					for (OptionValue setting: settings)
					{
						if (setting.getKey().equals("VirtualCenter.InstanceName"))
						{
							return setting.getValue().toString();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			
		}
		return host;
	}

	public String rootFolderName()
	{
		return InventoryType.RootFolder.toString();
	}
	
	/**
	 * Only the root resource pool type is reported as partially selected; every other type gives
	 * false.
	 */
	public boolean isPartiallySelected(ManagedEntityConfig entity)
	{
		for (String sType: new String[] { InventoryType.RootResourcePool.toString() })
		{
			if (sType.equals(entity.getTypeName()))
			{
				return true;
			}
		}		
		return false;
	}
	
	public boolean isExcludedNode(ManagedEntityConfig entity)
	{
		return false;
	}

	/**
	 * Inserts at index 0 so the most recently added entry comes first, and always adds to both
	 * lists together so a path and its base share an index. A datacenter adds its host, VM,
	 * network and datastore folders in that order, ending up as datastore, network, VM, host at
	 * the front; each folder that fails is skipped on its own. Other entity types add nothing.
	 */
	public void addEntityPaths(ManagedEntity entity, ArrayList<String> sParentPaths, ArrayList<String> sParentBases)
	{
		if (entity instanceof ComputeResource)
		{
			ComputeResource cr = (ComputeResource)entity;

			sParentPaths.add(0, helper.getInventoryPath(cr.getResourcePool(), false));
			sParentBases.add(0, helper.getInventoryPath(entity, false));
			return;
		}
		else
		if (entity instanceof Datacenter)
		{
			Datacenter dc = (Datacenter)entity;
			String sBase = helper.getInventoryPath(dc, false);
			
			try
			{
				sParentPaths.add(0, helper.getInventoryPath(dc.getHostFolder(), false));
				sParentBases.add(0, sBase);
			}
			catch (Exception e)
			{
			
			}
			try
			{
				sParentPaths.add(0, helper.getInventoryPath(dc.getVmFolder(), false));
				sParentBases.add(0, sBase);
			}
			catch (Exception e)
			{
			
			}		
			try
			{
				sParentPaths.add(0, helper.getInventoryPath(dc.getNetworkFolder(), false));
				sParentBases.add(0, sBase);
			}
			catch (Exception e)
			{
			
			}		
			try
			{
				sParentPaths.add(0, helper.getInventoryPath(dc.getDatastoreFolder(), false));
				sParentBases.add(0, sBase);
			}
			catch (Exception e)
			{
			
			}
			return;
		}
	}

	/**
	 * The compute resource is added after the datacenter, so its path and base end up in front of
	 * the datacenter's folder entries.
	 */
	public final void addParentPaths(ManagedEntity entity, ArrayList<String> sParentPaths, ArrayList<String> sParentBases)
	{
		addEntityPaths(helper.getDatacenter(entity), sParentPaths, sParentBases);
		addEntityPaths(helper.getComputeResource(entity), sParentPaths, sParentBases);
	}

	/**
	 * Builds the tree root from the vCenter root folder, labelled with getInstanceName; isBackup
	 * sets the root's enabled flag. On failure the error is logged and null returned, which
	 * listVms treats as an empty inventory.
	 */
	private ManagedEntityConfig loadRootNode(boolean isBackup)
	{
		try
		{
			VMHostInfo info = VMHostInfo.create();
			info.setText(getInstanceName());
			info.setKeysAndValues(null, null);
			info.setEnabled(isBackup);
			
			return InventoryFolder.create(
					helper,
					helper.getServiceInstance().getRootFolder(), 
					info, 
					FolderType.RootFolder,
					false);
		}
		catch (Exception e)
		{
			helper.logError(e, "fault", "vCenter", null, new String[] { "listVSphere" });
		}
		return null;
	}

	public final Collection<ManagedEntityConfig> listAllVms()
	{
		return listVms(true);
	}
	
	/**
	 * Returns null instead of an empty collection when the root cannot be loaded or contributes no
	 * entries.
	 */
	public final Collection<ManagedEntityConfig> listVms(boolean isBackup)
	{
		ArrayList<ManagedEntityConfig> children = new ArrayList<ManagedEntityConfig>();
		
		ManagedEntityConfig root = loadRootNode(isBackup);
		if (root != null)
		{
			root.collectEntries(children, isBackup);
		}
		
		if (children.size() > 0)
		{
			return children;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Created once on first use and reused afterwards.
	 */
	public final VMHostBrowser getBrowser()
	{
		if (browser == null)
		{
			browser = new VMHostBrowser(helper);
		}
		return browser;
	}

	/**
	 * Concatenates the encoded datastore name and the given name directly, without a separator.
	 */
	public final String datastorePathOf(String sHdName, Datastore ds)
	{
		String fullPath = "";
		fullPath = helper.encodePath(VmInventoryHelper.getEntityName(ds)) + sHdName;
		return fullPath;
	}

	protected String folderMoRef(Folder folder)
	{
		return helper.getDatacenter(folder).getMOR().getVal();
	}

	/**
	 * Checks run in a fixed order and the first failure is returned: location, host or cluster,
	 * resource pool (skipped when isVpoff), datastore datacenter, name length 1 to 80, forbidden
	 * characters, existing datastore folder, then an existing inventory entry. Resource pool and
	 * datastore must sit in the same datacenter as the VM folder. Any exception gives InValid.
	 */
	public final VmValidationResult validateVmCreation(
		String sVmName, 
		ManagedEntity targetDc,
		ManagedEntity targetLocation,
		ManagedEntity targetResPool,
		ManagedEntity targetDatastore,
		boolean isVpoff)
	{
		try
		{
			Folder vmFolder;
			
			if (targetDc instanceof Datacenter)
			{
				vmFolder = ((Datacenter) targetDc).getVmFolder();
			}
			else
			if (targetDc instanceof Folder)
			{
				vmFolder = (Folder) targetDc;
			}
			else
			{
				return VmValidationResult.InValidLocation;
			}
			
			ResourcePool resPool = null;
			
			if (!(targetLocation instanceof HostSystem) && !(targetLocation instanceof ComputeResource))
			{
				return VmValidationResult.InValidHostCluster;
			}
			
			String folderMoRef = folderMoRef(vmFolder);
			
			if (!isVpoff)
			{
				if (targetResPool instanceof ResourcePool)
				{
					resPool = (ResourcePool) targetResPool;
					
					if (folderMoRef != null && !helper.getDatacenter(resPool).getMOR().getVal().equals(folderMoRef))
					{
						return VmValidationResult.InValidTargets;
					}
				}
				else
				{
					return VmValidationResult.InValidResPool;
				}
			}
			
			if (targetDatastore instanceof Datastore)
			{
				Datastore datastore = (Datastore) targetDatastore;
				
				if (folderMoRef != null && !helper.getDatacenter(datastore).getMOR().getVal().equals(folderMoRef))
				{
					return VmValidationResult.InValidTargets;
				}
				
				if (sVmName == null || sVmName.length() == 0 || sVmName.length() > 80)
				{
					return VmValidationResult.InValidNameLen;
				}
				
				for (String sInvalid: INVALID_NAME_CHARS)
				{
					if (sVmName.contains(sInvalid))
					{
						return VmValidationResult.InValidNameChar;
					}
				}
				
				// The name is URL-encoded only after the character checks, so the datastore path
				// and inventory paths below use the encoded form.
				sVmName = VmInventoryHelper.encodeUrl(sVmName);
				
				if (!isFolderAbsent(datastorePathOf(sVmName, datastore)))
				{
					return VmValidationResult.VmExistsInDatastore;
				}
				
				String sPathVm = sVmName + "/";
				String sVmPath = null;
				String sVmRpPath = null;
				VirtualApp virtualApp = null;
				
				if (vmFolder != null)
				{
					sVmPath = helper.getInventoryPath(vmFolder, false) + sPathVm;
				}
				
				if (resPool != null && !isVpoff)
				{
					virtualApp = helper.getVirtualApp(resPool);
					sVmRpPath = helper.getInventoryPath(resPool, false) + sPathVm;
				}
				
				// Inside a vApp the name must be unique within the resource pool; otherwise it is
				// checked against the VM folder.
				if (virtualApp != null)
				{
					if (helper.findEntityByPath(sVmRpPath) != null)
					{
						return VmValidationResult.VmExistsInResPool;
					}
				}
				else
				{
					if (helper.findEntityByPath(sVmPath) != null)
					{
						return VmValidationResult.VmExistsInLocation;
					}
				}
			}
			else
			{
				return VmValidationResult.InValidDatastore;
			}
		}
		catch (Exception e)
		{
			return VmValidationResult.InValid;
		}
		return VmValidationResult.Valid;
	}

	public static String getDatastoreDirectory(String sHardDisk)
	{
		return sHardDisk + ManagedEntityConfig.getRestoredSuffix();
	}

	/**
	 * Method for rename nodes.
	 *
	 * @param entity the entity to be rename.
	 * @param newAlias the new rename.
	 */
	public final void renameNode(ManagedEntityConfig entity, String newAlias)
	{
		String oldReference = entity.getReferenceName();
		entity.setAlias(newAlias);
		String newReference = entity.getReferenceName();

		helper.addReplacement(oldReference, newReference);
	}
	
	public static String decodeUrl(String moRef)
	{
		return VmInventoryHelper.decodeUrl(moRef);
	}

	public final String vmPathIn(String path, ManagedEntity resPool)
	{
		return helper.resolvePath(path, resPool, null, null);
	}

	public static String encodeUrl(String sName)
	{
		return VmInventoryHelper.encodeUrl(sName);
	}

	public final ManagedEntityConfig getConfigInstance(String sPath, String sInstanceName)
	{
		try
		{
			ManagedEntityConfig entity = ManagedEntityConfig.fromString(helper, sPath);
			if (entity != null)
			{
				entity.setPath(sInstanceName);
			}
			return entity;
		}
		catch (Exception e)
		{
			helper.logError(e, "instanceFault", sInstanceName, null, new String[] { "getConfigInstance" });
			return null;
		}
	}

	public final boolean checkEntity(ManagedEntity entity)
	{
		return helper.containsEntity(entity);
	}

	public final boolean isAborted()
	{
		return helper.isAborted();
	}

	public final void logProgress(String sName, int iPercent)
	{
		helper.logProgress(sName, iPercent);
	}

	public final void setProgressListener(ErrorHandler2 listener)
	{
		helper.setListener(listener);
	}

	public final ErrorHandler2 getProgressListener()
	{
		return helper.getListener();
	}

	/**
	 * Returns "" for a null host or when the hardware information cannot be read.
	 */
	public static String getHostUuid(HostSystem hostSystem)
	{
		try
		{
			if (hostSystem == null)
			{
				return "";
			}
	
			return hostSystem.getHardware().getSystemInfo().getUuid();
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public String getHostPath(HostSystem hostSystem)
	{
		if (hostSystem != null)
		{
			return VmInventoryHelper.decodeUrl(VmInventoryHelper.getEntityName(hostSystem));
		}
		return "";
	}

	/**
	 * Resolves to the entity's compute resource and returns its name only when that is a cluster;
	 * a standalone host gives "".
	 */
	public final String getClusterPath(ManagedEntity moRef)
	{
		moRef = helper.getComputeResource(moRef);
		if (moRef instanceof ClusterComputeResource)
		{
			return VmInventoryHelper.decodeUrl(VmInventoryHelper.getEntityName(moRef));
		}
		return "";
	}

	/**
	 * Searches below srchRoot, or the whole inventory when it is null; a failed search returns
	 * whatever hosts were collected so far, possibly none.
	 */
	public final ArrayList<HostSystem> getHostSystems(ManagedEntity srchRoot)
	{
		ArrayList<HostSystem> hosts = new ArrayList<HostSystem>();
		
		InventoryNavigator inNav = null;
		
		if (srchRoot != null)
		{
			inNav = new InventoryNavigator(srchRoot);
		}
		else
		{
			inNav = getInventoryNavigator();
		}
		
		if (inNav != null)
		{
			try
			{
				for (ManagedEntity managedEntity : inNav.searchManagedEntities("HostSystem"))
				{
					if (managedEntity instanceof HostSystem)
					{
						hosts.add((HostSystem) managedEntity);
					}
				}
			}
			catch (Exception e)
			{
			
			}
		}
		
		return hosts;
	}

	/**
	 * <p>Takes a snapshot of the VM of the given <code>VmConfig</code>.</p>
	 *
	 * @param vmConfig the <code>VmConfig</code> for backup.
	 * @param sBackupTime the backup timestamp as one of the
	 * parameters for backup VM.
	 * @param sBackupVmControl the control xml used for backup VM.
	 * @param hasDrive whether quiescing may be skipped.
	 */
	@SneakyThrows
	public final void snapshotVm(
		VmConfig vmConfig, 
		String sBackupTime,
		String sBackupVmControl,
		boolean hasDrive)
	{
		// With a drive present quiescing is turned off unless the named system property is set, in
		// which case quiesceEnabled decides.
		boolean doQuiesce = quiesceEnabled;
		if (hasDrive && System.getProperty("com.ixdaria.afc.vmware.VMHost.SkipQuiesce") == null)
		{
			doQuiesce = false;
		}
			
		if (vmConfig.hasIndependentDisks())
		{
			vmConfig.refreshDiskFlags();
		}
		
		try
		{
			takeSnapshot(
				vmConfig.getVm(),
				vmConfig.getEntityId(), 
				vmConfig.getName2(),
				sBackupTime, 
				sBackupVmControl, 
				false, 
				doQuiesce);
			
			vmConfig.setSnapshot(sBackupTime, sBackupVmControl);
		}
		catch (VmException e)
		{
			// Only a VmException marks the VM to start on power before rethrowing; other
			// exceptions leave the VmConfig unchanged.
			vmConfig.setStartOnPower();
			throw e;
		}
	}
	
	/**
	 * True only when snapshot removal is enabled and the session's snapshot exists on the VM.
	 */
	public final boolean isVmReady(
		VmConfig vmConfig, 
		String sBackupSession)
	{
		if (!skipRemoveSnapshot && hasSnapshot(vmConfig.getVm(), sBackupSession))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Does nothing when snapshot removal is disabled; otherwise removes the session snapshot and
	 * then clears the snapshot recorded in the VmConfig.
	 */
	public final void cleanupVm(
		VmConfig vmConfig, 
		String sBackupSession)
	{
		if (skipRemoveSnapshot)
		{
			return;
		}
		
		removeSnapshot(
			vmConfig.getVm(),
			vmConfig.getEntityId(), 
			vmConfig.getName2(),
			sBackupSession);
		
		vmConfig.setSnapshot((String)null, (String)null);
	}

	
	public final void powerOff(VmConfig vmConfig)
	{
		powerOffGuest(vmConfig.getVm(), vmConfig.getEntityId(), vmConfig.getName2());
	}

	public final void powerOn(VmConfig vmConfig)
	{
		powerOnGuest(vmConfig.getVm(), vmConfig.getEntityId(), vmConfig.getName2());
	}
	
	public final void waitTask(Task task, VmConfig vmConfig)
	{
		waitForTask(task, vmConfig.getVm(), vmConfig.getEntityId(), vmConfig.getName2());
	}

	/**
	 * Any exception counts as a pending question that blocks the VM.
	 */
	public final boolean checkPendingQuestion(VmConfig vmConfig)
	{
		try
		{
			return checkPendingQuestion(vmConfig.getVm(), vmConfig.getEntityId(), vmConfig.getName2());
		}
		catch (Exception e)
		{
			return true;
		}
	}

	/**
	 * Check if there is pending question from specified VM.
	 *
	 * @param vm the VM Mor ref
	 * @return true if skipped, or false if executed normally
	 */
	@Override
	public final boolean checkPendingQuestion(VirtualMachine vm, String sDirPath, String sSnapshotId)
	{
		if (vm == null)
		{
			return false;
		}

		try
		{
			VirtualMachineRuntimeInfo runtime = vm.getRuntime();
			VirtualMachineQuestionInfo question = runtime.getQuestion();
			
			if (question == null)
			{
				return false;
			}
			else
			{
				String sDescription = question.getText();
				// Text up to the first colon is dropped when the colon is not the first character,
				// e.g. "id.x:Disk moved" becomes "Disk moved".
				int pos = sDescription.indexOf(":");

				if (pos > 0)
				{
					sDescription = sDescription.substring(pos + 1);
				}

				int def = question.getChoice().getDefaultIndex();
				
				NamePair[] options = new NamePair[question.getChoice().getChoiceInfo().length];
				
				for (int i = 0; i < question.getChoice().getChoiceInfo().length; i++)
				{
					options[i] = new NamePair(question.getChoice().getChoiceInfo()[i].getKey(), question.getChoice().getChoiceInfo()[i].getSummary());
				}

				// The handler is shown the choices with the VM's default preselected; a non-null
				// answer is sent back to the VM and the VM counts as ready.
				String sChoice = helper.reportTask(
					sDirPath, 
					sSnapshotId, 
					null,
					"choice", 
					"Virtual Machine Message", 
					sDescription,
					options, 
					def,
					false);

				if (sChoice != null)
				{
					vm.answerVM(question.getId(), sChoice);
					return false;
				}
				
				// No answer leaves the question open, so it is logged and true tells the caller
				// the VM is not ready.
				helper.log("vmNotReady", sDirPath, sSnapshotId, new String[] { sDescription });
						
				return true;
			}
		}
		catch (Exception e)
		{
			return true;
		}
	}

	/**
	 * Reloads the given <code>VmConfig</code> from its VM.
	 * 
	 * @param vmConfig the <code>VmConfig</code> to be reloaded.
	 * @return the reloaded <code>VmConfig</code>, or null on failure.
	 */
	private VmConfig reloadVm(VmConfig vmConfig)
	{
		try
		{
			VMHostInfo data = VMHostInfo.create();
			vmConfig.storeTo(data);
			data.setEnabled(true);
			if (vmConfig instanceof VddkVm)
			{
				return VddkVm.create(helper, vmConfig.getVm(), data);
			}
			else
			{
				return VmConfig.create(helper, vmConfig.getVm(), data, false);
			}
		}
		catch (Exception e)
		{
			// vm reload failed, may have a problem
		}
		
		return null;
	}
	
	/**
	 * Returns a freshly loaded config only when it differs from the given one, after copying the
	 * old state into it; an equal reload, a failed reload or a non-VmConfig object gives null.
	 */
	public final Object findDuplicate(Object object)
	{
		if (object instanceof VmConfig)
		{
			VmConfig vmConfig = (VmConfig)object;
			VmConfig vmReloaded = reloadVm(vmConfig);
			if (vmReloaded != null && !vmConfig.equals(vmReloaded))
			{
				vmReloaded.copyFrom(vmConfig);
				return vmReloaded;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a config straight from the managed object reference in srcPath; any failure gives
	 * null.
	 */
	public final VmConfig loadVm(String srcPath)
	{
		try
		{
			VMHostInfo data = VMHostInfo.create();
			data.setEnabled(true);
			
			return VmConfig.createFromMor(
				helper,
				srcPath, 
				this.getServiceInstance().getServerConnection(),
				data,
				false);
		}
		catch (Exception e)
		{
			// vm load failed, may have a problem
		}
		
		return null;
	}

	public static String getVmsFolderName()
	{
		return "VMs";
	}

	public static String getVmHiddenFolder()
	{
		return InventoryType.VmHiddenFolder.toString();
	}

	public static String getVmHiddenPath()
	{
		return VmInventoryHelper.buildPathKey(
				InventoryType.VmHiddenFolder.toString(), 
				"VMs");
	}
	
	/** The handler that VMware operation errors are reported to and answered by. */
	public final void setHandler(ErrorHandler2 handler)
	{
		helper.setListener(handler);
	}

	public final ErrorHandler2 getHandler()
	{
		return helper.getListener();
	}

	/** True once the job this host works for has been stopped (its handler reports errors). */
	public final boolean isInterrupted()
	{
		ErrorHandler2 handler = getHandler();
		return handler != null && handler.hasErrors();
	}

	public final void logDebug(String sMsg)
	{
		helper.logDebug("[VMHostVCenter]" + sMsg);
	}
	
	/**
	 * Initializes the VDDK library when VDDK can be used for this host.
	 */
	public final void initVddk()
	{
		// Nothing is set when VDDK is globally disabled, so all three flags keep their earlier
		// values.
		if (!VddkConfig.disabled)
		{
			vddkAvailable = true & supportsVddk();
			vddkSupported = isVddkReady();
			// A basic-edition host clears this flag, which makes canUseVddk false and keeps the
			// session from being opened.
			noVddkFallback = (!esxBasic);
			
			if (canUseVddk())
			{
				VddkSession oVddkSession = vddkLibrary;
				if (oVddkSession == null)
				{
					// Defaults to 5.0 when the server version has fewer than two dot-separated
					// parts; "6.7.0" gives major 6, minor 7.
					int iMajor = 5;
					int iMinor = 0;
					String sVersion = serviceInstance.getAboutInfo().getVersion();
					String[] sVersions = StringUtil.split(sVersion, ".");
					if (sVersions.length >= 2)
					{
						iMajor = Integer.valueOf(sVersions[0]);
						iMinor = Integer.valueOf(sVersions[1]);
					}
					VddkDebugOptions vddkDebugOptions = new VddkDebugOptions(this, helper, "vddk.debug");
					oVddkSession = VddkSession.openVddkSession(
						vddkDebugOptions,
						VddkConfig.debug | vddkDebugOptions.isLogEnabled(),
						VddkConfig.debug | (debugEnabled | vddkDebugOptions.isLogEnabled()),
						iMajor,						
						iMinor,
						null,
						VddkConfig.confPath, 
						VddkConfig.debug | (debugEnabled | vddkDebugOptions.isLogEnabled()));
					
					vddkLibrary = oVddkSession;
				}
			}
		}
	}
	
	public final boolean isVddkEnabled()
	{
		return	vddkAvailable;
	}
	
	public final boolean isVddkSupported()
	{
		return vddkSupported;
	}
	
	public final boolean isNoVddkFallback()
	{
		return noVddkFallback;
	}
	
	/**
	 * All three flags from initVddk must be true; before initVddk runs they are all false.
	 */
	private boolean canUseVddk()
	{
		if (vddkAvailable && vddkSupported && noVddkFallback)
		{
			return true;
		}
		
		return false;
	}
	
	protected boolean isVddkReady()
	{
		return true;
	}
	
	/**
	 * True for a non-basic license and false for a basic one; when the license query fails the
	 * answer falls back to noVddkFallback.
	 */
	public boolean isNonEsxBasic(String sMoRef)
	{
		try
		{
			if (!isEsxBasicMoRef(sMoRef))
			{
				return true;
			}
		}
		catch (Exception e)
		{
			// query edition key failed
			return noVddkFallback;
		}

		return false;
	}
		
	public final VddkSession getVddkLibrary()
	{
		return vddkLibrary;
	}
	
	public String getVddkVersion()
	{
		return getUsername();
	}
	
	public final void logVddk(String msg)
	{
		VddkSession.logMessage(vddkLibrary, "[VMHostVCenter]" + msg);
	}
	
	public final boolean isVddkAvailable()
	{
		return vddkAvailable;
	}
	
	/**
	 * @return true if the error is one of the known VDDK limitation messages; false otherwise.
	 */
	public static boolean isVddkError(String error)
	{
		// Compares exact strings, so any change in wording or case gives false.
		if (	"VDDK not support (VM hardware version)".equals(error) ||
				"VDDK not support (OS)".equals(error) ||
				"VDDK not support (Server version)".equals(error) ||
				"VDDK not support (Server license)".equals(error) ||
				"Change tracking option is not enabled (VDDK)".equals(error) ||
				"VDDK not support (VM virtual device)".equals(error) ||
				"VDDK not support (VM raw disk)".equals(error) ||
				"Fail to initialize library (VDDK)".equals(error))
		{
			return true;
		}
		
		return false;
	}
	
	public static boolean supportsVddk()
	{
		return true;
	}

	/**
	 * Builds a translated dialog text with CRLF breaks; the snapshot-removal line appears only
	 * when stillMoreDisks is true.
	 */
	public final String buildMessage(String sHead, String sTail, String sStatement, boolean removeSnapshot, boolean stillMoreDisks)
	{
		String buf = helper.translate(sHead);
		buf += "\r\n\r\n"; 
		buf += helper.translate(sTail);
		buf += "\r\n - " + helper.translate("VM will be powered off.");
		if (stillMoreDisks)
		{
			buf += "\r\n - " + helper.translate("All existing snapshots will be removed.");
		}
		buf += "\r\n\r\n" + helper.translate(sStatement);
		return buf;
	}
	
	/**
	 * Returns true for entities that are not VddkVm and for a successful check. With
	 * removeSnapshot and a backup time it opens a VDDK connection, takes a snapshot with
	 * drive-aware quiescing, scans changed blocks of each normal disk, then always removes the
	 * snapshot and closes the connection in that order.
	 */
	public final boolean backupWithVddk(ManagedEntityConfig<?> entity, boolean isPwrChg, boolean isSnapshotted, boolean removeSnapshot, String sBackupTime, String sBackupVmControl)
	{
		if (!(entity instanceof VddkVm))
		{
			return true;
		}
		
		VddkVm vddkVm = (VddkVm)entity;
		
		logVddk("checkVddkSupport : " + vddkVm.getEntityId());

		try
		{
			vddkVm.open(isPwrChg, isSnapshotted);
			if (removeSnapshot)
			{
				if (sBackupTime != null)
				{
					openVddkConnection(vddkVm);
					try
					{
						try
						{
							snapshotVm(
								vddkVm, 
								sBackupTime, 
								sBackupVmControl,
								true);						
						}
						catch (Exception e)
						{
                            throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to take snapshot (VDDK)", e);
						}
						try
						{
							for (ManagedEntityConfig entry: entity.getChildEntries())
							{
								if (entry.getPermissionLevel() == EntityStatus.NormalDisc)
								{
									VmDriveConfig vmDrive = (VmDriveConfig)entry;
									vmDrive.scanDeltaChanges(vddkLibrary, getVddkConnection());
								}
							}
						}
						catch (VddkFailure e)
						{
							// fail to query changed block tracking info, change tracking info get corrupted
							String buf = buildMessage(
								"VM changed block tracking data for VDDK mode is corrupted.",
								"Select 'Yes' to fix the error.",
								"Select 'No' to fix the error manually",
								true,
								true
								);
							String result = helper.reportTask(
								vddkVm.getEntityId(), 
								vddkVm.getName2(), 
								null,
								"yesno", 
								helper.translate("Virtual Machine Message"), 
								buf,
								null,
								0,
								false);
							
							if (result != null && "yes".equals(result))
							{
								result = helper.reportTask(
									vddkVm.getEntityId(), 
									vddkVm.getName2(), 
									null,
									"yesno", 
									helper.translate("Virtual Machine Message"), 
									helper.translate("There is NO way to recover all previous snapshots of VM. Continue?"), 
									null,
									0,
									true);							
							}

							if (result != null && "yes".equals(result))
							{
								try
								{
									vddkVm.setChangeTracking(false);
									vddkVm.setChangeTracking(true);
								}
								catch (Exception e1)
								{
                                    throw new com.ixdaria.afc.vmware.vddk.VddkException("Enable VM change tracking option failed", e1);
								}
							}
							else
							{
								// The flag tells the outer catch that the user declined, so the
								// fault is not logged a second time.
								helper.setDuplicateFound(true);
                                throw new com.ixdaria.afc.vmware.vddk.VddkException("Fail to generate delta info (VDDK)");
							}
						}
						finally
						{
							cleanupVm(vddkVm, sBackupTime);
						}
					}
					finally
					{
						closeVddkConnection();
					}
				}
			}
			return true;
		}
		catch (Exception e)
		{
			// A declined repair clears the flag and returns false silently; any other failure is
			// logged as a fault when a listener exists.
			if (helper.isDuplicateFound())
			{
				helper.setDuplicateFound(false);
			}
			else
			if (helper.getListener() != null)
			{
				helper.logFault(e, "fault", vddkVm.getEntityId(), vddkVm.getName2(), null);
			}
			return false;
		}
	}
	
	/**
	 * A registered VDDK read stream with exactly the same name wins over the parent's remote
	 * stream.
	 */
	@Override
	public final InputStream openRemoteStream(String srcPath) throws IOException
	{
		for (VddkInputStream vddkStream : readStreams)
		{
			if (vddkStream.getName().equals(srcPath))
			{
				return vddkStream;
			}
		}
		return super.openRemoteStream(srcPath);
	}

	@Override
	public final OutputStream getOutputStream(String dstPath, long bytes) throws IOException
    {
	    for (VddkOutputStream vddkStream: writeStreams)
	    {
	    	if (vddkStream.getName().equals(dstPath))
	    	{
	    		return vddkStream;
	    	}
	    }
	    return super.getOutputStream(dstPath, bytes);
    }
	
	/**
	 * Streams are only registered while VDDK is usable; otherwise the lookups fall back to the
	 * parent's streams.
	 */
	public final void addReadStream(VddkInputStream stream)
	{
		if (canUseVddk())
		{
			readStreams.add(stream);
		}
	}
	
	public final void addWriteStream(VddkOutputStream stream)
	{
		if (canUseVddk())
		{
			writeStreams.add(stream);
		}
	}
	
	/**
	 * Returns false while any read stream is still open and keeps them all; the list is cleared
	 * only once every stream is closed.
	 */
	public final boolean closeReadStreams()
	{
		if (readStreams.size() > 0)
		{
			for (VddkInputStream stream: readStreams)
			{
				if (!stream.isClosed())
				{
					return false;
				}
			}
			
			readStreams.clear();
		}
		
		return true;
	}
	
	public final void waitAllStreams() throws Exception
	{
		boolean isWrite = true;
		boolean isAll = true;
		waitStreams(isWrite, isAll);
	}
	
	/**
	 * Polls once a second: an abort throws InterruptedException, the loop ends when no stream is
	 * pending, or, with isAll false, when fewer than three uploads are open. Only a full wait then
	 * checks errors and clears the list in finally, so the list is emptied even when an error is
	 * thrown.
	 */
	private void waitStreams(boolean isWrite, boolean isAll) throws Exception
	{
		int index;
		
		while (true)
		{
			if (helper.isAborted())
			{
				throw new InterruptedException();
			}
			
			if (!isAll && (countPendingUploads() < 3))
			{
				break;
			}
			
			if (isWrite)
			{
				index = firstPendingWrite();	
			}
			else
			{
				index = firstPendingUpload();
			}
			
			if (index < 0)
			{
				break;
			}
			
			if (isWrite)
			{
				try
				{
					VddkOutputStream stream = writeStreams.get(index);
					// Same long-based percentage as updateProgress; exceptions such as a zero
					// total size are ignored.
					helper.logProgress(stream.getName(), stream.isClosed() ? 100 : (int) ((stream.getCurrentSize() * 100L) / stream.getTotalSize()));
				}
				catch (Exception e)
				{
				
				}			
			}
			else
			{
				updateProgress(index);
			}
			
			new SignalGate().sleep(1000L);
		}
		
		if (!isAll)
		{
			return;
		}

		try
		{
			if (isWrite)
			{
				if (hasWriteError())
				{
					throw new Exception(writeErrorMessage());
				}
			}
			else
			{
				if (hasUploadError())
				{
					throw new Exception(uploadErrorMessage());
				}
			}
		}
		finally
		{
			if (isWrite)
			{
				writeStreams.clear();
			}
			else
			{
				clearUploads();
			}
		}
	}
	
	private int firstPendingWrite()
	{
		for (int i = 0; i < writeStreams.size(); i++)
		{
			if (!writeStreams.get(i).isClosed())
			{
				return i;
			}
		}
		return -1;
	}
	
	private boolean hasWriteError()
	{
		for (VddkOutputStream stream: writeStreams)
		{
			if (stream.hasError())
			{
				return true;
			}
		}
		return false;
	}
	
	private String writeErrorMessage()
	{
		for (VddkOutputStream stream: writeStreams)
		{
			String sMessage = stream.getErrorMessage();
			if (sMessage != null)
			{
				return sMessage;
			}
		}
		return null;
	}
	
	/**
	 * Opens the VM, then a VDDK connection addressed by its inventory path with this host's
	 * credentials; the connection becomes the session's current one, so only one can be open at a
	 * time.
	 */
	public final void openVddkConnection(VddkVm vddkVm) throws com.ixdaria.afc.vmware.vddk.VddkException2
	{
		vddkVm.open(false, false);
		
		VddkSession oVddkSession = vddkLibrary;
		
		if (oVddkSession == null)
		{
            throw new com.ixdaria.afc.vmware.vddk.VddkException2("Fail to initialize library (VDDK)");
		}
		
		VddkConnection connection = oVddkSession.openConnection(
			"vmPath=" + helper.getInventoryPath(vddkVm.getVm(), false),
			getUsername(),
			getPassword(),
			getHost(),
			null,
			0,
			null,
			this.getVddkVersion());
		
		if (connection == null)
		{
            throw new com.ixdaria.afc.vmware.vddk.VddkException2("Fail to connect VM (VDDK)", oVddkSession.getLastError());
		}
		
		setVddkConnection(connection);
	}
	
	/**
	 * Closes through the session and then clears the current connection, so a later
	 * getVddkConnection returns null.
	 */
	public final void closeVddkConnection()
	{
		com.ixdaria.afc.vmware.vddk.VddkConnection connection = getVddkConnection();
		
		if (connection != null)
		{
            com.ixdaria.afc.vmware.vddk.VddkSession oVddkSession = vddkLibrary;
            com.ixdaria.afc.vmware.vddk.VddkConnection oConnection = connection;
			
            if ((oVddkSession != null) && (oConnection != null))
			{
				oVddkSession.closeConnection(oConnection);
			}
			
			setVddkConnection((com.ixdaria.afc.vmware.vddk.VddkConnection)null);
		}
	}

	/**
	 * Null when no VDDK session is open.
	 */
	public final com.ixdaria.afc.vmware.vddk.VddkConnection getVddkConnection()
	{
		if (vddkLibrary != null)
		{
			return vddkLibrary.getCurrentConnection();
		}
		return null;
	}
	
	private void setVddkConnection(com.ixdaria.afc.vmware.vddk.VddkConnection connection)
	{
		if (vddkLibrary != null)
		{
			vddkLibrary.setCurrentConnection(connection);
		}
	}
	
	/**
	 * False for null and for the VM, datastore, network and settings folder types; every other
	 * type counts as a VM entity.
	 */
	public static boolean isVmEntity(ManagedEntityConfig entity)
	{
		return (	
			entity != null && 
			!FolderType.VmFolder.toString().equals(entity.getTypeName()) &&
			!FolderType.DatastoreFolder.toString().equals(entity.getTypeName()) &&
			!FolderType.NetworkFolder.toString().equals(entity.getTypeName()) &&
			!FolderType.SettingsFolder.toString().equals(entity.getTypeName()));
	}

	/**
	 * VDDK needs the vStorage API licence, which a free (basic) ESXi host does not have.
	 */
	public final boolean isVddkLicensed()
	{
		return !isEsxBasic();
	}

	/**
	 * Takes a snapshot of the VM and waits for the task; nothing is taken when the disks are not
	 * to be backed up.
	 */
	@SneakyThrows
	public final void snapshotVmWithFlags(VmConfig vmConfig, boolean quiesce, boolean memory, boolean disk, String name, String description)
	{
		// The call blocks until the snapshot task finishes.
		if (disk)
			vmConfig.getVm().createSnapshot_Task(name, description, memory, quiesce).waitForTask();
	}
}
