/*
 * Builds and runs the editor for one bandwidth control: a name, a choice between "always" and a
 * weekly period from a day and time to a day and time, and a maximum transfer rate picked as a
 * number plus a unit. The constructor stores its arguments, builds the Swing tree, and fills the
 * combo models. For a new control it then generates an unused name; for an existing control it
 * loads that control's fields into the widgets. The inner popup class wraps this panel; its OK and
 * Cancel buttons call the static save and cancel methods, which read the widgets back, validate
 * them, write the control and notify the listener. An "always" control is stored as a window whose
 * start and end day, hour and minute are equal; resetControl writes Sunday 00:00 to both ends.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JHourComboBox;
import com.ixdaria.AlreRo.uicomponent.JMinuteSecondComboBox;
import com.ixdaria.AlreRo.uicomponent.JSectionPopupBasePanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JWeekComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obx.cxp.cloud.BandwidthControl;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.Keyed;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class JBSetBandwidthItemPanel extends JPanel implements UIConstants
{
	/**
	 * When null, save builds a fresh BandwidthControl, the title reads as a new control, the
	 * delete link stays hidden, and the listener gets fireValueChanged instead of fireStarted.
	 * When set, save changes this same object in place.
	 */
	protected BandwidthControl bandwidthControl = null; // null = create new

	/**
	 * Used only by isNameInUse to check name clashes. When null, no name ever counts as in use, so
	 * generateUniqueName returns its first candidate.
	 */
	private ArrayList<BandwidthControl> bandwidthControls = null;

	/**
	 * May be null; save and cancel check it before firing any event.
	 */
	private EventMulticaster panelListener;
	
	private ComponentController parent;

	/**
	 * Model items for both day combos, with Sunday at index 0. The loader falls back to index 0
	 * when a stored day value is not in this array.
	 */
	private DayRange[] weekDays = new DayRange[] {
		new DayRange(Calendar.SUNDAY, UIResources.resources.getMessage("SUNDAY")),
		new DayRange(Calendar.MONDAY, UIResources.resources.getMessage("MONDAY")),
		new DayRange(Calendar.TUESDAY, UIResources.resources.getMessage("TUESDAY")),
		new DayRange(Calendar.WEDNESDAY, UIResources.resources.getMessage("WEDNESDAY")),
		new DayRange(Calendar.THURSDAY, UIResources.resources.getMessage("THURSDAY")),
		new DayRange(Calendar.FRIDAY, UIResources.resources.getMessage("FRIDAY")),
		new DayRange(Calendar.SATURDAY, UIResources.resources.getMessage("SATURDAY"))};

	/**
	 * Preset choices for the editable rate combo. The user can also type any other text, which
	 * save parses as a long.
	 */
	private String[] rateValues = new String[] {"100", "200", "400", "800"};

	/**
	 * amValue and pmValue are the Calendar constants that tag the AM/PM items. save compares the
	 * selected item's value with pmValue to decide whether to add 12 to the hour.
	 */
	private int amValue = Calendar.AM;

	private int pmValue = Calendar.PM;

	/**
	 * Shared item array for the from and to AM/PM combos. Each combo gets its own
	 * DefaultComboBoxModel, so their selections stay independent.
	 */
	private DayRange[] amPmOptions = new DayRange[] {
		new DayRange(amValue, UIResources.resources.getMessage("AM")),
		new DayRange(pmValue, UIResources.resources.getMessage("PM"))};

	// Transfer rate units
	private static BandwidthUnit[] rateUnits = BandwidthUnit.values();

	/**
	 * Popup card holding the bandwidth control details.
	 */
	public class JBSetBandwidthItemPopupPanel extends JSectionPopupBasePanel implements Keyed
	{
		
		/**
		 * Outer panel captured once, so the static save and cancel helpers and the delete
		 * confirmation can reach its widgets and fields.
		 */
		private final JBSetBandwidthItemPanel bandwidthPanel;

		/**
		 * The delete link is shown only when an existing control is being edited. Setup errors in
		 * the styling calls are printed and do not stop construction. The editor panel passed in
		 * is installed as the popup content in either case.
		 */
		public JBSetBandwidthItemPopupPanel(ComponentController parent, JPanel panel)
		{
			super(parent);

			bandwidthPanel = JBSetBandwidthItemPanel.this;

			try
			{
				setSectionColor(BACKUP_SETS_SECTION_COLOR);
				deleteLink.setVisible(bandwidthControl != null);
				deleteLink.setText2(UIResources.resources.getMessage("DELETE_THIS_BANDWIDTH_CONTROL"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}

			setContentPanel(panel);
		}

		/**
		 * listener comes from the base popup class. Without one, help does nothing; with one, it
		 * passes this popup's help page key.
		 */
		protected final void onHelp()
		{
			if(listener == null)
			{
				return;
			}
			listener.setStatus(getKey());
		}

		/**
		 * Help page key that onHelp reports to the listener.
		 */
		@Override
		public final String getKey()
		{
			return "BS_BandwidthControl.html";
		}

		/**
		 * If save throws (blank name, duplicate name, non-numeric rate, bad unit), the message is
		 * shown and the method returns before super.onOk. The popup then stays open so the user
		 * can correct the input.
		 */
		@Override
		protected final void onOk()
		{
			try
			{
				JBSetBandwidthItemPanel.save(bandwidthPanel);
			}
			catch (Exception e)
			{
				JBackupSetDetailsPanel.showMessage(listener, 0, e.getMessage());

				return;
			}

			super.onOk();
		}

		/**
		 * cancel runs first, so for an existing control the listener hears about it before the
		 * base class closes the popup.
		 */
		@Override
		protected final void onCancel()
		{
			JBSetBandwidthItemPanel.cancel(bandwidthPanel);

			super.onCancel();
		}

		/**
		 * Deletion is not done here; it waits for the confirmation card.
		 */
		@Override
		protected final void onDelete()
		{
			new ConfirmDeleteControlPanel(this, listener).showQuestion();
		}

		/**
		 * Confirmation card asking the user to confirm deleting the selected bandwidth control.
		 */
		public class ConfirmDeleteControlPanel extends JBasicConfirmPanel
		{
			
			/**
			 * Popup that opened this card; onOk uses it to reach the editor panel and to close the
			 * popup.
			 */
			private final JBSetBandwidthItemPopupPanel popup;
			
			public ConfirmDeleteControlPanel(JBSetBandwidthItemPopupPanel popupDetailsPanel, ComponentController parent)
			{
				super(parent);
				popup = popupDetailsPanel;
				setSectionColor(BACKUP_SETS_SECTION_COLOR);
			}

			/**
			 * On confirmation it calls the editor panel's onSaved hook (empty in this class) and
			 * hides the detail popup, then lets the base class finish the confirm card.
			 */
			@Override
			protected final void onOk()
			{
				popup.bandwidthPanel.onSaved();
				popup.hidePopup();

				super.onOk();
			}

			/**
			 * Shows the localized delete question through the base class's reportError.
			 */
			public final void showQuestion()
			{
				reportError(3, UIResources.resources.getMessage("CONFIRM_DELETE_THIS_BANDWIDTH_CONTROL_QUESTION"));
			}

		}

	}

	/**
	 * Create the popup card for this bandwidth control panel.
	 */
	public final void showPopup()
	{
		// Wraps this panel as the popup content, then calls requestClose on the new popup.
		JBSetBandwidthItemPopupPanel cardPanel = new JBSetBandwidthItemPopupPanel(parent, this);
		cardPanel.requestClose();
	}

	/**
	 * Called when deleting this bandwidth control is confirmed.
	 */
	protected void onSaved()
	{
	}
	

	/**
	 * Show the period settings only when the period option is selected.
	 */
	private void updatePeriodVisibility()
	{
		// Driven by the radio buttons. The period panel holding the from and to rows is visible
		// only while the period option is selected.
		jBandwidthPeriodPanel.setVisible(periodRadio.isSelected());
	}

	/**
	 * Reset the bandwidth control to "Always On".
	 */
	private static void resetControl(BandwidthControl bandwidthControl)
	{
		// A null control is ignored. Otherwise both ends become Sunday 00:00, which isAlwaysOn
		// reads as "always".
		if(bandwidthControl == null)
		{
			return;
		}

		bandwidthControl.setStartDay(Calendar.SUNDAY);
		bandwidthControl.setEndDay(Calendar.SUNDAY);

		bandwidthControl.setStartHour(0);
		bandwidthControl.setEndHour(0);

		bandwidthControl.setStartMinute(0);
		bandwidthControl.setEndMinute(0);
	}

	/**
	 * Generate a control name not used by any existing bandwidth control.
	 */
	private String generateUniqueName()
	{
		// Tries names built from 1, 2, 3 and so on until isNameInUse rejects none. It passes a
		// null id, so a clash with any existing control counts. For example, if the names for 1
		// and 2 are taken, the loop returns the name built from 3.
		int i = 1;
		String name = BackupSetActions.buildBandwidthName(1);
		while(isNameInUse(null, name))
		{
			name = BackupSetActions.buildBandwidthName(++i);
		}
		return name;
	}

	/**
	 * Check if the new saved name already used in other existing bandwidth control.
	 */
	private boolean isNameInUse(String id, String name)
	{
		// Null, empty or whitespace-only names skip the search and report false. Only the first
		// control whose name matches exactly (case-sensitive) is checked.
		BandwidthControl bandwidthControl = null;

		if(bandwidthControls != null && name != null && !"".equals(name.trim()))
		{
			for(Iterator<BandwidthControl> itr = bandwidthControls.iterator(); itr.hasNext();)
			{
				BandwidthControl tmp = itr.next();

				if(name.equals(tmp.getName()))
				{
					bandwidthControl = tmp;
					break;
				}
			}
		}

		// A match counts as a clash unless the caller's id equals the matching control's id. This
		// lets an edited control keep its own name. For example, saving name "A" with the id of
		// the control already named "A" returns false, while a null id returns true.
		if(bandwidthControl != null && (id == null || !id.equals(bandwidthControl.getId())))
		{
			return true; // Name is already exists.
		}

		return false;
	}

	/**
	 * Set the maximum transfer rate
	 */
	private void setMaxTransferRate(long maxTransferRate)
	{
		// Find the largest suitable rate unit
		for(int i = rateUnits.length - 1; i >= 0; i--)
		{
			// The loop walks rateUnits from the last entry to the first and stops at the first
			// unit whose multiplier divides the rate exactly. It selects that unit and shows the
			// quotient. For example, a rate equal to 5 times a unit's multiplier shows "5" with
			// that unit. A rate of 0 divides evenly by the last unit. If no unit divides the rate,
			// both combos keep their current selection.
			BandwidthUnit rateUnit = rateUnits[i];
			long multiplier = rateUnit.getMultiplier();
			long remainder = maxTransferRate % multiplier;

			if(remainder == 0)
			{
				rateUnitComboBox.setSelectedIndex(i);

				long value = maxTransferRate / multiplier;
				rateComboBox.setSelectedItem(Long.toString(value));
				break;
			}
		}
	}

	
	/* -- Swing Components -- */
	private ButtonGroup bandwidthControlTypeButtonGroup;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JPanel jBandwidthControlPanel;
	private JSubTitleLabel titleLabel;
	private JIxdariaRadioButton alwaysRadio;
	private JIxdariaRadioButton periodRadio;
	private JPanel jBandwidthControlTypeOptionPanel;
	private JPanel jBandwidthControlTypePanel;
	/**
	 * Editable; save reads its editor text, not the selected item.
	 */
	private JIxdariaComboBox rateComboBox;
	private JPanel jBandwidthMaxTransferRateInputPanel;
	private JPanel jBandwidthMaxTransferRatePanel;
	private JIxdariaTextParagraph maxRateLabel;
	/**
	 * Holds the control name; save trims it before the blank and uniqueness checks.
	 */
	private JIxdariaTextField nameField;
	private JIxdariaTextParagraph nameLabel;
	private JPanel jBandwidthPeriodFromPanel;
	private JPanel jBandwidthPeriodPanel;
	private JPanel jBandwidthPeriodToPanel;
	private JPanel jBandwidthSettingPanel;
	private JIxdariaTextParagraph typeLabel;
	private JPanel jBandwithNamePanel;
	/**
	 * Day combos whose models are filled from weekDays at the end of the constructor.
	 */
	private JWeekComboBox fromDayComboBox;
	private JWeekComboBox toDayComboBox;
	/**
	 * The AM/PM combos double as the 12-hour flag. Both loading and saving apply AM/PM conversion
	 * only while these are visible.
	 */
	private JIxdariaComboBox toAmPmComboBox;
	private JIxdariaTextLabel toColonLabel;
	private JHourComboBox toHourComboBox;
	private JMinuteSecondComboBox toMinuteComboBox;
	private JFixedWidthPanel contentPanel;
	private JIxdariaTextParagraph fromLabel;
	private JIxdariaComboBox fromAmPmComboBox;
	private JIxdariaTextLabel fromColonLabel;
	private JHourComboBox fromHourComboBox;
	private JMinuteSecondComboBox fromMinuteComboBox;
	private JIxdariaTextParagraph toLabel;
	private JIxdariaComboBox rateUnitComboBox;

	/*-[Constructors]----------------------------------------------------------------------------*/
	/**
	 * Create the bandwidth control Details Panel
	 */
	public JBSetBandwidthItemPanel(ComponentController parent, EventMulticaster panelListener, ArrayList<BandwidthControl> bandwidthControls)
	{
		// Delegates with a null control, so this panel creates a new bandwidth control.
		this(parent, panelListener, bandwidthControls, null);
	}

	/**
	 * Create the bandwidth control Details Panel
	 */
	public JBSetBandwidthItemPanel(ComponentController parent, EventMulticaster panelListener, ArrayList<BandwidthControl> bandwidthControls, BandwidthControl bandwidthControl)
	{
		// These fields are assigned before the widgets are built, because updateTexts reads
		// bandwidthControl to choose the title.
		this.parent = parent;
		this.panelListener = panelListener;
		this.bandwidthControl = bandwidthControl;
		this.bandwidthControls = bandwidthControls;
		

		// Any exception while building or filling the widgets is printed. The constructor then
		// goes on to fill in the name and values.
		try
		{
			bandwidthControlTypeButtonGroup = new ButtonGroup();
			scrollPane = new JIxdariaScrollPane();
			scrollablePanel = new JIxdariaScrollablePanel();
			contentPanel = new JFixedWidthPanel();
			jBandwidthControlPanel = new JPanel();
			titleLabel = new JSubTitleLabel();
			jBandwidthSettingPanel = new JPanel();
			jBandwithNamePanel = new JPanel();
			nameLabel = new JIxdariaTextParagraph();
			nameField = new JIxdariaTextField();
			jBandwidthControlTypePanel = new JPanel();
			typeLabel = new JIxdariaTextParagraph();
			jBandwidthControlTypeOptionPanel = new JPanel();
			alwaysRadio = new JIxdariaRadioButton();
			periodRadio = new JIxdariaRadioButton();
			jBandwidthPeriodPanel = new JPanel();
			jBandwidthPeriodFromPanel = new JPanel();
			fromLabel = new JIxdariaTextParagraph();
			fromDayComboBox = new JWeekComboBox();
			fromColonLabel = new JIxdariaTextLabel();
			fromHourComboBox = new JHourComboBox(AppResources.isTwentyFourHour());
			fromMinuteComboBox = new JMinuteSecondComboBox();
			fromAmPmComboBox = new JIxdariaComboBox();
			jBandwidthPeriodToPanel = new JPanel();
			toLabel = new JIxdariaTextParagraph();
			toColonLabel = new JIxdariaTextLabel();
			toHourComboBox = new JHourComboBox(AppResources.isTwentyFourHour());
			toMinuteComboBox = new JMinuteSecondComboBox();
			toDayComboBox = new JWeekComboBox();
			toAmPmComboBox = new JIxdariaComboBox();
			jBandwidthMaxTransferRatePanel = new JPanel();
			maxRateLabel = new JIxdariaTextParagraph();
			jBandwidthMaxTransferRateInputPanel = new JPanel();
			rateComboBox = new JIxdariaComboBox();
			rateUnitComboBox = new JIxdariaComboBox();

			// [PROPERTIES] JBSetBandwidthItemPanel
			this.setOpaque(false);
			this.setLayout(new BorderLayout()); // startLine-endLine-gap: 0, pageStart-pageEnd-gap: 0

			// [ENTRIES] JBSetBandwidthItemPanel
			{
				// [PROPERTIES] scrollPane
				scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
							
				// [PROPERTIES] scrollablePanel
				scrollablePanel.setLayout(new GridBagLayout());
				
				// [PROPERTIES] contentPanel
				contentPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 30, 0));
				contentPanel.setLayout(new BorderLayout()); // startLine-endLine-gap: 0, pageStart-pageEnd-gap: 0

				// [ENTRIES] contentPanel
				{
					// [PROPERTIES] jBandwidthControlPanel
					jBandwidthControlPanel.setOpaque(false);
					jBandwidthControlPanel.setLayout(new BorderLayout(0, 14));

					// [ENTRIES] jBandwidthControlPanel 
					{
						// [PROPERTIES] titleLabel
						titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
						// This English text, like the other label and radio texts set during the
						// build, is replaced by updateTexts with localized messages once the tree
						// is built.
						titleLabel.setText("Bandwidth Control");

						// [BORDER LAYOUT] jBandwidthControlPanel -> titleLabel
						jBandwidthControlPanel.add(titleLabel, BorderLayout.NORTH);

						// [PROPERTIES] jBandwidthSettingPanel
						jBandwidthSettingPanel.setOpaque(false);
						jBandwidthSettingPanel.setLayout(new BorderLayout(0, 15));

						// [ENTRIES] jBandwidthSettingPanel
						{
							// [PROPERTIES] jBandwithNamePanel
							jBandwithNamePanel.setOpaque(false);
							jBandwithNamePanel.setLayout(new BorderLayout(0, 3));

							// [ENTRIES] jBandwithNamePanel
							{
								// [PROPERTIES] nameLabel
								nameLabel.setText("Name");

								// [BORDER LAYOUT] jBandwithNamePanel -> nameLabel
								jBandwithNamePanel.add(nameLabel, BorderLayout.NORTH);

								// [BORDER LAYOUT] jBandwithNamePanel -> nameField
								jBandwithNamePanel.add(nameField, BorderLayout.CENTER);

								// [BORDER LAYOUT] jBandwidthSettingPanel -> jBandwithNamePanel
								jBandwidthSettingPanel.add(jBandwithNamePanel, BorderLayout.NORTH);
							}

							// [PROPERTIES] jBandwidthControlTypePanel
							jBandwidthControlTypePanel.setOpaque(false);
							jBandwidthControlTypePanel.setLayout(new BorderLayout(0, 3));

							// [ENTRIES] jBandwidthControlTypePanel
							{
								// [PROPERTIES] typeLabel
								typeLabel.setText("Type");

								// [BORDER LAYOUT] jBandwidthControlTypePanel -> typeLabel
								jBandwidthControlTypePanel.add(typeLabel, BorderLayout.NORTH);

								// [PROPERTIES] jBandwidthControlTypeOptionPanel
								jBandwidthControlTypeOptionPanel.setBorder(BorderFactory.createEmptyBorder(3, 0, 0, 0));
								jBandwidthControlTypeOptionPanel.setOpaque(false);
								jBandwidthControlTypeOptionPanel.setLayout(new BorderLayout(0, 3));

								// [ENTRIES] jBandwidthControlTypeOptionPanel
								{
									// [PROPERTIES] bandwidthControlTypeButtonGroup
									bandwidthControlTypeButtonGroup.add(alwaysRadio);
									bandwidthControlTypeButtonGroup.add(periodRadio);
									// [PROPERTIES] alwaysRadio
									alwaysRadio.setSelected(true);
									alwaysRadio.setText("Always");
									// Both radio listeners only refresh the period panel's
									// visibility; the type is read from the radios at save time.
									alwaysRadio.addActionListener(new ActionListener()
									{
										public void actionPerformed(ActionEvent e)
										{
											onAlwaysSelected(JBSetBandwidthItemPanel.this, e);
										}
									});

									// [BORDER LAYOUT] jBandwidthControlTypeOptionPanel -> alwaysRadio
									jBandwidthControlTypeOptionPanel.add(alwaysRadio, BorderLayout.NORTH);

									// [PROPERTIES] periodRadio
									periodRadio.setText("Only within this period");
									periodRadio.addActionListener(new ActionListener()
									{
										public void actionPerformed(ActionEvent e)
										{
											onPeriodSelected(JBSetBandwidthItemPanel.this, e);
										}
									});
									
									// [BORDER LAYOUT] jBandwidthControlTypeOptionPanel -> periodRadio
									jBandwidthControlTypeOptionPanel.add(periodRadio, BorderLayout.CENTER);

									// [BORDER LAYOUT] jBandwidthControlTypePanel -> jBandwidthControlTypeOptionPanel
									jBandwidthControlTypePanel.add(jBandwidthControlTypeOptionPanel, BorderLayout.CENTER);

									// [PROPERTIES] jBandwidthPeriodPanel
									jBandwidthPeriodPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
									jBandwidthPeriodPanel.setOpaque(false);
									jBandwidthPeriodPanel.setLayout(new BorderLayout(0, 15));

									// [ENTRIES] jBandwidthPeriodPanel
									{
										// [PROPERTIES] jBandwidthPeriodFromPanel
										jBandwidthPeriodFromPanel.setOpaque(false);

										{
											GridBagLayout l;
											(l = new GridBagLayout()).columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
											l.rowHeights = new int[]{0, 3, 0};

											jBandwidthPeriodFromPanel.setLayout(l);
										}

										// [ENTRIES] jBandwidthPeriodFromPanel
										{
											// [PROPERTIES] fromLabel
											fromLabel.setText("From");

											GridBagConstraints c;

											{
												(c = new GridBagConstraints()).gridx = 0;
												c.gridy = 0;
												c.gridwidth = 11;
												c.fill = GridBagConstraints.BOTH;
												c.anchor = GridBagConstraints.LINE_START;
												c.weightx = 1.0;

												// [GRID BAG LAYOUT] jBandwidthPeriodFromPanel -> fromLabel
												jBandwidthPeriodFromPanel.add(fromLabel, c);
											}

											{
												(c = new GridBagConstraints()).gridx = 0;
												c.gridy = 2;
												c.anchor = GridBagConstraints.LINE_START;
												
												// [GRID BAG LAYOUT] jBandwidthPeriodFromPanel -> fromDayComboBox
												jBandwidthPeriodFromPanel.add(fromDayComboBox, c);
											}

											// [PROPERTIES] fromColonLabel
											fromColonLabel.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
											fromColonLabel.setText(":");

											{
												(c = new GridBagConstraints()).gridx = 4;
												c.gridy = 2;
												
												// [GRID BAG LAYOUT] jBandwidthPeriodFromPanel -> fromColonLabel
												jBandwidthPeriodFromPanel.add(fromColonLabel, c);
											}

											{
												(c = new GridBagConstraints()).gridx = 2;
												c.gridy = 2;
												c.ipadx = 1;
												c.anchor = GridBagConstraints.LINE_START;
												c.insets = new Insets(0, 5, 0, 0); // Insets (top, left, bottom, right)

												// [GRID BAG LAYOUT] jBandwidthPeriodFromPanel -> fromHourComboBox
												jBandwidthPeriodFromPanel.add(fromHourComboBox, c);
											}

											{
												(c = new GridBagConstraints()).gridx = 6;
												c.gridy = 2;
												c.anchor = GridBagConstraints.LINE_START;

												// [GRID BAG LAYOUT] jBandwidthPeriodFromPanel -> fromMinuteComboBox
												jBandwidthPeriodFromPanel.add(fromMinuteComboBox, c);
											}

											{
												(c = new GridBagConstraints()).gridx = 8;
												c.gridy = 2;
												c.anchor = GridBagConstraints.LINE_START;
												c.insets = new Insets(0, 5, 0, 0); // Insets (top, left, bottom, right)

												// [GRID BAG LAYOUT] jBandwidthPeriodFromPanel -> fromAmPmComboBox
												jBandwidthPeriodFromPanel.add(fromAmPmComboBox, c);
											}
										}

										// [BORDER LAYOUT] jBandwidthPeriodPanel -> jBandwidthPeriodFromPanel
										jBandwidthPeriodPanel.add(jBandwidthPeriodFromPanel, BorderLayout.NORTH);

										// [PROPERTIES] jBandwidthPeriodToPanel
										jBandwidthPeriodToPanel.setOpaque(false);

										{
											GridBagLayout l;
											(l = new GridBagLayout()).columnWidths = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
											l.rowHeights = new int[]{0, 3, 0};

											jBandwidthPeriodToPanel.setLayout(l);
										}

										// [ENTRIES] jBandwidthPeriodToPanel
										{
											// [PROPERTIES] toLabel
											toLabel.setText("To");

											GridBagConstraints c;

											{
												(c = new GridBagConstraints()).gridx = 0;
												c.gridy = 0;
												c.gridwidth = 11;
												c.fill = GridBagConstraints.BOTH;
												c.anchor = GridBagConstraints.LINE_START;
												c.weightx = 1.0;

												// [GRID BAG LAYOUT] jBandwidthPeriodToPanel -> toLabel
												jBandwidthPeriodToPanel.add(toLabel, c);
											}

											// [PROPERTIES] toColonLabel
											toColonLabel.setBorder(BorderFactory.createEmptyBorder(0, 1, 0, 1));
											toColonLabel.setText(":");

											{
												(c = new GridBagConstraints()).gridx = 4;
												c.gridy = 2;

												// [GRID BAG LAYOUT] jBandwidthPeriodToPanel -> toColonLabel
												jBandwidthPeriodToPanel.add(toColonLabel, c);
											}

											{
												(c = new GridBagConstraints()).gridx = 2;
												c.gridy = 2;
												c.insets = new Insets(0, 5, 0, 0); // Insets (top, left, bottom, right)

												// [GRID BAG LAYOUT] jBandwidthPeriodToPanel -> toHourComboBox
												jBandwidthPeriodToPanel.add(toHourComboBox, c);
											}

											{
												(c = new GridBagConstraints()).gridx = 6;
												c.gridy = 2;

												// [GRID BAG LAYOUT] jBandwidthPeriodToPanel -> toMinuteComboBox
												jBandwidthPeriodToPanel.add(toMinuteComboBox, c);
											}

											{
												(c = new GridBagConstraints()).gridx = 0;
												c.gridy = 2;

												// [GRID BAG LAYOUT] jBandwidthPeriodToPanel -> toDayComboBox
												jBandwidthPeriodToPanel.add(toDayComboBox, c);
											}

											{
												(c = new GridBagConstraints()).gridx = 8;
												c.gridy = 2;
												c.anchor = GridBagConstraints.LINE_START;
												c.insets = new Insets(0, 5, 0, 0); // Insets (top, left, bottom, right)

												// [GRID BAG LAYOUT] jBandwidthPeriodToPanel -> toAmPmComboBox
												jBandwidthPeriodToPanel.add(toAmPmComboBox, c);
											}
										}

										// [BORDER LAYOUT] jBandwidthPeriodPanel -> jBandwidthPeriodToPanel
										jBandwidthPeriodPanel.add(jBandwidthPeriodToPanel, BorderLayout.CENTER);
									}

									// [BORDER LAYOUT] jBandwidthControlTypePanel -> jBandwidthPeriodPanel
									jBandwidthControlTypePanel.add(jBandwidthPeriodPanel, BorderLayout.SOUTH);
								}

								// [BORDER LAYOUT] jBandwidthSettingPanel -> jBandwidthControlTypePanel
								jBandwidthSettingPanel.add(jBandwidthControlTypePanel, BorderLayout.CENTER);
							}

							// [PROPERTIES] jBandwidthMaxTransferRatePanel
							jBandwidthMaxTransferRatePanel.setOpaque(false);
							jBandwidthMaxTransferRatePanel.setLayout(new BorderLayout(0, 3));

							// [ENTRIES] jBandwidthMaxTransferRatePanel
							{
								// [PROPERTIES] maxRateLabel
								maxRateLabel.setText("Maximum transfer rate");

								// [BORDER LAYOUT] jBandwidthMaxTransferRatePanel -> maxRateLabel
								jBandwidthMaxTransferRatePanel.add(maxRateLabel, BorderLayout.NORTH);

								// [PROPERTIES] jBandwidthMaxTransferRateInputPanel
								jBandwidthMaxTransferRateInputPanel.setOpaque(false);

								{
									GridBagLayout l;
									(l = new GridBagLayout()).columnWidths = new int[]{0, 5, 0, 5, 0, 5, 0, 5, 0};
									l.rowHeights = new int[]{0};

									jBandwidthMaxTransferRateInputPanel.setLayout(l);
								}

								// [ENTRIES] jBandwidthMaxTransferRateInputPanel
								{
									// [PROPERTIES] rateComboBox
									rateComboBox.setEditable(true);

									{
										GridBagConstraints c;
										(c = new GridBagConstraints()).gridx = 0;
										c.gridy = 0;

										// [GRID BAG LAYOUT] jBandwidthMaxTransferRateInputPanel -> rateComboBox
										jBandwidthMaxTransferRateInputPanel.add(rateComboBox, c);
									}

									{
										GridBagConstraints c;
										(c = new GridBagConstraints()).gridx = 2;
										c.gridy = 0;
										c.anchor = GridBagConstraints.LINE_START;
										c.weightx = 1.0;

										// [GRID BAG LAYOUT] jBandwidthMaxTransferRateInputPanel -> rateUnitComboBox
										jBandwidthMaxTransferRateInputPanel.add(rateUnitComboBox, c);
									}
								}

								// [BORDER LAYOUT] jBandwidthMaxTransferRatePanel -> jBandwidthMaxTransferRateInputPanel
								jBandwidthMaxTransferRatePanel.add(jBandwidthMaxTransferRateInputPanel, BorderLayout.CENTER);
							}
			
							// [BORDER LAYOUT] jBandwidthSettingPanel -> jBandwidthMaxTransferRatePanel
							jBandwidthSettingPanel.add(jBandwidthMaxTransferRatePanel, BorderLayout.SOUTH);
						}

						// [BORDER LAYOUT] jBandwidthControlPanel -> jBandwidthSettingPanel
						jBandwidthControlPanel.add(jBandwidthSettingPanel, BorderLayout.CENTER);
					}

					// [BORDER LAYOUT] contentPanel -> jBandwidthControlPanel
					contentPanel.add(jBandwidthControlPanel, BorderLayout.NORTH);
				}

				GridBagConstraints c;
				(c = new GridBagConstraints()).fill = GridBagConstraints.VERTICAL;
				c.weightx = 1.0;
				c.weighty = 1.0;
							
				// [GRID BAG LAYOUT] scrollablePanel -> contentPanel
				scrollablePanel.add(contentPanel, c);

				scrollPane.setViewportView(scrollablePanel);
			}

			// [BORDER LAYOUT] JBSetBandwidthItemPanel -> scrollPane
			this.add(scrollPane, BorderLayout.CENTER);

			// In 24-hour mode the AM/PM combos are hidden. isVisible reports a component's own
			// flag even before the panel is shown, so the loading code below can rely on it.
			toAmPmComboBox.setVisible(!AppResources.isTwentyFourHour());
			fromAmPmComboBox.setVisible(!AppResources.isTwentyFourHour());
			fromDayComboBox.setModel(new DefaultComboBoxModel<DayRange>(weekDays));
			toDayComboBox.setModel(new DefaultComboBoxModel<DayRange>(weekDays));
			fromAmPmComboBox.setModel(new DefaultComboBoxModel<DayRange>(amPmOptions));
			toAmPmComboBox.setModel(new DefaultComboBoxModel<DayRange>(amPmOptions));
			// Defaults of 100 in the Kbps unit apply to new controls; an existing control's rate
			// overrides them via setMaxTransferRate.
			rateComboBox.setModel(new DefaultComboBoxModel<String>(rateValues));
			rateComboBox.setSelectedItem("100");
			rateUnitComboBox.setModel(new DefaultComboBoxModel<BandwidthUnit>(rateUnits));
			rateUnitComboBox.setSelectedIndex(BandwidthUnit.Kbps.ordinal());

			// The "always" radio is still selected here, so this hides the period panel.
			// updateTexts then sets the localized texts and the title that fits new or existing.
			updatePeriodVisibility();
			updateTexts();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A new control only needs a generated name. The early return skips the final visibility
		// refresh because the call above already hid the period panel.
		if(bandwidthControl == null)
		{
			// Generate a unique bandwidth control name
			nameField.setText(generateUniqueName());
			return;
		}
		else
		{
			nameField.setText(bandwidthControl.getName());
			// Splits the stored bits-per-second value back into a number and a unit.
			setMaxTransferRate(bandwidthControl.getMaxTransferRateInBps());

			// A control whose start and end coincide loads as "always", and its period widgets
			// keep their defaults.
			if(isAlwaysOn(bandwidthControl))
			{
				alwaysRadio.setSelected(true);
			}
			else
			{
				periodRadio.setSelected(true);

				// Start day
				int startDay = bandwidthControl.getStartDay();
				// indexOfValue returns -1 for a day value not in weekDays; the combo then falls
				// back to Sunday at index 0.
				int index = DayRange.indexOfValue(weekDays, startDay);
				if(index == -1)
				{
					index = 0;
				}

				fromDayComboBox.setSelectedIndex(index);

				// End day
				int endDay = bandwidthControl.getEndDay();
				index = DayRange.indexOfValue(weekDays, endDay);
				
				if(index == -1)
				{
					index = 0; // Sunday
				}

				toDayComboBox.setSelectedIndex(index);

				// Start hour
				int startHour = bandwidthControl.getStartHour();
				if(fromAmPmComboBox.isVisible())
				{
					// Hours 12 to 23 select PM, and 0 to 11 select AM. setHour receives the
					// 24-hour value stored in the control.
					index = DayRange.indexOfValue(amPmOptions, startHour >= 12 ? pmValue : amValue);
					
					fromAmPmComboBox.setSelectedIndex(index);
				}
				fromHourComboBox.setHour(startHour);

				// End hour
				int endHour = bandwidthControl.getEndHour();
				if(toAmPmComboBox.isVisible())
				{
					index = DayRange.indexOfValue(amPmOptions, endHour >= 12 ? pmValue : amValue);
					
					toAmPmComboBox.setSelectedIndex(index);
				}
				toHourComboBox.setHour(endHour);

				// Start minute
				int startMinute = bandwidthControl.getStartMinute();
				fromMinuteComboBox.setMinute(startMinute);

				// End minute
				int endMinute = bandwidthControl.getEndMinute();
				toMinuteComboBox.setMinute(endMinute);
			}
		}

		// setSelected on a radio does not fire its ActionListener, so the period panel must be
		// shown or hidden here to match the loaded type.
		updatePeriodVisibility();
	}

	/**
	 * Sets all visible texts from localized messages, choosing the title by whether a control was
	 * passed in. It also relabels the Kbps, Mbps and Gbps constants; any other unit is skipped by
	 * the labeled continue and keeps its label.
	 */
	private void updateTexts()
	{
		String title = bandwidthControl == null ? UIResources.resources.getMessage("NEW_BANDWIDTH_CONTROL") : UIResources.resources.getMessage("BANDWIDTH_CONTROL");
		
		titleLabel.setText(title);
		nameLabel.setText(UIResources.resources.getMessage("NAME"));
		typeLabel.setText(UIResources.resources.getMessage("TYPE"));
		alwaysRadio.setText(UIResources.resources.getMessage("ALWAYS"));
		periodRadio.setText(UIResources.resources.getMessage("ONLY_WITHIN_THIS_PERIOD"));
		fromLabel.setText(UIResources.resources.getMessage("FROM"));
		toLabel.setText(UIResources.resources.getMessage("TO"));
		maxRateLabel.setText(UIResources.resources.getMessage("MAXIMUM_TRANSFER_RATE"));

		bnext:
		for(BandwidthUnit b : rateUnits)
		{
			String message;
			
			if(BandwidthUnit.Kbps.equals(b))
			{
				message = UIResources.resources.getMessage("KILOBIT_PER_SEC");
			}
			else if(BandwidthUnit.Mbps.equals(b))
			{
				message = UIResources.resources.getMessage("MEGABIT_PER_SEC");
			}
			else if(BandwidthUnit.Gbps.equals(b))
			{
				message = UIResources.resources.getMessage("GIGABIT_PER_SEC");
			}
			else
			{
				continue bnext;
			}
			
			b.setLabel(message);
		}
	}


	/**
	 * Compares start and end day, hour and minute. For example, Monday 09:00 to Monday 09:00
	 * counts as always on, just like the Sunday 00:00 written by resetControl.
	 */
	private static boolean isAlwaysOn(BandwidthControl bandwidthControl)
	{
		if(bandwidthControl.getStartDay() == bandwidthControl.getEndDay() && bandwidthControl.getStartHour() == bandwidthControl.getEndHour() && bandwidthControl.getStartMinute() == bandwidthControl.getEndMinute())
		{
			return true;
		}
		return false;
	}
	

	

	/**
	 * The action event is unused; both handlers only refresh which fields are visible.
	 */
	static void onAlwaysSelected(JBSetBandwidthItemPanel bsetBandwidthItemPanel,  java.awt.event.ActionEvent e)
	{
		bsetBandwidthItemPanel.updatePeriodVisibility();
	}

	static void onPeriodSelected(JBSetBandwidthItemPanel bsetBandwidthItemPanel, java.awt.event.ActionEvent e)
	{
		bsetBandwidthItemPanel.updatePeriodVisibility();
	}

	/**
	 * Every check (blank name, name clash, a rate that Long.parseLong cannot parse, a unit that is
	 * not a BandwidthUnit) runs before any setter. A failed save therefore leaves an existing
	 * control unchanged. For a new control, a fresh BandwidthControl is filled, and the panel's
	 * own field stays null.
	 */
	static void save(JBSetBandwidthItemPanel panel) throws Exception
	{
		BandwidthControl bandwidthControl = panel.bandwidthControl; 
		
		if (panel.bandwidthControl == null)
		{
			bandwidthControl = new BandwidthControl();
		}

		// Set name
		String name = panel.nameField.getText().trim();
		if (name == null || "".equals(name))
		{
			throw new Exception(UIResources.resources.getMessage("NAME_CANNOT_BE_LEFT_BLANK"));
		}

		// Check if the new saved name already exists
		if (panel.isNameInUse(bandwidthControl.getId(), name))
		{
			throw new Exception(UIResources.resources.getMessage("THE_NAME_ALREADY_IN_USE") + " - \"" + name + "\"");
		}

		// The typed number is scaled by the unit's multiplier into bits per second. For example,
		// "200" with a unit of multiplier M stores 200 × M.
		long transferRatePerSec = Long.parseLong(panel.rateComboBox.getEditorText());

		Object rateUnitObj = panel.rateUnitComboBox.getSelectedItem();
		if (rateUnitObj instanceof BandwidthUnit)
		{
			transferRatePerSec = transferRatePerSec * ((BandwidthUnit)rateUnitObj).getMultiplier();
		}else{
			throw new RuntimeException("[JBSetBandwidthItemPanel.getMaxTransferPerSec] Invalid transfer rate unit: " + rateUnitObj);
		}

		if (panel.alwaysRadio.isSelected()) {
			resetControl(bandwidthControl);	
		} else {
			// Start day
			int startDay = Calendar.SUNDAY;
			Object o = panel.fromDayComboBox.getSelectedItem();
			if (o instanceof DayRange) { startDay = ((DayRange) o).getValue(); }
			bandwidthControl.setStartDay(startDay);

			// End day
			int endDay = Calendar.SUNDAY;
			o = panel.toDayComboBox.getSelectedItem();
			if (o instanceof DayRange) { endDay = ((DayRange) o).getValue(); }
			bandwidthControl.setEndDay(endDay);

			// Start hour
			int startHour = panel.fromHourComboBox.getHour();
			// In 12-hour mode, 12 first becomes 0 and PM then adds 12. So 12 AM becomes 0, 12 PM
			// becomes 12 and 3 PM becomes 15. In 24-hour mode the hour is stored as picked.
			if (panel.fromAmPmComboBox.isVisible()) {
				if (startHour == 12) { startHour = 0; }
				o = panel.fromAmPmComboBox.getSelectedItem();
				if (o instanceof DayRange && ((DayRange) o).getValue() == panel.pmValue) { startHour += 12; }
			}
			bandwidthControl.setStartHour(startHour);

			// End hour
			int endHour = panel.toHourComboBox.getHour();
			if (panel.toAmPmComboBox.isVisible()) {
				if (endHour == 12) { endHour = 0; }
				o = panel.toAmPmComboBox.getSelectedItem();
				if (o instanceof DayRange && ((DayRange) o).getValue() == panel.pmValue) { endHour += 12; }
			}
			bandwidthControl.setEndHour(endHour);

			// Start minute
			int startMinute = panel.fromMinuteComboBox.getMinute();
			bandwidthControl.setStartMinute(startMinute);

			// End minute
			int endMinute = panel.toMinuteComboBox.getMinute();
			bandwidthControl.setEndMinute(endMinute);
			
			// A period whose start equals its end is normalized to the same Sunday 00:00 form that
			// "always" uses.
			if (isAlwaysOn(bandwidthControl)) {
				resetControl(bandwidthControl);
			}
		}

		// Set transfer rate
		bandwidthControl.setMaxTransferRateInBps(transferRatePerSec);

		bandwidthControl.setName(name);

		// A new control is handed to the listener through fireValueChanged. An edited one, already
		// changed in place, only triggers fireStarted.
		if (panel.panelListener != null) {
			if (panel.bandwidthControl == null) {
				panel.panelListener.fireValueChanged(bandwidthControl);
			}	
			else
			{
				panel.panelListener.fireStarted();			
			}
		}
	}

	/**
	 * Only an existing control triggers fireStarted on cancel. Cancelling a new control fires
	 * nothing, and the control built by save is never created.
	 */
	static void cancel(JBSetBandwidthItemPanel panel)
	{
		if(panel.panelListener != null && panel.bandwidthControl != null)
		{
			panel.panelListener.fireStarted();
		}
	}
	
}
