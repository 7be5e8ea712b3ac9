/*
 * Describes a backup destination on a local file system, taking its quota and retention limits
 * from the free and total space of its top directory. Every copy path (copyTo,
 * newDefaultDestination, clone) goes through copyLocalTo, which checks the target type and lets
 * the base class copy the state.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.ani.fsutil.FileSystemStat;

public class LocalDestination extends AbstractDestination
{
	/**
	 * Shared by all instances and created on first use under the class lock.
	 */
	private static FileSystemStat fileSystemStat = null;

	public LocalDestination()
	{
		// The id is the current time in milliseconds as a decimal string, so two destinations
		// built in the same millisecond share an id.
		this(Long.toString(System.currentTimeMillis()), "", new LocalAccessInfo("", ""));
	}

	public LocalDestination(final String id, final String name, final LocalAccessInfo la)
	{
		super("com.ixdaria.obx.cxp.cloud.LocalDestination", id, name, la);
	}

	public final String getTypeName()
	{
		return CloudType.Local.name();
	}

	private static synchronized FileSystemStat getFileSystemStat()
	{
		if (fileSystemStat == null)
			fileSystemStat = FileSystemStat.getInstance();
		return fileSystemStat;
	}

	public final long getQuotaLimit()
	{
		return getFileSystemStat().getFreeSpace(getTopDir());
	}

	public final long getRetentionLimit()
	{
		return getFileSystemStat().getTotalSpace(getTopDir());
	}

	public final boolean isDeltaSupported()
	{
		return true;
	}

	public final IAccessInfo createAccessInfo(final String encryptKey, final ProxySettings ps)
	{
		// The proxy settings are not used; the access info carries only the key and the current
		// top directory.
		return new LocalAccessInfo(encryptKey, getTopDir());
	}

	public final void setAccessInfo(final IAccessInfo ai)
	{
		if (!(ai instanceof LocalAccessInfo))
			throw new RuntimeException("[LocalDestination.setAccessInfo] Incompatible type, IAccessInfo.Local object is required.");

		// Only the top directory is taken from the access info.
		setTopDir(ai.getTopDir());
	}

	private LocalDestination copyNew()
	{
		return copyLocalTo(new LocalDestination());
	}

	private LocalDestination copyLocalTo(final AbstractDestination ad)
	{
		// A null target yields a fresh copy, and any other destination type throws.
		if (ad == null)
			return copyNew();
		if (!(ad instanceof LocalDestination))
			throw new RuntimeException("[LocalDestination.clone] Incompatible type, LocalDestination object is required.");

		LocalDestination ld = (LocalDestination)ad;
		super.copyTo(ld);
		return ld;
	}

	public final AbstractDestination copyTo(final AbstractDestination ad)
	{
		return copyLocalTo(ad);
	}

	public final AbstractDestination newDefaultDestination()
	{
		// Returns a copy of this destination's state, not a default one.
		return copyNew();
	}

	public boolean equals(final Object o)
	{
		if (!(o instanceof LocalDestination))
			return false;

		// At present nothing to compare
		return super.equals(o);
	}

	public String toString()
	{
		return (new StringBuffer("Local Destination: "))
			.append("ID = ").append(getId())
			.append(", Name = ").append(getName())
			.append(", Top Dir = ").append(getTopDir())
			.toString();
	}

	public Object clone()
	{
		return copyNew();
	}
}
