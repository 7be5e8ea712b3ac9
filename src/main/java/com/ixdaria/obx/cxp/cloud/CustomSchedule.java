/*
 * A one-off schedule pinned to a single calendar date, held as a dash-separated year-month-day
 * string next to the hour, minute and duration kept by the base schedule. preWrite and postRead
 * let the base class handle its values first, then store or load the date under "schedule-date".
 * getStartStop combines the date and time in a given zone into a start/stop pair. It returns null
 * when the date does not split into three parts, or when the start lies before the grace cutoff.
 * Copying goes through copyFrom, which writes this object's values into the target it is given.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class CustomSchedule extends AbstractSchedule
	{
	/**
	 * Three dash-separated numbers, year first and month counted from 1; getStartStop parses it
	 * with Integer.parseInt, so a non-numeric part throws NumberFormatException there.
	 */
	private String scheduleDate;

	public CustomSchedule()
		{
			// Argument order puts the date third, so this gives date "15", hour 8, minute 0 and
			// duration -1. A one-part date makes getStartStop return null until setScheduleDate
			// stores a full date.
			this(Long.toString(System.currentTimeMillis()), "Custom", "15", "8", "0", "-1", "", false);
		}

	public CustomSchedule(String scheduleName, String scheduleDate, String hour, String minute, String duration, boolean spaceFreeUpEnabled)
		{
			// Backup type defaults to the empty string.
			this(scheduleName, scheduleDate, hour, minute, duration, "", spaceFreeUpEnabled);
		}

	public CustomSchedule(String scheduleName, String scheduleDate, String hour, String minute, String duration, String backupType, boolean spaceFreeUpEnabled)
		{
			// The ID is the current time in milliseconds as text.
			this(Long.toString(System.currentTimeMillis()), scheduleName, scheduleDate, hour, minute, duration, backupType, spaceFreeUpEnabled);
		}
	
	public CustomSchedule(String scheduleId, String scheduleName, String scheduleDate, String hour, String minute, String duration, String backupType, boolean spaceFreeUpEnabled)
		{
			// Each numeric string goes through Integer.parseInt, so blank or non-numeric text
			// throws NumberFormatException before the object exists.
			this(scheduleId, scheduleName, scheduleDate, Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(duration), backupType, spaceFreeUpEnabled);
		}

	public CustomSchedule(String scheduleId, String scheduleName, String scheduleDate, int hour, int minute, int duration, String backupType, boolean spaceFreeUpEnabled)
		{
			// The fixed namespace passed here is the key name that validate later insists on.
			super("com.ixdaria.obx.cxp.cloud.CustomSchedule", scheduleId, scheduleName, hour, minute, duration, backupType, spaceFreeUpEnabled);
			this.scheduleDate = scheduleDate;
		}

	/**
	 * @return Returns the scheduleDate.
	 */
	public final String getScheduleDate()
		{
			return this.scheduleDate;
		}

	/**
	 * @param scheduleDate The scheduleDate to set.
	 */
	public final void setScheduleDate(String scheduleDate)
		{
			this.scheduleDate = scheduleDate;
		}

	protected void preWrite()
		{
			super.preWrite();

			// Runs after the base values are staged, so the date sits in the same key as the time
			// fields.
			updateValue("schedule-date", this.scheduleDate);
		}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
		{
			super.postRead();

			// The base class reads its fields first; only then is the date taken from
			// "schedule-date".
			this.scheduleDate = getStringValue("schedule-date");
		}
	
	public void validate() throws SettingException
		{
			String namespace = getKeyName();
			// Only the key name is checked; the date and time values are not examined.
			if (!namespace.equals("com.ixdaria.obx.cxp.cloud.CustomSchedule"))
				{
					throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.CustomSchedule");
				}		
		}

	public boolean equals(Object obj)
		{
			// Base fields decide first, and the date is compared only when they match.
			if (!super.equals(obj))
				{
					return false;
				}
			
			if (!(obj instanceof CustomSchedule))
				{
					return false;
				}
	
			CustomSchedule anotherObject = (CustomSchedule)obj;
			// StringUtil.isEqual compares the two date strings.
			if (!StringUtil.isEqual(this.scheduleDate, anotherObject.scheduleDate))
				{
					return false;
				}
	
			return true;
		}

	public String toString()
		{
			StringBuffer buffer = new StringBuffer();

			buffer.append("Custom Schedule: ");
			buffer.append("ID = ").append(scheduleId);
			buffer.append(", Name = ").append(scheduleName);
			// time is the base-class time object, rendered by the inherited toString(time) helper.
			buffer.append(", Start = [").append(toString(time)).append("]");
			buffer.append(", Backup Type = ").append(backupType);
			buffer.append(", Space Free Up Enabled = ").append(spaceFreeUpEnabled);
			buffer.append(", Date = ").append(scheduleDate);

			return buffer.toString();
		}

	public final CustomSchedule newCopy()
		{
			// Starts from a default instance, then overwrites its fields with this object's
			// values.
			return copyFrom(new CustomSchedule());
		}

	public final CustomSchedule copyFrom(AbstractSchedule src)
		{
			if (src == null)
				{
					// With no target, a fresh copy of this schedule is built instead.
					return newCopy();
				}
	
			if (!(src instanceof CustomSchedule))
				{
					throw new RuntimeException("Incompatible type for cloning, DailySchedule object is required.");
				}
	
			// clone the rest
			super.copyTo(src);
	
			// clone the remaining attributes
			CustomSchedule dest = (CustomSchedule)src;
			dest.scheduleDate = this.scheduleDate;
	
			return (CustomSchedule)dest;
		}

	public final AbstractSchedule.StartStop getStartStop(TimeZone tz, long graceTime, boolean inGraceMinute)
		{
			// In grace-minute mode the cutoff moves back 60000 ms, so a start up to one minute in
			// the past is still returned.
			long dropDead = graceTime;
			if (inGraceMinute)
			{
				dropDead -= 60000; // subtract one minute;
			}
			
			String[] theDate = StringUtil.split(this.scheduleDate, "-");
			if (theDate.length != 3)
				{
					return null;
				}
	
			int year = Integer.parseInt(theDate[0]);
			// Calendar months start at 0, so the stored month 3 becomes 2.
			int month = Integer.parseInt(theDate[1]) - 1;
			int date = Integer.parseInt(theDate[2]);
			int hour = getTime().getHour();
			int minute = getTime().getMinute();
			int duration = getTime().getDuration();
	
			// The result depends on the zone passed in; the same date and hour give different
			// instants in different zones.
			Calendar calc = Calendar.getInstance(tz);
			calc.set(year, month, date, hour, minute);
			calc.set(Calendar.SECOND, 0);
			calc.set(Calendar.MILLISECOND, 0);
			
			// Calendar normalises out-of-range fields. An hour of -1 becomes 23 on the previous
			// day, which is larger than -1, so null is returned.
			if (hour < calc.get(Calendar.HOUR_OF_DAY))
				{
					return null;
				}
	
			long start = calc.getTimeInMillis();
	
			long stop = -1;
			// A duration of -1 means open-ended, and stop stays -1.
			if (duration != -1)
				{
					// Duration is in hours; 3600L keeps the product in long. For example, 2 gives
					// 7,200,000 ms after start.
					stop = start + (duration * 3600L * 1000);
				}

			String calcDate = LogUtil.formatDate(calc);
			
			// A date already past gives null; it is not rolled forward as a repeating schedule
			// would be.
			if (start < dropDead)
				{
					return null;
				}

			return new StartStop(getScheduleId(), getScheduleName(), start, stop, calcDate, getBackupType(), isSpaceFreeUpEnabled());
		}

	public final AbstractSchedule copyTo(AbstractSchedule dest)
		{
			// Delegates to copyFrom, so the argument is the object that receives this schedule's
			// values.
			return copyFrom(dest);
		}

	public final AbstractSchedule newInstance()
		{
			return newCopy();
		}

	public Object clone()
		{
			return newCopy();
		}
	}
