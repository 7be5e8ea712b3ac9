package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.alrero.backup.DayRange;

import javax.swing.DefaultComboBoxModel;

/**
 * Minutes (or seconds) 0 to 59, in the form of the hour box.
 */
public class JMinuteSecondComboBox extends JIxdariaComboBox
{
	private final DayRange[] values = DayRange.createRange(0, 59);

	public JMinuteSecondComboBox()
	{
		try
		{
			this.setModel(new DefaultComboBoxModel<DayRange>(values));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * A value that is not in the list selects the first entry.
	 */
	public final void setMinute(int minute)
	{
		int index = DayRange.indexOf(values, minute);
		this.setSelectedIndex(index < 0 ? 0 : index);
	}

	/**
	 * Returns -1 when the selection is not a DayRange.
	 */
	public final int getMinute()
	{
		Object obj = this.getSelectedItem();
		if (obj instanceof DayRange)
		{
			return ((DayRange) obj).getValue();
		}
		return -1;
	}
}
