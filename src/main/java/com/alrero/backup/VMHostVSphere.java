package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.io.RestoreOutputStream;
import com.ixdaria.afc.io.SecshSession;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.jscape.inet.ssh.SshException;
import com.vmware.vim25.DatastoreInfo;
import com.vmware.vim25.FileInfo;
import com.vmware.vim25.FileQuery;
import com.vmware.vim25.FileQueryFlags;
import com.vmware.vim25.FolderFileQuery;
import com.vmware.vim25.HostDatastoreBrowserSearchResults;
import com.vmware.vim25.HostDatastoreBrowserSearchSpec;
import com.vmware.vim25.HostRuntimeInfo;
import com.vmware.vim25.InvalidPowerState;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RestrictedVersion;
import com.vmware.vim25.TaskInProgress;
import com.vmware.vim25.TaskInfo;
import com.vmware.vim25.TaskInfoState;
import com.vmware.vim25.VirtualMachineConfigInfo;
import com.vmware.vim25.VirtualMachinePowerState;
import com.vmware.vim25.VirtualMachineQuestionInfo;
import com.vmware.vim25.VirtualMachineRuntimeInfo;
import com.vmware.vim25.VirtualMachineSnapshotInfo;
import com.vmware.vim25.VirtualMachineSnapshotTree;
import com.vmware.vim25.mo.Datacenter;
import com.vmware.vim25.mo.Datastore;
import com.vmware.vim25.mo.FileManager;
import com.vmware.vim25.mo.Folder;
import com.vmware.vim25.mo.HostDatastoreBrowser;
import com.vmware.vim25.mo.HostSystem;
import com.vmware.vim25.mo.InventoryNavigator;
import com.vmware.vim25.mo.ManagedEntity;
import com.vmware.vim25.mo.ResourcePool;
import com.vmware.vim25.mo.Task;
import com.vmware.vim25.mo.VirtualMachine;
import com.vmware.vim25.mo.VirtualMachineSnapshot;
import com.vmware.vim25.mo.util.MorUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.StringTokenizer;

/**
 * The VmHostServer for vSphere systems
 */
public class VMHostVSphere extends VmHostServer
{
	private SignalGate sleeper = new SignalGate();
	private SecshSession sshConnection;
	private VmshGate snapshots;
	
	/* Property retType: HostDatastoreBrowserSearchSpec - Indicates which files to consider that apply with 
	 * the specified query and match pattern, and how to query and filter them.
	 */
	private HostDatastoreBrowserSearchSpec searchSpec = new HostDatastoreBrowserSearchSpec();
	
	VMHostVSphere(String vmhost, String hostaddr, String login, String passwd, String build, BackupSetEvent listener, VMHostType hostType)
	{
		super(vmhost, hostaddr, login, passwd, build, listener, hostType);
		
		// Size, modification time, owner and type are requested so getSize and getLastModified can
		// read them from one datastore search.
		FileQueryFlags lFlags = new FileQueryFlags();
		lFlags.setFileSize(true);
		lFlags.setModification(true);
		lFlags.setFileOwner(true);
		lFlags.setFileType(true);
		searchSpec.setDetails(lFlags);
		// The folder query and the plain file query together return both subdirectories and files;
		// "*.*" with case-insensitive search is the only filter applied.
		searchSpec.setQuery(new FileQuery[] { new FolderFileQuery(), new FileQuery()} );
		searchSpec.setSearchCaseInsensitive(true);
		searchSpec.setSortFoldersFirst(true);
		searchSpec.setMatchPattern( new String[] {"*.*"});
	}
	
	@Override
	protected final void onServerInfo() throws VmException
	{
		// Only host types flagged in supportsReboot open an SSH session; the others never set
		// sshConnection or snapshots, so every SSH fallback below relies on this having run.
		if(usesSsh())
		{
			label += "(SSH:" + port + ")";
			
			try
			{
				// A host in maintenance mode aborts the connection before any SSH session is
				// opened, so no session is left to close.
				ManagedEntity[] hosts = inventoryNavigator.searchManagedEntities("HostSystem");

				//	check VMHost in Maintenance mode
				if (hosts != null)
				{
					for (ManagedEntity e : hosts)
					{
						HostSystem host = (HostSystem)e;
						HostRuntimeInfo lHRI = host.getRuntime();
						if (lHRI.isInMaintenanceMode())
							throw new VmHostMaintenanceException("VmWare host \"" + host + "\" is running in Maintenance mode.");
					}
				}

				sshConnection = SecshSession.open(host, sshPort, username, password);
				// ESX hosts drive snapshots through vimsh and ESXi hosts through vim-cmd; any
				// other SSH-flagged type is rejected here.
				if (isEsx())
					snapshots = VmshGate.forVimsh(sshConnection, sleeper, label, version, build);
				else if(isEsxi())
					snapshots = VmshGate.forVimCmd(sshConnection, sleeper, label, version, build);
				else
					throw new VmException("Wrong VMHost type '" + hostType.toString() + "'");
			}
			catch (RemoteException e)
			{
				// The server message is appended only when non-empty, so the login error never
				// ends with a bare "Error=".
				String sJedi = "";
				String eMsg = e.getMessage();
				if(eMsg != null && !"".equals(eMsg))
				{
					sJedi = " Error=" + eMsg;
				}
				throw new VmLoginException("Login failed." + sJedi);
			}
			catch (SshException e)
			{
				VmLoginException ex = new VmLoginException(e.getMessage());
				ex.initCause(e);
				throw ex;
			}
			catch (CloudException e)
			{
				VmLoginException ex = new VmLoginException(e.getMessage());
				ex.initCause(e);
				throw ex;
			}
			catch (IOException e)
			{
				VmLoginException ex = new VmLoginException(e.getMessage());
				ex.initCause(e);
				throw ex;
			}
		}
	}
	
	@Override
	protected final void onDisconnected() throws IOException
	{
		try
		{
			// sshConnection stays null for host types that do not use SSH, so disconnecting those
			// is a no-op.
			if (sshConnection != null)
			{
				sshConnection.close2();
			}
		}
		catch (RuntimeException e)
		{
			IOException ioe = new IOException("[VMHostVSphere.close] Unable to close SSH connection"); 
			ioe.initCause(e);
			throw ioe;
		}	
	}

	protected boolean isEsx()
	{
		if(hostType == VMHostType.VM_ESX)
			return true;
		else
			return false;
	}
	
	protected boolean isEsxi()
	{
		if(hostType == VMHostType.VM_ESXI)
			return true;
		else
			return false;
	}
	
	protected final boolean usesSsh()
	{
		// Indexed by ordinal, so the supportsReboot table must list one entry per VMHostType in
		// declaration order.
		return supportsReboot[hostType.ordinal()];
	}
	
	/**
	 * Get the last modification date of a file. The path needs to be
	 * converted to physical if the API fails.
	 * The function will return 0 if last modified is not available.
	 */
	@Override
	public long getLastModified(String sPath)
	{
		if(debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.getLastModified] sPath=" + sPath);
		
		// The datastore browser is tried first; any failure falls through to the SSH stat
		// fallback.
		String sLogPath = getLogicalPath(sPath);

		// now on datastore
		Datastore	ds = getDataStore( sLogPath);
		if (ds != null)
		{
			HostDatastoreBrowser browsr = ds.getBrowser();
			try
			{
				String sFName = getDecodedPath( sLogPath);
				// The search runs on the parent directory and then matches the bare file name,
				// because the browser lists a folder's contents rather than a single file.
				Task t1 = browsr.searchDatastore_Task(getDatastoreDirectory(sLogPath), searchSpec);
				waitForTask(t1);
				
				TaskInfo	ti = t1.getTaskInfo();
				Object result = ti.getResult();
				if (result instanceof HostDatastoreBrowserSearchResults)
				{
					HostDatastoreBrowserSearchResults lHDBSR = (HostDatastoreBrowserSearchResults)result;
					for (FileInfo	fi : lHDBSR.getFile())
					{
						if (fi.getPath().equals(sFName))
						{
							return fi.getModification().getTimeInMillis();
						}
					}
				}
			}
			catch(Exception e)
			{
				 // Exceptions are swallowed on purpose so the SSH fallback gets a chance.
				 e.getMessage();
			}
		}
		
		// using VMHost Cmd if API failed
		if( !isApiAvailable())
			return 0L;
		
		String	sPhysPath = getPhysicalPath( sPath);
		try
		{
			// stat -c %Y prints whole seconds since the epoch; for example, 1700000000 becomes
			// 1700000000000 milliseconds.
			String	lM = execSsh("stat -c %Y " + shellQuote(sPhysPath));
			// Empty, missing or non-numeric output all yield 0, meaning "not available", which
			// callers treat as "leave the date alone".
			if (lM == null)
				return 0L;
			lM = lM.trim();
			if ("".equals(lM))
				return 0L;
			long lTime = Long.parseLong(lM);
			return lTime * 1000;
		}
		catch (VmException e)
		{
			return 0L;
		}
		catch( NumberFormatException e )
		{
			return 0L;
		}
	}

	/**
	 * Gives the last path element, i.e. the file name that the browser results are compared
	 * against.
	 */
	private String getDecodedPath(String logPath)
	{
		return FileUtil.getFileName(getPhysicalPath(logPath));
	}
	/**
	 * Gives the parent directory of the physical path.
	 */
	private String getEncodedPath(String logPath)
	{
		return FileUtil.getParentPath(getPhysicalPath(logPath));
	}
	/**
	 * The parent directory converted back into datastore notation for searchDatastore_Task.
	 */
	private String getDatastoreDirectory(String logPath)
	{
		return getLogicalPath(getEncodedPath(logPath));
	}

	/**
	 * Centralize the access to the datacenter name, to allow overrides.
	 * @param dc the datacenter
	 * @return the datacenter name
	 */
	protected String getDatacenterName(Datacenter dc)
	{
		return dc.getName();
	}
	

	/**
	 * Encodes twice, so characters such as a space become %2520 in the final URL; dcPath and
	 * dsName are sent this way.
	 */
	private static String getFusionVersion(String str, String charsetName) throws UnsupportedEncodingException 
	{
		String enc = URLEncoder.encode(str, charsetName);
		return URLEncoder.encode(enc, charsetName);
	}
	
	protected final String getUrl(String sPath)
	{
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.getURL] sPath=" + sPath);
		String sURL = "";
		
		try
		{
			String sLogPath = getLogicalPath( sPath);
			Datastore ds = getDataStore( sLogPath);
			Datacenter dc = getDataCenter( ds);
			DatastoreInfo dsi = ds.getInfo();
			String sDataStore = dsi.name;
			String sDataCenter = getDatacenterName(dc);

			// Skips "] " after the bracketed datastore name; for "[ds1] vm/a.vmdk" this gives
			// "vm/a.vmdk". It assumes exactly one space follows the bracket.
			String sFName = sLogPath.substring( sLogPath.indexOf("]") + 2);
			String[] saFName = StringUtil.split( sFName, "/");
			// Each path segment is encoded separately so the "/" separators survive.
			for (int i = 0; i < saFName.length; i++)
			{
				saFName[ i] = URLEncoder.encode(saFName[ i], "UTF-8");
			}
			String sVMFSFile = StringUtil.join(saFName, "/");
			
			sURL = "https://"	+ host +
					":"+ port +
					"/folder/" + sVMFSFile +
					"?dcPath=" + getFusionVersion(sDataCenter, "UTF-8") +
					"&dsName=" + getFusionVersion(sDataStore, "UTF-8");
		}
		catch( Exception e) {}
		
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.getURL] sURL=" + sURL);
		return sURL;
	}
	
	@Override
	public InputStream openRemoteStream(String sPath) throws IOException
	{
		try
		{
			HttpURLConnection lConn = openConnection2(getUrl(sPath));
			return new RemoteInputStream(lConn, lConn.getInputStream(), event);
		}
		catch( FileNotFoundException e )
		{
			// The not-found case keeps its own type so callers can tell a missing file apart from
			// other IO errors.
			throw new FileNotFoundException( "File \"" + sPath + "\" does not exist");
		}
		catch (IOException e)
		{
			IOException ioe = new IOException("Cannot remotely copy file from hypervisor (code 9205). File: "
					+ sPath);
			ioe.initCause(e);
			throw ioe;
		}
	}
	
	/**
	 * Download the file into the local store.
	 * @param sRemotePath the source remote path, in physical space
	 * @param sLocalPath the destination local path, ready to use
	 */
	@Override
	public final void downloadFile(String sRemotePath, String sLocalPath) throws IOException
	{
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.downloadFile] sRemotePath=" + sRemotePath +
							" sLocalPath=" + sLocalPath);
		InputStream	is = openRemoteStream( getPhysicalPath(sRemotePath));
		try
		{
			OutputStream	os = RestoreOutputStream.open(sLocalPath);
			try
			{
				// Copy buffer is 64 KiB.
				byte[]	buf = new byte[32768*2];
				int		iDone;
				while((iDone = is.read(buf)) != -1)
				{
					os.write(buf, 0, iDone);
				}
			}
			finally
			{
				os.close();
			}
		}
		finally
		{
			is.close();
		}
		//	put last modified date
		long	lLastModified = getLastModified(sRemotePath);
		if (lLastModified != 0)
			FileUtil.setLastModified( new File( sLocalPath), lLastModified);
	}
	
	/**
	 * Check if the fallback via SSH commands may be used.
	 * Subclasses override this to disable it.
	 */
	protected boolean isApiAvailable()
	{
		return true;
	}
	
	/**
	 * Check if the path exists. The path needs to be converted to physical
	 * if API call failed.
	 */
	@Override
	public boolean exists(String sPath) throws VmException
	{
		if(debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.exists] sPath=" + sPath);
		String	sLogPath = getLogicalPath(sPath);
		
		// on datastore
		Datastore	ds = getDataStore( sLogPath);
		if (ds != null)
		{
			HostDatastoreBrowser browsr = ds.getBrowser();
			try
			{
				String sFName = getDecodedPath( sLogPath);
				
				// A null search spec lists everything in the directory with default details; only
				// names are compared here.
				Task t1 = browsr.searchDatastore_Task(getDatastoreDirectory(sLogPath), null);
				waitForTask(t1);
				
				TaskInfo	ti = t1.getTaskInfo();
				Object result = ti.getResult();
				if (result instanceof HostDatastoreBrowserSearchResults)
				{
					HostDatastoreBrowserSearchResults res = (HostDatastoreBrowserSearchResults)result;
							
					// A null name (no last path element) means the directory itself was found,
					// which counts as existing.
					if (sFName == null)
						return true;
					FileInfo[] fia = res.getFile();
					if (fia == null)
						return false;
					for (FileInfo inf : fia)
					{
						if (inf.getPath().equals(sFName))
						{
							if(debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.exists] true");
							return true;
						}
					}
					if(debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.exists] false");
					
					return false;
				}
			}
			catch(Exception e)
			{
				 e.getMessage();
			}
		}
		
		if( !isApiAvailable())
			throw new VmException("Error during exist check from " + sLogPath);
		
		String	sPhysPath = getPhysicalPath( sPath);
		String	lL = execSsh("ls --color=never " + shellQuote(sPhysPath));
		if (lL == null)
			throw new VmException("Error during verifying existness of " + sPath);
		// Existence is judged by the absence of the ls error text, so an SSH error with different
		// wording reads as "exists".
		boolean lRet = lL.indexOf("No such file or directory") < 0;
		
		if(debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.exists] " + lRet);
		
		return lRet;
	}
	
	public boolean pathExists(String sPath) throws VmException
	{
		return exists(sPath);
	}
	
	/**
	 * Create the path. The path needs to be converted to physical
	 * if API failed.
	 */
	@Override
	public boolean mkdirs(String sPath) throws VmException
	{
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() +
				"[VMHostVSphere.mkdirs] sPath=" + sPath);
		
		if( sPath == null)
			return false;

		// An existing path returns false, meaning nothing was created rather than an error.
		if( pathExists( sPath))
			return false;
		
		String	sLogPath = getLogicalPath(sPath);
		
		Datastore	ds = getDataStore( sLogPath);
		if (ds != null)
		{
			Datacenter	dc = getDataCenter( ds);
			if (dc != null)
			{
				FileManager	fm = serviceInstance.getFileManager();

				if (fm != null)
				{
					try
					{
						// The final argument asks the API to create missing parent directories as
						// well.
						fm.makeDirectory( sLogPath, dc, true);
						return true;
					}
					catch(Exception e)
					{
						 e.getMessage();
					}
				}
			}
		}

		if( !isApiAvailable())
			throw new VmException("Error during make dirs from " + sLogPath);
		
		// create the parent first
		mkdirs( getEncodedPath( sPath));
		
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.mkdir] sPath=" + sPath);
		String	sPhysPath = getPhysicalPath( sPath);
		execSsh("mkdir -p " + shellQuote(sPhysPath));
		
		// Success of the SSH route is confirmed by re-checking existence, since the command output
		// is not inspected.
		if( !exists( sPath))
			throw new VmException("Failed to create folder via ssh (9404): " + sPath);
		
		return true;
	}
	
	@Override
	public final void release(String sPath)
	{
	}

	/**
	 * Find the file size the path. The path is converted to physical
	 * if API call failed.
	 * @param sPath the path to search the size, in physical space
	 * @return the size of the remote file, or 0 if bad things
	 */
	@Override
	public long getSize(String sPath)
	{
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.getSize] sPath=" + sPath);
		String	sLogPath = getLogicalPath(sPath);
		Datastore	ds = getDataStore( sLogPath);
		if (ds != null)
		{
			HostDatastoreBrowser browsr = ds.getBrowser();
			try
			{
				String sFName = getDecodedPath( sLogPath);
				
				Task t1 = browsr.searchDatastore_Task( getDatastoreDirectory( sLogPath), searchSpec);
				waitForTask(t1);
				
				TaskInfo	ti = t1.getTaskInfo();
				Object result = ti.getResult();
				if (result instanceof HostDatastoreBrowserSearchResults)
				{
					HostDatastoreBrowserSearchResults lHDBSR = (HostDatastoreBrowserSearchResults)result;
					FileInfo[] fia = lHDBSR.getFile();
					if (fia != null)
					{
						for (FileInfo inf : fia)
						{
							if (inf.getPath().equals(sFName))
							{
								return inf.getFileSize();
							}
						}
					}
				}
			}
			catch(Exception e)
			{
				 e.getMessage();
			}
		}
		
		if( !isApiAvailable())
			return 0L;
		
		String	sPhysPath = getPhysicalPath( sPath);
		SizeCapture	capt = new SizeCapture( this);
		try
		{
			// Only the fifth column of one ls -l line is read, so for a directory this does not
			// give a total size.
			walkThroughRemoteItem(sPhysPath, capt);
		}
		catch (VmException ignore)
		{
			return 0;
		}
		return capt.size;
	}
	
	/**
	 * List the remote item with ls and report the size column to the callback.
	 * @param item the remote item, in physical space
	 * @param callback receives the size, may be null
	 */
	private void walkThroughRemoteItem(String item, SizeCallback callback) throws VmException
	{
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.walkThroughRemoteItem] item=" + item);
		String	sCmd = "ls -l --color=never " + shellQuote(item);
		String	sOut = execSsh(sCmd);
		// drop the echoed command
		if (sOut.startsWith(sCmd))
			sOut = sOut.substring(sCmd.length());
		StringTokenizer	st = new StringTokenizer(sOut, " ");
		// skip permissions, links, owner and group; the fifth column is the size
		for (int i = 0; i < 4; i++)
		{
			// Output with fewer than five columns leaves the callback untouched, so the size stays
			// 0.
			if (!st.hasMoreTokens())
				return;
			st.nextToken();
		}
		if (!st.hasMoreTokens())
			return;
		String	sSize = st.nextToken();
		try
		{
			long	lSize = Long.parseLong(sSize);
			if (callback != null)
				callback.setSize(lSize);
		}
		catch (NumberFormatException e) {}
	}
	
	/**
	 * Delete the file from the remote filesystem.
	 * @param sPath the remote file to delete, in physical space
	 */
	@Override
	public void deleteFile(String sPath) throws VmException
	{
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.deleteFile] sPath=" + sPath);
		
		String	sLogPath = getLogicalPath(sPath);
		
		// on datastore
		Datastore	ds = getDataStore( sLogPath);
		if (ds != null)
		{
			Datacenter	dc = getDataCenter( ds);
			if (dc != null)
			{
				FileManager	fm = serviceInstance.getFileManager();

				if (fm != null)
				{
					try
					{
						// Returns only after the delete task succeeds; a task error falls back to
						// SSH.
						waitForTask( fm.deleteDatastoreFile_Task( sLogPath, dc));
						return;
					}
					catch(Exception e)
					{
						 e.getMessage();
					}
				}
			}
		}
		
		if( !isApiAvailable())
			throw new VmException("Error during del file from " + sLogPath);
	
		String	sPhysPath = getPhysicalPath( sPath);
		// rm -rf also removes directories, and the success of the call is judged only by the
		// existence check that follows.
		execSsh("rm -rf " + shellQuote(sPhysPath));
		
		if( exists( sPath))
			throw new VmException("Failed to delete file via ssh : " + sPath);	
	}
	
	@Override
	public final void preallocate(String sPath, long lSize)
	{
	}
	
	/**
	 * Get the OutStream ready to pump data in the remote file.
	 * @param sPath the path to send the data, in physical space
	 * @param lSize the size to expect, helps the eventual API
	 * @return an OutputStream, or null if request is not supported
	 * @throws IOException in case of IO error
	 */
	@Override
	public OutputStream getOutputStream(String sPath, long lSize) throws IOException
	{
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.getOutputStream] sPath=" + sPath + " lSize=" + lSize);
		// When the API is unavailable the SSH variant is used, which returns null here unless a
		// subclass overrides it.
		if( !isApiAvailable())
			return openSshOutputStream( sPath, lSize);

		return openApiOutputStream( sPath, lSize);
	}
	
	protected OutputStream openSshOutputStream(String sPath, long lSize) throws IOException
	{
		return null;
	}
	
	protected OutputStream openApiOutputStream(String sPath, long lSize) throws IOException
	{
		// Despite its name this writes through the SSH session; without one the result is null,
		// meaning "unsupported".
		if (sshConnection != null)
		{
			return sshConnection.openRemoteOutput(sPath, lSize);
		}
		return null;
	}
	
	public final boolean hasSnapshot(VirtualMachine vm, String snapshotName)
	{
		VirtualMachineSnapshotInfo lSI = vm.getSnapshot();
		if (lSI == null)
			return false;
		return containsSnapshotNamed(lSI.getRootSnapshotList(), snapshotName);
	}

	/**
	 * Take the snapshot, retrying while the virtual machine is busy.
	 * @param vm the virtual machine to take the snapshot onto, if null then the call is a NOOP
	 * @param description the unique identifier of the machine;
	 *  IT IS ASSUMED THAT: description=vmName
	 * @param sSnapshotName the title that needs to be put on the snapshot you want to take
	 * @param sSnapshotDescription the description to put on the snapshot
	 * @param bDumpMemory to say if we want to include the memory
	 * @param bQuiesce to say that the machine needs to be quiesced when the snapshot
	 *  	   is taken
	 */
	public final void takeSnapshot(VirtualMachine vm, String description, String vmName, String sSnapshotName, 
			String sSnapshotDescription, boolean bDumpMemory, boolean bQuiesce) throws VmException
	{
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix()+"[VMHostVSphere.takeSnapshot] vm="+
					((vm==null)?"null":vm.getConfig().getFiles().getVmPathName())+" snapshotName="+sSnapshotName+
					" description="+sSnapshotDescription);
		if( vm == null)
			return;

		String uuid = vm.getMOR().getVal();
		
		// The busy-retry deadline is 12*60*1000*15 ms = 10,800,000 ms, i.e. three hours.
		long	lMSecToSoftLockout = System.currentTimeMillis() + (12*60*1000)*15;
		for( ;;)
		{
			try
			{
				try
				{
					try
					{
						Task t = vm.createSnapshot_Task( sSnapshotName, sSnapshotDescription, bDumpMemory, bQuiesce);
						try
						{
							waitForTask(t, vm, description, vmName);
						}
						catch( VmMemorySnapshotException ex)
						{
							throw ex;
						}
						catch( VmException ex)
						{
							// A failed wait falls back to polling over SSH; without that fallback
							// the failure is passed up.
							if( !isApiAvailable())
								throw ex;
							snapshots.waitForSnapshot2( uuid, "create");
						}
					}
					catch( TaskInProgress ex)
					{
						// A busy VM is turned into VmBusyException so the outer loop waits 30 s
						// and retries.
						throw new VmBusyException(ex.getMessage());
					}
				}
				catch( RestrictedVersion ex)
				{
					if( !isApiAvailable())
						throw new VmException(ex.getMessage());
					
					snapshots.takeSnapshot2( uuid, sSnapshotName, sSnapshotDescription, bDumpMemory);
					snapshots.waitForSnapshot2( uuid, "create");
				}
				break;  // success
			}
			catch( VmMemorySnapshotException ex)
			{
				// When memory cannot be captured because of independent disks, the loop retries
				// once more without memory.
				bDumpMemory = false;
			}
			catch (VmBusyException ex)
			{
				if( System.currentTimeMillis() > lMSecToSoftLockout)
					throw ex;
				sleeper.await(30000);
			}
			catch( Exception e)
			{		
				String sJedi = "[VMHostVSphere.takeSnapshot] Failed to create snapshot. ";		
				if( e instanceof com.vmware.vim25.FileFault)
					sJedi += "there is a problem with creating or accessing one or more files needed for this operation.";
				else if( e instanceof com.vmware.vim25.InvalidName)
					sJedi += "the specified sName is invalid.";
				else if( e instanceof com.vmware.vim25.InvalidPowerState)
					sJedi += "the power state is not powered on.";
				else if( e instanceof com.vmware.vim25.InvalidState)
					sJedi += "the operation cannot be performed because of the virtual machine's current state.";
				else if( e instanceof com.vmware.vim25.NotSupported)
					sJedi += "the host product does not support.";
				else if( e instanceof com.vmware.vim25.RuntimeFault)
					sJedi += "any type of runtime fault is thrown that is not covered by the other faults;";
				else if( e instanceof com.vmware.vim25.SnapshotFault)
					sJedi += "an error occurs during the snapshot operation.";
				else if( e instanceof com.vmware.vim25.TaskInProgress)
					sJedi += "the virtual machine is busy.";
				else if( e instanceof com.vmware.vim25.ToolsUnavailable)
					sJedi += "VMware Tools is not installed.";
				else if( e instanceof com.vmware.vim25.VmConfigFault)
					sJedi += "the virtual machine's configuration is invalid.";
				else if( e instanceof com.vmware.vim25.InsufficientResourcesFault)
					sJedi += "this operation would violate a resource usage policy.";
				else
					sJedi += e.getMessage();
				
				throw new VmException(sJedi, e);
			}
		}
		// A fixed 2 s pause after a successful snapshot, before returning.
		new SignalGate().await(2000);
	}
	
	/**
	 * Remove the snapshot, the parameter 2 need to be filled.
	 * @param vm the virtual machine to remove the snapshot from, if null then
	 * 			 the call is a NOOP
	 * @param description the unique identifier of the machine
	 * 		  IT IS ASSUMED THAT: description=vmName
	 * @param snapshotName the name of the snapshot to remove
	 */
	public final void removeSnapshot(VirtualMachine vm, String description,
			String vmName, String snapshotName) throws VmException
	{
		if (debugEnabled6) System.out.println( LogUtil.getLogPrefix() + 
			"[VMHostVSphere.removeSnapshot] vm="+((vm==null)?"null":vm.getConfig().getFiles().getVmPathName()) +
			" snapshotName="+snapshotName);
		if( vm == null)
			return;

		String uuid = vm.getMOR().getVal();
		
		boolean snapshotExisted = true;
		// Loops until no snapshot with the name is left, so duplicate names are all removed one
		// per pass.
		while( snapshotExisted)
		{
			try
			{
				VirtualMachineSnapshotInfo lSI = vm.getSnapshot();
				if( lSI == null)
					break;
				VirtualMachineSnapshotTree[] ssl = lSI.getRootSnapshotList();
				Task remsnap = removeSnapshotTree( ssl, snapshotName);
				// A null task means the name was not found, and that ends the loop.
				snapshotExisted = (remsnap != null);
				try
				{
					if (snapshotExisted)
						waitForTask(remsnap, vm, description, vmName);
				}
				catch( VmException ex)
				{
					if( !isApiAvailable())
						throw ex;
					snapshots.waitForSnapshot2( uuid, "remove");
				}
			}
			catch( VmRestrictedException ex)
			{
				if( !isApiAvailable())
					throw new VmException(ex.getMessage());
								
				// With a restricted API, the SSH tool reports whether a snapshot was still there
				// to remove.
				snapshotExisted = snapshots.removeSnapshot2( uuid, snapshotName);
				
				if( snapshotExisted)
					snapshots.waitForSnapshot2( uuid, "remove");
			}
		}
	}
	
	/**
	 * Power off the Vm Guest, the parameter 2 need to be filled.
	 * @param vm the virtual machine to power off, if null then
	 * 			 the call is a NOOP
	 * @param description the unique identifier of the machine
	 * 		  IT IS ASSUMED THAT: description=vmName
	 */
	public final void powerOffGuest(VirtualMachine vm, String description,
			String vmName) throws VmException
	{
		if (debugEnabled6) System.out.println( LogUtil.getLogPrefix() + 
			"[VMHostVSphere.poweroffGuest] vm="+((vm==null)?"null":vm.getConfig().getFiles().getVmPathName()));
		if( vm == null)
			return;

		String uuid = vm.getMOR().getVal();
		
		try
		{
			// An already powered-off VM raises InvalidPowerState, which is ignored so the call is
			// idempotent.
			Task poweroffSnapVm = vm.powerOffVM_Task();
			waitForTask( poweroffSnapVm, vm, description, vmName);
		}
		catch( InvalidPowerState e)
		{
			// no need if we are already poweroff
		}
		catch( RestrictedVersion ex)
		{
			if( !isApiAvailable())
			{
				VmException vex = new VmException("[VMHostVSphere.poweroffGuest] Unable to poweroff GuestVM (" + vm.getName() + "). Error=" + ex.getMessage());
				vex.initCause(ex);
				throw vex;
			}
			
			snapshots.powerOffGuest( uuid);
		}
		catch( Exception ex)
		{
			VmException vex = new VmException("[VMHostVSphere.poweroffGuest] Unable to poweroff GuestVM (" + vm.getName() + "). Error=" + ex.getMessage());
			vex.initCause(ex);
			throw vex;
		}
	}

	/**
	 * Check if the  Vm Guest is PoweredOn
	 * @param vm the virtual machine
	 */
	public static boolean isPoweredOn(VirtualMachine vm)
	{
		if (debugEnabled6) System.out.println( LogUtil.getLogPrefix() + 
			"[VMHostServer2.isPoweredOn] vm="+((vm==null)?"null":vm.getConfig().getFiles().getVmPathName()));
		if( vm == null)
			return false;
		try
		{
			VirtualMachineRuntimeInfo vmri = vm.getRuntime();
			if ( vmri == null)
				return false;
			VirtualMachinePowerState vmps = vmri.getPowerState();
			return vmps.equals(VirtualMachinePowerState.poweredOn);
		}
		catch( Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Power On the Vm Guest, the parameter 2 need to be filled.
	 * @param vm the virtual machine to power on, if null then
	 * 			 the call is a NOOP
	 * @param description the unique identifier of the machine
	 * 		  IT IS ASSUMED THAT: description=vmName
	 */
	public final void powerOnGuest(VirtualMachine vm, String description,
			String vmName) throws VmException
	{
		if (debugEnabled6) System.out.println( LogUtil.getLogPrefix() + 
			"[VMHostVSphere.powerOnGuest] vm="+((vm==null)?"null":vm.getConfig().getFiles().getVmPathName()));
		if( vm == null)
			return;

		String uuid = vm.getMOR().getVal();
		
		try
		{
			// Passing null for the host lets the server choose where to power on.
			Task poweroffSnapVm = vm.powerOnVM_Task(null);
			waitForTask( poweroffSnapVm, vm, description, vmName);
		}
		catch( InvalidPowerState e)
		{
			// no need if we are already poweredOn
		}
		catch( RestrictedVersion ex)
		{
			if( !isApiAvailable())
			{
				VmException vex = new VmException("[VMHostVSphere.powerOnGuest] Unable to powerOn GuestVM (" + vm.getName() + "). Error=" + ex.getMessage());
				vex.initCause(ex);
				throw vex;
			}
			
			snapshots.powerOnGuest( uuid);
		}
		catch( Exception ex)
		{
			VmException vex = new VmException("[VMHostVSphere.powerOnGuest] Unable to powerOn GuestVM (" + vm.getName() + "). Error=" + ex.getMessage());
			vex.initCause(ex);
			throw vex;
		}
	}
	
	/**
	 * Unregister Vm.
	 * @param vm the virtual machine to unregister, if null then
	 * 			 the call is a NOOP
	 */
	public final void unregisterVm(VirtualMachine vm) throws VmException
	{
		if (debugEnabled6) System.out.println( LogUtil.getLogPrefix() + 
			"[VMHostVSphere.unregisterVm] vm="+((vm==null)?"null":vm.getConfig().getFiles().getVmPathName()));
		if( vm == null)
			return;

		String uuid = vm.getMOR().getVal();
		
		try
		{
			vm.unregisterVM();
		}
		catch( RestrictedVersion ex)
		{
			if( !isApiAvailable())
				throw new VmException("[VMHostVSphere.unregisterVm]", ex);
			
			snapshots.unregisterVm2( uuid);
		}
		catch( Exception ex)
		{
			throw new VmException("[VMHostVSphere.unregisterVm]", ex);
		}
	}
	
	/**
	 * Take a snapshot, use this in the else where that do not have a vm reference.
	 * The vm is found from the domain
	 * @param domain identifies the virtual machine, its name is also used in messages
	 * @param snapshotName the name to put on the snapshot
	 * @param snapshotDesc the description of the snapshot you want to create
	 * @param memory if the contents of memory must be saved
	 * @param quiesce if the guest needs to be quiesced
	 */
	@Override
	public final void takeSnapshot(VmDiskLocator domain, String snapshotName, 
			String snapshotDesc, boolean memory, boolean quiesce) throws VmException
	{
		takeSnapshot( findVm( domain), domain.getEscapedName(), domain.getEscapedName(),
					snapshotName, snapshotDesc, memory, quiesce);
	}

	/**
	 * Remove a snapshot, use this in the else where that do not have a vm reference.
	 * The vm is found from the domain
	 * @param domain identifies the virtual machine, its name is also used in messages
	 * @param snapshotName the name of the snapshot to remove
	 */
	@Override
	public final void removeSnapshot(VmDiskLocator domain, String snapshotName) throws VmException
	{
		removeSnapshot(findVm(domain), domain.getEscapedName(),
				domain.getEscapedName(), snapshotName);
	}
	
	/**
	 * Power off guest, use this in the else where that do not have a vm reference.
	 * The vm is found from the domain
	 * @param domain the unique identifier of the machine
	 */
	@Override
	public final void powerOffGuest(VmDiskLocator domain) throws VmException
	{
		powerOffGuest( findVm( domain), domain.getEscapedName(), domain.getEscapedName());
	}

	/**
	 * Power On guest, use this in the else where that do not have a vm reference.
	 * The vm is found from the domain
	 * @param domain the unique identifier of the machine
	 */
	@Override
	public final void powerOnGuest(VmDiskLocator domain) throws VmException
	{
		powerOnGuest( findVm( domain), domain.getEscapedName(), domain.getEscapedName());
	}
	
	@Override
	public final void registerVm(String sVmxPath) throws VmException
	{
		if (debugEnabled6) System.out.println( LogUtil.getLogPrefix() + 
			"[VMHostVSphere.registerVm] sVmxPath=" + sVmxPath);
		
		String	sLogPath = getLogicalPath( sVmxPath);
		// now on datastore
		Datastore	ds = getDataStore( sLogPath);
		// When no datastore or datacenter is found, the method returns without doing anything and
		// without an error.
		if (ds != null)
		{
			Datacenter	dc = getDataCenter( ds);
			if (dc != null)
			{
				try
				{
					Folder f = dc.getVmFolder();
					// The first resource pool in the datacenter is used; if there is none, the
					// array index throws and becomes a VmException.
					ResourcePool rp = (ResourcePool)( new InventoryNavigator(dc)).searchManagedEntities("ResourcePool")[0];
					registerVm( sVmxPath, null, f, false, rp, null);
					return;
				}
				catch(Exception e)
				{
					throw new VmException(e.getMessage());
				}
			}
		}
	}

	public final void registerVm(String sVmxPath, String name, Folder folder, boolean asTemplate, ResourcePool rp, HostSystem host) throws VmException
	{
		if (debugEnabled6) System.out.println( LogUtil.getLogPrefix() + 
			"[VMHostVSphere.registerVm] sVmxPath=" + sVmxPath+ " isTemplate=" + asTemplate);
		try
		{
			// A null folder makes this a no-op.
			if( folder != null)
			{
				Task registTask = folder.registerVM_Task(getLogicalPath(sVmxPath), name, asTemplate, rp, host);
				waitForTask( registTask);
			}
		}
		catch ( RemoteException rex)
		{
			try
			{
				// Templates cannot be registered through the SSH fallback.
				if( asTemplate || !isApiAvailable())
				{
					VmException ex = new VmException("[VMHostVSphere.registerVm] Unable to register GuestVM (" + sVmxPath + "). Error=" + rex.getMessage());
					ex.initCause(rex);
					throw ex;
				}
				
				// The resource pool's managed object id is passed in place of a UUID; it is null
				// when no pool is given.
				String uuid = rp==null?null:rp.getMOR().getVal();
				
				snapshots.registerVm2( getPhysicalPath(sVmxPath), name, uuid);
			}
			catch (Exception ex)
			{
				VmException vex = new VmException("[VMHostVSphere.registerVm] Unable to register GuestVM (" + sVmxPath + "). Error=" + ex.getMessage());
				vex.initCause(ex);
				throw vex;
			}
		}
	}
	
	@Override
	public final void unregisterVm(VmDiskLocator domain) throws VmException
	{
		unregisterVm( findVm( domain));
	}

	/**
	 * Find the snapshot with the given name in the tree and start its removal
	 * @return the removal task, or null if no snapshot has that name
	 */
	private Task removeSnapshotTree( VirtualMachineSnapshotTree[] ssl, String snapshotName) throws VmException
	{
		if( ssl == null)
			return null;

		for( VirtualMachineSnapshotTree vmSnapShot : ssl)
		{
			if (debugEnabled6) System.out.println( LogUtil.getLogPrefix() + 
					"[VMHostVSphere.removeSnapShot] vmSnapShot="+vmSnapShot.getName()+" sSnapshotName="+snapshotName);
			// A depth-first search; the first match wins, and its children are kept because
			// removeChildren is false.
			if (vmSnapShot.name.equals(snapshotName))
			{
				ManagedObjectReference	ss = vmSnapShot.getSnapshot();
				VirtualMachineSnapshot	vms = (VirtualMachineSnapshot) MorUtil.createExactManagedObject(
									serviceInstance.getServerConnection(), ss);
				try
				{
					return vms.removeSnapshot_Task(/*removeChildren=*/false);
				}
				catch( RestrictedVersion ex)
				{
					throw new VmRestrictedException("[VMHostVSphere.removeSnapShot]", ex);
				}
				catch( Exception e)
				{
					throw new VmException("[VMHostVSphere.removeSnapShot]", e);
				}
			}
			else
			{
				Task	tt = removeSnapshotTree(vmSnapShot.getChildSnapshotList(), snapshotName);
				if( tt != null)
					return tt;
			}
		}
		return null;
	}
	
	protected final void waitForTask(Task task) throws VmException
	{
		waitForTask( task, null, null, null);
	}
	
	/**
	 * Wait until the task quits running
	 * @param t the task pointer to wait for
	 */
	protected final void waitForTask( Task t, VirtualMachine vm, String description, String vmName) throws VmException
	{
		for( ;;)
		{
			// The first poll comes after 0.5 s, and later polls every 5 s, since 4.5 s is added at
			// the end of each pass.
			sleeper.await(500);
			try
			{
				TaskInfo ti = t.getTaskInfo();
				
				if (ti == null)
					throw new RemoteException( "ti=null");
				
				if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() + "[VMHostVSphere.waitForTaskComplete] descriptionId=" + ti.descriptionId);
								
				TaskInfoState state = ti.getState();
				if( state == TaskInfoState.success)
					break;
				else if( state == TaskInfoState.error)
				{
					String msg = ti.getError().getLocalizedMessage();
					// This exact server message is mapped to VmMemorySnapshotException so
					// takeSnapshot can retry without memory; any change in its wording disables
					// that retry.
					if( "Cannot take a memory snapshot, since the virtual machine is configured with independent disks.".equals(msg))
						throw new VmMemorySnapshotException("Cannot take a memory snapshot, since the virtual machine is configured with independent disks.");
				
					throw new VmException(msg);
				}
				else
					checkPendingQuestion( vm, description, vmName);
			}
			catch (RemoteException e)
			{
				throw new VmException("[VMHostVSphere.waitForTaskComplete] Found error while waiting for task to complete. Error=" + e.getMessage(), e);
			}
			sleeper.await(4500);
		}
	}
	
	
	private String execSsh(String cmd) throws VmException
	{
		if (debugEnabled6) System.out.println(LogUtil.getLogPrefix() + 
				"[VMHostVSphere.execCommandViaSsh] command=" + cmd);
		try
		{
			return sshConnection.exec(cmd);
		}
		catch (IOException e)
		{
			VmException ex = new VmException(e.getMessage());
			ex.initCause(e);
			throw ex;
		}
	}
	
	/**
	 * Quote a path for the remote shell, so that none of its characters is interpreted
	 */
	private static String shellQuote(String s)
	{
		// Wraps the string in single quotes and writes each embedded quote as '\'' so it survives;
		// a null becomes the text "null".
		return "'" + String.valueOf(s).replace("'", "'\\''") + "'";
	}
	
	/**
	 * Get the vmxPath of the specified domain
	 * @param vmUUID the UUID of the Vm
	 * @param deviceLabel the virtual machine id to find
	 * @return the vmPath
	 */
	@Override
	public final String getVmxPath(String vmUUID, String deviceLabel) throws RemoteException
	{
		return getVmDatastorePath(findVm(vmUUID, deviceLabel));
	}
	
	
	/**
	 * Resolve the path returned by getVmxPath, subclasses may override it
	 * @param vm the virtual machine
	 * @return the path of the virtual machine
	 */
	protected String getVmDatastorePath(VirtualMachine vm)
	{
		return (vm == null) ? null : vm.getConfig().getFiles().getVmPathName();
	}
	
	/**
	 * Get the UUID of the vm
	 * @param vm the virtual machine
	 * @return the UUID as a String
	 */
	public String getVmPath(VirtualMachine vm)
	{
		return VMHostVCenter.findInstanceUuid(vm);
	}

	/**
	 * Get a managed entity for the specified domain
	 * @param vmUUID the UUID of the Vm
	 * @param deviceLabel id of the Vm domain used to identify all devices
	 * @return the virtual machine (domain) if found or null if nothing is found
	 */
	private VirtualMachine findVm(String vmUUID, String deviceLabel) throws RemoteException
	{
		// A null identifier never matches any VM.
		if( vmUUID == null || deviceLabel == null)
			return null;
		
		InventoryNavigator in = getInventoryNavigator();
		ManagedEntity[] elems = in.searchManagedEntities("VirtualMachine");
		for( ManagedEntity elem : elems)
		{
			try
			{
				VirtualMachine	vm = (VirtualMachine)elem;
				VirtualMachineConfigInfo vmci = vm.getConfig();
				String sVmxPath = vmci.getFiles().getVmPathName();

				// skip the vm whose vmx path equals the device label
				if( deviceLabel.equals(sVmxPath))
					continue;

				String vmt = getVmPath(vm);
				if( vmUUID.equals(vmt))
					return vm;
			}
			catch( Exception e) {}
		}
		return null;
	}
	
	/**
	 * Check the virtual machine of the domain for an outstanding question
	 * @param description the id to use to identify the machine
	 */
	@Override
	public final void checkVmReady(VmDiskLocator description) throws VmException
	{
		checkPendingQuestion( findVm( description), description.getEscapedName(), description.getEscapedName());
	}
	
	/**
	 * Check if VM has any outstanding ask question
	 * @param vm
	 * @param description
	 * @param vmName
	 * @return false if no question is pending
	 * @throws VmException if there is a pending question
	 */
	public boolean checkPendingQuestion( VirtualMachine vm, String description, String vmName) throws VmException
	{
		VirtualMachineQuestionInfo question;
		// Any pending question is reported as an error carrying its text, so the method returns
		// only false.
		if( vm != null && (question = vm.getRuntime().getQuestion()) != null) // check question
			throw new VmException(question.getText());
		return false;
	}
}
