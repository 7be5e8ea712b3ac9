/*
 * Models a backup schedule that starts at a fixed hour and minute on any chosen weekdays, with a
 * duration in hours and other settings inherited from AbstractSchedule. Constructors chain down to
 * the int-based one, parsing string hour, minute and duration on the way. preWrite and postRead
 * extend the superclass by storing one boolean per weekday under the keys sun to sat. getStartStop
 * turns the flags into the next concrete start and end time. copyTo, newInstance, newDefault and
 * clone all end up in copyInto.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.LogUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class WeeklySchedule extends AbstractSchedule
{
	protected final static String NAMESPACE = "com.ixdaria.obx.cxp.cloud.WeeklySchedule";

	// One flag per day of the week, index 0 is Sunday
	private boolean[] days;

	public WeeklySchedule()
	{
		// Defaults: id from the current millis, every day on, 08:00, duration -1 (no end time in
		// getStartStop), empty backup type, space free-up off.
		this(Long.toString(System.currentTimeMillis()), "WEEKLY-SCHEDULE", true, true, true, true, true, true, true, "8", "0", "-1", "", false);
	}

	public WeeklySchedule(String name, boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, String hour, String minute, String duration, String backupType, boolean spaceFreeUpEnabled)
	{
		// The id is generated from System.currentTimeMillis() as a decimal string.
		this(Long.toString(System.currentTimeMillis()), name, sunday, monday, tuesday, wednesday, thursday, friday, saturday, hour, minute, duration, backupType, spaceFreeUpEnabled);
	}

	public WeeklySchedule(String id, String name, boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, String hour, String minute, String duration, boolean spaceFreeUpEnabled)
	{
		this(id, name, sunday, monday, tuesday, wednesday, thursday, friday, saturday, hour, minute, duration, "", spaceFreeUpEnabled);
	}

	public WeeklySchedule(String id, String name, boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, String hour, String minute, String duration, String backupType, boolean spaceFreeUpEnabled)
	{
		// Integer.parseInt throws NumberFormatException for null or non-numeric text, so "8" works
		// but "08:00" does not.
		this(id, name, sunday, monday, tuesday, wednesday, thursday, friday, saturday, Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(duration), backupType, spaceFreeUpEnabled);
	}

	public WeeklySchedule(String id, String name, boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, int hour, int minute, int duration, String backupType, boolean spaceFreeUpEnabled)
	{
		super(NAMESPACE, backupType);
		// Allocated before any day is set; nothing else reassigns it, so its length stays 7.
		days = new boolean[7];
		setScheduleId(id);
		setScheduleName(name);
		setHour(hour);
		setMinute(minute);
		setDuration(duration);
		days[0] = sunday;
		days[1] = monday;
		days[2] = tuesday;
		days[3] = wednesday;
		days[4] = thursday;
		days[5] = friday;
		days[6] = saturday;
		setSpaceFreeUpEnabled(spaceFreeUpEnabled);
	}

	public final void setDay(int i, boolean flag)
	{
		// Unchecked index: a value outside 0..6 throws ArrayIndexOutOfBoundsException.
		days[i] = flag;
	}

	/**
	 * Returns the flag for day i (0 is Sunday); indexes past 6 give false, but negative ones
	 * throw.
	 */
	public final boolean isDaySelected(int i)
	{
		return i < days.length ? days[i] : false;
	}

	protected void preWrite()
	{
		// Superclass values are written first, then the day flags under sun to sat, the same keys
		// postRead reads.
		super.preWrite();
		updateValue("sun", isDaySelected(0));
		updateValue("mon", isDaySelected(1));
		updateValue("tue", isDaySelected(2));
		updateValue("wed", isDaySelected(3));
		updateValue("thu", isDaySelected(4));
		updateValue("fri", isDaySelected(5));
		updateValue("sat", isDaySelected(6));
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// A non-boolean stored value raises InvalidValueTypeExpt partway through, leaving the days
		// already read replaced.
		super.postRead();
		days[0] = getBooleanValue("sun");
		days[1] = getBooleanValue("mon");
		days[2] = getBooleanValue("tue");
		days[3] = getBooleanValue("wed");
		days[4] = getBooleanValue("thu");
		days[5] = getBooleanValue("fri");
		days[6] = getBooleanValue("sat");
	}

	public void validate() throws SettingException
	{
		// Only the key name is validated; hour, minute and day flags are not checked here.
		String s = getKeyName();
		if (!s.equals(NAMESPACE))
		{
			throw new SettingException("Namespace must be " + NAMESPACE);
		}
	}

	public boolean equals(Object obj)
	{
		// Superclass fields decide first, then all seven flags must match by index.
		if (!super.equals(obj))
		{
			return false;
		}

		if (!(obj instanceof WeeklySchedule))
		{
			return false;
		}

		WeeklySchedule s = (WeeklySchedule) obj;
		if (days[0] != s.days[0])
		{
			return false;
		}
		if (days[1] != s.days[1])
		{
			return false;
		}
		if (days[2] != s.days[2])
		{
			return false;
		}
		if (days[3] != s.days[3])
		{
			return false;
		}
		if (days[4] != s.days[4])
		{
			return false;
		}
		if (days[5] != s.days[5])
		{
			return false;
		}
		if (days[6] != s.days[6])
		{
			return false;
		}
		return true;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Weekly Schedule: ");
		sb.append("ID = ").append(scheduleId).append(", ");
		sb.append("Name = ").append(scheduleName).append(", ");
		sb.append("Start = [").append(toString(time)).append("], ");
		sb.append("Backup Type = ").append(backupType).append(", ");
		sb.append("Space Free Up Enabled = ").append(spaceFreeUpEnabled).append(", ");
		sb.append("Sunday = ").append(days[0]).append(", ");
		sb.append("Monday = ").append(days[1]).append(", ");
		sb.append("Tuesday = ").append(days[2]).append(", ");
		sb.append("Wednesday = ").append(days[3]).append(", ");
		sb.append("Thursday = ").append(days[4]).append(", ");
		sb.append("Friday = ").append(days[5]).append(", ");
		sb.append("Saturday = ").append(days[6]);
		return sb.toString();
	}

	public final WeeklySchedule newDefault()
	{
		// Returns a copy of this schedule: a new default instance is overwritten by copyInto with
		// this object's fields.
		return copyInto(new WeeklySchedule());
	}

	public final WeeklySchedule copyInto(AbstractSchedule o)
	{
		if (o == null)
		{
			// A null target yields a new copy of this schedule instead.
			return newDefault();
		}

		if (!(o instanceof WeeklySchedule))
		{
			throw new RuntimeException("Incompatible type for cloning, WeeklySchedule object is required.");
		}

		// Calls the superclass version directly, because this class's copyTo is overridden to call
		// copyInto and would recurse.
		super.copyTo(o);
		WeeklySchedule s = (WeeklySchedule) o;
		s.days[0] = days[0];
		s.days[1] = days[1];
		s.days[2] = days[2];
		s.days[3] = days[3];
		s.days[4] = days[4];
		s.days[5] = days[5];
		s.days[6] = days[6];
		return s;
	}

	public final AbstractSchedule.StartStop getStartStop(TimeZone tz, long now, boolean minus1sec)
	{
		// With now moved back by 60,000 ms, a start that fell within the last minute no longer
		// counts as past, so it can be returned again.
		if (minus1sec)
		{
			now -= 60 * 1000; // skip 1 minute
		}

		// The calendar starts from the current system time in tz; only the time of day is
		// overwritten below, so the week searched is the clock's current week.
		Calendar date = Calendar.getInstance(tz);
		Calendar temp;
		long time;
		// 604,800,000 ms is exactly seven days after now; only candidates earlier than this bound
		// are kept.
		long min = (now + 604800000L); // one week later
		Calendar nextTime = null;
		int hour = getHour();
		int minute = getMinute();
		int duration = getDuration();
		date.set(Calendar.HOUR_OF_DAY, hour);
		date.set(Calendar.MINUTE, minute);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);

		// Each selected index i becomes Calendar day i + 1, matching SUNDAY = 1 through SATURDAY =
		// 7. Example with hour 8: now is Wednesday 10:00 and Monday and Thursday are selected.
		// Monday 08:00 is past and moves a week on, while Thursday 08:00 is the next day, so
		// Thursday wins as the earliest.
		for (int i = 0; i < days.length; i++)
		{
			temp = (Calendar) date.clone();
			if (days[i])
			{
				temp.set(Calendar.DAY_OF_WEEK, i + 1);
				if (hour < temp.get(Calendar.HOUR_OF_DAY))
				{ // if the out of hours, will seek next week
					temp.add(Calendar.DAY_OF_MONTH, 7);
					date.set(Calendar.HOUR_OF_DAY, hour);
				}
				time = temp.getTimeInMillis();
				if (time < now)
				{ // if the date time is past, will seek next week
					temp.add(Calendar.DAY_OF_MONTH, 7);
					time = temp.getTimeInMillis();
				}
				if (time < min)
				{
					// Strict less-than keeps the earliest candidate seen, and a clone keeps it
					// from changing when temp is reused.
					min = time; // closest time
					nextTime = (Calendar) temp.clone();
				}
			}
		} // end of find earliest date.

		long begin = nextTime.getTimeInMillis();

		// since begin already located to right place.
		// now we only need to add the hour.
		long end = (duration == -1 ? -1L : begin + 3600000L * duration);
		String desc = LogUtil.formatCalendar(nextTime);

		return new AbstractSchedule.StartStop(getScheduleId(), getScheduleName(), begin, end, desc, getBackupType(), isSpaceFreeUpEnabled());
	}

	public final AbstractSchedule copyTo(AbstractSchedule o)
	{
		return copyInto(o);
	}

	public final AbstractSchedule newInstance()
	{
		// Returns a copy of this schedule, not a blank one.
		return newDefault();
	}

	public Object clone()
	{
		return newDefault();
	}
}
