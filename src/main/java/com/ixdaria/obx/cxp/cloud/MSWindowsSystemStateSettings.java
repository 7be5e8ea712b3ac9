package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

/**
 * Settings of a System State backup: the version and the volume the Windows backup writes its
 * image to.
 */
public class MSWindowsSystemStateSettings extends AbstractApplicationSettings
{
	private String backupTarget;

	public MSWindowsSystemStateSettings()
	{
		this("com.ixdaria.obx.cxp.cloud.MSWindowsSystemStateSettings");
		setVersion("");
		setBackupTarget("");
	}

	/**
	 * Lets a subclass keep its own key name.
	 */
	protected MSWindowsSystemStateSettings(final String name)
	{
		super(name);
	}

	public final String getBackupTarget()
	{
		return backupTarget;
	}

	public final void setBackupTarget(final String backupTarget)
	{
		this.backupTarget = backupTarget;
	}

	protected void preWrite()
	{
		super.preWrite();
		updateValue("backup-target", backupTarget);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();
		backupTarget = getStringValue("backup-target");
	}

	public boolean equals(final Object o)
	{
		if (!super.equals(o))
			return false;

		if (!(o instanceof MSWindowsSystemStateSettings))
			return false;

		return StringUtil.isEqual(backupTarget, ((MSWindowsSystemStateSettings) o).backupTarget);
	}

	/**
	 * A null target returns a new copy. Other types throw.
	 */
	public MSWindowsSystemStateSettings copyInto(final AbstractApplicationSettings obj)
	{
		if (obj == null)
			return copy();
		if (!(obj instanceof MSWindowsSystemStateSettings))
			throw new RuntimeException("Incompatible type for cloning, MSWindowsSystemStateSettings object is required.");

		MSWindowsSystemStateSettings wss = (MSWindowsSystemStateSettings) obj;
		super.copyTo(wss);
		wss.backupTarget = backupTarget;
		return wss;
	}

	public MSWindowsSystemStateSettings copy()
	{
		return copyInto(new MSWindowsSystemStateSettings());
	}

	public AbstractApplicationSettings copyTo(final AbstractApplicationSettings obj)
	{
		return copyInto(obj);
	}

	public AbstractApplicationSettings createDefault()
	{
		return copy();
	}
}
