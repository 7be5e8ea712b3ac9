/*
 * A schedule that repeats every day at a fixed hour and minute kept by the base class, with an
 * optional duration in hours. Every constructor funnels into one that passes the namespace and
 * backup type up, then sets the base fields through setters. getStartStop places today's run in
 * the given zone and pushes it to the next day when it falls before the grace cutoff, so it always
 * returns a start/stop pair. The class adds no fields, so equality and copying defer to the base
 * class apart from the type check.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.LogUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class DailySchedule extends AbstractSchedule
	{
		public DailySchedule()
		{
			// Defaults: ID from the current millisecond, hour 21, minute 0, duration 11 hours,
			// empty backup type, free-up off.
			this(Long.toString(System.currentTimeMillis()), "Daily-Schedule", 21, 0, 11, "", false);
		}

		public DailySchedule(String scheduleName, String hour, String minute, String duration, boolean spaceFreeUpEnabled)
		{
			this(scheduleName, hour, minute, duration, "", spaceFreeUpEnabled);
		}

		public DailySchedule(String scheduleName, String hour, String minute, String duration, String backupType, boolean spaceFreeUpEnabled)
		{
			this(Long.toString(System.currentTimeMillis()), scheduleName, hour, minute, duration, backupType, spaceFreeUpEnabled);
		}

		public DailySchedule(String scheduleId, String scheduleName, String hour, String minute, String duration, String backupType, boolean spaceFreeUpEnabled)
		{
			// Integer.parseInt throws NumberFormatException on blank or non-numeric text.
			this(scheduleId, scheduleName, Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(duration), backupType, spaceFreeUpEnabled);
		}

		public DailySchedule(String scheduleId, String scheduleName, int hour, int minute, int duration, boolean spaceFreeUpEnabled)
		{
			this(scheduleId, scheduleName, hour, minute, duration, "", spaceFreeUpEnabled);
		}

		public DailySchedule(String scheduleId, String scheduleName, int hour, int minute, int duration, String backupType, boolean spaceFreeUpEnabled)
		{
			// Only namespace and backup type go to the base constructor; the rest goes through
			// setters on the constructed object.
			super("com.ixdaria.obx.cxp.cloud.DailySchedule", backupType);
			setScheduleId(scheduleId);
			setScheduleName(scheduleName);
			getTime().setHour(hour);
			getTime().setMinute(minute);
			getTime().setDuration(duration);
			setSpaceFreeUpEnabled(spaceFreeUpEnabled);
		}

		public void validate() throws SettingException
			{
				String namespace = getKeyName();
				// The namespace must match the one this class's constructor supplies.
				if (!namespace.equals("com.ixdaria.obx.cxp.cloud.DailySchedule"))
					{
						throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.DailySchedule");
					}		
			}

		public boolean equals(Object obj)
			{
				if (!super.equals(obj))
					{
						return false;
					}
				
				if (!(obj instanceof DailySchedule))
					{
						return false;
					}
		
				// Having no fields of its own, equality is the base comparison plus the type
				// check.
				return true;
			}

		public String toString()
			{
				StringBuffer buffer = new StringBuffer();

				buffer.append("Daily Schedule: ");
				buffer.append("ID = ").append(scheduleId);
				buffer.append(", Name = ").append(scheduleName);
				buffer.append(", Start = [").append(toString(time)).append("]");
				buffer.append(", Backup Type = ").append(backupType);
				buffer.append(", Space Free Up Enabled = ").append(spaceFreeUpEnabled);

				return buffer.toString();
			}

		public final DailySchedule newCopy()
			{
				return copyFrom(new DailySchedule());
			}

		public final DailySchedule copyFrom(AbstractSchedule src)
			{
				if (src == null)
					{
						// A null target yields a new default instance filled with this schedule's
						// values.
						return newCopy();
					}
		
				if (!(src instanceof DailySchedule))
					{
						throw new RuntimeException("Incompatible type for cloning, DailySchedule object is required.");
					}
		
				// clone the rest
				super.copyTo(src);

				DailySchedule dest = (DailySchedule)src;
				return (DailySchedule)dest;
			}

		public final AbstractSchedule.StartStop getStartStop(TimeZone tz, long graceTime, boolean inGraceMinute)
			{
				// The calendar starts at the current moment in tz, so only the time of day is
				// replaced below.
				Calendar calc = Calendar.getInstance(tz);
				int hour = getHour();
				int minute = getMinute();
				int duration = getDuration();
	
				calc.set(Calendar.HOUR_OF_DAY, hour);
				calc.set(Calendar.MINUTE, minute);
				calc.set(Calendar.SECOND, 0);
				calc.set(Calendar.MILLISECOND, 0);

				// If setting the hour normalised to a smaller hour of day, the calendar moves one
				// day on and sets the hour again.
				if (hour < calc.get(Calendar.HOUR_OF_DAY))
					{
						calc.add(Calendar.DATE, 1);
						calc.set(Calendar.HOUR_OF_DAY, hour);
					}

				long dropDead = graceTime;
				if (inGraceMinute)
					{
						// Lowering the cutoff by one minute keeps a start from the last 60 seconds
						// as the current run instead of pushing it to tomorrow.
						dropDead -= 60000; // subtract one minute;
					}

				long start = calc.getTimeInMillis();
				// Example: schedule 21:00, cutoff 21:30. Start is before the cutoff, so it moves
				// to 21:00 the next day.
				if (start < dropDead)
					{
						calc.add(Calendar.DATE, 1);
						start = calc.getTimeInMillis();
					}
	
				long stop = -1;
				if (duration != -1)
					{
						// Duration 11 gives stop 39,600,000 ms after start; -1 leaves stop at -1.
						stop = start + (duration * 3600000L);
					}
	
				// Formatted after any day shift, so the date text matches the returned start.
				String calcDate = LogUtil.formatDate(calc);
				return new StartStop(getScheduleId(), getScheduleName(), start, stop, calcDate, getBackupType(), isSpaceFreeUpEnabled());
			}

		public final AbstractSchedule copyTo(AbstractSchedule dest)
			{
				// The argument receives this schedule's values through copyFrom.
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
