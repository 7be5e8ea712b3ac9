/*
 * Lotus Notes application settings: the base version plus the notes.ini path, which is written as
 * "notes-ini-path" after the base values and read back after the base read. copyTo, copyNew,
 * createDefault and clone all reach copyNotesSettingsTo, so a subclass that overrides it redirects
 * every copy path.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.util.StringUtil;

public class LotusNotesSettings extends AbstractApplicationSettings
{
	private String notesIniPath;
	
	/**
	 * Lets subclasses supply their own namespace; the version and notes.ini path are left for the
	 * subclass to set.
	 */
	protected LotusNotesSettings(final String namespace)
	{
		super(namespace);
	}
	
	public LotusNotesSettings()
	{
		this("", "");
	}
	
	public LotusNotesSettings(final String version, final String notesIniPath)
	{
		this("com.ixdaria.obx.cxp.cloud.LotusNotesSettings");
		setVersion(version);
		this.notesIniPath = notesIniPath;
	}
	
	public final String getNotesIniPath()
	{
		return notesIniPath;
	}
	
	public final void setNotesIniPath(final String notesIniPath)
	{
		this.notesIniPath = notesIniPath;
	}
	
	protected void preWrite()
	{
		super.preWrite();
		updateValue("notes-ini-path", notesIniPath);
	}
	
	protected void postRead() throws InvalidValueTypeExpt
	{
		super.postRead();
		
		notesIniPath = getStringValue("notes-ini-path");
	}
	
	public boolean equals(final Object o)
	{
		if (!super.equals(o))
			return false;
		
		if (!(o instanceof LotusNotesSettings))
			return false;
		
		final LotusNotesSettings rhs = (LotusNotesSettings)o;
		
		if (!StringUtil.isEqual(notesIniPath, rhs.notesIniPath))
			return false;
		
		return true;
	}
	
	public String toString()
	{
		return (new StringBuffer("IBM Lotus Notes Settings: "))
			.append("Version = ").append(version)
			.append(", Path to notes.ini = ").append(notesIniPath)
			.toString();
	}
	
	public LotusNotesSettings copyNew()
	{
		return copyNotesSettingsTo(new LotusNotesSettings());
	}
	
	public LotusNotesSettings copyNotesSettingsTo(final AbstractApplicationSettings obj)
	{
		if (obj == null)
			return copyNew();
		// A null target yields a new copy, and a target of another settings type throws.
		if (!(obj instanceof LotusNotesSettings))
			throw new RuntimeException("Incompatible type for cloning, LotusNotesSettings object is required.");
        
		LotusNotesSettings lns = (LotusNotesSettings)obj;
		// super.copyTo copies the base state; calling copyTo on this object would dispatch back
		// here.
		super.copyTo(lns);
		lns.notesIniPath = notesIniPath;
		return lns;
	}
	
	public AbstractApplicationSettings copyTo(final AbstractApplicationSettings obj)
	{
		return copyNotesSettingsTo(obj);
	}
	
	public AbstractApplicationSettings createDefault()
	{
		// Returns a copy of this object's current values rather than defaults.
		return copyNew();
	}
	
	public Object clone()
	{
		return copyNew();
	}
}
