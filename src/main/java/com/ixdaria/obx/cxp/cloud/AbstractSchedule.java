/*
 * Holds one backup schedule as a repeatable setting key: an id, name, backup type, space-free-up
 * flag and a Time made of hour, minute and duration in minutes. preWrite flattens these fields
 * into named values before the key is stored, and postRead rebuilds them afterwards, so both must
 * use the same value names. Subclasses supply newInstance and getStartStop. getStartIfDue,
 * getActiveStartStop and getNextStartStop call getStartStop with the current clock and then filter
 * the record it returns by a time window. computeStartMillis is a helper that snaps a calendar's
 * time of day to the next interval slot and writes that slot back into time.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public abstract class AbstractSchedule extends Key
{
	protected String scheduleId;
	protected String scheduleName;
	protected Time time;
	protected String backupType;
	protected boolean spaceFreeUpEnabled;

	protected AbstractSchedule(String keyName, String _scheduleId, String _scheduleName, int _hour, int _minute, int _duration, String _backupType, boolean _spaceFreeUpEnabled)
	{
		super(keyName);
		// Several keys with this name may coexist, one per schedule.
		setAllowMultiple(true);
		scheduleId = _scheduleId;
		scheduleName = _scheduleName;
		time = new Time(_hour, _minute, _duration);
		backupType = _backupType;
		spaceFreeUpEnabled = _spaceFreeUpEnabled;
	}

	protected AbstractSchedule(String keyName, String _backupType)
	{
		super(keyName);
		setAllowMultiple(true);
		// The default Time is 21:00 with duration -1; id and name stay null until they are set or
		// read.
		time = new Time();
		backupType = _backupType;
	}

	public final String getScheduleId()
	{
		return scheduleId;
	}

	public final void setScheduleId(String _scheduleId)
	{
		scheduleId = _scheduleId;
	}

	public final String getScheduleName()
	{
		return scheduleName;
	}

	public final void setScheduleName(String _scheduleName)
	{
		scheduleName = _scheduleName;
	}

	public final Time getTime()
	{
		return time;
	}

	public final void setTime(Time _time)
	{
		time = _time;
	}

	public final int getHour()
	{
		return time.getHour();
	}

	public final void setHour(int _hour)
	{
		time.setHour(_hour);
	}

	public final int getMinute()
	{
		return time.getMinute();
	}

	public final void setMinute(int _minute)
	{
		time.setMinute(_minute);
	}

	public final int getDuration()
	{
		return time.getDuration();
	}

	public final void setDuration(int _duration)
	{
		time.setDuration(_duration);
	}

	public final String getBackupType()
	{
		return backupType;
	}

	public final void setBackupType(String _backupType)
	{
		backupType = _backupType;
	}

	public final boolean isSpaceFreeUpEnabled()
	{
		return spaceFreeUpEnabled;
	}

	public final void setSpaceFreeUpEnabled(boolean _spaceFreeUpEnabled)
	{
		spaceFreeUpEnabled = _spaceFreeUpEnabled;
	}

	protected void preWrite()
	{
		// Values are cleared first so a key reused for writing holds only the seven values set
		// below.
		clearValues();
		updateValue("id", scheduleId);
		updateValue("name", scheduleName);
		updateValue("hour", time.getHour());
		updateValue("minute", time.getMinute());
		updateValue("duration", time.getDuration());
		updateValue("backup-type", backupType);
		updateValue("space-free-up-enabled", spaceFreeUpEnabled);
	}

	protected void postRead()
			throws SettingException.InvalidValueTypeExpt
	{
		scheduleId = getStringValue("id");
		scheduleName = getStringValue("name");
		// Hour, minute and duration go through the setters into time, so time must not be null
		// when reading.
		setHour(getIntegerValue("hour"));
		setMinute(getIntegerValue("minute"));
		setDuration(getIntegerValue("duration"));
		backupType = getStringValue("backup-type");
		// Only the space-free-up flag tolerates a value of the wrong type, falling back to false;
		// the other fields let InvalidValueTypeExpt propagate to the caller.
		try
		{
			spaceFreeUpEnabled = getBooleanValue("space-free-up-enabled");
		}
		catch (SettingException.InvalidValueTypeExpt e)
		{
			spaceFreeUpEnabled = false;
		}
	}

	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof AbstractSchedule))
		{
			return false;
		}
		AbstractSchedule inst = (AbstractSchedule)obj;
		if (!StringUtil.isEqual(scheduleId, inst.scheduleId))
		{
			return false;
		}
		if (!StringUtil.isEqual(scheduleName, inst.scheduleName))
		{
			return false;
		}
		// Time.equals matches hour, minute and duration; this.time must be non-null here.
		if (!time.equals(inst.time))
		{
			return false;
		}
		if (!StringUtil.isEqual(backupType, inst.backupType))
		{
			return false;
		}
		if (spaceFreeUpEnabled != inst.spaceFreeUpEnabled)
		{
			return false;
		}
		return true;
	}

	/**
	 * Sub-class should override this method to provide instance creation.
	 */
	public abstract AbstractSchedule newInstance();

	/**
	 * Copy to the specific schedule and return the copy.
	 */
	public AbstractSchedule copyTo(AbstractSchedule inst)
	{
		// With a null target the result comes from newInstance(), and none of this schedule's
		// fields are copied onto it here.
		if (inst == null)
		{
			return newInstance();
		}
		else
		{
			inst.setAllowMultiple(isAllowMultiple());
			inst.scheduleId = scheduleId;
			inst.scheduleName = scheduleName;
			// The Time is copied into the target's existing Time object when it has one, otherwise
			// into a new one.
			inst.time = (time != null) ? time.copyTo(inst.time) : null;
			inst.backupType = backupType;
			inst.spaceFreeUpEnabled = spaceFreeUpEnabled;

			return inst;
		}
	}

	/**
	 * Returns a StartStop record based on schedule and given time.
	 *
	 * @param currMillis    The timestamp of current time.
	 * @return The StartStop record or null.
	 */
	public abstract StartStop getStartStop(TimeZone timezone, long currMillis, boolean includeBefore);

	/**
	 * Moves the calendar's time of day to the next slot of the given interval,
	 * stores it as the schedule time and returns it in millis of the day.
	 */
	protected final long computeStartMillis(Calendar calendar, int duration, boolean _includeCurrTime)
	{
		// Calendar gives HOUR_OF_DAY as 0 to 23 and MINUTE as 0 to 59, so the two checks below
		// only act on values of 24 or 60.
		int baseHour = calendar.get(Calendar.HOUR_OF_DAY);
		int baseMinute = calendar.get(Calendar.MINUTE);

		if (baseHour == 24)
		{
			baseHour = 0;
		}
		if (baseMinute == 60)
		{
			baseMinute = 0;
		}

		int _hour = 0;
		int _minute = 0;

		if (duration < 60)
		{ // By minutes
			_hour = baseHour;
			ArrayList<Integer> minuteList = new ArrayList<Integer>();
			// Builds slot minutes from 0 in steps of duration, stopping before 60: a duration of
			// 15 gives 0, 15, 30, 45 and 25 gives 0, 25, 50.
			for (int i = 0; i < 60; i += duration)
			{
				minuteList.add(new Integer(i));
				if (i + duration > 59)
				{ // We no need to exceed 60.
					break;
				}
			}
			// Picks the first slot at or after the current minute, or strictly after it when the
			// current time is excluded. Example: duration 15 with a base of 10:20, exclusive,
			// picks slot 30, giving 10:30.
			for (Integer tmp: minuteList)
			{
				boolean bFound = false;
				if (_includeCurrTime)
				{
					bFound = (baseMinute <= tmp.intValue()) ? true : false;
				}
				else
				{
					bFound = (baseMinute < tmp.intValue()) ? true : false;
				}
				if (bFound)
				{
					_minute = tmp.intValue();
					break;
				}
			}

			// When no later slot is found, _minute stays 0 and an exclusive search moves to the
			// next hour: a base of 10:50 with duration 15 becomes 11:00. An exclusive search can
			// never match slot 0, since 0 is never greater than baseMinute.
			if (_minute == 0 && !_includeCurrTime)
			{
				_hour++;
			}
		}
		else
		{ // By hours
			// A duration of 60 or more picks the first listed hour at or after the current hour
			// (strictly after when exclusive). The minute stays 0, and when no listed hour
			// qualifies the hour stays 0.
			ArrayList<Integer> hourList = listHours(duration);
			for (Integer tmp: hourList)
			{
				boolean bFound = false;
				if (_includeCurrTime)
				{
					bFound = (baseHour <= tmp.intValue()) ? true : false;
				}
				else
				{
					bFound = (baseHour < tmp.intValue()) ? true : false;
				}
				if (bFound)
				{
					_hour = tmp.intValue();
					break;
				}
			}
		}

		// Millis since midnight of the chosen slot: 10:30 gives (600 + 30) * 60,000 = 37,800,000.
		long _timestamp = (60L * _hour + _minute) * 60L * 1000L;

		// As a side effect, the chosen slot becomes the schedule's stored hour and minute; the
		// duration in time is left unchanged.
		time.setHour(_hour);
		time.setMinute(_minute);

		return _timestamp;
	}

	/**
	 * Lists hours from 0 in steps of duration / 60, up to 23: 360 minutes gives 0, 6, 12, 18, and
	 * 90 minutes steps by 1, giving every hour from 0 to 23.
	 */
	private static ArrayList<Integer> listHours(int duration)
	{
		ArrayList<Integer> hourList = new ArrayList<Integer>();
		int totalHour = duration / 60;
		int hour = 0;
		while (true)
		{
			hourList.add(new Integer(hour));
			hour += totalHour;
			if (hour > 23)
			{
				break;
			}
		}
		return hourList;
	}

	/**
	 * Return null if not due.
	 */
	public final StartStop getStartIfDue(TimeZone tz)
	{
		// The clock is read once so that getStartStop and the window check see the same instant.
		long currMillis = System.currentTimeMillis();
		StartStop ss = getStartStop(tz, currMillis, true);
		if (ss == null)
		{
			return null; // Not due
		}
		// Due means now lies strictly between one second before start and one minute after it, a
		// window about 61 seconds wide.
		if (ss.start - 1000 < currMillis && currMillis < ss.start + (1000 * 60))
		{
			return ss;
		}
		else
		{
			return null; // Not due
		}
	}

	/**
	 * Return null if not active.
	 */
	public final StartStop getActiveStartStop(TimeZone tz)
	{
		long currMillis = System.currentTimeMillis();
		StartStop ss = getStartStop(tz, currMillis, true);
		if (ss == null)
		{
			return null; // Not active
		}

		// When stop is -1, the default of StartStop.stop, the record counts as active only in the
		// same window as getStartIfDue. Otherwise it is active from one second before start,
		// inclusive, until stop, exclusive.
		if (ss.stop == -1)
		{
			if (ss.start - 1000 < currMillis && currMillis < ss.start + (1000 * 60))
			{
				return ss;
			}
		}
		else
		{
			if (ss.start - 1000 <= currMillis && currMillis < ss.stop)
			{
				return ss;
			}
		}
		return null; // Not active
	}

	public final StartStop getNextStartStop(TimeZone tz)
	{
		// includeBefore is false here, unlike the two window checks above, which pass true.
		return getStartStop(tz, System.currentTimeMillis(), false);
	}

	public Object clone()
	{
		// Returns a fresh instance from newInstance(); this object's fields are not copied here.
		return newInstance();
	}

	public static class Time
	{
		/**
		 * The month of the year, counted from 1, of month monthOfQuarter (1 to 3) in quarter
		 * quarter (1 to 4).
		 */
		public static int monthIndex(int quarter, int monthOfQuarter)
		{
			// Quarter 2 and month 3 give (2 - 1) * 3 + 3 = 6.
			return (quarter - 1) * 3 + monthOfQuarter;
		}

		private int hour;
		private int minute;
		private int duration;

		public Time()
		{
			this(21, 0, -1);
		}

		public Time(int _hour, int _minute, int _duration)
		{
			hour = _hour;
			minute = _minute;
			duration = _duration;
		}

		public final int getHour()
		{
			return hour;
		}

		public final void setHour(int _hour)
		{
			hour = _hour;
		}

		public final int getMinute()
		{
			return minute;
		}

		public final void setMinute(int _minute)
		{
			minute = _minute;
		}

		public final int getDuration()
		{
			return duration;
		}

		public final void setDuration(int _duration)
		{
			duration = _duration;
		}

		public boolean equals(Object obj)
		{
			if (obj == null || !(obj instanceof Time))
			{
				return false;
			}
			Time inst = (Time)obj;
			if (hour != inst.hour)
			{
				return false;
			}
			if (minute != inst.minute)
			{
				return false;
			}
			if (duration != inst.duration)
			{
				return false;
			}
			return true;
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Time: Hour = ").append(hour)
					.append(", Minute = ").append(minute)
					.append(", Duration = ").append(duration);
			return sb.toString();
		}

		/**
		 * Returns a new Time carrying this one's hour, minute and duration.
		 */
		private Time createDefault()
		{
			return copyTo(new Time());
		}

		/**
		 * Copy itself to object passed and return it.
		 *
		 * @return The object that being passed in or a new object if it is null.
		 */
		public final Time copyTo(Time inst)
		{
			if (inst == null)
			{
				return createDefault();
			}
			else
			{
				inst.hour = hour;
				inst.minute = minute;
				inst.duration = duration;

				return inst;
			}
		}

		public Object clone()
		{
			return createDefault();
		}
	}

	public static class StartStop
	{
		/**
		 * Text fields start empty and start and stop start at -1, so a record built with a null
		 * backup type keeps the empty string.
		 */
		private String startStopId = "";
		private String scheduleName = "";

		public long start = -1;
		public long stop = -1;
		private String backupJob = "";
		public String backupType = "";
		private boolean spaceFreeUpEnabled;

		public StartStop(String _ssId, String _scheduleName, long _start, long _stop, String _backupJob, String _backupType, boolean _spaceFreeUpEnabled)
		{
			this(_ssId, _scheduleName, _start, _stop, _backupJob, _backupType, _spaceFreeUpEnabled, Long.MIN_VALUE);
		}

		public StartStop(String _ssId, String _scheduleName, long _start, long _stop, String _backupJob, String _backupType, boolean _spaceFreeUpEnabled, long _ssFlag)
		{
			startStopId = _ssId;
			scheduleName = _scheduleName;
			start = _start;
			stop = _stop;
			backupJob = _backupJob;
			if (_backupType != null)
			{
				backupType = _backupType;
			}
			spaceFreeUpEnabled = _spaceFreeUpEnabled;
		}

		public String toString()
		{
			StringBuffer sb = new StringBuffer();
			sb.append("Start Stop: ID = ").append(startStopId)
					.append(", Name = ").append(scheduleName)
					.append(", Start = ").append(start)
					.append(", Stop = ").append(stop)
					.append(", Backup Job = ").append(backupJob)
					.append(", Backup Type = ").append(backupType)
					.append(", Space Free Up Enabled = ").append(spaceFreeUpEnabled);
			return sb.toString();
		}

		/**
		 * Two records are equal when they refer to the same backup job.
		 */
		public boolean equals(Object obj)
		{
			if (obj == null || !(obj instanceof StartStop))
			{
				return false;
			}
			StartStop inst = (StartStop)obj;
			// Only backupJob is compared; id, name, times, type and flag are ignored. backupJob on
			// this side must be non-null.
			return backupJob.equals(inst.backupJob);
		}
	}
}
