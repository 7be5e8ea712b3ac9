package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The in-file delta type to take in each month of the year, on one day of the month: a fixed
 * date (32 for the last day), or, when the date is 0, the day given by occurrence and criteria,
 * e.g. "First" "Friday". An empty month value leaves the month without a monthly delta type.
 */
public class MonthlyInFileDeltaSchedule extends AbstractInFileDeltaSchedule
{
	protected final static String NAMESPACE = "com.ixdaria.obx.cxp.cloud.MonthlyInFileDeltaSchedule";

	private static final String[] MONTH_KEYS = {"jan", "feb", "mar", "apr", "may", "jun", "jul", "aug", "sep", "oct", "nov", "dec"};

	// One entry per month, index 0 is January
	private String[] months;
	private int date;
	private String occurrence;
	private String criteria;

	public MonthlyInFileDeltaSchedule()
	{
		super(NAMESPACE);
		months = new String[12];
		for (int i = 0; i < months.length; i++)
		{
			months[i] = "";
		}
		date = 1;
		occurrence = "";
		criteria = "";
	}

	public final void setMonthValue(int i, String s)
	{
		months[i] = s;
	}

	public final String getMonthValue(int i)
	{
		return (i < months.length && i >= 0 ? months[i] : "");
	}

	public final int getDate()
	{
		return date;
	}

	public final void setDate(int date)
	{
		this.date = date;
	}

	public final String getOccurrence()
	{
		return occurrence;
	}

	public final void setOccurrence(String occurrence)
	{
		this.occurrence = occurrence;
	}

	public final String getCriteria()
	{
		return criteria;
	}

	public final void setCriteria(String criteria)
	{
		this.criteria = criteria;
	}

	/**
	 * The delta type of this month if dayOfMonth is the scheduled day of the current month in tz,
	 * otherwise "".
	 */
	public final String getDeltaTypeOfDate(int dayOfMonth, TimeZone tz)
	{
		Calendar cal = Calendar.getInstance(tz);
		int month = cal.get(Calendar.MONTH);
		String type = getMonthValue(month);
		if (type == null || "".equals(type))
		{
			return "";
		}

		int day;
		if (date > 0)
		{
			day = Math.min(date, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		}
		else
		{
			long millis = new MonthTable(month, cal.get(Calendar.YEAR), tz).findDayTime(criteria, occurrence);
			if (millis == -1)
			{
				return "";
			}
			cal.setTimeInMillis(millis);
			day = cal.get(Calendar.DAY_OF_MONTH);
		}
		return day == dayOfMonth ? type : "";
	}

	protected void preWrite()
	{
		clearValues();
		for (int i = 0; i < months.length; i++)
		{
			updateValue(MONTH_KEYS[i], months[i]);
		}
		updateValue("date", date);
		updateValue("occurrence", occurrence);
		updateValue("criteria", criteria);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		for (int i = 0; i < months.length; i++)
		{
			months[i] = getStringValue(MONTH_KEYS[i]);
		}
		date = getIntegerValue("date");
		occurrence = getStringValue("occurrence");
		criteria = getStringValue("criteria");
	}

	public void validate() throws SettingException
	{
		String s = getKeyName();
		if (!s.equals(NAMESPACE))
		{
			throw new SettingException("Namespace must be " + NAMESPACE);
		}
	}

	public boolean equals(Object obj)
	{
		if (!super.equals(obj) || !(obj instanceof MonthlyInFileDeltaSchedule))
		{
			return false;
		}

		MonthlyInFileDeltaSchedule s = (MonthlyInFileDeltaSchedule) obj;
		for (int i = 0; i < months.length; i++)
		{
			if (!StringUtil.isEqual(months[i], s.months[i]))
			{
				return false;
			}
		}
		return date == s.date && StringUtil.isEqual(occurrence, s.occurrence) && StringUtil.isEqual(criteria, s.criteria);
	}

	public final MonthlyInFileDeltaSchedule copy()
	{
		return copyInto(new MonthlyInFileDeltaSchedule());
	}

	/**
	 * A null target gets a newly built copy; any other type throws.
	 */
	public final MonthlyInFileDeltaSchedule copyInto(AbstractInFileDeltaSchedule o)
	{
		if (o == null)
		{
			return copy();
		}

		if (!(o instanceof MonthlyInFileDeltaSchedule))
		{
			throw new RuntimeException("Incompatible type for cloning, MonthlyInFileDeltaSchedule object is required.");
		}

		super.copyTo(o);
		MonthlyInFileDeltaSchedule s = (MonthlyInFileDeltaSchedule) o;
		System.arraycopy(months, 0, s.months, 0, months.length);
		s.date = date;
		s.occurrence = occurrence;
		s.criteria = criteria;
		return s;
	}

	public final AbstractInFileDeltaSchedule copyTo(AbstractInFileDeltaSchedule o)
	{
		return copyInto(o);
	}

	public final AbstractInFileDeltaSchedule createDefault()
	{
		return copy();
	}

	public Object clone()
	{
		return copy();
	}
}
