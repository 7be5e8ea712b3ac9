/*
 * Decides, for each file of a Windows virtualization backup, whether the run skips it, using the
 * entry's ext type and the cluster state held by the HyperVBackupMgr given at construction. Each
 * path is first prefixed with the virtualization root and then tested. Configuration components
 * are skipped for cluster nodes and, in scheduled runs, for some initial-store entries. Server,
 * cluster and VM entries are skipped when the backup set relates to them, while virtual-disk paths
 * are kept for active cluster groups.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.microsoft.MSClusterManager$ClusterGroup;
import com.ixdaria.afc.microsoft.MSVMManager;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.BackupSetChangeFile2;
import com.ixdaria.obc.core.bset.file.RemoteBDB;
import com.ixdaria.obc.core.bset.file.RequestGenerator;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

public final class SystemBackupFileFilter
	extends BackupSetChangeFile2
{
	/**
	 * Supplies the cluster-node test and the active and non-active cluster groups; it must be
	 * non-null for the configuration, VM and virtual-disk branches.
	 */
	private HyperVBackupMgr checker = null;

	public SystemBackupFileFilter(ProjectInfo projInfo, BackupSet bset, RemoteBDB remoteBDB, BackupSetEvent bsetEvent,
								  RequestGenerator rgen, HyperVBackupMgr checker, String extBDBFolder)
	{
		super(projInfo, bset, remoteBDB, bsetEvent, true, rgen, extBDBFolder);
		this.checker = checker;
	}

	public final boolean shouldSkip(BackupFile bf)
	{
		// check if the current path is hyper v computer or vm or dat path

		String path1 = "Microsoft Windows Virtualization" + File.separator + bf.getFullPath();

		if (MSVMManager.isDefaultConfigComponent(path1))
		{
			// In scheduled runs, initial-store entries are skipped unless this computer is the
			// first schedule computer; manual runs never skip them here.
			if (path1.indexOf("Initial Store") >= 0)
			{
				// check whether we allow initial store backup

				if (BackupSetCmd.scheduled)
				{
					if (! shouldBackupInitialStore())
					{
						return true;
					}
				}
			}

			// The name inside the parentheses decides: a cluster node is skipped, anything else is
			// kept.
			String comp = HyperVBackupMgr.extractParenText(path1);

			if (checker.isClusterNode(comp))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			// Relatedness is tested on the prefixed path, not the bare full path.
			boolean isRelated = backupSet.isRelated(path1);

			if ("SERVER_TYPE".equals(bf.getExtType()) || "CLUSTER_TYPE".equals(bf.getExtType()))
			{
				return isRelated;
			}
			else if ("VM_TYPE".equals(bf.getExtType()))
			{
				// Unrelated VMs are kept; related ones are skipped, with a warning when the name
				// matches no non-active or active cluster group ID.
				if (!isRelated)
				{
					return false;
				}
				else
				{
					String vmName = path1.substring(path1.lastIndexOf("\\") + 1);
					MSClusterManager$ClusterGroup group = isValidExtType(vmName);
					if (group==null && !startsWithExcludedPrefix(vmName))
					{
						// warning do not exist

						String displayName = bf.getDisplayName();

						String vmTuneName;
						// An empty display name falls back to the mail id for the warning text.
						vmTuneName = "".equals(displayName)? bf.getExMailId() : displayName;

						String msg = resource.getMessage("VM_NOT_EXIST", vmTuneName);

						this.backupSetEvent.fireWarnEvent(msg);
					}
					return true;
				}

			}
			else
			{
				String fullPath = bf.getFullPath();

				// For example "Host\VM1\Virtual Hard Disks\disk.vhd" splits into four parts, so
				// tmp[1] is "VM1" and tmp[2] matches.
				String[] tmp = StringUtil.split(fullPath.trim(), "\\");

				if (tmp.length == 4 && "Virtual Hard Disks".equals(tmp[2]))
				{
					if (startsWithExcludedPrefix(tmp[1]))
					{
						return false;
					}
					else
					{
						return isRelated;
					}
				}

				return false;
			}
		}
	}

	// the initial store is only backed up when this computer is the first schedule computer
	private boolean shouldBackupInitialStore()
	{
		String computerName = PlatformFlags.getComputerName();
		String[] scheduleComputerNames = backupSet.getScheduleComputerNames();
		// A null list means false; otherwise only the first listed name is compared.
		return scheduleComputerNames == null ? false : computerName.equals(scheduleComputerNames[0]);
	}

	/**
	 * Returns the first non-active cluster group whose ID equals the name ignoring case, or null.
	 */
	private MSClusterManager$ClusterGroup isValidExtType(String comp)
	{
		Collection<MSClusterManager$ClusterGroup> clusGroupList = this.checker.getNonActiveClusterGroups();

		Iterator iter = clusGroupList.iterator();

		while (iter.hasNext())
		{
			MSClusterManager$ClusterGroup clusGroup = (MSClusterManager$ClusterGroup) iter.next();

			if (comp.equalsIgnoreCase(clusGroup.getID()))
			{
				return clusGroup;
			}
		}
		return null;
	}

	/**
	 * An exact case-insensitive match against active cluster group IDs, not a prefix test.
	 */
	private boolean startsWithExcludedPrefix(String comp)
	{
		Collection<MSClusterManager$ClusterGroup> clusGroupList = this.checker.getActiveClusterGroups();

		Iterator iter = clusGroupList.iterator();

		while (iter.hasNext())
		{
			MSClusterManager$ClusterGroup clusGroup = (MSClusterManager$ClusterGroup) iter.next();

			if (comp.equalsIgnoreCase(clusGroup.getID()))
			{
				return true;
			}
		}
		return false;
	}
}
