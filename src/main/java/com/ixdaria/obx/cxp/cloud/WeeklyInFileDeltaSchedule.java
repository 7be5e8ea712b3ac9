/*
 * Holds one string per weekday for an in-file delta schedule and moves them to and from a keyed
 * settings store. preWrite clears the stored values and writes each day under a three-letter key,
 * and postRead reads the same keys back into the array, so the two key lists must stay in step.
 * copyTo, newDefault, createDefault and clone all end up in copyInto, which copies superclass
 * state and the seven day strings onto a target of the same type.
 */
package com.ixdaria.obx.cxp.cloud;

import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.util.StringUtil;

public class WeeklyInFileDeltaSchedule extends AbstractInFileDeltaSchedule
{
	protected final static String NAMESPACE = "com.ixdaria.obx.cxp.cloud.WeeklyInFileDeltaSchedule";

	// One entry per day of the week, index 0 is Sunday
	private String[] days;

	public WeeklyInFileDeltaSchedule()
	{
		// Starts every day as an empty string rather than null.
		this("", "", "", "", "", "", "");
	}

	public WeeklyInFileDeltaSchedule(String sunday, String monday, String tuesday, String wednesday, String thursday, String friday, String saturday)
	{
		super(NAMESPACE);
		days = new String[7];
		days[0] = sunday;
		days[1] = monday;
		days[2] = tuesday;
		days[3] = wednesday;
		days[4] = thursday;
		days[5] = friday;
		days[6] = saturday;
	}

	public final void setDay(int i, String s)
	{
		// No bounds check here: an index outside 0..6 throws ArrayIndexOutOfBoundsException,
		// unlike getDay.
		days[i] = s;
	}

	public final String getDay(int i)
	{
		// Out-of-range indexes, negative or above 6, give an empty string instead of throwing.
		return (i < days.length && i >= 0 ? days[i] : "");
	}

	protected void preWrite()
	{
		// Cleared first so the write starts from an empty value set; keys sun to sat map to
		// indexes 0 to 6 and must match the keys postRead reads.
		clearValues();
		updateValue("sun", days[0]);
		updateValue("mon", days[1]);
		updateValue("tue", days[2]);
		updateValue("wed", days[3]);
		updateValue("thu", days[4]);
		updateValue("fri", days[5]);
		updateValue("sat", days[6]);
	}

	protected void postRead() throws SettingException.InvalidValueTypeExpt
	{
		// A stored value of the wrong type raises InvalidValueTypeExpt partway through, leaving
		// the days already read replaced and the rest unchanged.
		days[0] = getStringValue("sun");
		days[1] = getStringValue("mon");
		days[2] = getStringValue("tue");
		days[3] = getStringValue("wed");
		days[4] = getStringValue("thu");
		days[5] = getStringValue("fri");
		days[6] = getStringValue("sat");
	}

	public void validate() throws SettingException
	{
		// Only the key name is checked; the day strings are not validated.
		String s = getKeyName();
		if (!s.equals(NAMESPACE))
		{
			throw new SettingException("Namespace must be " + NAMESPACE);
		}
	}

	public boolean equals(Object obj)
	{
		// Superclass state decides first; only then are the seven days compared pairwise by index.
		if (!super.equals(obj))
		{
			return false;
		}

		if (!(obj instanceof WeeklyInFileDeltaSchedule))
		{
			return false;
		}

		WeeklyInFileDeltaSchedule s = (WeeklyInFileDeltaSchedule) obj;
		if (!StringUtil.isEqual(days[0], s.days[0]))
		{
			return false;
		}

		if (!StringUtil.isEqual(days[1], s.days[1]))
		{
			return false;
		}

		if (!StringUtil.isEqual(days[2], s.days[2]))
		{
			return false;
		}

		if (!StringUtil.isEqual(days[3], s.days[3]))
		{
			return false;
		}

		if (!StringUtil.isEqual(days[4], s.days[4]))
		{
			return false;
		}

		if (!StringUtil.isEqual(days[5], s.days[5]))
		{
			return false;
		}

		if (!StringUtil.isEqual(days[6], s.days[6]))
		{
			return false;

		}

		return true;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Delta Weekly Schedule: ");
		sb.append("Sunday = ").append(days[0]).append(", ");
		sb.append("Monday = ").append(days[1]).append(", ");
		sb.append("Tuesday = ").append(days[2]).append(", ");
		sb.append("Wednesday = ").append(days[3]).append(", ");
		sb.append("Thursday = ").append(days[4]).append(", ");
		sb.append("Friday = ").append(days[5]).append(", ");
		sb.append("Saturday = ").append(days[6]);
		return sb.toString();
	}

	public final WeeklyInFileDeltaSchedule newDefault()
	{
		// Returns a copy of this schedule: a freshly built instance is overwritten by copyInto
		// with this object's fields, so it does not keep the empty defaults.
		return copyInto(new WeeklyInFileDeltaSchedule());
	}

	public final WeeklyInFileDeltaSchedule copyInto(AbstractInFileDeltaSchedule o)
	{
		// A null target yields a new copy of this schedule instead.
		if (o == null)
		{
			return newDefault();
		}

		if (!(o instanceof WeeklyInFileDeltaSchedule))
		{
			throw new RuntimeException("Incompatible type for cloning, WeeklyInFileDeltaSchedule object is required.");
		}

		// Calls the superclass version directly, because this class's copyTo is overridden to call
		// copyInto and would recurse.
		super.copyTo(o);
		WeeklyInFileDeltaSchedule s = (WeeklyInFileDeltaSchedule) o;
		// Strings are immutable, so assigning the references copies the values.
		s.days[0] = days[0];
		s.days[1] = days[1];
		s.days[2] = days[2];
		s.days[3] = days[3];
		s.days[4] = days[4];
		s.days[5] = days[5];
		s.days[6] = days[6];
		return s;
	}

	public final AbstractInFileDeltaSchedule copyTo(AbstractInFileDeltaSchedule o)
	{
		return copyInto(o);
	}

	public final AbstractInFileDeltaSchedule createDefault()
	{
		return newDefault();
	}

	public Object clone()
	{
		return newDefault();
	}
}
