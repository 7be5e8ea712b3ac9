/*
 * Shows a backup schedule as a list item whose subtitle joins the matching backup type name, a
 * recurrence description and the run time. getSubtitle calls describeBackup, which looks up the
 * schedule's backup type in the backup set and then appends describeRecurrence. The time part
 * comes from the schedule's Time, in 12- or 24-hour form. Daily, weekly, monthly and custom
 * schedules are handled; any other kind gets an empty time part.
 */
package com.alrero.backup;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule;
import com.ixdaria.obx.cxp.cloud.AbstractSchedule.Time;
import com.ixdaria.obx.cxp.cloud.CustomSchedule;
import com.ixdaria.obx.cxp.cloud.DailySchedule;
import com.ixdaria.obx.cxp.cloud.MonthlySchedule;
import com.ixdaria.obx.cxp.cloud.WeeklySchedule;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;

public class ScheduleItem
extends ListItem
{
	private final static Icon item_scheduleIcon =
		new ImageIcon(ScheduleItem.class.getResource("/images/item_schedule_32.png"));

	/**
	 * May be null; then describeBackup returns an empty string, and the subtitle has no type or
	 * recurrence text.
	 */
	private BackupSet backupSet;

	public ScheduleItem(AbstractSchedule schedule, BackupSet backupSet)
	{
		// The subtitle argument is empty because getSubtitle builds the text from the schedule on
		// each call.
		super(schedule.getScheduleName(), "", schedule);

		this.backupSet = backupSet;
		this.setIcon(item_scheduleIcon);
	}
	
	public final AbstractSchedule getSchedule()
	{
		return (AbstractSchedule)item;
	}
	
	public final String getTitle()
	{
		return ((AbstractSchedule)item).getScheduleName();
	}

	public final String getSubtitle()
	{
		String s = describeBackup() + " (";

		int hour = -1;
		int minute = 0;
		AbstractSchedule.Time time = null;
		String s1 = null;
		
		// Only these four kinds set time; any other kind leaves it null, so the subtitle ends in
		// an empty "()" after the backup description.
		if (this.item instanceof DailySchedule)
		{
			time = ((DailySchedule)this.item).getTime();
			s1 = UIResources.resources.getMessage("EVERYDAY") + " ";
		}
		else if (this.item instanceof WeeklySchedule)
		{
			time = ((WeeklySchedule)this.item).getTime();
			s1 = UIResources.resources.getMessage("EVERY_WEEK") + " ";
		}
		else if (this.item instanceof MonthlySchedule)
		{
			time = ((MonthlySchedule)this.item).getTime();
			s1 = UIResources.resources.getMessage("EVERY_MONTH") + " ";
		}
		else if (this.item instanceof CustomSchedule)
		{
			time = ((CustomSchedule)this.item).getTime();
			// Custom schedules show their schedule date where the other kinds show a repeat word.
			s1 = ((CustomSchedule)this.item).getScheduleDate() + " ";
		}

		if (time != null)
		{
			hour = time.getHour();
			minute = time.getMinute();
		}

		String at;
		if (time != null)
		{
			String am_pm = "";
			// 12-hour clock with AM/PM unless the 24-hour format is in use
			if (!AppResources.is24HourClock())
			{
				am_pm = " " + UIResources.resources.getMessage("AM");
				// Example: 13:05 becomes 1:05 PM and 0:30 becomes 12:30 AM; 12:00 becomes 12:00
				// PM, because hour 12 drops to 0 and is then shown as 12.
				if (hour >= 12)
				{
					hour -= 12;
					am_pm = " " + UIResources.resources.getMessage("PM");
				}
				if (hour == 0)
				{
					hour = 12;
				}
			}
			String hh = Integer.toString(hour);
			String mm = Integer.toString(minute);
			// Only minutes are zero-padded, so 9:05 renders as "9:05", not "09:05".
			if (mm.length() <= 1)
			{
				mm = "0" + mm;
			}

			at = s1 + UIResources.resources.getMessage("MIDDLE_AT") + " " + hh + ":" + mm + am_pm;
		}
		else
		{
			at = "";
		}

		return s + at + ")";
	}
	
	/**
	 * Builds the recurrence text from the schedule kind; an unknown kind gives an empty string.
	 */
	private String describeRecurrence()
	{
		String s = "";
		
		if (this.item instanceof DailySchedule)
		{
			s = UIResources.resources.getMessage("DAILY");
		}
		else if (this.item instanceof WeeklySchedule)
		{
			WeeklySchedule schedule = (WeeklySchedule)this.item;

			// Calendar day constants minus one give 0 for Sunday through 6 for Saturday, the index
			// form passed to isDaySelected here.
			List list = new ArrayList(7);
			if (schedule.isDaySelected(Calendar.SUNDAY - 1))
				list.add(UIResources.resources.getMessage("SUNDAY"));
			if (schedule.isDaySelected(Calendar.MONDAY - 1))
				list.add(UIResources.resources.getMessage("MONDAY"));
			if (schedule.isDaySelected(Calendar.TUESDAY - 1))
				list.add(UIResources.resources.getMessage("TUESDAY"));
			if (schedule.isDaySelected(Calendar.WEDNESDAY - 1))
				list.add(UIResources.resources.getMessage("WEDNESDAY"));
			if (schedule.isDaySelected(Calendar.THURSDAY - 1))
				list.add(UIResources.resources.getMessage("THURSDAY"));
			if (schedule.isDaySelected(Calendar.FRIDAY - 1))
				list.add(UIResources.resources.getMessage("FRIDAY"));
			if (schedule.isDaySelected(Calendar.SATURDAY - 1))
				list.add(UIResources.resources.getMessage("SATURDAY"));
			
			// Days are joined as the first day, then COMMA before each middle day, then AND_SIGN
			// before the last. For example, Monday, Wednesday and Friday give " - Monday", COMMA,
			// "Wednesday", AND_SIGN, "Friday". A single day has no separator, and no days leaves
			// only the weekly message.
			int c = list.size();
			if (c > 0)
			{
				s += " - " + (String)list.get(0);				
			}
			if (c > 1)
			{
				for (int i = 1; i < (c - 1); i++)
				{
					s += UIResources.resources.getMessage("COMMA") + (String)list.get(i);
				}
				s += UIResources.resources.getMessage("AND_SIGN") + (String)list.get(c - 1);
			}
			
			s = UIResources.resources.getMessage("WEEKLY") + s;
		}
		else if (this.item instanceof MonthlySchedule)
		{
			MonthlySchedule schedule = (MonthlySchedule)this.item;
			
			String scheduleDesc;
			// A positive date means a fixed day of the month; zero or less switches to the
			// occurrence-plus-criteria form.
			if (schedule.getScheduleDate() > 0)
			{
				scheduleDesc = UIResources.resources.getMessage("DAY_V0", Integer.toString(schedule.getScheduleDate()));
			}
			else
			{
				String s1 = schedule.getOccurrence();
				// Null becomes empty and an unrecognized word passes through untranslated; the
				// criteria chain below follows the same rule.
				if (s1 == null)
				{
					s1 = "";
				}
				else if (s1.equals("First"))
				{
					s1 = UIResources.resources.getMessage("FIRST");
				}
				else if (s1.equals("Second"))
				{
					s1 = UIResources.resources.getMessage("SECOND2");
				}
				else if (s1.equals("Third"))
				{
					s1 = UIResources.resources.getMessage("THIRD");
				}
				else if (s1.equals("Fourth"))
				{
					s1 = UIResources.resources.getMessage("FOURTH");
				}
				else if (s1.equals("Last"))
				{
					s1 = UIResources.resources.getMessage("LAST");
				}
				
				String s2 = schedule.getCriteria();
				if (s2 == null)
				{
					s2 = "";
				}
				else if (s2.equals("Day"))
				{
					s2 = UIResources.resources.getMessage("DAY");
				}
				else if (s2.equals("Weekday"))
				{
					s2 = UIResources.resources.getMessage("WEEKDAY");
				}
				else if (s2.equals("Weekend"))
				{
					s2 = UIResources.resources.getMessage("WEEKEND");
				}
				else if (s2.equals("Sunday"))
				{
				    s2 = UIResources.resources.getMessage("SUNDAY");
				}
				else if (s2.equals("Monday"))
				{
				    s2 = UIResources.resources.getMessage("MONDAY");
				}
				else if (s2.equals("Tuesday"))
				{
				    s2 = UIResources.resources.getMessage("TUESDAY");
				}
				else if (s2.equals("Wednesday"))
				{
				    s2 = UIResources.resources.getMessage("WEDNESDAY");
				}
				else if (s2.equals("Thursday"))
				{
				    s2 = UIResources.resources.getMessage("THURSDAY");
				}
				else if (s2.equals("Friday"))
				{
				    s2 = UIResources.resources.getMessage("FRIDAY");
				}
				else if (s2.equals("Saturday"))
				{
				    s2 = UIResources.resources.getMessage("SATURDAY");
				}
				
				// Each argument gets a leading space before substitution.
				scheduleDesc = UIResources.resources.getMessage(
						"THE_V0_V1",
						" " + s1,
						" " + s2
					);
				
			}
			s = UIResources.resources.getMessage("MONTHLY") + " - " + scheduleDesc;
		}
		else if (this.item instanceof CustomSchedule)
		{
			CustomSchedule schedule = (CustomSchedule)this.item;
			s = UIResources.resources.getMessage("CUSTOM");
		}
		
		return s;
	}
	
	/**
	 * Prefixes the recurrence text with the backup type's display value and the SEMICOLON message
	 * when the schedule's backup type is found in the set.
	 */
	private String describeBackup()
	{
		if (this.backupSet == null)
		{
			return "";
		}
		
		try
		{
			NamePair[] backupTypes = this.backupSet.getBackupTypes();
			
			// A missing type list, no match or any exception each fall back to the recurrence text
			// alone.
			if (backupTypes == null)
			{
				return describeRecurrence();
			}
			
			int index = NamePair.findByName(backupTypes, this.getSchedule().getBackupType());
			if (index < 0)
			{
				return describeRecurrence();
			}
			
			String s = backupTypes[index].getValue() + UIResources.resources.getMessage("SEMICOLON");
			return s + describeRecurrence();
		}
		catch (Exception e)
		{
			// The stack trace is printed and the failure is otherwise swallowed, so the subtitle
			// still renders.
			e.printStackTrace();
			return describeRecurrence();
		}
	}
	
	public String toString()
	{
		// Combines the item's own toString with the backup description through the V0_TYPE_V1
		// message.
		return UIResources.resources.getMessage("V0_TYPE_V1", this.item.toString(), describeBackup());
	}
}
