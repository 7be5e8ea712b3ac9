package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.alrero.backup.DayRange;

import javax.swing.DefaultComboBoxModel;

// years combo box
public class JYearComboBox extends JIxdariaComboBox
{
	/**
	 * Year choices built from 2008 through 2020; the array is public and shared.
	 */
	public static DayRange years[] = DayRange.range(2008, 2020);
	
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
