/*
 * Holds the choices for one restore of a backup set: a destination, a lazily built RestoreSet
 * bound to that destination, the restore location type and two profiles. Changing the destination
 * tears down the current RestoreSet, and getRestoreSet builds a new one for the new destination on
 * its next call. release destroys any built set's cloud remote database with isOffline false and
 * clears both the set and the destination.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.ControllerOptions;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.ixdaria.obc.core.rset.file.FileSourceType;
import com.ixdaria.obc.core.rset.file.RestoreLocation;
import com.ixdaria.obc.core.rset.file.SetDescriptor;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

public final class RestoreOption
{
	public RestoreOption(BackupSet backupSet)
	{
		if (backupSet == null)
			throw new IllegalArgumentException("[RestoreOption] BackupSet cannot be null.");

		this.backupSet = backupSet;
		// The location type is derived once from the backup set's application type; setType can
		// change it afterwards.
		this.restoreType = RestoreLocation.createForApplication(backupSet.getType());
	}

	/**
	 * The finally block clears both the set and the destination even when destroyCloudRemoteBDB
	 * throws, so a destination must be set again before getRestoreSet works. With no set built,
	 * nothing is cleared.
	 */
	public final void destroyRestoreSet(boolean isOffline)
	{
		if (this.restoreSet != null)
		{
			try
			{
				this.restoreSet.destroyCloudRemoteBDB(isOffline);
			}
			catch (Throwable t)
			{
				t.printStackTrace();
				return;
			}
			finally
			{
				this.restoreSet = null;
				this.destination = null;
			}
		}
	}

	public final void release()
	{
		this.destroyRestoreSet(false);
	}

	public final BackupSet getBackupSet()
	{
		return this.backupSet;
	}

	public final AbstractDestination getDestination()
	{
		return this.destination;
	}

	public final void setDestination(String destination)
	{
		// Does nothing when the trimmed id equals the current destination's id. For example, a
		// current "d1" given " d1 " is kept, while "d2" or null is looked up, drops the restore
		// set and replaces the destination.
		if (this.destination == null || destination == null || !(this.destination.getId().equals(destination = destination.trim())))
		{
			// Look up first: destroying the restore set also clears the current destination
			AbstractDestination newDestination = this.backupSet.getDestination(destination);
			this.destroyRestoreSet(false);
			this.destination = newDestination;
		}
	}

	public final String getDestinationName()
	{
		if (this.destination != null)
			return this.destination.getId();
		else
			return null;
	}

	public final RestoreSet getRestoreSet()
	{
		// Throws rather than building a set without a destination, which also happens after
		// release or a failed destroy.
		if (this.destination == null)
			throw new RuntimeException("[RestoreOption.getRestoreSet] Destination not defined.");

		// Built only on the first call after each destination change; it stays null when the
		// destination id is null.
		if (this.restoreSet == null)
			this.restoreSet = (this.backupSet != null && this.destination.getId() != null ? new RestoreSet(this.backupSet.getProjectInfo(), new SetDescriptor(this.backupSet, null), this.destination.getId()) : null);

		return this.restoreSet;
	}

	public final SimpleUserProfile getRestoreProfile()
	{
		return this.restoreProfile;
	}

	public final void setRestoreProfile(SimpleUserProfile profile)
	{
		this.restoreProfile = profile;
	}

	/**
	 * The three type checks compare against ORIGINAL, ALTERNATE and RAW respectively, so at most
	 * one of them is true at a time.
	 */
	public final boolean isFileType()
	{
		if (this.restoreType.getType() == FileSourceType.ORIGINAL)
			return true;

		return false;
	}

	public final boolean isDbType()
	{
		if (this.restoreType.getType() == FileSourceType.ALTERNATE)
			return true;

		return false;
	}

	public final boolean isCloudType()
	{
		if (this.restoreType.getType() == FileSourceType.RAW)
			return true;

		return false;
	}

	public final void setType(FileSourceType type)
	{
		this.restoreType.setType(type);
	}

	public final RestoreLocation getRestoreType()
	{
		return this.restoreType;
	}

	public final ControllerOptions getProfile()
	{
		return profile;
	}

	public final void setProfile(ControllerOptions profile)
	{
		this.profile = profile;
	}

	private BackupSet backupSet;
	private ControllerOptions profile;
	private AbstractDestination destination = null;
	private RestoreSet restoreSet = null;
	private SimpleUserProfile restoreProfile;
	private RestoreLocation restoreType;
}
