package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupSetActions;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Setting key that holds one computer name and four lists of schedules (daily, weekly, monthly,
 * custom). On write the lists become sub-keys of this key; on read they are rebuilt from those
 * sub-keys.
 */
public class ScheduleSettings extends Key
{
	private String computerName;
	private ArrayList<DailySchedule> dailySchedules;
	private ArrayList<WeeklySchedule> weeklySchedules;
	private ArrayList<MonthlySchedule> monthlySchedules;
	private ArrayList<CustomSchedule> customSchedules;

	public ScheduleSettings()
	{
		// The default holds an empty name and four empty, mutable lists, so the add methods and
		// preWrite work without null checks.
		this("", new ArrayList<DailySchedule>(), new ArrayList<WeeklySchedule>(), new ArrayList<MonthlySchedule>(), new ArrayList<CustomSchedule>());
	}

	/**
	 * Constructs a <code>ScheduleSettings</code> object with the
	 * specified settings.
	 * 
	 * @param computerName the computer name
	 * @param dailySchedules the list of daily schedule items
	 * @param weeklySchedules the list of weekly schedule items
	 * @param monthlySchedules the list of monthly schedule items
	 * @param customSchedules the list of custom schedule items
	 */
	public ScheduleSettings(String computerName, ArrayList<DailySchedule> dailySchedules, ArrayList<WeeklySchedule> weeklySchedules, ArrayList<MonthlySchedule> monthlySchedules, ArrayList<CustomSchedule> customSchedules)
	{
		super("com.ixdaria.obx.cxp.cloud.ScheduleSettings");
		// Only one ScheduleSettings key is allowed at this level.
		this.setAllowMultiple(false);

		this.computerName = computerName;
		// The given lists are stored by reference, not copied, so later changes made by the caller
		// show up in this object.
		this.dailySchedules = dailySchedules;
		this.weeklySchedules = weeklySchedules;
		this.monthlySchedules = monthlySchedules;
		this.customSchedules = customSchedules;
	}

	/**
     * Returns the computer name.
     *
     * @return the computer name.
     */
	public final String getComputerName()
	{
		return computerName;
	}

	/**
     * Sets the computer name.
     *
     * @param computerName the computer name.
     */
	public final void setComputerName(String computerName)
	{
		this.computerName = computerName;
	}

	/**
	 * Returns the index of the first <code>AbstractSchedule</code> object with the
	 * specified schedule ID in the specified list of schedules.  Returns
	 * <b>-1</b> if the object is not found.
	 * 
	 * @param scheduleList the list of schedule items
	 * @param scheduleId the schedule ID of the object to be found
	 * @return the index of the first object within the specified list of schedule item(s) with the specified schedule ID.
	 */
	private static int findScheduleIndex(ArrayList<? extends AbstractSchedule> scheduleList, String scheduleId)
	{
		// A null or empty list, or a null ID, counts as not found. A schedule whose own ID is null
		// is never matched.
		if(scheduleList == null || scheduleList.isEmpty() || scheduleId == null)
		{
			return -1;
		}
		for(int i = 0; i < scheduleList.size(); i++)
		{
			AbstractSchedule schedule = scheduleList.get(i);
			if(scheduleId.equals(schedule.getScheduleId()))
			{
				return i;
			}
		}
		return -1;
	}

	/**
	 * Puts the specified <code>DailySchedule</code> object
	 * into the specified list of daily schedule items. If a <code>DailySchedule</code> object with the
	 * same ID is present, it will be replaced with the 
	 * new <code>DailySchedule</code> object.
	 * 
	 * @param dailySchedules the list of daily schedule items
	 * @param dailySchedule the <code>DailySchedule</code> object to be put into the list
	 */
	private static void putDailySchedule(ArrayList<DailySchedule> dailySchedules, DailySchedule dailySchedule)
	{
		if(dailySchedules == null || dailySchedule == null)
		{
			return;
		}
		// Replacing at the same index keeps the schedules in their existing order. A schedule with
		// a new ID is added at the end, so IDs stay unique only if every insert goes through these
		// put methods.
		int index = findScheduleIndex(dailySchedules, dailySchedule.getScheduleId());
		if(index != -1)
		{
			dailySchedules.remove(index);
			dailySchedules.add(index, dailySchedule);
		}
		else
		{
			dailySchedules.add(dailySchedule);
		}
	}

	/**
	 * Puts the specified <code>WeeklySchedule</code> object
	 * into the specified list of weekly schedule items. If a <code>WeeklySchedule</code> object with the
	 * same ID is present, it will be replaced with the 
	 * new <code>WeeklySchedule</code> object.
	 * 
	 * @param weeklySchedules the list of weekly schedule items
	 * @param weeklySchedule the <code>WeeklySchedule</code> object to be put into the list
	 */
	private static void putWeeklySchedule(ArrayList<WeeklySchedule> weeklySchedules, WeeklySchedule weeklySchedule)
	{
		if(weeklySchedules == null || weeklySchedule == null)
		{
			return;
		}
		int index = findScheduleIndex(weeklySchedules, weeklySchedule.getScheduleId());
		if(index != -1)
		{
			weeklySchedules.remove(index);
			weeklySchedules.add(index, weeklySchedule);
		}
		else
		{
			weeklySchedules.add(weeklySchedule);
		}
	}

	/**
	 * Puts the specified <code>MonthlySchedule</code> object
	 * into the specified list of monthly schedule items. If a <code>MonthlySchedule</code> object with the
	 * same ID is present, it will be replaced with the 
	 * new <code>MonthlySchedule</code> object.
	 * 
	 * @param monthlySchedules the list of monthly schedule items
	 * @param monthlySchedule the <code>MonthlySchedule</code> object to be put into the list
	 */
	private static void putMonthlySchedule(ArrayList<MonthlySchedule> monthlySchedules, MonthlySchedule monthlySchedule)
	{
		if(monthlySchedules == null || monthlySchedule == null)
		{
			return;
		}
		int index = findScheduleIndex(monthlySchedules, monthlySchedule.getScheduleId());
		if(index != -1)
		{
			monthlySchedules.remove(index);
			monthlySchedules.add(index, monthlySchedule);
		}
		else
		{
			monthlySchedules.add(monthlySchedule);
		}
	}

	/**
	 * Puts the specified <code>CustomSchedule</code> object
	 * into the specified list of custom schedule items. If a <code>CustomSchedule</code> object with the
	 * same ID is present, it will be replaced with the 
	 * new <code>CustomSchedule</code> object.
	 * 
	 * @param customSchedules the list of custom schedule items
	 * @param customSchedule the <code>CustomSchedule</code> object to be put into the list
	 */
	private static void putCustomSchedule(ArrayList<CustomSchedule> customSchedules, CustomSchedule customSchedule)
	{
		if(customSchedules == null || customSchedule == null)
		{
			return;
		}
		int index = findScheduleIndex(customSchedules, customSchedule.getScheduleId());
		if(index != -1)
		{
			customSchedules.remove(index);
			customSchedules.add(index, customSchedule);
		}
		else
		{
			customSchedules.add(customSchedule);
		}
	}

	/**
	 * Returns the reference to the internal list of daily schedule items.
	 * 
	 * @return the list of daily schedule items
	 */
	public final ArrayList<DailySchedule> getDailySchedules()
	{
		return dailySchedules;
	}

	/**
	 * Adds the specified <code>DailySchedule</code> into the list of daily schedule items.
	 * If a <code>DailySchedule</code> object with the same ID is present, it will be
	 * replaced with the new <code>DailySchedule</code> object.
	 * 
	 * @param dailySchedule to be stored in the next available position in this list
	 */
	public final void addDailySchedule(DailySchedule dailySchedule)
	{
		// The list is created lazily because copyTo or the constructor may have left it null.
		if(dailySchedules == null)
		{
			dailySchedules = new ArrayList<DailySchedule>();
		}
		putDailySchedule(dailySchedules, dailySchedule);
	}

	/**
	 * Returns the reference to the internal list of weekly schedule items.
	 * 
	 * @return the list of weekly schedule items
	 */
	public final ArrayList<WeeklySchedule> getWeeklySchedules()
	{
		return weeklySchedules;
	}

	/**
	 * Adds the specified <code>WeeklySchedule</code> into the list of weekly schedule items.
	 * If a <code>WeeklySchedule</code> object with the same ID is present, it will be
	 * replaced with the new <code>WeeklySchedule</code> object.
	 * 
	 * @param weeklySchedule to be stored in the next available position in this list
	 */
	public final void addWeeklySchedule(WeeklySchedule weeklySchedule)
	{
		if(weeklySchedules == null)
		{
			weeklySchedules = new ArrayList<WeeklySchedule>();
		}
		putWeeklySchedule(weeklySchedules, weeklySchedule);
	}

	/**
	 * Returns the reference to the internal list of monthly schedule items.
	 * 
	 * @return the list of monthly schedule items
	 */
	public final ArrayList<MonthlySchedule> getMonthlySchedules()
	{
		return monthlySchedules;
	}

	/**
	 * Returns the reference to the internal list of custom schedule items.
	 * 
	 * @return the list of custom schedule items
	 */
	public final ArrayList<CustomSchedule> getCustomSchedules()
	{
		return customSchedules;
	}

	/**
	 * Performs any necessary processing before writing the settings to
	 * the configuration storage.
	 */
	@Override
	protected void preWrite()
	{
		// All values and sub-keys are cleared first, so each write rebuilds the key from the
		// fields alone. Without this, schedules removed from the lists would stay in storage.
		this.clear();
		this.updateValue("computer-name", this.computerName);

		// Sub-keys are added grouped by type (daily, then weekly, then monthly, then custom),
		// whatever order they were added in.
		if(dailySchedules != null)
		{
			for(DailySchedule dailySchedule : dailySchedules)
			{
				this.addSubKey(dailySchedule);
			}
		}

		if(weeklySchedules != null)
		{
			for(WeeklySchedule weeklySchedule : weeklySchedules)
			{
				this.addSubKey(weeklySchedule);
			}
		}

		if(monthlySchedules != null)
		{
			for(MonthlySchedule monthlySchedule : monthlySchedules)
			{
				this.addSubKey(monthlySchedule);
			}
		}

		if(customSchedules != null)
		{
			for(CustomSchedule customSchedule : customSchedules)
			{
				this.addSubKey(customSchedule);
			}
		}
	}

	/**
	 * Performs any necessary processing after reading the settings from
	 * the configuration storage.
	 * 
	 * @throws SettingException.InvalidValueTypeExpt a value does not have the expected type
	 */
	@Override
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// Each list is cleared or created before it is reloaded, so a read always replaces earlier
		// contents instead of merging with them.
		this.computerName = this.getStringValue("computer-name");

		if(dailySchedules != null)
		{
			dailySchedules.clear();
		}
		else
		{
			dailySchedules = new ArrayList<DailySchedule>();
		}
		Collection<Key> dailyScheduleSettings = null;
		try
		{
			// A missing DailySchedule element is ignored and leaves an empty list. The weekly,
			// monthly and custom loaders return early in the same case.
			dailyScheduleSettings = this.getSubKeys("com.ixdaria.obx.cxp.cloud.DailySchedule");
		}
		catch(SettingRuntimeException.ElementNotFoundExpt expt)
		{
			// Ignore error
		}
		if(dailyScheduleSettings != null)
		{
			for(Key key : dailyScheduleSettings)
			{
				if(key instanceof DailySchedule)
				{
					// Each stored sub-key is copied before it goes into the list, so the list does
					// not share objects with the sub-key tree that the next preWrite clears. Keys
					// of other types are skipped.
					DailySchedule dailySchedule = ((DailySchedule) key).newCopy();
					this.addDailySchedule(dailySchedule);
				}
			}
		}

		// The weekly, monthly and custom lists are loaded in the same way as the daily list, each
		// by its own method.
		loadWeeklySchedules();
		loadMonthlySchedules();
		loadCustomSchedules();
	}

	private void loadWeeklySchedules()
	{
		if(weeklySchedules != null)
		{
			weeklySchedules.clear();
		}
		else
		{
			weeklySchedules = new ArrayList<WeeklySchedule>();
		}

		Collection<Key> subKeys = null;
		try
		{
			subKeys = this.getSubKeys("com.ixdaria.obx.cxp.cloud.WeeklySchedule");
		}
		catch(SettingRuntimeException.ElementNotFoundExpt expt)
		{
			return;
		}
		if(subKeys == null)
			return;
		for(Key key : subKeys)
		{
			if(key instanceof WeeklySchedule)
			{
				// The weekly copy is made with newDefault, and addWeeklySchedule replaces any
				// earlier entry with the same schedule ID.
				WeeklySchedule weeklySchedule = ((WeeklySchedule) key).newDefault();
				this.addWeeklySchedule(weeklySchedule);
			}
		}
	}

	private void loadMonthlySchedules()
	{
		if(monthlySchedules != null)
		{
			monthlySchedules.clear();
		}
		else
		{
			monthlySchedules = new ArrayList<MonthlySchedule>();
		}
		monthlySchedules.clear();

		Collection<Key> subKeys = null;
		try
		{
			subKeys = this.getSubKeys("com.ixdaria.obx.cxp.cloud.MonthlySchedule");
		}
		catch(SettingRuntimeException.ElementNotFoundExpt expt)
		{
			return;
		} // end try-catch (SettingRuntimeException.ElementNotFoundExpt expt
		if(subKeys == null)
			return;
		for(Key key : subKeys)
		{
			if(key instanceof MonthlySchedule)
			{
				// The monthly copy is made with duplicate, not newCopy. An entry with the same ID
				// replaces an earlier one in place.
				MonthlySchedule monthlySchedule = ((MonthlySchedule) key).duplicate();
				if(monthlySchedules == null)
				{
					monthlySchedules = new ArrayList<MonthlySchedule>();
				}
				putMonthlySchedule(monthlySchedules, monthlySchedule);
			}
		}
	} // end private void loadMonthlySchedules()

	private void loadCustomSchedules()
	{
		if(customSchedules != null)
		{
			customSchedules.clear();
		}
		else
		{
			customSchedules = new ArrayList<CustomSchedule>();
		}
		Collection<Key> subKeys = null;
		try
		{
			subKeys = this.getSubKeys("com.ixdaria.obx.cxp.cloud.CustomSchedule");
		}
		catch(SettingRuntimeException.ElementNotFoundExpt expt)
		{
			return;
		} // end try-catch (SettingRuntimeException.ElementNotFoundExpt expt)
		if(subKeys == null)
			return;
		for(Key key : subKeys)
		{
			if(key instanceof CustomSchedule)
			{
				CustomSchedule customSchedule = ((CustomSchedule) key).newCopy();
				if(customSchedules == null)
				{
					customSchedules = new ArrayList<CustomSchedule>();
				}
				putCustomSchedule(customSchedules, customSchedule);
			}
		}
	} // end private void loadCustomSchedules()

	/**
	 * The key name must match the class namespace exactly, or validation fails.
	 */
	@Override
	public void validate() throws SettingException
	{
		String keyName = getKeyName();
		if(!keyName.equals("com.ixdaria.obx.cxp.cloud.ScheduleSettings"))
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.ScheduleSettings");
	}

	//
	// Object method(s)
	//

	/**
	 * Returns <code>true</code> if this object contains exactly the same setting data as the 
	 * specified object.
	 * 
	 * @param object the Object to be used for comparison with this object
	 * @return <code>true</code> if the specified object contains exactly the same setting data as this
	 *         object
	 * @see Object#equals(Object)
	 */
	public boolean equals(Object object)
	{
		// The name is compared null-safely, then the four lists in order. Only schedule contents
		// take part; allowMultiple and the sub-key tree are not compared.
		if((object == null) || !(object instanceof ScheduleSettings))
			return false;
		ScheduleSettings cloudScheduleSettings = (ScheduleSettings) object;
		if(!(StringUtil.isEqual(computerName, cloudScheduleSettings.computerName)))
		{
			return false;
		}
		if(!BackupSetActions.areListsEqual(dailySchedules, cloudScheduleSettings.dailySchedules))
		{
			return false;
		}
		if(!BackupSetActions.areListsEqual(weeklySchedules, cloudScheduleSettings.weeklySchedules))
		{
			return false;
		}
		if(!BackupSetActions.areListsEqual(monthlySchedules, cloudScheduleSettings.monthlySchedules))
		{
			return false;
		}
		if(!BackupSetActions.areListsEqual(customSchedules, cloudScheduleSettings.customSchedules))
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns a <code>String</code> representation of this <code>ScheduleSettings</code> object.
	 * 
	 * @return a String representation of this <code>ScheduleSettings</code> object.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Schedule Settings: ");
		sb.append("Computer Name = ").append(computerName).append(", ");
		sb.append("Daily Schedule List = ").append("[").append(BackupSetActions.listToString(dailySchedules)).append("], ");
		sb.append("Weekly Schedule List = ").append("[").append(BackupSetActions.listToString(weeklySchedules)).append("], ");
		sb.append("Monthly Schedule List = ").append("[").append(BackupSetActions.listToString(monthlySchedules)).append("], ");
		sb.append("Custom Schedule List = ").append("[").append(BackupSetActions.listToString(customSchedules)).append("]");
		return sb.toString();
	}

	/**
	 * Returns a copy of the <code>ScheduleSettings</code> object.
	 * 
	 * @return a copy of the <code>ScheduleSettings</code> object
	 */
	public final ScheduleSettings duplicate()
	{
		// The copy starts from the default constructor, so it owns four new lists filled with
		// copied schedules, not the lists of this object.
		return this.copyTo(new ScheduleSettings());
	}

	/**
	 * Copies all the settings of this <code>ScheduleSettings</code> object to the specified
	 * <code>ScheduleSettings</code> object.  If the specified <code>ScheduleSettings</code> object is 
	 * <b>null</b>, a new copy is returned.
	 * 
	 * @param copy the <code>ScheduleSettings</code> object into which this <code>ScheduleSettings</code> object's 
	 *             settings are to be copied
	 */
	public final ScheduleSettings copyTo(ScheduleSettings copy)
	{
		// When copy is null, a new duplicate is returned instead of the argument.
		if(copy == null)
		{
			return duplicate();
		}
		copy.setAllowMultiple(this.isAllowMultiple());

		copy.computerName = computerName;

		// A null source list sets the copy's list to null, even when the copy already had a list
		// of its own.
		copy.dailySchedules = copyDailySchedules(dailySchedules, copy.dailySchedules);

		copy.weeklySchedules = copyWeeklySchedules(weeklySchedules, copy.weeklySchedules);

		copy.monthlySchedules = copyMonthlySchedules(monthlySchedules, copy.monthlySchedules);

		copy.customSchedules = copyCustomSchedules(customSchedules, copy.customSchedules);

		return copy;
	}

	/**
	 * Copies the specified list of daily schedule items.
	 * 
	 * @param source the list of source daily schedule items
	 * @param dest the list of destination daily schedule items
	 * @return the specified list of daily schedule items which is the destination of the copy
	 */
	private static ArrayList<DailySchedule> copyDailySchedules(ArrayList<DailySchedule> source, ArrayList<DailySchedule> dest)
	{
		// The destination list is kept and reused. A schedule whose ID is already in dest is
		// copied onto that existing object; any other schedule is added as a new copy. Destination
		// entries with no match in source are dropped. The result follows the source order.
		// Example: source [A, B] and dest [B', C] give dest [A-copy, B' updated from B].
		if(source == null)
			return null;
		if(dest == null)
		{
			dest = new ArrayList<DailySchedule>(source.size());
		}
		ArrayList<DailySchedule> tempList = new ArrayList<DailySchedule>(source.size());
		for(DailySchedule schedule : source)
		{
			DailySchedule replacement = null;
			int index = findScheduleIndex(dest, schedule.getScheduleId());
			if(index == -1)
			{
				replacement = schedule.newCopy();
			}
			else
			{
				// The match is removed so that a second source entry with the same ID cannot reuse
				// the same existing object.
				DailySchedule existing = dest.remove(index);
				replacement = schedule.copyFrom(existing);
			}
			tempList.add(replacement);
		}
		// Entries are built in tempList and written back only at the end, so the lookups during
		// the loop see only the destination entries not yet matched.
		dest.clear();
		dest.addAll(tempList);
		return dest;
	}

	private static ArrayList<WeeklySchedule> copyWeeklySchedules(ArrayList<WeeklySchedule> source, ArrayList<WeeklySchedule> dest)
	{
		if(source == null)
		{
			return null;
		}
		if(dest == null)
		{
			dest = new ArrayList<WeeklySchedule>(source.size());
		}
		ArrayList<WeeklySchedule> tempList = new ArrayList<WeeklySchedule>(source.size());
		for(WeeklySchedule schedule : source)
		{
			WeeklySchedule replacement;
			int index = findScheduleIndex(dest, schedule.getScheduleId());
			if(index == -1)
			{
				replacement = schedule.newDefault();
			}
			else
			{
				WeeklySchedule existing = dest.remove(index);
				replacement = schedule.copyInto(existing);
			}
			tempList.add(replacement);
		}
		dest.clear();
		dest.addAll(tempList);
		return dest;
	}

	private static ArrayList<MonthlySchedule> copyMonthlySchedules(ArrayList<MonthlySchedule> source, ArrayList<MonthlySchedule> dest)
	{
		if(source == null)
		{
			return null;
		}
		if(dest == null)
		{
			dest = new ArrayList<MonthlySchedule>(source.size());
		}
		ArrayList<MonthlySchedule> tempList = new ArrayList<MonthlySchedule>(source.size());
		for(MonthlySchedule schedule : source)
		{
			MonthlySchedule replacement;
			int index = findScheduleIndex(dest, schedule.getScheduleId());
			if(index == -1)
			{
				replacement = schedule.duplicate();
			}
			else
			{
				MonthlySchedule existing = dest.remove(index);
				replacement = schedule.copyInto(existing);
			}
			tempList.add(replacement);
		}
		dest.clear();
		dest.addAll(tempList);
		return dest;
	}

	private static ArrayList<CustomSchedule> copyCustomSchedules(ArrayList<CustomSchedule> source, ArrayList<CustomSchedule> dest)
	{
		if(source == null)
		{
			return null;
		}
		if(dest == null)
		{
			dest = new ArrayList<CustomSchedule>(source.size());
		}
		ArrayList<CustomSchedule> tempList = new ArrayList<CustomSchedule>(source.size());
		for(CustomSchedule schedule : source)
		{
			CustomSchedule replacement;
			int index = findScheduleIndex(dest, schedule.getScheduleId());
			if(index == -1)
			{
				replacement = schedule.newCopy();
			}
			else
			{
				CustomSchedule existing = dest.remove(index);
				replacement = schedule.copyFrom(existing);
			}
			tempList.add(replacement);
		}
		dest.clear();
		dest.addAll(tempList);
		return dest;
	}

	/**
	 * Returns a copy of this object.
	 * 
	 * @return a copy of this object
	 */
	@Override
	public Object clone()
	{
		return duplicate();
	}
}
