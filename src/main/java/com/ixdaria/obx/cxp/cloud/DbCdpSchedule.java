/*
 * A schedule for continuous database protection that carries a backup interval on top of the base
 * schedule's hour, minute and duration. Constructors default to an ID from the current
 * millisecond, the name "DB_CDP-Schedule" and an interval of -1. getStartStop sets the calendar to
 * today's hour and minute in the given zone. If that time lies before the grace cutoff, it moves
 * the calendar one day forward, then reports start, optional stop and a formatted date. Equality
 * adds the interval to the base comparison, and copying writes this object's interval and base
 * values into a target of the same class.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.LogUtil;

import java.util.Calendar;
import java.util.TimeZone;

public class DbCdpSchedule extends AbstractSchedule
	{
		/**
		 * Passed to computeStartMillis in getStartStop and compared in equals; -1 unless a
		 * constructor sets it.
		 */
		private int backupInterval;

		public DbCdpSchedule()
		{
			this("");
		}

		public DbCdpSchedule(String backupType)
		{
			// An interval of -1 is used when none is given.
			this(backupType, -1);
		}
		
		public DbCdpSchedule(String backupType, int backupInterval)
		{
			this(Long.toString(System.currentTimeMillis()), "DB_CDP-Schedule", backupType, backupInterval, false);
		}

		public DbCdpSchedule(String scheduleId, String scheduleName, String backupType, int backupInterval, boolean spaceFreeUpEnabled)
		{
			// Only namespace and backup type go to the base constructor; the other fields are set
			// afterwards.
			super("com.ixdaria.obx.cxp.cloud.DbCdpSchedule", backupType);
			setScheduleId(scheduleId);
			setScheduleName(scheduleName);
			this.backupInterval = backupInterval;
			setSpaceFreeUpEnabled(spaceFreeUpEnabled);
		}

		public void validate() throws SettingException
			{
				String namespace = getKeyName();
				if (!namespace.equals("com.ixdaria.obx.cxp.cloud.DbCdpSchedule"))
					{
						throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.DbCdpSchedule");
					}		
			}

		public boolean equals(Object obj)
			{
				if (!super.equals(obj))
				{
					return false;
				}
	
				if (!(obj instanceof DbCdpSchedule))
					{
						return false;
					}
	
				DbCdpSchedule that = (DbCdpSchedule)obj;
				// Two schedules whose base fields match are equal only if their intervals are the
				// same.
				if (this.backupInterval == that.backupInterval)
					{
						return true;
					}
				else
					{
						return false;
					}
			}

		public String toString()
			{
				StringBuffer buffer = new StringBuffer();

				buffer.append("Database CDP Schedule: ");
				buffer.append("ID = ").append(scheduleId);
				buffer.append(", Name = ").append(scheduleName);
				buffer.append(", Start = [").append(toString(time)).append("]");
				buffer.append(", Backup Type = ").append(backupType);
				// The interval is the one field this text adds to the base schedule's.
				buffer.append(", Backup Interval = ").append(backupInterval);
				buffer.append(", Space Free Up Enabled = ").append(spaceFreeUpEnabled);

				return buffer.toString();
			}

		private DbCdpSchedule newCopy()
			{
				// A default instance receives this schedule's values and interval.
				return copyFrom(new DbCdpSchedule());
			}

		private DbCdpSchedule copyFrom(AbstractSchedule src)
			{
				if (src == null)
					{
						return newCopy();
					}
		
				if (!(src instanceof DbCdpSchedule))
					{
						// A target of another schedule class raises a RuntimeException.
						throw new RuntimeException("Incompatible type for cloning, DbCdpSchedule object is required.");
					}
		
				// clone the rest
				super.copyTo(src);
				
				// clone the remaining attributes
				DbCdpSchedule dest = (DbCdpSchedule)src;
				// Copied after the base values so the target ends up with the full state.
				dest.backupInterval = this.backupInterval;			
		
				return (DbCdpSchedule)src;
			}

		public final AbstractSchedule.StartStop getStartStop(TimeZone tz, long graceTime, boolean inGraceMinute)
			{
				Calendar calc = Calendar.getInstance(tz);
				// The base helper works on the calendar first; the hour, minute, second and
				// millisecond set below are applied after it.
				computeStartMillis(calc, this.backupInterval, inGraceMinute);
	int hour = getHour();
	int minute = getMinute();
	int duration = getDuration();

	calc.set(Calendar.HOUR_OF_DAY, hour);
	calc.set(Calendar.MINUTE, minute);
	// Zeroing seconds and milliseconds puts the start exactly on the minute.
	calc.set(Calendar.SECOND, 0);
	calc.set(Calendar.MILLISECOND, 0);

				long dropDead = graceTime;
				if (inGraceMinute)
					{
						// With the cutoff one minute earlier, a start within the last 60 seconds
						// is not pushed to the next day.
						dropDead -= 60000; // subtract one minute;
					}

				long start = calc.getTimeInMillis();
				if (start < dropDead)
					{
						// Moves at most one day forward; the hour is not checked again after the
						// move.
						calc.add(Calendar.DATE, 1);
						start = calc.getTimeInMillis();
					}

				long stop = -1;
				if (duration != -1)
					{
						// Duration is in hours; for example, 3 gives stop 10,800,000 ms after
						// start, while -1 means no stop.
						stop = start + (duration * 3600000L);
					}
	
				String calcDate = LogUtil.formatDate(calc);
				return new StartStop(getScheduleId(), getScheduleName(), start, stop, calcDate, getBackupType(), isSpaceFreeUpEnabled());
			}

		public final AbstractSchedule copyTo(AbstractSchedule dest)
			{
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
