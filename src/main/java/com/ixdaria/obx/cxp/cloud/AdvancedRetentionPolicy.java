package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule.Time;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Defines the advanced retention policy settings.
 */
public class AdvancedRetentionPolicy extends Key
{
	/**
	 * ID of different retention policy
	 */
	private String policyId;

	/**
	 * Display Name of different retention policy
	 */
	private String policyName;

	/**
	 * Type of different retention policy
	 */
	private String policyType;

	/**
	 * Numbers to keep
	 */
	private int numbersToKeep;

	/**
	 * Date Type of different retention policy
	 */
	private String dateType;

	/**
	 * Flags that indicates whether the entry should be included on Sunday.
	 */
	private boolean sunday;

	/**
	 * Flags that indicates whether the entry should be included on Monday.
	 */
	private boolean monday;

	/**
	 * Flags that indicates whether the entry should be included on Tuesday.
	 */
	private boolean tuesday;

	/**
	 * Flags that indicates whether the entry should be included on Wednesday.
	 */
	private boolean wednesday;

	/**
	 * Flags that indicates whether the entry should be included on Thursday.
	 */
	private boolean thursday;

	/**
	 * Flags that indicates whether the entry should be included on Friday.
	 */
	private boolean friday;

	/**
	 * Flags that indicates whether the entry should be included on Saturday.
	 */
	private boolean saturday;

	/**
	 * Value that specify day of month
	 */
	private int day;

	/**
	 * Value that specify week of year
	 */
	private int week;

	/**
	 * Value that specify month of year
	 */
	private int month;

	/**
	 * Value that specify year
	 */
	private int year;

	/**
	 * Constructor for AdvancedRetentionPolicy that creates default instance.
	 */
	public AdvancedRetentionPolicy()
	{
		// The id is the creation time in milliseconds, so two defaults made within the same
		// millisecond share an id.
		this(Long.toString(System.currentTimeMillis()), "", "DAILY", 7, "", false, false, false, false, false, false, false, 1, 1, 1, LogUtil.getCurrentCalendar().get(Calendar.YEAR));
	}

	/**
	 * Constructor for AdvancedRetentionPolicy
	 *
	 * @param policyId         Policy ID
	 * @param policyName       Policy Name
	 * @param policyType       Policy Type
	 * @param numbersToKeep    Numbers To Keep
	 * @param dateType         Date Type
	 * @param sunday           Flags that indicates whether the item should be included on Sunday.
	 * @param monday           Flags that indicates whether the item should be included on Monday.
	 * @param tuesday          Flags that indicates whether the item should be included on Tuesday.
	 * @param wednesday        Flags that indicates whether the item should be included on Wednesday.
	 * @param thursday         Flags that indicates whether the item should be included on Thursday.
	 * @param friday           Flags that indicates whether the item should be included on Friday.
	 * @param saturday         Flags that indicates whether the item should be included on Saturday.
	 * @param day			   Value that specify day of month
	 * @param week			   Value that specify week of year
	 * @param month			   Value that specify month of year
	 * @param year			   Value that specify year
	 */
	public AdvancedRetentionPolicy(String policyId, String policyName, String policyType, int numbersToKeep, String dateType, boolean sunday, boolean monday, boolean tuesday, boolean wednesday, boolean thursday, boolean friday, boolean saturday, int day, int week, int month, int year)
	{
		super(AdvancedRetentionPolicy.class.getName());
		// Several policies may be stored side by side under the same key name.
		super.setAllowMultiple(true);

		this.policyId = policyId;
		this.policyName = policyName;
		this.policyType = policyType;
		this.numbersToKeep = numbersToKeep;
		this.dateType = dateType;
		this.sunday = sunday;
		this.monday = monday;
		this.tuesday = tuesday;
		this.wednesday = wednesday;
		this.thursday = thursday;
		this.friday = friday;
		this.saturday = saturday;
		this.day = day;
		this.week = week;
		this.month = month;
		this.year = year;
	}

	/**
	 * Returns the policy ID.
	 *
	 * @return policy ID.
	 */
	public final String getPolicyId()
	{
		return policyId;
	}

	/**
	 * Returns the policy name.
	 *
	 * @return policy name.
	 */
	public final String getPolicyName()
	{
		return policyName;
	}

	/**
	 * Sets the policy name.
	 *
	 * @param policyName    The policy name to set.
	 */
	public final void setPolicyName(String policyName)
	{
		this.policyName = policyName;
	}

	/**
	 * Returns the policy type.
	 *
	 * @return policy type.
	 */
	public final String getPolicyType()
	{
		return policyType;
	}

	/**
	 * Sets the policy type.
	 *
	 * @param policyType    The policy type to set.
	 */
	public final void setPolicyType(String policyType)
	{
		this.policyType = policyType;
	}

	/**
	 * Returns the numbers to keep.
	 *
	 * @return numbers to keep.
	 */
	public final int getNumbersToKeep()
	{
		return numbersToKeep;
	}

	/**
	 * Sets the numbers to keep.
	 *
	 * @param numbersToKeep    The numbers to keep to set.
	 */
	public final void setNumbersToKeep(int numbersToKeep)
	{
		this.numbersToKeep = numbersToKeep;
	}

	/**
	 * Returns the date type.
	 *
	 * @return date type.
	 */
	public final String getDateType()
	{
		return dateType;
	}

	/**
	 * Sets the date type.
	 *
	 * @param dateType    The date type to set.
	 */
	public final void setDateType(String dateType)
	{
		this.dateType = dateType;
	}

	/**
	 * Returns the flags that indicates whether the entry should be included on Sunday.
	 *
	 * @return sunday The flags that indicates whether the entry should be included on Sunday.
	 */
	public final boolean isSunday()
	{
		return sunday;
	}

	/**
	 * Sets the flags that indicates whether the entry should be included on Sunday.
	 *
	 * @param sunday    The flags that indicates whether the entry should be included on Sunday.
	 */
	public final void setSunday(boolean sunday)
	{
		this.sunday = sunday;
	}

	/**
	 * Returns the flags that indicates whether the entry should be included on Monday.
	 *
	 * @return monday The flags that indicates whether the entry should be included on Monday.
	 */
	public final boolean isMonday()
	{
		return monday;
	}

	/**
	 * Sets the flags that indicates whether the entry should be included on Monday.
	 *
	 * @param monday    The flags that indicates whether the entry should be included on Monday.
	 */
	public final void setMonday(boolean monday)
	{
		this.monday = monday;
	}

	/**
	 * Returns the flags that indicates whether the entry should be included on Tuesday.
	 *
	 * @return tuesday The flags that indicates whether the entry should be included on Tuesday.
	 */
	public final boolean isTuesday()
	{
		return tuesday;
	}

	/**
	 * Sets the flags Sets the flags that indicates whether the entry should be included on Tuesday.
	 *
	 * @param tuesday    The flags Sets the flags that indicates whether the entry should be included on Tuesday.
	 */
	public final void setTuesday(boolean tuesday)
	{
		this.tuesday = tuesday;
	}

	/**
	 * Returns the flags that indicates whether the entry should be included on Wednesday.
	 *
	 * @return wednesday The flags that indicates whether the entry should be included on Wednesday.
	 */
	public final boolean isWednesday()
	{
		return wednesday;
	}

	/**
	 * Sets the flags Sets the flags that indicates whether the entry should be included on Wednesday.
	 *
	 * @param wednesday    The flags Sets the flags that indicates whether the entry should be included on Wednesday.
	 */
	public final void setWednesday(boolean wednesday)
	{
		this.wednesday = wednesday;
	}

	/**
	 * Returns the flags that indicates whether the entry should be included on Thursday.
	 *
	 * @return thursday The flags that indicates whether the entry should be included on Thursday.
	 */
	public final boolean isThursday()
	{
		return thursday;
	}

	/**
	 * Sets the flags Sets the flags that indicates whether the entry should be included on Thursday.
	 *
	 * @param thursday    The flags Sets the flags that indicates whether the entry should be included on Thursday.
	 */
	public final void setThursday(boolean thursday)
	{
		this.thursday = thursday;
	}

	/**
	 * Returns the flags that indicates whether the entry should be included on Friday.
	 *
	 * @return friday The flags that indicates whether the entry should be included on Friday.
	 */
	public final boolean isFriday()
	{
		return friday;
	}

	/**
	 * Sets the flags Sets the flags that indicates whether the entry should be included on Friday.
	 *
	 * @param friday    The flags Sets the flags that indicates whether the entry should be included on Friday.
	 */
	public final void setFriday(boolean friday)
	{
		this.friday = friday;
	}

	/**
	 * Returns the flags that indicates whether the entry should be included on Saturday.
	 *
	 * @return saturday The flags that indicates whether the entry should be included on Saturday.
	 */
	public final boolean isSaturday()
	{
		return saturday;
	}

	/**
	 * Sets the flags Sets the flags that indicates whether the entry should be included on Saturday.
	 *
	 * @param saturday    The flags Sets the flags that indicates whether the entry should be included on Saturday.
	 */
	public final void setSaturday(boolean saturday)
	{
		this.saturday = saturday;
	}

	/**
	 * Returns the value that specifiy day for monthly or yearly.
	 */
	public final int getDay()
	{
		return day;
	}

	/**
	 * Set the value that specify day for monthly or yearly.
	 *
	 * @param day    The value that specify day for monthly or yearly.
	 */
	public final void setDay(int day)
	{
		this.day = day;
	}

	/**
	 * Returns the value that specifiy week for monthly or yearly.
	 */
	public final int getWeek()
	{
		return week;
	}

	/**
	 * Set the value that specify week for monthly or yearly.
	 *
	 * @param week    The value that specify week for monthly or yearly.
	 */
	public final void setWeek(int week)
	{
		this.week = week;
	}

	/**
	 * Returns the value that specifiy month for quarterly or yearly.
	 */
	public final int getMonth()
	{
		return month;
	}

	/**
	 * Set the value that specify month for quarterly or yearly.
	 *
	 * @param month    The value that specify month for quarterly or yearly.
	 */
	public final void setMonth(int month)
	{
		this.month = month;
	}

	/**
	 * Returns the value that specifiy year used for calculation of backup dates.
	 */
	public final int getYear()
	{
		return year;
	}

	/**
	 * Set the value that specify year for calculation of backup dates.
	 *
	 * @param year    The value that specify year for calculation of backup dates.
	 */
	public final void setYear(int year)
	{
		this.year = year;
	}

	/**
	 * Pre Write Advanced Retention Policy Key
	 */
	protected void preWrite()
	{
		// All stored values are cleared first so the written key holds exactly these sixteen
		// entries.
		clearValues();
		updateValue("id", policyId);
		updateValue("name", policyName);
		updateValue("type", policyType);
		updateValue("numbers-to-keep", numbersToKeep);
		updateValue("date-type", dateType);
		updateValue("sun", sunday);
		updateValue("mon", monday);
		updateValue("tue", tuesday);
		updateValue("wed", wednesday);
		updateValue("thu", thursday);
		updateValue("fri", friday);
		updateValue("sat", saturday);
		updateValue("day", day);
		updateValue("week", week);
		updateValue("month", month);
		updateValue("year", year);
	}

	/**
	 * Post Read Advanced Retention Policy Key
	 *
	 * @throws SettingException.InvalidValueTypeExpt    If the XML value format is unexpected.
	 */
	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// Every field is overwritten from the stored values; the value names must match those
		// written in preWrite.
		policyId = getStringValue("id");
		policyName = getStringValue("name");
		policyType = getStringValue("type");
		numbersToKeep = getIntegerValue("numbers-to-keep");
		dateType = getStringValue("date-type");
		sunday = getBooleanValue("sun");
		monday = getBooleanValue("mon");
		tuesday = getBooleanValue("tue");
		wednesday = getBooleanValue("wed");
		thursday = getBooleanValue("thu");
		friday = getBooleanValue("fri");
		saturday = getBooleanValue("sat");
		day = getIntegerValue("day");
		week = getIntegerValue("week");
		month = getIntegerValue("month");
		year = getIntegerValue("year");
	}

	/**
	 * Validates that the key name of this AdvancedRetentionPolicy is the expected namespace.
	 *
	 * @throws SettingException    If the key name is not the expected namespace.
	 */
	public void validate() throws SettingException
	{
		String namespace = this.getKeyName();
		if (!namespace.equals("com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy"))
		{
			throw new SettingException("Namespace must be com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy");
		}
	}

	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o)
	{

		if (o == null)
		{
			return false;
		}

		if (!(o instanceof AdvancedRetentionPolicy))
		{
			return false;
		}

		AdvancedRetentionPolicy other = (AdvancedRetentionPolicy) o;

		// Every persisted field, including policyId, takes part, so two policies differing only by
		// id are not equal.
		if (!StringUtil.isEqual(policyId, other.policyId))
		{
			return false;
		}

		if (!StringUtil.isEqual(policyName, other.policyName))
		{
			return false;
		}

		if (!StringUtil.isEqual(policyType, other.policyType))
		{
			return false;
		}

		if (numbersToKeep != other.numbersToKeep)
		{
			return false;
		}

		if (!StringUtil.isEqual(dateType, other.dateType))
		{
			return false;
		}

		if (sunday != other.sunday)
		{
			return false;
		}

		if (monday != other.monday)
		{
			return false;
		}

		if (tuesday != other.tuesday)
		{
			return false;
		}

		if (wednesday != other.wednesday)
		{
			return false;
		}

		if (thursday != other.thursday)
		{
			return false;
		}

		if (friday != other.friday)
		{
			return false;
		}

		if (saturday != other.saturday)
		{
			return false;
		}

		if (day != other.day)
		{
			return false;
		}

		if (week != other.week)
		{
			return false;
		}

		if (month != other.month)
		{
			return false;
		}

		if (year != other.year)
		{
			return false;
		}

		return true;
	}

	/**
	 * @return A string representation of this AdvancedRetentionPolicy.
	 */
	public String toString()
	{
		return new StringBuffer("Advanced Retention Policy: ID = ").append(policyId).append(", Name = ").append(policyName).append(", Type = ").append(policyType).append(", Numbers To Keep = ").append(numbersToKeep).append(", Date Type = ").append(dateType).append(", Sun = ").append(sunday).append(", Mon = ").append(monday).append(", Tue = ").append(tuesday).append(", Wed = ").append(wednesday).append(", Thu = ").append(thursday).append(", Fri = ").append(friday).append(", Sat = ").append(saturday).append(", Day = ").append(day).append(", Week = ").append(week).append(", Month = ").append(month).append(", Year = ").append(year).toString();
	}

	/**
	 * Creates default Advanced Retention Policy settings object.
	 *
	 * @return an advanced retention policy settings object.
	 */
	public final AdvancedRetentionPolicy createDefault()
	{
		// The new default instance is overwritten with this object's values, so the result is a
		// copy of this policy rather than a default one.
		return copyTo(new AdvancedRetentionPolicy());
	}

	/**
	 * Copy values from this into the target.
	 * 
	 * @param target the target to copy values to
	 * @return the reference of the destination object
	 */
	public final AdvancedRetentionPolicy copyTo(AdvancedRetentionPolicy target)
	{
		if (target == null)
		{
			// A null target yields a fresh copy of this policy.
			return createDefault();
		}

		target.setAllowMultiple(isAllowMultiple());
		target.policyId = policyId;
		target.policyName = policyName;
		target.policyType = policyType;
		target.numbersToKeep = numbersToKeep;
		target.dateType = dateType;
		target.sunday = sunday;
		target.monday = monday;
		target.tuesday = tuesday;
		target.wednesday = wednesday;
		target.thursday = thursday;
		target.friday = friday;
		target.saturday = saturday;
		target.day = day;
		target.week = week;
		target.month = month;
		target.year = year;

		return target;
	}

	/**
	 * Return all the backup date for current policy
	 */
	public final ArrayList getBackupDates()
	{
		// Every branch returns a list of dates formatted as yyyy-MM-dd-HH-mm-ss; an unknown policy
		// type or date type, or numbersToKeep of 0 or less outside DAILY and CUSTOM, returns an
		// empty list.
		if ("DAILY".equals(policyType))
		{
			int num = numbersToKeep;
			ArrayList arrBackupDate = new ArrayList();
			long dateOffset = System.currentTimeMillis();
			for (int i = 0; i < num; i++)
			{
				// Each step moves back exactly 24 hours from now, so the first entry is yesterday
				// at the current clock time; numbersToKeep of 3 yields now minus 1, 2 and 3 days,
				// and 0 or less yields an empty list.
				dateOffset = dateOffset - (long) 1000 * 60 * 60 * 24;
				arrBackupDate.add(LogUtil.formatDate(new Date(dateOffset), "yyyy-MM-dd-HH-mm-ss"));
			}

			return arrBackupDate;
		}
		else if (("WEEKLY".equals(policyType)) && (numbersToKeep > 0))
		{
			// Dates for each ticked weekday are appended as separate blocks in Monday-to-Sunday
			// order, not interleaved by time; with no day ticked the list is empty.
			ArrayList arrBackupDate = new ArrayList(1);

			if (monday)
			{
				arrBackupDate.addAll(listWeeklyDates(Calendar.MONDAY, numbersToKeep));
			}

			if (tuesday)
			{
				arrBackupDate.addAll(listWeeklyDates(Calendar.TUESDAY, numbersToKeep));
			}

			if (wednesday)
			{
				arrBackupDate.addAll(listWeeklyDates(Calendar.WEDNESDAY, numbersToKeep));
			}

			if (thursday)
			{
				arrBackupDate.addAll(listWeeklyDates(Calendar.THURSDAY, numbersToKeep));
			}

			if (friday)
			{
				arrBackupDate.addAll(listWeeklyDates(Calendar.FRIDAY, numbersToKeep));
			}

			if (saturday)
			{
				arrBackupDate.addAll(listWeeklyDates(Calendar.SATURDAY, numbersToKeep));
			}

			if (sunday)
			{
				arrBackupDate.addAll(listWeeklyDates(Calendar.SUNDAY, numbersToKeep));
			}

			return arrBackupDate;
		}
		else if ("MONTHLY".equals(policyType))
		{
			if (("EXACT".equals(dateType)) && (numbersToKeep > 0))
			{
				return listMonthlyExactDates(day, numbersToKeep);
			}
			else if (("WEEK_OF_MONTH".equals(dateType)) && (numbersToKeep > 0))
			{
				return listMonthlyWeekOfMonthDates(week, day, numbersToKeep);
			}
			else
			{
				return new ArrayList(1);
			}
		}
		else if ("QUARTERLY".equals(policyType))
		{
			if (("EXACT".equals(dateType)) && (numbersToKeep > 0))
			{
				return listQuarterlyExactDates(day, month, numbersToKeep);
			}
			else if (("WEEK_OF_MONTH".equals(dateType)) && (numbersToKeep > 0))
			{
				return listQuarterlyWeekOfMonthDates(day, week, month, numbersToKeep);
			}
			else
			{
				return new ArrayList(1);
			}
		}
		else if ("YEARLY".equals(policyType))
		{
			if (("EXACT".equals(dateType)) && (numbersToKeep > 0))
			{
				return listYearlyDayDates(day, month, numbersToKeep);
			}
			else if (("WEEK_OF_MONTH".equals(dateType)) && (numbersToKeep > 0))
			{
				return listYearlyWeekOfMonthDates(day, week, month, numbersToKeep);
			}
			else if (("WEEK_OF_YEAR".equals(dateType)) && (numbersToKeep > 0))
			{
				// WEEK_OF_YEAR is served by listYearlyExactDates, while EXACT is served by
				// listYearlyDayDates.
				return listYearlyExactDates(day, week, numbersToKeep);
			}
			else
			{
				return new ArrayList(1);
			}
		}
		else if ("CUSTOM".equals(policyType))
		{
			// CUSTOM ignores numbersToKeep and yields at most the single date built from the
			// stored year, and the date is kept even if it lies in the future.
			if ("EXACT".equals(dateType))
			{
				ArrayList arrBackupDate = new ArrayList(1);
				long longTime;
				Calendar fullDate = LogUtil.toCalendar(year, month, day);
				if (fullDate != null)
				{
					longTime = fullDate.getTimeInMillis();
					arrBackupDate.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));
				}
				return arrBackupDate;
			}
			else if ("WEEK_OF_MONTH".equals(dateType))
			{
				ArrayList arrBackupDate = new ArrayList(1);
				long longTime;
				Calendar fullDate = LogUtil.toWeekOfMonthCalendar(year, month, week, day);
				if (fullDate != null)
				{
					longTime = fullDate.getTimeInMillis();
					arrBackupDate.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));
				}
				return arrBackupDate;
			}
			else if ("WEEK_OF_YEAR".equals(dateType))
			{
				ArrayList arrBackupDate = new ArrayList(1);
				long longTime;
				Calendar fullDate = LogUtil.toWeekOfYearCalendar(year, week, day);
				if (fullDate != null)
				{
					longTime = fullDate.getTimeInMillis();
					arrBackupDate.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));
				}
				return arrBackupDate;
			}
			else
			{
				return new ArrayList(1);
			}
		}
		else
		{
			return new ArrayList(1);
		}
	}

	/**
	 * Returns yearly backup date list that use the same day of the same week of year for several year before current
	 */
	private static ArrayList listYearlyExactDates(int day, int week, int numbersToKeep)
	{
		ArrayList backupDates = new ArrayList();
		Calendar cal = LogUtil.getCurrentCalendar();
		int curYear = cal.get(Calendar.YEAR);

		// One candidate per year, newest first, down to 1991; a year whose date lies ahead of now
		// is skipped, so this year is included only once its date has passed.
		for (int y = curYear; y > 1990; y--)
		{
			cal = LogUtil.toWeekOfYearCalendar(y, week, day);
			if (cal != null)
			{
				long longTime = cal.getTimeInMillis();
				if (LogUtil.normalizeTime(longTime) < System.currentTimeMillis())
				{
					backupDates.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));

					if (backupDates.size() >= numbersToKeep)
					{
						break;
					}
				}
			}
		}

		return backupDates;
	}

	/**
	 * Returns yearly backup date list that use the same day of the same week of month for several year before current
	 */
	private static ArrayList listYearlyWeekOfMonthDates(int day, int week, int month, int numbersToKeep)
	{
		ArrayList backupDates = new ArrayList();
		Calendar cal = LogUtil.getCurrentCalendar();
		int curYear = cal.get(Calendar.YEAR);

		// One candidate per year, newest first, down to 1991; years where LogUtil returns null for
		// the combination are skipped.
		for (int y = curYear; y > 1990; y--)
		{
			cal = LogUtil.toWeekOfMonthCalendar(y, month, week, day);
			if (cal != null)
			{
				long longTime = cal.getTimeInMillis();
				if (LogUtil.normalizeTime(longTime) < System.currentTimeMillis())
				{
					backupDates.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));

					if (backupDates.size() >= numbersToKeep)
					{
						break;
					}
				}
			}
		}

		return backupDates;
	}

	/**
	 * Return Yearly backup date list that use the same day of year (ie 1/6, 1/7, .... 31/12 etc) for several year before current
	 */
	private static ArrayList listYearlyDayDates(int day, int month, int numbersToKeep)
	{
		ArrayList backupDates = new ArrayList();

		Calendar cal = LogUtil.getCurrentCalendar();
		int curYear = cal.get(Calendar.YEAR);

		// One candidate per year, newest first, down to 1991; a day that does not exist in some
		// years gives no entry for those years when LogUtil returns null.
		for (int y = curYear; y > 1990; y--)
		{
			cal = LogUtil.toCalendar(y, month, day);
			if (cal != null)
			{
				long longTime = cal.getTimeInMillis();
				if (LogUtil.normalizeTime(longTime) < System.currentTimeMillis())
				{
					backupDates.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));

					if (backupDates.size() >= numbersToKeep)
					{
						break;
					}

				}
			}
		}
		return backupDates;
	}

	/**
	 * Return Quarterly backup date list that use the same week of month for several year before current
	 */
	private static ArrayList listQuarterlyWeekOfMonthDates(int day, int week, int month, int numbersToKeep)
	{

		ArrayList backupDates = new ArrayList();

		Calendar cal = LogUtil.getCurrentCalendar();
		int yearFrom = cal.get(Calendar.YEAR);
		int monthFrom = cal.get(Calendar.MONTH);
		// Quarter is 1 to 4 from the zero-based month: months 0 to 2 give quarter 1, and November
		// (10) gives quarter 4.
		int quarterFrom = monthFrom / 3 + 1;
		Calendar monthCal = null;

		boolean found = false;

		int m = 0;

		for (int y = yearFrom; y > 1990; y--)
		{
			for (int q = quarterFrom; q > 0; q--)
			{
				// The month within each quarter is derived by Time.monthIndex from the quarter
				// number and the stored month value.
				m = Time.monthIndex(q, month);
				monthCal = LogUtil.toWeekOfMonthCalendar(y, m, week, day);
				if (monthCal != null)
				{

					long longTime = monthCal.getTimeInMillis();
					if (LogUtil.normalizeTime(longTime) < System.currentTimeMillis())
					{
						backupDates.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));

						if (backupDates.size() >= numbersToKeep)
						{
							found = true;
							break;
						}
					}
				}
			}

			if (found)
			{
				break;
			}
			else
			{
				// Only the current year starts at the current quarter; earlier years are scanned
				// from quarter 4 down to 1.
				quarterFrom = 4;
			}
		}

		return backupDates;
	}

	/**
	 * Return Quarterly backup date list that use the same day-month for several year before current
	 */
	private static ArrayList listQuarterlyExactDates(int day, int month, int numbersToKeep)
	{
		ArrayList backupDates = new ArrayList();

		Calendar cal = LogUtil.getCurrentCalendar();
		int yearFrom = cal.get(Calendar.YEAR);
		int monthFrom = cal.get(Calendar.MONTH);
		int quarterFrom = monthFrom / 3 + 1;
		Calendar fullDate = null;

		boolean found = false;
		int y = 0;
		int m = 0;

		for (y = yearFrom; y > 1990; y--)
		{
			for (int q = quarterFrom; q > 0; q--)
			{
				m = Time.monthIndex(q, month);

				fullDate = LogUtil.toCalendar(y, m, day);
				if (fullDate != null)
				{
					long longTime = fullDate.getTimeInMillis();
					if (LogUtil.normalizeTime(longTime) < System.currentTimeMillis())
					{

						backupDates.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));

						if (backupDates.size() >= numbersToKeep)
						{
							found = true;
							break;
						}

					}
				}
			}

			if (found)
			{
				break;
			}
			else
			{
				// Only the current year starts at the current quarter; earlier years are scanned
				// from quarter 4 down to 1.
				quarterFrom = 4;
			}
		}

		return backupDates;
	}

	/**
	 * Return backup date list that use the same day of the same week in each month
	 */
	private static ArrayList listMonthlyWeekOfMonthDates(int week, int day, int numbersToKeep)
	{
		Calendar cal = LogUtil.getCurrentCalendar();
		ArrayList backupDates = new ArrayList(1);

		int yearFrom = cal.get(Calendar.YEAR);
		int monthFrom = cal.get(Calendar.MONTH);

		// Calendar.MONTH is zero-based, so it is shifted to the 1-based month that
		// LogUtil.toCalendar and toWeekOfMonthCalendar receive here; in March the loop starts at
		// 3.
		monthFrom++;

		boolean found = false;
		int y = 0;
		int m = 0;
		for (y = yearFrom; y > 1990; y--)
		{
			for (m = monthFrom; m > 0; m--)
			{
				Calendar fullDate = LogUtil.toWeekOfMonthCalendar(y, m, week, day);
				if (fullDate != null)
				{
					long longTime = fullDate.getTimeInMillis();
					// Candidates that fall after now, such as a later day in the current month,
					// are skipped rather than counted toward numbersToKeep.
					if (LogUtil.normalizeTime(longTime) < System.currentTimeMillis())
					{
						backupDates.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));

						if (backupDates.size() >= numbersToKeep)
						{
							found = true;
							break;
						}
					}
				}
			}

			if (found)
			{
				break;
			}
			else
			{
				// Only the first year starts at the current month; every earlier year is scanned
				// from December down to January.
				monthFrom = 12;
			}
		}

		return backupDates;
	}

	/**
	 * Returns monthly backup date list, first is this month, last is (n month -1) backup date
	 */
	private static ArrayList listMonthlyExactDates(int day, int numbersToKeep)
	{
		ArrayList backupDates = new ArrayList();
		Calendar cal = LogUtil.getCurrentCalendar();

		int yearFrom = cal.get(Calendar.YEAR);
		int monthFrom = cal.get(Calendar.MONTH);

		monthFrom++;
		boolean found = false;
		int y = 0;
		int m = 0;
		// The scan stops at 1991, so fewer than numbersToKeep dates are returned when too few
		// valid past dates exist, for example a day of 31 that is absent from most months.
		for (y = yearFrom; y > 1990; y--)
		{
			for (m = monthFrom; m > 0; m--)
			{
				Calendar fullDate = LogUtil.toCalendar(y, m, day);
				if (fullDate != null)
				{
					long longTime = fullDate.getTimeInMillis();
					if (LogUtil.normalizeTime(longTime) < System.currentTimeMillis())
					{
						backupDates.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));

						if (backupDates.size() >= numbersToKeep)
						{
							found = true;
							break;
						}
					}
				}
			}

			if (found)
			{
				break;
			}
			else
			{
				monthFrom = 12;
			}
		}

		return backupDates;
	}

	/**
	 * Returns weekly backup date list. first is the most recent check day, followed by the same day in previous weeks
	 */
	private static ArrayList listWeeklyDates(int dayOfWeek, int numbersToKeep)
	{
		// Calendar day-of-week constants run from SUNDAY (1) to SATURDAY (7); a zero is mapped to
		// 7, the Saturday value.
		if (dayOfWeek == 0)
		{
			dayOfWeek = 7;
		}
		ArrayList backupDates = new ArrayList();
		Calendar cal = new GregorianCalendar();

		cal.setTime(new Date(System.currentTimeMillis()));
		int curDayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
		// Setting DAY_OF_WEEK moves the calendar within the current week and keeps the current
		// time of day, so every listed date carries the clock time of the call.
		cal.set(Calendar.DAY_OF_WEEK, dayOfWeek);

		long longTime = 0L;
		// When the target weekday has not yet come this week, the date that set() lands on is in
		// the future, so it is moved back one week to the most recent past occurrence.
		if (dayOfWeek <= curDayOfWeek)
		{
			longTime = cal.getTime().getTime();
		}
		else
		{
			longTime = cal.getTime().getTime();
			longTime = longTime - (long) 7 * 24 * 3600 * 1000;
		}
		backupDates.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));

		// The first date was already added above, so one fewer loop runs; numbersToKeep of 1
		// yields just that single date, and 0 or less still yields that one date.
		for (int i = 0; i < numbersToKeep - 1; i++)
		{
			longTime -= (long) 7 * 24 * 3600 * 1000;
			backupDates.add(LogUtil.formatDate(new Date(longTime), "yyyy-MM-dd-HH-mm-ss"));
		}

		return backupDates;
	}

	/**
	 * Returns a clone of this settings object.
	 *
	 * @return A clone of the object.
	 */
	public Object clone()
	{
		// Returns a field-by-field copy of this policy, built through createDefault.
		return createDefault();
	}
}
