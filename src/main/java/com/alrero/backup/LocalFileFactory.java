package com.alrero.backup;

import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.util.ArrayList;

/**
 * A LocalFileFactory builds VmNode trees and BackupFileLocal entries for a VM backup set
 * @see LocalFileLister
 */
public final class LocalFileFactory extends LocalFileLister
{
	private String tag = "";

	private VMHostVCenter host = null;
	private String entryType =   "";

	static VMHostVCenter getHost(LocalFileFactory f)
		{ return f.host; }

	/**
	 * a list of missing paths
	 */
	private ArrayList<String> missingPaths = new ArrayList<String>();

	/**
	 * Construct a LocalFileFactory
	 * @param t    a VMHostVCenter
	 */
	public LocalFileFactory(ObcRes obcres, BackupSet set,
		BackupSetEvent bsevent, VMHostVCenter t,
		String backupJobName, String dir)
	{
		// No post action and a false flag are passed up; the host and tag are kept here, and the
		// tag is handed on as the tag argument when building backup files.
		super((ShadowCopy) null,
	 		 obcres, set, bsevent,
	  		false, backupJobName);

	  host = t;
	  tag = dir;
	}

	/**
	 * Construct a root VmNode for the current host
	 */
	public final VmNode createRootNode()
		{ return new VmNode(this, host, (byte) 0); }

	/**
	 * Construct a VmNode from a DeltaFileSet
	 */
	public final VmNode createNode(DeltaFileSet fileSet)
		{ return new VmNode(this, fileSet, (byte) 0); }
	
	/**
	 * Load files to be backup as specified in the BackupSet
	 *
	 * @param caseInsensitive   ignored
	 * @return the root node with the selected paths loaded,
	 *         or null if there is no selected source list or the host was interrupted.
	 */
	public final VmNode loadSelected(boolean caseInsensitive)
	{
		ArrayList<String> selectedSourceList = backupSet.getSelectedSourceList();
		if (selectedSourceList == null)
			return null;
		
		VmNode root = new VmNode(this, host, (byte) 0);
		for (String path : selectedSourceList)
		{
			// The lookup happens before the interrupt check, so a slow find on an interrupted host
			// still runs once before the whole load is abandoned with null.
			VmNode vmNode = root.find(path, true);
			if (host.isInterrupted())
				return null;

			if (vmNode != null)
				VmNode.loadNode(vmNode, true, backupSet, true);
			else
			{
				// Missing paths are recorded even when no event or messages are present, so
				// isMissing still works when nothing is logged.
				missingPaths.add(path);

				if (backupSetEvent != null && messages != null)
				{
					String logInfo = messages.getMessage("BS_SRC_PATH_DOES_NOT_EXIST", path);
					backupSetEvent.fireLogErrorEvent(logInfo);
					backupSetEvent.fireLogLocalErrorEvent(logInfo);
				}
			}
		}
		return root;
	}
	
	/**
	 * Returns the list of missing paths for this backup
	 * 
	 * @return the missing paths
	 */
	public final ArrayList<String> getMissingPaths()
	{
		return missingPaths;
	}
	
	/**
	 * Return true if a path has been identified as non-existent in this backup
	 * 
	 * @param path   the path to check
	 * @return true if the path is missing
	 */
	public final boolean isMissing(String path)
	{		
		if (path != null)
		{
			// Paths under the hidden VM prefix are matched by substring after the prefix is
			// stripped, so any missing entry containing the stripped path counts; other paths need
			// an exact match.
			if (path.startsWith(VMHostVCenter.getVmHiddenPath()))
			{
				String hvPath = VmDiskLocator.stripVmPrefix(path);
				for (String missingPath : missingPaths)
				{
					if (missingPath.contains(hvPath))
						return true;
				}
			}
			else
			{
				return missingPaths.contains(path);
			}
		}
		
		return false;
	}

	/**
	 * Load the children of a node whose data type is "normal"
	 * 
	 * @param node    a VmNode
	 * @param detail  ignored
	 */
	public final void loadIfNormal(VmNode node, boolean detail)
	{
		// The constant is written first so a null type gives false instead of throwing;
		// node.getData() itself must not be null.
		if ("normal".equals( node.getData().getType() ))
			VmNode.loadNode(node, true, backupSet, false);
	}

	/**
	 * @param vmNode   a VmNode, may be null
	 * @return the title of the node's data, or "" if there is none
	 */
	public static String titleOf(VmNode vmNode)
	{
		if (vmNode == null)
			return "";
		if (vmNode.getData() == null)
			return "";

		return vmNode.getData().getTitle();
	}

	/**
	 * @return the BackupFile of the node, or null if the node is not applicable to the backup set
	 */
	public final BackupFileLocal getBackupFile(VmNode vmNode, boolean canCompress)
	{
		// The node must be non-null; a non-applicable node yields null instead of a
		// BackupFileLocal.
		if (!vmNode.isApplicable(backupSet))
			return null;

		return vmNode.getBackupFile(canCompress);
	}

	/**
	 * @return
	 * <ul>
	 * <li>the BackupFile built by the node
	 * <li>or null if the node is not applicable to the backup set
	 * </ul>
	 */
	public final BackupFileLocal backupFileFor(VmNode vmNode,
		boolean outOfOrder, boolean protectedADS)
	{
		if (!vmNode.isApplicable(backupSet))
			return null;
			
		// The in-file delta block size, maximum number of deltas and ratio are read from the backup set on
		// every call, so settings changed between calls take effect.
		return vmNode.getBackupFile(host, 
			backupSet.getBackupJobName(),
		    tag,
		    outOfOrder,
		    protectedADS,
		    entryType,
		    backupSet.getInFileDeltaSettings().getDeltaBlockSize(),
		    backupSet.getInFileDeltaSettings().getMaxDeltaNo(),
		    backupSet.getInFileDeltaSettings().getMaxDeltaRatio(),
		    backupSetEvent,
		    messages);
	}

	public final EventSource lookupFile(String strPath, boolean isDummyFile) 
		{ return null; }
	protected final ArrayList<String> loadRoot2(MailFileFilter filter, BlockDB ddb)
		{ return null; }
	protected final ArrayList<String> loadLocalFiles2(MailFileFilter filter, String tablePath,
		String uploadPath, BlockDB ddb)
		{ return null; }

	public final BackupFileLocal toLocalFile(FileEntry local, String uploadPath) 
		{ return null; }	
	public final String toUploadPath(String path) 
		{ return path; }
	
	/**
	 * Set the entryType: "F" if the parent is not a new folder,
	 * otherwise the given type if it is "F" or "D", else "I"
	 * @param isNewFolder   whether the parent is a new folder*/
	public final void setEntryType( String type, boolean isNewFolder )
	{
		if (!isNewFolder)
		{
			entryType = "F";
		}
		else
		{
			// Only "F" and "D" pass through unchanged; any other value, including null, becomes
			// "I".
			entryType = ("F".equals(type) || "D".equals(type)) ? type :
				"I";
		}
	}

	public final boolean isApplicable(VmNode node)
		{ return node.isApplicable(backupSet); }

	protected static BackupFileLocal buildBackupFile(ConfigFile configFile, 
		String diskKey, String linkPath, String changeNumber, 
		String outPath, String permUser, String permGroup, String permMode)
	{
		// A null change number is stored as an empty string so the BackupFileLocal never holds
		// null there.
		if (changeNumber == null)
			changeNumber = "";
		
		// Without a config file the entry is type "T", has size 0 and is titled by the disk key;
		// with one it becomes type "F" with link type 2.
		String type = "T";
		long size = 0, lastModified = 0, createDate = 0;
		int linkType = 0;
		String title = diskKey;
		boolean isLocal = true;
		
		if (configFile != null)
		{
			type = "F";
			size = configFile.getSize();
			lastModified = configFile.getLastModified();
			// The creation date is set from the last-modified time because the config file's
			// creation time is not read here.
			createDate = configFile.getLastModified();
			linkType = 2;
			title = configFile.getName();
			isLocal = configFile.isLocalFile();
		}
		
        String linkPath2 = "";
        String linkPath3 = "";
        // the target type is the object type before the link is applied
        int linkType3 = linkType;
        if (linkPath != null && linkPath.length() > 0)
		{
			linkPath2 = linkPath;
			linkPath3 = linkPath;
			// A link with no config file becomes type 18; a link over a config file becomes 17 and
			// changes its type to "LD".
			if (linkType == 0)
				linkType = 18;
			else
			{
				linkType = 17;
				type = "LD";
			}
		}

		BackupFileLocal backupFile = new BackupFileLocal(type, "", diskKey, Long.toString(size), -1L, "", false, "", lastModified, lastModified, "", -1, -1, "", "", "", "", "", "", "", "", changeNumber, Long.toString(createDate), "", outPath, title, "");
		VmUtil.setPermission(backupFile, permUser, permGroup, permMode);
		backupFile.setFileSystemObjectType((byte) linkType);
		backupFile.setFileSystemObjectTargetPath(linkPath2);
		backupFile.setFileSystemObjectTargetCanonicalPath(linkPath3);
		backupFile.setFileSystemObjectTargetType((byte) linkType3);		
		backupFile.setLocalFile(isLocal);		
		return backupFile;
	}

	/**
	 * Prepares the spool area; one that is not kept is emptied first.
	 */
	public final void init(String spoolPath, boolean keep)
	{
		if (!keep)
			com.ixdaria.afc.util.FileUtil.deleteDir(spoolPath);
		new java.io.File(spoolPath).mkdirs();
	}

}
