package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Monthly schedule that runs either on a fixed day of the month or on an occurrence/criteria pair
 * such as "First" "Friday".
 */
public class MonthlySchedule extends AbstractSchedule
{
	private static final String[] strDayOfWk = {"Day", "Weekday", "Weekend", "Sunday", "Monday",
														 "Tuesday", "Wednesday", "Thursday", "Friday",
														 "Saturday"};

	private static final String[] strWeekOfMonth = {"First", "Second", "Third", "Fourth", "Last"};

	private String occurrence;
	private String criteria;
	private int    scheduleDate;

	public MonthlySchedule()
	{
		// Defaults to day 1 at 08:00 with no duration limit; a positive date means occurrence and
		// criteria are not used by getStartStop.
		this("Monthly-Schedule", "1", "First", "Friday", "8", "0", "-1", false);
	}

	public MonthlySchedule(String name,
			 				       String date,
			 				       String occurrence,
			 				       String criteria,
			 				       String hour,
			 				       String minute,
			 				       String duration,
			 				       boolean isSpaceFreeUpEnabled)
	{
		this(name, date, occurrence, criteria, hour, minute, duration, "", isSpaceFreeUpEnabled);
	}

	public MonthlySchedule(String name,
          					       String date,
          					       String occurrence,
          					       String criteria,
          					       String hour,
          					       String minute,
          					       String duration,
          					       String backupType,
					                 boolean isSpaceFreeUpEnabled)
	{
		// The creation time in milliseconds becomes the id, so two schedules built in the same
		// millisecond share an id.
		this(""+System.currentTimeMillis(), name, date, occurrence, criteria, hour, minute, duration, backupType, isSpaceFreeUpEnabled);
	}

	public MonthlySchedule(String id,
						   String name,
						   String date,
						   String occurrence,
						   String criteria,
						   String hour,
						   String minute,
						   String duration,
						   String backupType,
						   boolean isSpaceFreeUpEnabled)
	{
		// Each numeric string goes through Integer.parseInt, so a null or non-numeric value throws
		// NumberFormatException before any field is set.
		this(id, name, occurrence, criteria, Integer.parseInt(date), Integer.parseInt(hour), Integer.parseInt(minute), Integer.parseInt(duration), backupType, isSpaceFreeUpEnabled);
	}

	public MonthlySchedule(String id,
						   String name,
						   String occurrence,
						   String criteria,
						   int    date,
						   int    hour,
						   int    minute,
					       int    duration,
					       String backupType,
					       boolean isSpaceFreeUpEnabled)
	{
		super(MONTHLY_SCHEDULE, id, name, hour, minute, duration, backupType, isSpaceFreeUpEnabled);
		this.occurrence   = occurrence;
		this.criteria     = criteria;
		this.scheduleDate = date;
	}

	public final String getOccurrence()
	{
		return occurrence;
	}

	public final void setOccurrence(String v)
	{
		occurrence = v;
	}

	public final String getCriteria()
	{
		return criteria;
	}

	public final void setCriteria(String v)
	{
		criteria = v;
	}

	public final int getScheduleDate()
	{
		return scheduleDate;
	}

	public final void setScheduleDate(int v)
	{
		scheduleDate = v;
	}

	/**
	 * PreWrite method is invoked to allow setting/data to be written to the config file.
	 */
	protected void preWrite()
	{
		super.preWrite();

		// Keys written here must match the keys read back in postRead.
		updateValue("occurrence", occurrence);
		updateValue("criteria",   criteria);
		updateValue("schedule-date", scheduleDate);
	}

	/**
	 * This method is invoked to read settings from the config-file
	 */
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		super.postRead();

	    occurrence   = getStringValue("occurrence");
  	    criteria     = getStringValue("criteria");
  	    scheduleDate = getIntegerValue("schedule-date");
	}

	/**
	 * Run setting validation rules.
	 */
	public void validate() throws SettingException
	{
		String namespace = getKeyName();
		// Only a setting stored under this class's full name is accepted.
		if (!namespace.equals(MONTHLY_SCHEDULE))
			throw new SettingException("Namespace must be " + MONTHLY_SCHEDULE);
	}

    /**
     * This method is used to check if its contents are the same as obj
     */
	public boolean equals(Object obj)
    {
		if(!super.equals(obj))
			return false;
		if(!(obj instanceof MonthlySchedule))
			return false;

		MonthlySchedule other = (MonthlySchedule)obj;
		if(!StringUtil.isEqual(occurrence, other.occurrence))
			return false;
		if(!StringUtil.isEqual(criteria, other.criteria))
			return false;
		if(scheduleDate != other.scheduleDate)
			return false;
		return true;
    }

    public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Monthly Schedule: ID = ").append(scheduleId);
		sb.append(", Name = ").append(scheduleName);
		sb.append(", Start = [").append(toString(time)).append("]");
		sb.append(", Backup Type = ").append(backupType);
		sb.append(", Space Free Up Enabled = ").append(spaceFreeUpEnabled);
		sb.append(", Occurrence = ").append(occurrence);
		sb.append(", Criteria = ").append(criteria);
		sb.append(", Date = ").append(scheduleDate);

		return sb.toString();
	}

	/**
     * Creates and returns a copy of this object.
     * @return a copy of this instance of MonthlySchedule
     */
	public final MonthlySchedule duplicate()
	{
		// Starts from the default schedule and overwrites every field, so no default value leaks
		// into the copy.
		MonthlySchedule newMonthly = new MonthlySchedule();
		return copyInto(newMonthly);
	}

	/**
	 * Wrapper method to call duplicate() in order to satisfy the AbstractSchedule abstract method signature requirement.
	 * @return [AbstractSchedule] a copy of this instance
	 */
	public final AbstractSchedule newInstance()
	{
		return duplicate();
	}

	/**
	 * Method helper for copy constructor.
	 * Stores this object's fields in a target object.
	 * Requires that the target object is of the same type as this object.
	 * A null object will be interpreted as a request for
	 * creating a new instance inside the method.
	 * @param obj -- the target instance
	 * @return [MonthlySchedule] the instance that was copied into
	 */
    public final MonthlySchedule copyInto(AbstractSchedule obj)
    {
		// A null target makes a fresh copy instead of failing.
		if(obj == null) return duplicate();
		if(!(obj instanceof MonthlySchedule))
			throw new RuntimeException("Incompatible type for cloning, " +
			                           "MonthlySchedule object is required.");
		// Base fields are copied first, then the monthly fields on top.
		super.copyTo(obj);
		MonthlySchedule newM = (MonthlySchedule)obj;
		newM.occurrence = occurrence;
		newM.criteria = criteria;
		newM.scheduleDate = scheduleDate;

		return newM;
    }

	public final AbstractSchedule copyTo(AbstractSchedule obj)
	{
		return copyInto(obj);
	}

    public Object clone()
    {
		return duplicate();
    }

	/**
	 * Adds at least one month, then keeps adding until the month has enough days for the requested
	 * day, e.g. day 31 from January goes to March (February too short).
	 */
	private Calendar advanceMonthUntilDay(Calendar cal, int day)
	{
		int yearLocal;
		int monthLocal;
		int maxDay;

		do
		{
			cal.add(Calendar.MONTH, 1);
			monthLocal = cal.get(Calendar.MONTH) + 1;
			yearLocal = cal.get(Calendar.YEAR);

			// Days in the month for a 1-based month and the year.
			maxDay = LogUtil.getDaysInMonth(monthLocal, yearLocal);

		} while (day > maxDay);

		return cal;
	}

	/**
	 * Computes the next start and stop times of this schedule.
	 */
	public final StartStop getStartStop(TimeZone timeZone,
								        long lastTime,
								        boolean bLastTime)
	{
		//set the start range according to request
		long start = lastTime;
		// Stepping back one minute lets a run starting this very minute still count as the current
		// start.
		if(bLastTime) start = start - 60000;// minus 1 minute, if required to compute current start

		int hour = getHour();
		int minute = getMinute();
		int duration = getDuration();

		int month, year;
		long millis;

		// The calendar starts at the present moment, not at lastTime; lastTime only bounds the
		// result below.
		Calendar cal = Calendar.getInstance(timeZone);

		//get the current time, value 0 - 11, for month and get the year too.
		month = cal.get(Calendar.MONTH);
		year = cal.get(Calendar.YEAR);

		//if the date of the month is specified
		if(scheduleDate > 0)
		{
			// A date past the month's end rolls into the next month under lenient Calendar
			// handling.
			cal.set(Calendar.DATE, scheduleDate);
		}
		else
		{
			//get the table with all the days for that month and year.
			MonthTable mt = new MonthTable(month, year, timeZone);
			millis = mt.findDayTime(criteria, occurrence);
			// No matching day this month means no schedule is returned.
			if(millis == -1)
				return null;
			else
				cal.setTimeInMillis(millis);
		}

		//set the time part
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		// move to a later month if the calendar's hour ended up after the scheduled hour
		if(hour < cal.get(Calendar.HOUR_OF_DAY))
		{
			// This passes scheduleDate even on the criteria path, where it is zero or less.
			cal = advanceMonthUntilDay(cal, scheduleDate);
			cal.set(Calendar.HOUR_OF_DAY, hour);
		}

		//if time is before the start range, set it to next month
		if((millis = cal.getTimeInMillis()) < start)
		{
			// A start earlier than the range moves to the next month that has scheduleDate days,
			// keeping the time of day already set.
			cal = advanceMonthUntilDay(cal, scheduleDate);
			millis = cal.getTimeInMillis();
		}

		// Duration is in hours; -1 means no stop time, e.g. 2 hours adds 7,200,000 ms.
		long stop = (duration == -1) ? -1:(millis + (1000L * 60L * 60L * duration));

		String dateStr = LogUtil.formatDate(cal);
		return new StartStop(getScheduleId(),getScheduleName(),millis, stop, dateStr, getBackupType(), isSpaceFreeUpEnabled());
	}

	private static final String MONTHLY_SCHEDULE = "com.ixdaria.obx.cxp.cloud.MonthlySchedule";

}
