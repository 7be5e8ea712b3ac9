/*
 * Drives a native shadow-copy library to back up and restore database components, with subclasses
 * supplying upload types and node registration through three abstract hooks. Component paths are
 * trimmed of edge backslashes, split into segments and cached as a tree keyed by parent path;
 * list() serves that tree and calls the native listVSSComponent on a miss. A backup runs
 * startShadowCopy, then per-component calls such as getFileList, finishBackupComponent and the XML
 * saves, then endShadowCopy; a restore runs restore, then finishRestore. Both share one native
 * handle and the snapshotCreated flag, so only one session is open per manager, and
 * shadowCopyPaths maps volume prefixes to shadow copy paths in both directions.
 */
package com.ixdaria.afc.vssdatabase;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.Environment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public abstract class VSSDatabaseManager implements IVSSBasic
{
	/**
	 * Read once at class load from a system property; any value other than "true" (case ignored),
	 * including an unset property, leaves debug output off.
	 */
	public static final boolean debugEnabled = ("true".equalsIgnoreCase(System.getProperty("com.ixdaria.afc.vssdatabase.debug")));
	/**
	 * Native session handle from startShadowCopy or startRestore; -1 means no session, and
	 * endShadowCopy and finishRestore reset it to -1.
	 */
	private long shadowCopyHandle = -1;
	public static String diffType = "DIFF";
	public static String diffExtension = ".diff";
	/**
	 * Keyed by the component path with edge backslashes removed; the value is whatever
	 * registerNode returned. Cleared at the start of each shadow copy.
	 */
	protected HashMap<String, IVSSBasic$Node> backupComponents = new HashMap<String, IVSSBasic$Node>();
	protected String clientId;

	/**
	 * Static, so one successful load covers every instance in the JVM.
	 */
	protected static boolean dllLoaded = false;
	
	// Cache of nodes returned by listVSSComponent
	private HashMap<String, Collection<IVSSBasic$Node>> nodeCache = new HashMap<String, Collection<IVSSBasic$Node>>(128);
	
	private boolean backupSuccess = false;

	private String restoreDestination;

	protected String sourcePath;
	/**
	 * Maps a volume path prefix to its shadow copy path; filled by addShadowCopyPath and emptied
	 * by endShadowCopy.
	 */
	private HashMap<String, String> shadowCopyPaths = new HashMap<String, String>();
	private String targetPath;
	/**
	 * -1 means the schema is not yet known; getBackupSchema treats it as a cue to run a listing.
	 */
	private int backupSchema = -1; 
	/**
	 * Guards the single native session: set by startShadowCopy and restore, cleared by
	 * endShadowCopy and finishRestore, and checked before each call that passes shadowCopyHandle
	 * to native code.
	 */
	private boolean snapshotCreated = false;
	
	public VSSDatabaseManager(String sRestoreDestination, String sSourcePath, String sTargetPath)
	{
		this.sourcePath = sSourcePath;
		this.targetPath = sTargetPath;
		this.restoreDestination = sRestoreDestination;
		// Taken once at construction; renew does not refresh it.
		this.clientId = Environment.getClientId();
	}
	
	public boolean isDLLLoaded() {
		return dllLoaded;
	}
	
	/**
	 * Points this manager at new paths and drops the cached node tree, so list() rebuilds it from
	 * the new target; backupComponents, shadowCopyPaths and any open session are left as they are.
	 */
	public void renew(String sRestoreDestination, String sSourcePath, String sTargetPath)
	{
		this.restoreDestination = sRestoreDestination;
		this.sourcePath = sSourcePath;
		this.targetPath = sTargetPath;
		nodeCache.clear();
	}
	
	/**
	 * Loads the native library once; later calls return at the flag check. Failures are rethrown
	 * as UnableToLoadLibrary, and the SecurityException is kept as its cause.
	 */
	protected synchronized void loadDLL()
	throws VSSDatabaseExpt.ModuleNotInstalled, VSSDatabaseExpt.UnableToLoadLibrary
	{
		if(dllLoaded == true)
		{
			return;
		}

		String sDLLName = null;
		try
		{
			// Bitness picks the library name; on Windows System.loadLibrary resolves
			// "VSSDatabaseBackup64" to VSSDatabaseBackup64.dll on the library path.
			if(Environment.is64Bit)
			{
				sDLLName = "VSSDatabaseBackup64";
			}
			else
			{
				sDLLName = "VSSDatabaseBackup32";
			}

			if(Environment.isWindows)
			{
				if(debugEnabled)
				{
					System.out.println(LogUtil.timestamp()+" [VSSBackupManager.loadDLL] Loading "+sDLLName + ".dll");
				}
				System.loadLibrary(sDLLName);
			}
			else
			{
				// only windows platform allow to proceed
			}
		}
		catch(SecurityException e)
		{
			String sErrorMsg = e.getMessage();
			if(debugEnabled)
			{
				System.out.println(LogUtil.timestamp()+" [VSSBackupManager.loadDLL][SecurityException] "+sErrorMsg);
				e.printStackTrace();
			}
			throw new VSSDatabaseExpt.UnableToLoadLibrary(sErrorMsg, e);
		}
		catch(UnsatisfiedLinkError e)
		{
			String sErrorMsg = e.getMessage();
			if(debugEnabled)
			{
				System.out.println(LogUtil.timestamp()+" [VSSBackupManager.loadDLL][SecurityException] "+sErrorMsg);
				e.printStackTrace();
			}
			throw new VSSDatabaseExpt.UnableToLoadLibrary(sErrorMsg);
		}
		// Reached whenever no exception was thrown, including on non-Windows platforms where
		// nothing was loaded.
		dllLoaded = true;
	}

	/**
	 * Registers one component as a single node, caches no parent nodes, and records it in
	 * backupComponents. Trimming removes one backslash at each end only, so "\A\B\" becomes "A\B".
	 */
	public void addBackupComponent(String sComponentPath, String sNodePath, String sFileComponentXML)
	{
		if(sComponentPath.startsWith("\\"))
		{
			sComponentPath = sComponentPath.substring(1);
		}
		if(sComponentPath.endsWith("\\"))
		{
			sComponentPath = sComponentPath.substring(0, sComponentPath.length() - 1);
		}
		if(sNodePath.startsWith("\\"))
		{
			sNodePath = sNodePath.substring(1);
		}
		if(sNodePath.endsWith("\\"))
		{
			sNodePath = sNodePath.substring(0, sNodePath.length() - 1);
		}
		if(debugEnabled)
		{
			System.out.println(LogUtil.timestamp()+" ["+"VSSBackupManager.addShadowBackupNode"+"]"+" sNodePath='"+sNodePath+"', sComponentPath ='"+sComponentPath+"'");
		}
		if(sNodePath == null)
		{
			return;
		}
		
		String[] sComponentPathList = StringUtil.split(sComponentPath,"\\");
		String[] sNodePathList = StringUtil.split(sNodePath,"\\");
		
		String sDisplayName3 = sNodePath;
		// The path with more segments becomes the display name, and the node path wins a tie; e.g.
		// component "A\B\C" against node "A" yields "A\B\C". It also decides the upload type
		// below.
		if (sComponentPathList.length > sNodePathList.length)
			sDisplayName3 = sComponentPath;
		String uploadType = getUploadType(sDisplayName3, true);
		// The node is built with the trimmed component path, not the caller's node path.
		sNodePath = getSelectionPath(sComponentPath);

		if(debugEnabled)
		{
			System.out.println(LogUtil.timestamp()+" ["+"VSSBackupManager.addBackupComponent"+"]"+" sComponentPath='"+sComponentPath+"'"
					+" sDisplayName='"+sDisplayName3+"'"
					+" sFileComponentXML='"+sFileComponentXML+"'"
					 );
		}
		IVSSBasic$Node oNode3 = new IVSSBasic$ComponentNode(uploadType, sNodePath, sDisplayName3, sFileComponentXML);
		// registerNode may return a different node; that returned node is cast, registered and
		// stored, so it must be a ComponentNode.
		oNode3 = registerNode(oNode3);
		registerComponentNode((IVSSBasic$ComponentNode) oNode3);
		backupComponents.put(sComponentPath, oNode3);
	}
	
	public void addShadowCopyPath(String volumePath, String shadowPath)
	{
		shadowCopyPaths.put(volumePath, shadowPath);
	}
	
	/**
	 * Builds the chain of nodes for a component path in nodeCache, caching each node under its
	 * parent key, with the root level under "". Example, component "A\B" and node "A": the
	 * component list is longer, so the segments are [A, B] and the selected path is "A\B". "A"
	 * becomes a plain node cached under "". Then "A\B" matches, so a ComponentNode named "B" with
	 * path "A\B" is registered and cached under "A".
	 */
	public void addShadowBackupNode(String sComponentPath, String sNodePath, String sFileComponentXML)
	{		
		if(sComponentPath.startsWith("\\"))
		{
			sComponentPath = sComponentPath.substring(1);
		}
		if(sComponentPath.endsWith("\\"))
		{
			sComponentPath = sComponentPath.substring(0, sComponentPath.length() - 1);
		}
		
		if(sNodePath.startsWith("\\"))
		{
			sNodePath = sNodePath.substring(1);
		}
		if(sNodePath.endsWith("\\"))
		{
			sNodePath = sNodePath.substring(0, sNodePath.length() - 1);
		}
		
		if(debugEnabled)
		{
			System.out.println(LogUtil.timestamp()+" ["+"VSSBackupManager.addShadowBackupNode"+"]"+" sNodePath='"+sNodePath+"', sComponentPath ='"+sComponentPath+"'");
		}
		
		if(sNodePath == null)
		{
		  return;
		}
		
		
		// The path with more segments drives the walk; on a tie the node path does.
		String[] sComponentPathList = StringUtil.split(sComponentPath,"\\");
		String[] sNodePathList = StringUtil.split(sNodePath,"\\");
		String[] sList = null;
		String sNodePathSelected = sNodePath;
		if (sComponentPathList.length > sNodePathList.length)
		{
			sList = sComponentPathList;
			sNodePathSelected = sComponentPath;
		}
		else
		{
			sList = sNodePathList;			
		}
		
		String sKey = "";
		
		int totalNode = sList.length;
		for(int index = 0; index < totalNode; index++)
		{
			String sNodeName = sList[index];
			// Running key for the current depth: the first segment alone, then each later segment
			// appended after a backslash.
			String sKeyTemp = ("".equals(sKey))? sNodeName : sKey + "\\" + sNodeName;
			String uploadType = getUploadType(sKeyTemp, true);
			IVSSBasic$Node oNode;
	
			// Only the segment whose running key equals the selected path becomes a component
			// node, keyed by the full component path; earlier segments become plain nodes.
			if(sKeyTemp.equals(sNodePathSelected))
			{
				sKeyTemp = sComponentPath;
				oNode = new IVSSBasic$ComponentNode(uploadType, sKeyTemp, sNodeName, sFileComponentXML);
				oNode = registerNode(oNode);
				registerComponentNode((IVSSBasic$ComponentNode) oNode);
			}
			else
			{
				oNode = new IVSSBasic$Node(uploadType, sKeyTemp, sNodeName);
			}
			sKeyTemp = getSelectionPath(sKeyTemp);
			if(debugEnabled)
			{
				System.out.println(LogUtil.timestamp()+" ["+"VSSBackupManager.addShadowBackupNode"+"]"+" sKey='"+sKey+"' Node = "+oNode.getName()+" Type = "+oNode.getType());
			}
			
			// Filed under the parent's key; cacheNode skips an equal node already there, so
			// repeated calls for the same path add no duplicates.
			cacheNode(sKey, oNode);
			// Becomes the parent key for the next segment; getSelectionPath only drops a leading
			// backslash, so keys keep the backslash-joined form that lookups use.
			sKey = sKeyTemp;
		}
	}

	/**
	 * Returns the cached children of sFullPath, with "" as the root. The empty path always
	 * triggers a native listing of targetPath first. Other paths trigger one only on a cache miss,
	 * followed by a second lookup so nodes cached during the listing are seen. Null means nothing
	 * is cached for the path even after the listing.
	 */
	public Collection list(String sFullPath)
	{
		if(debugEnabled)
		{
			System.out.println(LogUtil.timestamp()+" [VSSBackupManager.list] FullPath='"+sFullPath+"'");
		}
		if ("".equals(sFullPath))
		{
		  listVSSComponent(targetPath);
		}
		Collection oNodeList = nodeCache.get(sFullPath);
		if(oNodeList == null)
		{
			listVSSComponent(targetPath);
			oNodeList = nodeCache.get(sFullPath);
		}
		if(oNodeList == null)
			return null;
		else
			return oNodeList;
	}
	
	/**
	 * Strips one leading backslash, so "\A\B" gives "A\B"; already-trimmed paths pass through
	 * unchanged.
	 */
	public String getSelectionPath(String sPath)
	{
		if(debugEnabled)
		{
			System.out.println(LogUtil.timestamp()+" ["+"VSSBackupManager.getSelectedPath"+"]"+" sPath='"+sPath+"'");
		}
		
		if(sPath.startsWith("\\"))
		{
			sPath = sPath.substring(1);
		}
		return sPath;
	}
	
	/**
	 * Hooks that subclasses supply: the upload type for a path, the node to keep in place of a
	 * freshly built one, and handling for each component node.
	 */
	protected abstract String getUploadType(String sFullPath, boolean isFile);
	protected abstract IVSSBasic$Node registerNode(IVSSBasic$Node node);
	protected abstract void registerComponentNode(IVSSBasic$ComponentNode oComponentNode);
	
	/**
	 * 
	 * @return a HashMap<String, Node> which key sets should contains the backup components, valued with a Node
	 */
	public HashMap<String, IVSSBasic$Node> getBackupComponentList()
	{
		return backupComponents;
	}

	/**
	 * list() and getBackupSchema call this with targetPath.
	 */
	public native void listVSSComponent(String sFullPath);

	public void setBackupSuccess(boolean isSuccess)
	{
		this.backupSuccess = isSuccess ;
	}
	
	public boolean getBackupSuccess()
	{
		return this.backupSuccess;
	}
	
	/**
	 * Opens a backup session; a second call before endShadowCopy throws VSSDatabaseExpt.
	 * backupComponents is emptied first, so only components added during this session remain.
	 */
	public void startShadowCopy(BackupOption oBackupOption, VSSDatabaseEvent oEventHandler)
	{
		if(snapshotCreated)
		{
			// sneakyThrow raises the exception itself, so the outer throw is never reached; it
			// lets a VSSDatabaseExpt leave a method whose signature declares no checked
			// exceptions.
			throw sneakyThrow(new VSSDatabaseExpt("Snapshot created"));
		}
		backupComponents.clear();
	  shadowCopyHandle = startShadowCopy(targetPath, oBackupOption, oEventHandler);
	  // Set only after the native call returns, so if the native start throws, no session is
	  // marked open.
	  snapshotCreated = true;	
	}
	
	// Start the backup shadow copy
	private native long startShadowCopy(String sPath, BackupOption oBackupOption, VSSDatabaseEvent oEventHandler);
	
	// End shadow copy
	private native void endShadowCopy(long lShadowCopyHandle, boolean writerSuccess, VSSDatabaseEvent oEventHandler);
	
	// Get shadow copy files list
	private native void getFileList(long shadowCopyHandle, String componentPath, BackupOption oBackupOption);
	
	// Set Component Status
	private native void setComponentSuccess(long shadowCopyHandle, String componentPath, boolean writerSuccess, VSSDatabaseEvent oEventHandler);
	
	// Save Component XML
	private native void saveComponentXML(long shadowCopyHandle, String componentPath, VSSDatabaseEvent oEventHandler);
	
	// Save Writer XML
	private native void saveWriterXML(long shadowCopyHandle, String componentPath, VSSDatabaseEvent oEventHandler);
	
	// Restore Function
	public native void restoreDatabase(String sSnapshotPath, String stargetPathPrefix, String sTmpRestoreFolder,
			RestoreOption oRestoreOption, VSSDatabaseEvent oEventHandler, String sForderPath, 
			String appName, String nodePath, String componentPath);
	
	// Initialize Restore
	private native long startRestore(String sRestoreDestination, String sSnapshotPath, String stargetPathPrefix,
			String sTmpRestoreFolder, String sForderPath, RestoreOption oRestoreOption, VSSDatabaseEvent oEventHandler, boolean bIsDatabaseQuery);
	
	// End Restore
	public native void endRestore(long shadowCopyHandle, VSSDatabaseEvent oEventHandler);
	
	public void setBackupSchema(int backupSchema)
	{
		this.backupSchema = backupSchema;
	}
	
	/**
	 * With the -1 sentinel, list("") runs a native listing, and the field is then returned as it
	 * stands, still -1 if nothing set it during the listing.
	 */
	public int getBackupSchema()
	{
		if (backupSchema == -1)
			this.list("");
		return backupSchema;
	}
	
	/**
	 * Closes the native session if one is open, then resets the handle, the path mapping and the
	 * flag either way; with no open session it only clears state.
	 */
	public void endShadowCopy(boolean writerSuccess, VSSDatabaseEvent oEventHandler)
	{
		if(snapshotCreated)
		{
			endShadowCopy(shadowCopyHandle, writerSuccess, oEventHandler);
		}
	  shadowCopyHandle = -1;	
	  shadowCopyPaths.clear();
	  snapshotCreated = false;
	}
	
	/**
	 * Does nothing unless a session is open, since the handle comes from that session.
	 */
	public void getFileList(String componentPath, BackupOption oBackupOption)
	{
		if(snapshotCreated)
		{
			getFileList(shadowCopyHandle, componentPath, oBackupOption);
		}
	}
	
	public void finishBackupComponent(String componentPath, boolean isSuccess, VSSDatabaseEvent oEventHandler)
	{
		if(snapshotCreated)
		{
			setComponentSuccess(shadowCopyHandle, componentPath, isSuccess, oEventHandler);
		}
	}
	
	/**
	 * Creates the parent folder of filepath before the native call writes the components XML
	 * there; does nothing without an open session.
	 */
	public void saveComponentXML(String filepath, VSSDatabaseEvent oEventHandler)
	{
		if(snapshotCreated)
		{
			String folderPath = FileUtil.getParentPath(filepath);
			FileUtil.makeDirectory(new File(folderPath));
			saveComponentXML(shadowCopyHandle, filepath, oEventHandler);
		}
	}

	/**
	 * Same as saveComponentXML, but for the writer XML.
	 */
	public void saveWriterXML(String filepath, VSSDatabaseEvent oEventHandler)
	{
		if(snapshotCreated)
		{
			String folderPath = FileUtil.getParentPath(filepath);
			FileUtil.makeDirectory(new File(folderPath));
			saveWriterXML(shadowCopyHandle, filepath, oEventHandler);
		}
		
	}
	
	/**
	 * Appends value to the list under key and creates the list, with initial capacity 10, on first
	 * use. An equal node (by equals) already present is not added again, and that check scans the
	 * whole list.
	 */
	protected final void cacheNode(String key, IVSSBasic$Node value)
	{
		Collection<IVSSBasic$Node> oNodeList = nodeCache.get(key);
		if(oNodeList == null)
		{
			oNodeList = new ArrayList<IVSSBasic$Node>(10);
			oNodeList.add(value);
			nodeCache.put(key, oNodeList);
			return;
		}
		for(IVSSBasic$Node node : oNodeList)
		{
			if(node.equals(value))
			{
				return;
			}
		}
		oNodeList.add(value);
	}

	// also implies start restore process
	public void restore(String sRestoreDestination, String sSnapshotPath, String sTargetPath, 
			String sForderPath, RestoreOption oRestoreOption, boolean isDatabaseQuery, VSSDatabaseEvent oEventHandler) throws VSSDatabaseExpt
	{
		// Restore shares the session flag with backup, so it cannot start while a shadow copy or
		// another restore is open on this manager.
		if(snapshotCreated)
		{
			throw new VSSDatabaseExpt("Restore cannot be started because snapshot has been created by another process already");
		}
		// The returned native handle becomes the session handle that finishRestore later closes.
		shadowCopyHandle = startRestore(sRestoreDestination, sSnapshotPath, sTargetPath, restoreDestination, sForderPath, oRestoreOption, oEventHandler, isDatabaseQuery);
		snapshotCreated = true;
	}

	/**
	 * Ends the native restore if one is open and resets the handle and flag either way; unlike
	 * endShadowCopy, it leaves shadowCopyPaths untouched.
	 */
	public void finishRestore(VSSDatabaseEvent oEventHandler)
	{
		if(snapshotCreated)
		{
			endRestore(shadowCopyHandle, oEventHandler); 
		}
		shadowCopyHandle = -1;
	  snapshotCreated = false;
	}
	
	/**
	 * Uses the first entry, in HashMap iteration order, whose key is a plain string prefix of the
	 * path. E.g. key "C:\" mapped to shadow path S turns "C:\data\f.mdf" into S + separator +
	 * "data\f.mdf". Null, empty and unmatched paths, and paths whose entry maps to an empty value,
	 * come back unchanged.
	 */
	public String VolumeToShadowPath(String volumePath)
	{
		if ((volumePath == null) || ("".equals(volumePath)))
			return volumePath;
		for (Map.Entry<String, String> entry : shadowCopyPaths.entrySet())
		{
			String volPath = entry.getKey();
			if (!"".equals(volPath))
			{
				if (volumePath.startsWith(volPath))
				{
					String shadowPath = entry.getValue();
					if ((shadowPath == null) || "".equals(shadowPath))
					{
						return volumePath;
					}
					else
					{
						String subPath = volumePath.substring(volPath.length());
						return shadowPath + File.separator + subPath;
					}
				}
			}
		}
		return volumePath;
	}
	
	/**
	 * A shadow path matches only if it equals an entry's value or continues with File.separator
	 * right after it. E.g. with "C:\" mapped to S, "S\data\f.mdf" gives "C:\" + "data\f.mdf",
	 * dropping the separator after S, and S alone gives "C:\". Unmatched paths come back
	 * unchanged.
	 */
	public String ShadowPathToVolume(String shadowPath)
	{
		for (Map.Entry<String, String> entry : shadowCopyPaths.entrySet())
		{	
			String shPath = entry.getValue();
			if ((shPath != null) && shadowPath.startsWith(shPath) && (shadowPath.length() == shPath.length() || shadowPath.startsWith(File.separator, shPath.length())))
			{
				String volumePath = entry.getKey();
				if (shPath.length() < shadowPath.length())
					return volumePath + shadowPath.substring(shPath.length()+1);
				else
					return volumePath;
			}
		}
		return shadowPath;
	}
	
	/**
	 * Exact, case-sensitive comparison, so a name with any folder part does not match.
	 */
	public static boolean isComponentXMLFile(String filename)
	{
		return "components.xml".equals(filename);
	}
	
	public static boolean isWriterXMLFile(String filename)
	{
		return "writers.xml".equals(filename);
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so any Throwable, checked or not, is rethrown as is; the
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
