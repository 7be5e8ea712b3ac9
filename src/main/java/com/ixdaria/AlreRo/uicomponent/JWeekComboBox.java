/*
 * Combo box whose choices are the seven weekdays, Sunday first, each a NamePair whose two fields
 * hold the same English name.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.alrero.backup.NamePair;

import javax.swing.DefaultComboBoxModel;

// days of week combo box
public class JWeekComboBox extends JIxdariaComboBox
{
	private static NamePair weekDays[] = new NamePair[] { new NamePair("Sunday", "Sunday"), new NamePair("Monday", "Monday"),
			new NamePair("Tuesday", "Tuesday"), new NamePair("Wednesday", "Wednesday"), new NamePair("Thursday", "Thursday"),
			new NamePair("Friday", "Friday"), new NamePair("Saturday", "Saturday") };

	public JWeekComboBox()
	{
		try
		{
		
		// Each box gets its own model, but every model holds the same shared NamePair objects.
		setModel(new DefaultComboBoxModel(weekDays));
		
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
