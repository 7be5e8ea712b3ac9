package com.alrero.backup;

import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.microsoft.MSHyperVMgr;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.microsoft.MSVMManager$Node;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.ani.util.FileEntry;
import com.ixdaria.afc.vssdatabase.IVSSBasic;
import com.ixdaria.afc.vssdatabase.VSSDatabaseEvent;
import com.ixdaria.obc.core.bset.file.BackupFileIndex;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import lombok.SneakyThrows;

/**
 * The Hyper-V application manager of a backup or restore set. The virtual machines, their VSS
 * components and the cluster groups come from the Hyper-V manager (MSHyperVMgr, native, Windows
 * only), which is created on first use or handed over by the job control.
 */
public final class HyperVBackupMgr implements BackupFileIndex
{
	private BackupSet backupSet = null;
	private RestoreSet restoreSet = null;
	private VSSDatabaseEvent event = new VSSDatabaseEvent();
	private MSHyperVMgr hyperVMgr = null;
	private ArrayList<String> selectedPaths = new ArrayList<String>();
	private ArrayList<BackupFileLocal> backupFiles = new ArrayList<BackupFileLocal>();

	/**
	 * The callbacks of the snapshot: a component is backed up when it or a folder above it is
	 * selected, and each file the snapshot reports is kept for listBackupFiles.
	 */
	private final MSVMManager.BackupOption backupOption = new MSVMManager.BackupOption()
	{
		public boolean isInterrupted()
		{
			return false;
		}

		public String getBackupFilePath(String backupPath, String originalPath)
		{
			return "";
		}

		public boolean isComponentSelected(String componentPath)
		{
			String path = buildBackupPath(componentPath, true);
			for (String selected : selectedPaths)
			{
				if (path.equals(selected) || path.startsWith(selected + File.separator) || selected.startsWith(path + File.separator))
					return true;
			}
			return false;
		}

		public String getWorkingDir(String path)
		{
			return "";
		}

		public int getBackupType()
		{
			return 0;
		}

		public void addBackupPath(String componentPath, String parentDir, String filePath, String range, String metadata, boolean appendBackupStamp)
		{
			addBackupFile(componentPath, parentDir, filePath);
		}

		public void skipBackupDatabase(String componentPath, String msg)
		{
		}

		public String getLastBackupStamp(String componentPath)
		{
			return "";
		}
	};

	public HyperVBackupMgr(BackupSet backupSet)
	{
		this.backupSet = backupSet;
	}

	public HyperVBackupMgr(RestoreSet restoreSet, VSSDatabaseEvent event)
	{
		this.restoreSet = restoreSet;
		this.event = event;
	}

	/**
	 * A Hyper-V backup set offers no choice of backup type.
	 */
	public static NamePair[] getEmptyArray()
	{
		return new NamePair[0];
	}

	/**
	 * File permissions are not changed for Hyper-V backups.
	 */
	public static void noOp()
	{
	}

	/**
	 * The path of a child under a parent path; an empty parent gives the name alone.
	 */
	public static String buildPath(String parentPath, String name)
	{
		if (parentPath == null || parentPath.length() == 0)
			return name;
		return parentPath + File.separator + name;
	}

	/**
	 * The hex MD5 of a text, used to tell apart two files with the same backup path.
	 */
	public static String md5Hex(String text)
	{
		byte[] data = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		Md5Digest md5 = new Md5Digest();
		md5.update(data, 0, data.length);
		byte[] hash = new byte[md5.getDigestSize()];
		md5.doFinal(hash, 0);
		StringBuilder sb = new StringBuilder(hash.length * 2);
		for (byte b : hash)
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		return sb.toString();
	}

	/**
	 * The text inside the last pair of brackets of a name such as "VM (id)"; a name without
	 * brackets is given back unchanged.
	 */
	public static String extractParenText(String name)
	{
		if (name == null)
			return null;
		int close = name.lastIndexOf(')');
		int open = close < 0 ? -1 : name.lastIndexOf('(', close);
		return open < 0 ? name : name.substring(open + 1, close);
	}

	/**
	 * The Hyper-V version of this server, from the Windows Server release it runs on; "" on any
	 * other system.
	 */
	public static String getHyperVVersion()
	{
		String displayName = PlatformFlags.isWindows2012 ? "Microsoft Hyper-V Server 2012"
				: PlatformFlags.isWindows2008R2 ? "Microsoft Hyper-V Server 2008 R2"
				: PlatformFlags.isWindows2008 ? "Microsoft Hyper-V Server 2008" : "";
		return MSVMManager.getVersion(displayName);
	}

	public final void setEvent(VSSDatabaseEvent event)
	{
		this.event = event;
	}

	public final void setHyperVMgr(MSHyperVMgr hyperVMgr)
	{
		this.hyperVMgr = hyperVMgr;
	}

	/**
	 * The Hyper-V manager, created for the set's type on first use.
	 */
	@SneakyThrows
	public final synchronized MSHyperVMgr getHyperVMgr()
	{
		if (hyperVMgr == null)
		{
			String type = backupSet != null ? backupSet.getType() : restoreSet.getType();
			hyperVMgr = MSHyperVMgr.getInstance("", event, type);
		}
		return hyperVMgr;
	}

	public final MSVMManager$Node getServerNode()
	{
		return getHyperVMgr().getServerNode();
	}

	public final HashMap getBackupComponents()
	{
		return getHyperVMgr().getBackupComponentList();
	}

	public final ArrayList<MSVMManager$Node> listNodes(String selectionPath)
	{
		return getHyperVMgr().list(selectionPath, event);
	}

	public final ArrayList<MSVMManager$Node> listChildNodes(String selectionPath)
	{
		return listNodes(selectionPath);
	}

	public final MSClusterManager$ClusterGroup getClusterGroup(String vmId)
	{
		return getHyperVMgr().getClusterGroup(vmId);
	}

	/**
	 * Removes a virtual machine's cluster group, before the machine is restored over it.
	 */
	public final void destroyClusterGroup(long hCluster, MSClusterManager$ClusterGroup clusterGroup)
	{
		getHyperVMgr().destroyClusterGroup(hCluster, clusterGroup);
	}

	public final boolean isClusterBackupSet()
	{
		return getHyperVMgr().isClusterBackupSet();
	}

	/**
	 * True when the component is a virtual machine of a cluster group.
	 */
	public final boolean isClusterNode(String component)
	{
		return getHyperVMgr().getClusterGroup(component) != null;
	}

	public final Collection<MSClusterManager$ClusterGroup> getActiveClusterGroups()
	{
		return getHyperVMgr().getActiveClusterGroup();
	}

	public final Collection<MSClusterManager$ClusterGroup> getNonActiveClusterGroups()
	{
		return getHyperVMgr().getNonActiveClusterGroup();
	}

	/**
	 * The tree node of the virtual machine that a cluster group holds.
	 */
	public final MSVMManager$Node convertClusterGroup(MSClusterManager$ClusterGroup group)
	{
		return getHyperVMgr().convertMSClusterToNode(group);
	}

	public final Collection getClusterVMResources(String selectionPath)
	{
		return getHyperVMgr().getClusterVMResource(selectionPath);
	}

	public final long openCluster(String hostName)
	{
		return getHyperVMgr().openCluster(hostName, event);
	}

	public final void saveComponentXml(String path)
	{
		getHyperVMgr().saveComponentXML(path, event);
	}

	public final void saveWriterXml(String path)
	{
		getHyperVMgr().saveWriterXML(path, event);
	}

	/**
	 * Starts the restore session of a virtual machine from its saved components.xml and
	 * writers.xml. The restore option gives the places to restore to, so location is not used.
	 */
	public final void startRestore(String serverName, String componentsXml, String writersXml, String vmName, IVSSBasic.RestoreOption option, String location)
	{
		getHyperVMgr().startRestore(serverName, componentsXml, writersXml, vmName, option, event);
	}

	public final void endRestore()
	{
		getHyperVMgr().endRestore(event);
	}

	/**
	 * The selection paths of the nodes under a parent path.
	 */
	@Override
	public final Collection<String> listPaths(String parentPath)
	{
		ArrayList<String> paths = new ArrayList<String>();
		for (MSVMManager$Node node : listNodes(parentPath))
			paths.add(node.getSelectionPath());
		return paths;
	}

	/**
	 * A component path without its leading and trailing backslashes, e.g. "\id\" gives "id".
	 */
	public static String normalizeComponent(String componentPath)
	{
		String name = componentPath == null ? "" : componentPath.trim();
		while (name.startsWith("\\"))
			name = name.substring(1);
		while (name.endsWith("\\"))
			name = name.substring(0, name.length() - 1);
		return name;
	}

	/**
	 * The selection path of a snapshot component: under the server node, or under the root
	 * "Microsoft Windows Virtualization" when underServer is false. An empty component gives the
	 * server node (or root) itself.
	 */
	public final String buildBackupPath(String componentPath, boolean underServer)
	{
		String parent = underServer ? getServerNode().getSelectionPath() : "Microsoft Windows Virtualization";
		String name = normalizeComponent(componentPath);
		return "".equals(name) ? parent : parent + File.separator + name;
	}

	/** The selection paths that the next snapshot backs up. */
	public final void setSelectedPaths(ArrayList selectedPaths)
	{
		this.selectedPaths = new ArrayList<String>(selectedPaths);
	}

	public final IVSSBasic.BackupOption getBackupOption()
	{
		return backupOption;
	}

	/**
	 * The stored name of a default config component (e.g. "Initial Store") of a cluster set: the
	 * name with the server node in brackets, so each cluster keeps its own copy.
	 */
	public final String getConfigComponentPath(String componentName)
	{
		return componentName + " (" + getServerNode().getID() + ")";
	}

	/**
	 * The files of a component in the open snapshot, e.g. "\vmId", as entries under
	 * "server\vmId".
	 */
	public final synchronized Collection<BackupFileLocal> listBackupFiles(String componentPath) throws IOException
	{
		backupFiles.clear();
		getHyperVMgr().getFileList(componentPath, backupOption);
		return new ArrayList<BackupFileLocal>(backupFiles);
	}

	/** True when another file of the last listing has the same full path. */
	public final synchronized boolean isDuplicate(BackupFileLocal file)
	{
		int count = 0;
		for (BackupFileLocal listed : backupFiles)
		{
			if (listed.getFullPath().equals(file.getFullPath()))
				count++;
		}
		return count > 1;
	}

	private synchronized void addBackupFile(String componentPath, String parentDir, String filePath)
	{
		String parent = buildPath(getServerNode().getID(), normalizeComponent(componentPath));
		if (parentDir != null && !"".equals(parentDir))
			parent = buildPath(parent, parentDir);
		String fullPath = buildPath(parent, FileUtil.getFileName(filePath));
		FileEntry file = FileUtil.getFileStat(filePath, true);
		String sType = file.isDirectory() ? "T" : "F";
		BackupFileLocal entry = new BackupFileLocal(sType, "", fullPath, Long.toString(file.lastModified()), -1, "", false, "", file.length(), file.length(), "", -1, -1, "", "",
				"", "", "", "", "", file.getFilePermission(), "", Long.toString(file.length()), "", fullPath, file.getAbsolutePath(), "");
		entry.setFileSystemObjectType((byte) (file.isDirectory() ? 0 : 2));
		entry.setFileSystemObjectTargetPath(getHyperVMgr().ShadowPathToVolume(filePath));
		entry.setFileSystemObjectTargetCanonicalPath("");
		entry.setFileSystemObjectTargetType((byte) 1);
		backupFiles.add(entry);
	}

	@Override
	public final void reset()
	{
		hyperVMgr = null;
	}

	@Override
	public final boolean isApplicable(BackupSet set)
	{
		return this.backupSet != null && this.backupSet.equals(set);
	}
}
