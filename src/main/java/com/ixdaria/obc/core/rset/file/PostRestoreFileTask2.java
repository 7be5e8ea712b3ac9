package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.util.ConflictAwareTask;
import com.ixdaria.afc.util.JobDescriptor;
import com.alrero.backup.VMHostBase;

/**
 * Sets the modified time of a file written to a VMware host, once every restorer and merge of
 * that file has finished.
 */
final class PostRestoreFileTask2 implements ConflictAwareTask
{
	private final String path;
	private final long lastModified;
	private final VMHostBase host;

	PostRestoreFileTask2(String path, long lastModified, VMHostBase host)
	{
		this.path = path;
		this.lastModified = lastModified;
		this.host = host;
	}

	public final boolean conflictsWith(JobDescriptor job)
	{
		return (job instanceof FileRestorer || job instanceof MergeDeltaTask) && path.equals(((ConflictAwareTask)job).getKey2());
	}

	public final String getKey2()
	{
		return path;
	}

	public final void run()
	{
		host.setLastModified(path, lastModified);
	}
}
