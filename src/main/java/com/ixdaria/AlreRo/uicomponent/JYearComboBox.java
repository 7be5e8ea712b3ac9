package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.alrero.backup.DayRange;

import javax.swing.DefaultComboBoxModel;
import java.util.Calendar;

// years combo box
public class JYearComboBox extends JIxdariaComboBox
{
	/**
	 * Year choices built from 2008 through the current year plus the same span of later years (at least 2020); the array is public and shared.
	 */
	public static DayRange years[] = DayRange.range(2008, Math.max(2020, Calendar.getInstance().get(Calendar.YEAR) + (2020 - 2008)));
	
	public JYearComboBox()
	{
		try
		{
		
		setModel(new DefaultComboBoxModel(years));
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
