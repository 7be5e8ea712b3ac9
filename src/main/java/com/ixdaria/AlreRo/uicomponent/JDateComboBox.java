/*
 * Combo box whose items are the day-of-month values 1 to 31, as DayRange objects from one shared
 * array.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.alrero.backup.DayRange;

import javax.swing.DefaultComboBoxModel;

/**
 *
 * JDateComboBox class contains the selectable days 1 ~ 31.
 *
 */
public class JDateComboBox extends JIxdariaComboBox
{
    /**
     * Created once at class load and used for the model of every new box.
     */
    public static DayRange[] days = DayRange.createRange(1, 31); 

	public JDateComboBox()
	{
		try
		{
			this.setModel(new DefaultComboBoxModel<DayRange>(days));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
