package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.JobDescriptor;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.VmHostServer;

import java.util.ArrayList;

/**
 * Registers a virtual machine restored onto a VMware host with the host's inventory, once every
 * file of the machine's folder has been restored.
 */
public final class PostRestoreVmTask implements ConflictAwareTask
{
	private final RestoreOption context;
	private final DownloadFileSet vmSet;
	private final String vmDirPath;
	private final VMHostBase host;

	public PostRestoreVmTask(RestoreOption context, DownloadFileSet vmSet, ArrayList restoreGroups, String vmDirPath, VMHostBase host)
	{
		this.context = context;
		this.vmSet = vmSet;
		this.vmDirPath = vmDirPath;
		this.host = host;
	}

	/**
	 * Waits for the restorers, merges and time settings of the files in the machine's folder.
	 */
	public final boolean conflictsWith(JobDescriptor job)
	{
		return (job instanceof FileRestorer || job instanceof MergeDeltaTask || job instanceof PostRestoreFileTask2)
				&& ((ConflictAwareTask)job).getKey2().startsWith(vmDirPath);
	}

	public final String getKey2()
	{
		return vmDirPath;
	}

	public final void run()
	{
		if (context.isStopRequested() || !(host instanceof VmHostServer))
		{
			return;
		}
		try
		{
			// the machine entry keeps the path of its configuration (.vmx) file
			((VmHostServer)host).registerVm(vmSet.getMailID());
		}
		catch (Throwable t)
		{
			context.statusListener.logError("[PostRestoreVmTask.run] Path=" + vmSet.getMailID() + " Throwable= " + t.getMessage());
		}
	}
}
