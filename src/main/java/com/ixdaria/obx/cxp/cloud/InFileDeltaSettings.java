/*
 * Holds the in-file delta options as plain fields plus weekly and monthly schedule objects, and
 * moves them to and from the underlying Key store. preWrite rebuilds the stored values and subkeys
 * from the fields. postRead loads the fields back using the same value names and subkey
 * namespaces, so a name changed in one must be changed in the other. Setters only change fields;
 * nothing is stored until preWrite runs.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingException.InvalidValueTypeExpt;
import com.ixdaria.afc.cxp.SettingRuntimeException.ElementNotFoundExpt;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.IInFileDeltaSettings;

public class InFileDeltaSettings extends Key implements IInFileDeltaSettings
{
	// Instance variables
	private boolean enabled;
	private String defaultDeltaType;
	private int deltaBlockSize;
	private long minDeltaFileSize;
	private int maxDeltaNo;
	private int maxDeltaRatio;
	private boolean deltaMergeEnabled;
	
	// Inner objects
	private WeeklyInFileDeltaSchedule weeklySchedule;
	private MonthlyInFileDeltaSchedule monthlySchedule;
	
	// Constructor
	public InFileDeltaSettings()
	{
		// Defaults are: enabled, an empty delta type (which the getter reports as "D"), block size
		// -1, a minimum file size of 1024 * 1024 * 25 = 26,214,400 bytes, at most 100 deltas, a
		// ratio of 50, merging off, and freshly constructed schedules.
		this(true, "", -1, 1024 * 1024 * 25, 100, 50, false, new WeeklyInFileDeltaSchedule(),
			new MonthlyInFileDeltaSchedule());
	}
	
	// Constructor
	public InFileDeltaSettings(
		final boolean enabled, 
		final String defaultDeltaType,
		final int deltaBlockSize, 
		final long minDeltaFileSize, 
		final int maxDeltaNo, 
		final int maxDeltaRatio,
		final boolean deltaMergeEnabled, 
		final WeeklyInFileDeltaSchedule weeklySchedule, 
		final MonthlyInFileDeltaSchedule monthlySchedule)
	{
		super("com.ixdaria.obx.cxp.cloud.InFileDeltaSettings");
		// copyTo carries this flag over to copies.
		setAllowMultiple(false);
		
		this.enabled = enabled;
		this.defaultDeltaType = defaultDeltaType;
		this.deltaBlockSize = deltaBlockSize;
		this.minDeltaFileSize = minDeltaFileSize;
		this.maxDeltaNo = maxDeltaNo;
		this.maxDeltaRatio = maxDeltaRatio;
		this.deltaMergeEnabled = deltaMergeEnabled;
		this.weeklySchedule = weeklySchedule;
		this.monthlySchedule = monthlySchedule;
	}
	
	// Property methods 
	
	public final boolean getEnabled()
	{
		return enabled;
	}
	
	public final void setEnabled(final boolean enabled)
	{
		this.enabled = enabled;
	}
	
	public final String getDefaultDeltaType()
	{
		// A null or empty field is reported as "D", so callers and preWrite never get an empty
		// type, but toString and equals still use the raw field.
		return ((defaultDeltaType == null || "".equals(defaultDeltaType)) ?
			"D" : defaultDeltaType);
	}
	
	public final void setDefaultDeltaType(final String defaultDeltaType)
	{
		this.defaultDeltaType = defaultDeltaType;
	}
	
	public final int getDeltaBlockSize()
	{
		return deltaBlockSize;
	}
	
	public final void setDeltaBlockSize(final int deltaBlockSize)
	{
		this.deltaBlockSize = deltaBlockSize;
	}
	
	public final long getMinDeltaFileSize()
	{
		return minDeltaFileSize;
	}
	
	public final void setMinDeltaFileSize(final long minDeltaFileSize)
	{
		this.minDeltaFileSize = minDeltaFileSize;
	}
	
	public final int getMaxDeltaNo()
	{
		return maxDeltaNo;
	}
	
	public final void setMaxDeltaNo(final int maxDeltaNo)
	{
		this.maxDeltaNo = maxDeltaNo;
	}
	
	public final int getMaxDeltaRatio()
	{
		return maxDeltaRatio;
	}
	
	public final void setMaxDeltaRatio(final int maxDeltaRatio)
	{
		this.maxDeltaRatio = maxDeltaRatio;
	}
	
	public final WeeklyInFileDeltaSchedule getWeeklySchedule()
	{
		return weeklySchedule;
	}
	
	public final void setWeeklySchedule(final WeeklyInFileDeltaSchedule weeklySchedule)
	{
		this.weeklySchedule = weeklySchedule;
	}
	
	public final MonthlyInFileDeltaSchedule getMonthlySchedule()
	{
		return monthlySchedule;
	}
	
	public final void setMonthlySchedule(final MonthlyInFileDeltaSchedule monthlySchedule)
	{
		this.monthlySchedule = monthlySchedule;
	}
	
	protected void preWrite()
	{
		// Starts from clear() so the key is rebuilt from the current fields on each write.
		clear();
		
		updateValue("enable", enabled);
		// The value is written through the getter, so an empty type is stored as "D", and after a
		// write and a read the field holds "D" rather than "".
		updateValue("default-delta-type", getDefaultDeltaType());
		updateValue("delta-block-size", deltaBlockSize);
		updateValue("min-delta-file-size", minDeltaFileSize);
		updateValue("max-delta-no", maxDeltaNo);
		updateValue("max-delta-ratio", maxDeltaRatio);
		updateValue("delta-merge-enabled", deltaMergeEnabled);
		// postRead finds the schedules again by their class-name namespaces.
		addSubKey(weeklySchedule);
		addSubKey(monthlySchedule);
	}
	
	protected void postRead() throws InvalidValueTypeExpt
	{
		// Each value name matches the one preWrite writes; the typed getters are where
		// InvalidValueTypeExpt can come from.
		this.enabled = getBooleanValue("enable");
		this.defaultDeltaType = getStringValue("default-delta-type");
		this.deltaBlockSize = getIntegerValue("delta-block-size");
		this.minDeltaFileSize = getLongValue("min-delta-file-size");
		this.maxDeltaNo = getIntegerValue("max-delta-no");
		this.maxDeltaRatio = getIntegerValue("max-delta-ratio");
		this.deltaMergeEnabled = getBooleanValue("delta-merge-enabled");
		
		Key key = null;
		try
		{
			// A missing subkey throws ElementNotFoundExpt, which is swallowed, so key stays null,
			// the instanceof test fails and a new default schedule is used.
			key = getSubKey("com.ixdaria.obx.cxp.cloud.WeeklyInFileDeltaSchedule");
		}
		catch (ElementNotFoundExpt ieenfe)
		{}
		// The found weekly key is not kept itself; the field gets the object returned by its
		// newDefault().
		if (key instanceof WeeklyInFileDeltaSchedule)
			this.weeklySchedule = ((WeeklyInFileDeltaSchedule)key).newDefault();
		else
			this.weeklySchedule = new WeeklyInFileDeltaSchedule();
		
		// Resetting to null keeps the weekly key from the first lookup out of the monthly test if
		// the second lookup throws.
		key = null;
		try
		{
			key = getSubKey("com.ixdaria.obx.cxp.cloud.MonthlyInFileDeltaSchedule");
		}
		catch (ElementNotFoundExpt ieenfe)
		{}
		// The monthly schedule uses the same fallback but keeps the result of copy() on the found
		// key.
		if (key instanceof MonthlyInFileDeltaSchedule)
			this.monthlySchedule = ((MonthlyInFileDeltaSchedule) key).copy();
		else
			this.monthlySchedule = new MonthlyInFileDeltaSchedule();
	}	
	
	public void validate() throws SettingException
	{
		// Fails unless getKeyName() returns exactly the namespace the constructor passes to super.
		String keyName = getKeyName();		
		if (!keyName.equals("com.ixdaria.obx.cxp.cloud.InFileDeltaSettings"))
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.InFileDeltaSettings");		
	}	
	
	public boolean equals(final Object o)
	{
		if (o == null || !(o instanceof InFileDeltaSettings))
		{
			return false;
		}
		final InFileDeltaSettings rhs = (InFileDeltaSettings) o;
		
		if (enabled != rhs.enabled)
			return false;
		
		// The raw field is compared, so "" and "D" count as different even though
		// getDefaultDeltaType returns "D" for both.
		if (!StringUtil.isEqual(defaultDeltaType, rhs.defaultDeltaType))
			return false;
		
		if (deltaBlockSize != rhs.deltaBlockSize)
			return false;
		
		if (minDeltaFileSize != rhs.minDeltaFileSize)
			return false;
		
		if (maxDeltaNo != rhs.maxDeltaNo)
			return false;
		
		if (maxDeltaRatio != rhs.maxDeltaRatio)
			return false;
		
		if (deltaMergeEnabled != rhs.deltaMergeEnabled)
			return false;
		
		if (!weeklySchedule.equals(rhs.weeklySchedule))
			return false;
		
		if (!monthlySchedule.equals(rhs.monthlySchedule))
			return false;
		
		return true;
	}
	
	public String toString()
	{
		// Prints the raw defaultDeltaType, so an unset type shows as empty rather than "D"; the
		// schedules are rendered by the inherited toString(Object) helper.
		StringBuffer debugString = new StringBuffer("In File Delta Settings: ");
		debugString.append("Enabled = ");
		debugString.append(enabled);
		debugString.append(", Default Delta Type = ");
		debugString.append(defaultDeltaType);
		debugString.append(", Delta Block Size = ");
		debugString.append(deltaBlockSize);
		debugString.append(", Min Delta File Size = ");
		debugString.append(minDeltaFileSize);
		debugString.append(", Max Num Of Delta = ");
		debugString.append(maxDeltaNo);
		debugString.append(", Max Delta Ratio = ");
		debugString.append(maxDeltaRatio);
		debugString.append(", Delta Merge Enabled = ");
		debugString.append(deltaMergeEnabled);
		debugString.append(", Weekly In File Delta Schedule = [");
		debugString.append(toString(weeklySchedule));
		debugString.append("], Monthly In File Delta Schedule = [");
		debugString.append(toString(monthlySchedule));
		debugString.append("]");
		return debugString.toString();
	}
	
	public final InFileDeltaSettings copyNew()
	{
		// Builds a default instance, then overwrites every field from this one through copyTo.
		return copyTo(new InFileDeltaSettings());
	}
	
	public final InFileDeltaSettings copyTo(final InFileDeltaSettings obj)
	{
		// A null target yields a new copy; copyNew passes a fresh non-null object back here, so
		// this does not loop.
		if (obj == null)
			return copyNew();
		
        obj.setAllowMultiple(isAllowMultiple());
        obj.enabled = enabled;
        obj.defaultDeltaType = defaultDeltaType;
        obj.deltaBlockSize = deltaBlockSize;
        obj.minDeltaFileSize = minDeltaFileSize;
        obj.maxDeltaNo = maxDeltaNo;
        obj.maxDeltaRatio = maxDeltaRatio;
        obj.deltaMergeEnabled = deltaMergeEnabled;
		// Each schedule is copied into the target's existing schedule via copyInto and the result
		// is assigned; a null schedule here leaves the target's schedule null.
		obj.weeklySchedule = (weeklySchedule != null) ? weeklySchedule.copyInto(obj.weeklySchedule) : null;
		obj.monthlySchedule = (monthlySchedule != null) ? monthlySchedule.copyInto(obj.monthlySchedule) :
			null;
        return obj;
	}
	
	public Object clone()
	{
		return copyNew();
	}	
}
