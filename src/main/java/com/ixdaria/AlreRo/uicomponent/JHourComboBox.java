/*
 * Combo box of DayRange hour entries, built with DayRange.createRange(0, 23), or with (1, 12) in
 * 12-hour mode, that converts between an int hour and the selected entry.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.alrero.backup.DayRange;

import javax.swing.DefaultComboBoxModel;

public class JHourComboBox
extends JIxdariaComboBox {
    private DayRange[] hours = DayRange.createRange(0, 23);
    private boolean twentyFourHour = true;

    public JHourComboBox() {
        this.initModel();
    }

    public JHourComboBox(boolean isTwentyFourHourFormat) {
        this.twentyFourHour = isTwentyFourHourFormat;
        this.initModel();
    }

    private void initModel() {
        try {
            // The field initializer has already built the 24-hour range, so only 12-hour mode
            // needs a new one before the model is set.
            if (!this.twentyFourHour) {
                hours = DayRange.createRange(1, 12);
            }
            this.setModel(new DefaultComboBoxModel<DayRange>(hours));
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setHour(int hour) {
        int n = hour;
        // Map a 24-hour value onto the 12-hour list
        if (!this.twentyFourHour) {
            // Example: 0 becomes 12, 15 becomes 3 and 12 stays 12.
            if (hour == 0) {
                n = 12;
            } else if (hour > 12) {
                n -= 12;
            }
        }
        int n2 = DayRange.indexOf(hours, n);
        // An hour with no matching entry selects the first one.
        if (n2 < 0) {
            n2 = 0;
        }
        this.setSelectedIndex(n2);
    }

    public final int getHour() {
        Object obj = this.getSelectedItem();
        if (obj instanceof DayRange) {
            return ((DayRange)obj).getValue();
        }
        // -1 means that nothing, or something other than a DayRange, is selected.
        return -1;
    }
}
