/*
 * Editable combo for the retention period beside a combo of units. getPeriod and getUnit read the
 * user's choice, and setPeriod and setUnit show stored values; the period may be a preset or typed
 * text.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.alrero.backup.DayRange;
import com.alrero.backup.NamePair;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

public class JBSetRetentionPolicyPeriodPanel extends JPanel {
	/**
	 * DAYS and JOBS are the unit codes returned by getUnit; refreshLabels replaces the display
	 * texts.
	 */
	private NamePair[] unitOptions = { new NamePair("DAYS", "Day(s)"), new NamePair("JOBS", "Job(s)") };
	/**
	 * Preset periods; any other value is shown and entered as text in the editable combo.
	 */
	private DayRange[] periodOptions = { new DayRange(1), new DayRange(2), new DayRange(3), new DayRange(4),
			new DayRange(5), new DayRange(6), new DayRange(7), new DayRange(8), new DayRange(9), new DayRange(10),
			new DayRange(14), new DayRange(21), new DayRange(28), new DayRange(100), new DayRange(365) };

	public JBSetRetentionPolicyPeriodPanel() {
		super();
		try {
			jbInit();

			// Models are set after jbInit creates the combos; each model holds the same NamePair
			// objects, so refreshLabels changes the text shown.
			unitCombo.setModel(new DefaultComboBoxModel(unitOptions));
			periodCombo.setModel(new DefaultComboBoxModel(periodOptions));
			refreshLabels();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	public final void refreshLabels() {
		if ((unitOptions != null) && (unitOptions.length >= 2)) {
			unitOptions[0].setValue(UIResources.resources.getMessage("RETENTION_DAY_S"));
			unitOptions[1].setValue(UIResources.resources.getMessage("RETENTION_JOB_S"));
		}
	}

	public final int getPeriod() throws Exception {
		// The editor item is read instead of the selection so that typed text counts. A preset
		// DayRange gives its value; text is trimmed and parsed, so " 30 " gives 30, "abc" or "-1"
		// throws with the text quoted, and 0 is accepted.
		Object v = periodCombo.getEditor().getItem();
		if (v instanceof DayRange) {
			return ((DayRange) v).getValue();
		}
		String value = v.toString().trim();
		int period;
		try {
			period = Integer.parseInt(value);
		} catch (Exception e) {
			throw new Exception(UIResources.resources.getMessage("INVALID_NUMBER") + " - \"" + value + "\"");
		}
		if (period < 0) {
			throw new Exception(UIResources.resources.getMessage("INVALID_NUMBER") + " - \"" + value + "\"");
		}
		return period;
	}

	public final String getUnit() {
		// Empty when no NamePair is selected; save rejects that case.
		String unit = "";
		Object v = unitCombo.getSelectedItem();
		if (v instanceof NamePair) {
			unit = ((NamePair) v).getName();
		}
		return unit;
	}

	public final void setPeriod(int period) {
		int index = DayRange.indexOf(periodOptions, period);
		// A period with no preset, such as 30, is put into the editor as the text "30".
		if (index == -1) {
			periodCombo.setSelectedItem(Integer.toString(period));
		} else {
			periodCombo.setSelectedIndex(index);
		}
	}

	public final void setUnit(String unit) {
		int index = NamePair.findByName(unitOptions, unit);
		// An unknown unit leaves the current selection as it is.
		if (index != -1) {
			unitCombo.setSelectedIndex(index);
		}
	}

	@Override
	public void setEnabled(boolean b) {
		super.setEnabled(b);
		// Swing does not pass enabling down to child components, so each combo is set explicitly.
		periodCombo.setEnabled(b);
		unitCombo.setEnabled(b);
	}

	private JIxdariaComboBox periodCombo = new JIxdariaComboBox();
	private JIxdariaComboBox unitCombo = new JIxdariaComboBox();

	private void jbInit() throws Exception {
		setOpaque(false);
		GridBagLayout gbl_periodPanel = new GridBagLayout();
		gbl_periodPanel.columnWidths = new int[] { 0, 5, 0 };
		gbl_periodPanel.rowHeights = new int[] { 0 };
		setLayout(gbl_periodPanel);

		periodCombo.setEditable(true);
		GridBagConstraints gbc_periodCombo = new GridBagConstraints();
		gbc_periodCombo.gridx = 0;
		gbc_periodCombo.gridy = 0;
		gbc_periodCombo.anchor = GridBagConstraints.LINE_START;
		add(periodCombo, gbc_periodCombo);

		GridBagConstraints gbc_unitCombo = new GridBagConstraints();
		gbc_unitCombo.gridx = 2;
		gbc_unitCombo.gridy = 0;
		gbc_unitCombo.anchor = GridBagConstraints.LINE_START;
		// Extra width goes to the unit column, which keeps both combos packed at the left.
		gbc_unitCombo.weightx = 1.0D;
		add(unitCombo, gbc_unitCombo);
	}
}
