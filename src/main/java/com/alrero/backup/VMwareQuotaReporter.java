/*
 * Encodes and reads VDDK fields stored in a backup file's ExMailId, turns restore file sets into
 * readable display paths, orders VDDK delta entries into an index-addressed array, and checks
 * whether a host's VMs can be backed up through VDDK. resolveDisplayPath keeps state in
 * displayNames: directory sets fill the map, and file sets then read from it. checkVddkSupport
 * swaps the host's error handler for the length of its checks and restores it at the end.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.vmware.vddk.VddkException;
import com.ixdaria.afc.vmware.vddk.VddkFileEntry;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class VMwareQuotaReporter
{
	/**
	 * Returns the text after fieldName in the first "[ ]"-separated field that begins with it; a
	 * null or empty id, or no matching field, gives null.
	 */
	private static String extractField(String exMailId, String fieldName)
	{
		if (exMailId != null && !"".equals(exMailId))
		{
			String[] fields = StringUtil.split(exMailId, "[ ]");
			if (fields != null)
			{
				for (String field : fields)
				{
					if (field.startsWith(fieldName))
						return StringUtil.removePrefix(field, fieldName);
				}
			}
		}

		return null;
	}

	/**
	 * fhver is always written; the other fields are appended only when non-empty, so ("2", "5",
	 * null, "x") gives "fhver)2[ ]verid)5[ ]cfg)x".
	 */
	static String buildExMailId(String fhver, String verid, String oid, String cfg)
	{
		String s = "fhver)" + fhver;
		if (verid != null && !"".equals(verid))
			s += "[ ]verid)" + verid;
		if (oid != null && !"".equals(oid))
			s += "[ ]oid)" + oid;
		if (cfg != null && !"".equals(cfg))
			s += "[ ]cfg)" + cfg;
		return s;
	}
	
	static String extractCfg(String exMailId)
	{
		return extractField(exMailId, "cfg)");
	}

	static String extractVerId(String exMailId)
	{
		return extractField(exMailId, "verid)");
	}

	/**
	 * Maps a directory's leaf name to its escaped display name, filled by directory sets so that
	 * later file sets can translate their parent path segments.
	 */
	private Map<String, String> displayNames = new HashMap<String, String>();

	public String resolveDisplayPath(DownloadFileSet fileSet)
	{
		String canonicalPath = fileSet.getCanonicalPath();
		String leafDirPath = FileUtil.getFileName(canonicalPath);
		if (leafDirPath == null || "".equals(leafDirPath))
			return null;
			
		// For a file, each parent segment is replaced by its recorded display name, falling back
		// to the raw segment. Its directories must therefore have been passed in earlier, or their
		// raw ids show through.
		if (fileSet.isFile())
		{						
			String parentPath = FileUtil.getParentPath(canonicalPath);
			String fileName = FileUtil.getFileName(canonicalPath);
			
			String[] hostIds = FileUtil.split(parentPath, File.separator);
			if (hostIds == null)
				return null;
			
			String displayPath = "";
			for (String id : hostIds)
			{
				String displayName = (String) displayNames.get(id);
				if (displayName == null || "".equals(displayName))
				{
					displayName = id;
				}

				displayPath += displayName + File.separator;
			}
			
			// The VM hidden path is removed only when it leads the rebuilt path followed by a
			// separator.
			String vmHiddenPrefix = VMHostVCenter.getVmHiddenPath() + File.separator;
			if (displayPath.startsWith(vmHiddenPrefix))
				displayPath = StringUtil.removePrefix(displayPath, vmHiddenPrefix);
						
			return displayPath + leafDirPath;
		}
		else
		{
			// A directory only records its name and returns null; an empty display name is stored
			// as null, so files below it keep the raw segment.
			String displayName = fileSet.getDisplayName();
			if (displayName == null || displayName.length() == 0)
				displayName = null;				
			else
			{
				// percent-encode '%', '/' and '\' in the display name
				displayName = StringUtil.replace(displayName, "%", "%25");
				// '%' is escaped first so the escapes added here are not escaped again; "a/b%"
				// becomes "a%2fb%25".
				displayName = StringUtil.replace(displayName, "/", "%2f");
				displayName = StringUtil.replace(displayName, "\\", "%5c");
			}
			
			displayNames.put(leafDirPath, displayName);
		}
				
		return null;
	}
	
	public static boolean isVddkBackup(BackupFileLocal bf)
	{
		if (bf == null)
			return false;
			
		return BackupSetActions.isVddkFile(bf.getExMailId());
	}
	
	public static Object[] toIndexedArray(ArrayList<VddkFileEntry> array)	
		throws VddkException
	{
		if (array.size() == 0)
			throw new VddkException("Delta is broken");
					
		// The returned count sets the array size. Entries whose index falls outside it are
		// dropped, and any slot left empty means a gap in the chain, so an exception is thrown; an
		// empty list or a zero count fails the same way.
		int delta = VddkFileEntry.assignIndices(array);
		if (delta == 0)
			throw new VddkException("Delta is broken");
		
		Object[] indexedArray = new Object[delta];
		Iterator<VddkFileEntry> iter = array.iterator();
		while (iter.hasNext())
		{
			VddkFileEntry fileEntry = (VddkFileEntry) iter.next();
			if (fileEntry.getIndex() >= 0 && fileEntry.getIndex() < indexedArray.length)
				indexedArray[fileEntry.getIndex()] = fileEntry.getUserObject();
		}

		for (Object obj : indexedArray)
		{
			if (obj == null)
				throw new VddkException("Delta is broken");
		}
		
		return indexedArray;
	}
	
	/**
	 * Like toIndexedArray, but a broken chain of deltas gives null instead of an exception.
	 */
	public static Object[] sortDeltas(ArrayList<VddkFileEntry> array)
	{
		try
		{
			return toIndexedArray(array);
		}
		catch (VddkException e)
		{
			return null;
		}
	}
	
	/**
	 * Path of the VDDK delta file recorded for the backup file.
	 */
	public static String getDeltaPath(BackupFileLocal bf)
	{
		return BackupSetActions.getVddkFile(bf.getExMailId());
	}
	
	public static void setVddkParams(BackupFileLocal bf, 
		String fhver, int verid, String oid, String serverId, String cfgLuid, String key)
	{
		// verid is stored as its decimal string, and the whole ExMailId is replaced.
		String tmp = BackupSetActions.buildVddkParams(fhver,
			String.valueOf(verid), oid, serverId, cfgLuid, key);
		bf.setExMailId(tmp);
	}
	
	public static String trackIdOf(BackupFileLocal bf)
	{
		return BackupSetActions.getTrackId(bf.getExMailId());
	}
	
	public static String vddkIdOf(BackupFileLocal bf)
	{
		return BackupSetActions.getVddkId(bf.getExMailId());
	}
	
	public static String vddkNotSupportMessage(String reason)
	{
		ObcRes res = ProjectInfo.getResource(); 
		String msg = res.getMessage("VMWARE_VDDK_NOT_SUPPORT");
		// A null or empty reason yields the bare message; otherwise a translated, quoted REASON
		// clause is appended.
		if (reason != null && !"".equals(reason))	
		{
			msg += " " + res.getMessage("REASON") + " = \"" +
				VmUtil.translateMessage(res, reason) + "\"";
		}
		
		return msg;
	}
	
	public static void checkVddkSupport(BackupSet backupSet, 
		VMHostVCenter host,
		ArrayList<VmConfig> children,
		boolean quiesceFS, 
		boolean backupMemory,
		boolean backupDisk, 
		MessageListener ml,
		YesNoPrompt yesNoPrompt,
		TypedConfirmHandler typedConfirmHandler)
		throws VmException
	{
		ObcRes res = ProjectInfo.getResource();
		if (host == null)
			throw new VmException(VmUtil.translateMessage(res, "Check VDDK support fail") + " \"" + VmUtil.translateMessage(res, "Cannot connect to server") + "\"");
		
		// nothing to check unless VDDK is enabled and VMs are given
		if (!host.isVddkEnabled())
		{
			return;
		}	

		if (children == null || children.size() == 0)
			return;
		
		// check vcenter support
		String reason = null;
		// Only the first failing condition becomes the reason, checked in the order server
		// version, license, then library.
		if (!host.isVddkSupported())
			reason = "VDDK not support (Server version)";
		else if (!host.isVddkLicensed())
			reason = "VDDK not support (Server license)";
		else if (host.getVddkLibrary() == null)
			reason = "Fail to initialize library (VDDK)";
		
		if (reason != null)
		{
			if (ml != null)
				ml.onMessage(2, vddkNotSupportMessage(
					VmUtil.translateMessage(res, reason)), true);
		
			return;
		}

		// The interactive handler stays in place until the finally block below restores the saved
		// one, even when a check throws.
		DialogHandler interactiveHandler = new DialogHandler(ml, yesNoPrompt, typedConfirmHandler);
		ErrorHandler2 savedHandler = host.getHandler();
		host.setHandler(interactiveHandler);
		
		try
		{					
			ArrayList<CacheEntry3> entries = new ArrayList<CacheEntry3>();
			Iterator<VmConfig> iter = children.iterator();
			while (iter.hasNext())
			{
				VmConfig node = (VmConfig) iter.next();
				entries.add(new CacheEntry3(node, node.getVmId()));
			}
			
			// Each pass walks the VMs still pending, and the loop repeats until every entry has
			// been removed, either reported as not ready or checked with a snapshot.
			while (entries.size() > 0)
			{
				Iterator<CacheEntry3> iter2 = entries.iterator();
				while (iter2.hasNext())
				{
					VMwareIpcThread thread = null;
					try
					{
						CacheEntry3 entry = (CacheEntry3) iter2.next();
						VmConfig path = (VmConfig) entry.getValue();
						boolean removeIt = false;
					
						if (entry.isIdle())
						{
							if (ml != null)
								ml.onMessage(2, res.getMessage("VMWARE_VM_NOT_READY", path.getDisplayName()), true);
						
							removeIt = true;
						}
						else if (!entry.isExpired())
						{
							// The wait happens only when a single entry is left; with several, the
							// other entries are handled in the meantime.
							if (entries.size() == 1)
								(new SignalGate()).await(CacheEntry3.DEFAULT_TIMEOUT);
						}
						else
						{							
							// The entry is expired, so an IPC helper is started for this VM; a
							// null result leaves the entry pending for a later pass.
							thread = VMwareIpcThread.create(backupSet.getProjectInfo(), "vddkcheck", null, entry.getName());
							if (thread != null)
							{
								// IPC is up, take a snapshot for the check
								boolean canQuiesceFS = quiesceFS, canBackupMemory = backupMemory, canBackupDisk = backupDisk;
								if (path != null && path.isSnapshotSupported())
								{								
									host.snapshotVmWithFlags(path, canQuiesceFS, canBackupMemory, canBackupDisk, 
										"__snapshot_for_vddkCheck__", 
										"Snapshot taken for VDDK checking " + VmConstants.DATE_FORMAT.format(new Date()));
								}
								
								removeIt = true;
							}
							else
							{
								// The entry goes idle after LONG_TIMEOUT and is retried after
								// DEFAULT_TIMEOUT; once idle, the next pass reports it as not
								// ready and removes it.
								entry.startIdleTimer(CacheEntry3.LONG_TIMEOUT);
								entry.setExpiry(CacheEntry3.DEFAULT_TIMEOUT);
							}
						}
						
						if (removeIt)
							iter2.remove();
					}
					finally
					{
						// Stops any helper started in this step, even when the snapshot call
						// throws.
						if (thread != null)
							VMwareIpcThread.stop(thread);
					}
				}
			}
		}
		finally
		{
			host.setHandler(savedHandler);
		}
	}
}
