/*
 * Backup set settings page for how deleted files are retained: either a simple period plus unit,
 * or a list of advanced policies. jbInit builds the Swing tree and wires the listener classes.
 * loadSettings copies a RetentionPolicySettings into the controls, and save writes the controls
 * back into the backup set's settings, which getOrCreateSettings attaches on demand. Advanced
 * policies are kept twice, as items in advancedPolicyList and in the settings' policy list, and
 * addPolicy and removePolicy change both together.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JAddNewList;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy;
import com.ixdaria.obx.cxp.cloud.RetentionPolicySettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.Keyed;
import com.alrero.backup.RetentionPolicyItem;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class JBSetRetentionPolicyPanel extends JBSetBasicPanel implements Keyed
{
	/**
	 * Channel handed to the policy item popups; jbInit registers the one listener that takes
	 * policies from it.
	 */
	private EventMulticaster eventMulticaster = new EventMulticaster();
	
	private ComponentController componentController;

	public JBSetRetentionPolicyPanel(ComponentController controller)
	{
		super();
		// Components are built before anything else touches them; a failure is only printed, which
		// leaves a partly built panel.
		try
		{
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.componentController = controller;
		// Defaults from BackupSetActions fill the controls until a backup set is loaded;
		// loadSettings adds their policies with store false, so nothing is written to a backup set
		// here.
		RetentionPolicySettings settings = new RetentionPolicySettings();
		BackupSetActions.initRetentionPolicySettings(settings);
		loadSettings(settings);
	}

	@Override
	public final String getKey()
	{
		return "BS_RetentionPolicy.html";
	}

	private RetentionPolicySettings getOrCreateSettings()
	{
		// Requires a non-null backupSet; missing settings are replaced by an empty object attached
		// to the set, so later edits land on the set itself.
		RetentionPolicySettings s = backupSet.getRetentionPolicySettings();
		if(s == null)
		{
			s = new RetentionPolicySettings();
			
			backupSet.setRetentionPolicySettings(s);
		}
		return s;
	}

	private void loadSettings(RetentionPolicySettings s)
	{
		// Only the exact type SIMPLE selects simple mode; any other type, including null, falls
		// back to advanced and leaves the period controls unchanged.
		if("SIMPLE".equals(s.getType()))
		{
			int period = s.getPeriod();
			String unit = s.getUnit();
			simpleRadio.setSelected(true);
			periodPanel.setPeriod(period);
			periodPanel.setUnit(unit);
		}
		else
		{
			advancedRadio.setSelected(true);
		}

		// The list is rebuilt from scratch so that reloading does not duplicate entries; store is
		// false because the policies already live in these settings.
		advancedPolicyList.clear();
		if(s != null)
		{
			ArrayList policies = s.getAdvancedRetentionPolicies();
			if((policies != null) && !policies.isEmpty())
			{
				for(Iterator<AdvancedRetentionPolicy> iter = policies.iterator(); iter.hasNext();)
				{
					AdvancedRetentionPolicy arp = (AdvancedRetentionPolicy)iter.next();
					addPolicy(arp, false);
				}
			}
		}

		// Needed because setSelected on a radio button fires no action event, so the radio
		// listeners would not switch the sections.
		updateTypeVisibility();
	}

	/**
	 * Null policies are ignored. With store true, the policy also goes to the end of the settings
	 * list, which keeps list positions equal to settings positions; removePolicy relies on this.
	 */
	private void addPolicy(AdvancedRetentionPolicy policy, boolean store)
	{
		if(policy != null)
		{
			advancedPolicyList.addItem(new RetentionPolicyItem(policy));
			if(store)
			{
				getOrCreateSettings().getAdvancedRetentionPolicies().add(policy);
			}
		}
	}

	protected final void removePolicy(int index)
	{
		// Removes the same index from both the list and the settings; for example, index 1 of
		// three policies drops the second of each. An index of -1 or past the item count changes
		// nothing.
		if((index >= 0) && (index < advancedPolicyList.getItemCount()))
		{
			advancedPolicyList.removeItem(advancedPolicyList.getItemAt(index));
			getOrCreateSettings().getAdvancedRetentionPolicies().remove(index);
		}
	}

	private void updateTypeVisibility()
	{
		// Exactly one of the two content sections is visible, chosen by the Simple radio.
		boolean isSimple = simpleRadio.isSelected();
		jSimpleRetentionPanel.setVisible(isSimple);
		jAdvRetentionPanel.setVisible(!isSimple);
	}

	@Override
	public final boolean save()
	{
		try
		{
			// Without a backup set there is nothing to save into, so callers get false rather than
			// an error.
			if(backupSet == null)
			{
				return false;
			}

			RetentionPolicySettings s = getOrCreateSettings();
			if(simpleRadio.isSelected())
			{
				s.setType("SIMPLE");
				// getPeriod throws for text that is not a non-negative integer. The period is
				// written before the unit is checked, so an empty unit leaves the type and period
				// already updated.
				s.setPeriod(periodPanel.getPeriod());
				String unit = periodPanel.getUnit();
				if("".equals(unit))
				{
					throw new Exception(UIResources.resources.getMessage("INVALID_RETENTION_POLICY_UNIT"));
				}

				s.setUnit(unit);
			}
			else
			{
				s.setType("ADVANCED");
				@SuppressWarnings("unchecked")
				ArrayList<AdvancedRetentionPolicy> advList = s.getAdvancedRetentionPolicies();
				// The settings list is checked, not the visible list; because both change
				// together, an empty advanced list cannot be saved.
				if((advList == null) || (advList.size() <= 0))
				{
					throw new Exception(UIResources.resources.getMessage("NO_ADVANCED_RETENTION_POLICY_MSG"));
				}

			}

			return true;
		}
		catch (Throwable t)
		{
			// Validation failures leave as the original checked exception without save declaring
			// it; sneakyThrow never returns.
			throw sneakyThrow(t);
		}
	}

	@Override
	protected final void reloadSettings()
	{
		// Without a backup set, the controls keep what they show; otherwise missing settings are
		// created before loading.
		if(backupSet == null)
		{
			return;
		}
		RetentionPolicySettings s = getOrCreateSettings();
		loadSettings(s);
	}

	@Override
	protected final void setControlsEnabled(boolean enabled)
	{
		simpleRadio.setEnabled(enabled);
		advancedRadio.setEnabled(enabled);
		advancedPolicyList.setEnabled(enabled);
		periodPanel.setEnabled(enabled);
	}

	/**
	 * Makes the Simple and Advanced radios mutually exclusive.
	 */
	private ButtonGroup buttonGroup1 = new ButtonGroup();

	private JIxdariaScrollPane scrollPane = new JIxdariaScrollPane();
	private JIxdariaScrollablePanel scrollablePanel = new JIxdariaScrollablePanel();
	private JSubTitleLabel titleLabel = new JSubTitleLabel();
	private JPanel jRetentionPanel = new JPanel();
	private JPanel jRetentionTypePanel = new JPanel();
	private JIxdariaTextParagraph descriptionParagraph = new JIxdariaTextParagraph();
	private JIxdariaRadioButton simpleRadio = new JIxdariaRadioButton();
	private JIxdariaRadioButton advancedRadio = new JIxdariaRadioButton();
	private JPanel jRetentionContentPanel = new JPanel();
	private JPanel jSimpleRetentionPanel = new JPanel();
	private JIxdariaTextLabel keepDeletedLabel = new JIxdariaTextLabel();
	private JBSetRetentionPolicyPeriodPanel periodPanel = new JBSetRetentionPolicyPeriodPanel();
	private JPanel jAdvRetentionPanel = new JPanel();
	private JIxdariaTextLabel advRetentionLabel = new JIxdariaTextLabel();
	private JAddNewList advancedPolicyList = new JAddNewList();

	private void jbInit() throws Exception
	{
		this.setOpaque(false);
		this.setLayout(new BorderLayout());

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		scrollablePanel.setBorder(BorderFactory.createEmptyBorder(32, 50, 40, 50));
		scrollablePanel.setLayout(new BorderLayout());

		titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
		titleLabel.setText("Retention Policy");
		scrollablePanel.add(titleLabel, BorderLayout.NORTH);

		jRetentionPanel.setOpaque(false);
		jRetentionPanel.setLayout(new BorderLayout());

		jRetentionTypePanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		jRetentionTypePanel.setOpaque(false);
		GridBagLayout gbl_rsTypePanel = new GridBagLayout();
		// Columns 1 and 3 and rows 1 and 3 are fixed gaps of 5 and 4 pixels, so the description
		// and the radios sit at rows 0, 2 and 4.
		gbl_rsTypePanel.columnWidths = new int[] { 0, 5, 0, 5, 0 };
		gbl_rsTypePanel.rowHeights = new int[] { 0, 4, 0, 4, 0 };
		jRetentionTypePanel.setLayout(gbl_rsTypePanel);

		descriptionParagraph.setText("How to retain the files in the backup set, which have been deleted in the backup source");
		GridBagConstraints gbc_descriptionLabel = new GridBagConstraints();
		gbc_descriptionLabel.gridx = 0;
		gbc_descriptionLabel.gridy = 0;
		gbc_descriptionLabel.fill = GridBagConstraints.BOTH;
		gbc_descriptionLabel.anchor = GridBagConstraints.LINE_START;
		gbc_descriptionLabel.weightx = 1.0D;
		jRetentionTypePanel.add(descriptionParagraph, gbc_descriptionLabel);

		buttonGroup1.add(simpleRadio);
		// Simple is preselected; the constructor's loadSettings later sets the real choice and the
		// section visibility.
		simpleRadio.setSelected(true);
		simpleRadio.setText("Simple");
		simpleRadio.addActionListener(new JBSetRetentionPolicyPanel$3(this));
		GridBagConstraints gbc_simpleRadio = new GridBagConstraints();
		gbc_simpleRadio.gridx = 0;
		gbc_simpleRadio.gridy = 2;
		gbc_simpleRadio.anchor = GridBagConstraints.LINE_START;
		jRetentionTypePanel.add(simpleRadio, gbc_simpleRadio);

		buttonGroup1.add(advancedRadio);
		advancedRadio.setText("Advanced");
		advancedRadio.addActionListener(new JBSetRetentionPolicyPanel$4(this));
		GridBagConstraints gbc_advancedRadio = new GridBagConstraints();
		gbc_advancedRadio.gridx = 0;
		gbc_advancedRadio.gridy = 4;
		gbc_advancedRadio.anchor = GridBagConstraints.LINE_START;
		jRetentionTypePanel.add(advancedRadio, gbc_advancedRadio);
		jRetentionPanel.add(jRetentionTypePanel, BorderLayout.NORTH);

		jRetentionContentPanel.setOpaque(false);
		jRetentionContentPanel.setLayout(new BorderLayout());

		jSimpleRetentionPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		jSimpleRetentionPanel.setOpaque(false);
		jSimpleRetentionPanel.setLayout(new BorderLayout());

		keepDeletedLabel.setText("Keep the deleted files for");
		jSimpleRetentionPanel.add(keepDeletedLabel, BorderLayout.NORTH);

		periodPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jSimpleRetentionPanel.add(periodPanel, BorderLayout.CENTER);

		jRetentionContentPanel.add(jSimpleRetentionPanel, BorderLayout.CENTER);

		jAdvRetentionPanel.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		jAdvRetentionPanel.setOpaque(false);
		jAdvRetentionPanel.setLayout(new BorderLayout());

		advRetentionLabel.setText("Existing advanced retention policies");
		jAdvRetentionPanel.add(advRetentionLabel, BorderLayout.NORTH);

		advancedPolicyList.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		advancedPolicyList.setTitle("Add new advanced retention policy");
		jAdvRetentionPanel.add(advancedPolicyList, BorderLayout.CENTER);

		jRetentionContentPanel.add(jAdvRetentionPanel, BorderLayout.SOUTH);
		jRetentionPanel.add(jRetentionContentPanel, BorderLayout.CENTER);
		scrollablePanel.add(jRetentionPanel, BorderLayout.CENTER);
		scrollPane.setViewportView(scrollablePanel);
		this.add(scrollPane, BorderLayout.CENTER);

		// The literal texts set earlier are overwritten here by localized messages.
		titleLabel.setText(UIResources.resources.getMessage("RETENTION_POLICY"));
		descriptionParagraph.setText(UIResources.resources.getMessage("HOW_TO_RETAIN_FILES_IN_BACKUP_SET"));
		simpleRadio.setText(UIResources.resources.getMessage("SIMPLE"));
		advancedRadio.setText(UIResources.resources.getMessage("ADVANCED"));
		keepDeletedLabel.setText(UIResources.resources.getMessage("KEEP_THE_DELETED_FILES_FOR"));
		advRetentionLabel.setText(UIResources.resources.getMessage("EXISTING_ADVANCED_RETENTION_POLICIES"));
		advancedPolicyList.setTitle(UIResources.resources.getMessage("ADD_NEW_ADVANCED_RETENTION_POLICY"));
		advancedPolicyList.setAddButtonText();
		periodPanel.refreshLabels();

		// The list receives the lifecycle listener that opens the new-policy and selected-policy
		// popups.
		advancedPolicyList.addItem(new JBSetRetentionPolicyPanel$1(this));
		// Clearing first leaves the value-change listener as the only one on this panel's
		// multicaster.
		eventMulticaster.clearListeners();
		eventMulticaster.addListener(new JBSetRetentionPolicyPanel$2(this));
	}

	// accessors used by the listener classes of this panel
 static ComponentController getComponentController(JBSetRetentionPolicyPanel panel)
	{
		return panel.componentController;
	}

 static EventMulticaster getEventMulticaster(JBSetRetentionPolicyPanel panel)
	{
		return panel.eventMulticaster;
	}

 /**
  * Creates settings on the backup set if absent, so this must not be called before a backup set is
  * assigned.
  */
 static RetentionPolicySettings getSettings(JBSetRetentionPolicyPanel panel)
	{
		return panel.getOrCreateSettings();
	}
 static JAddNewList getPolicyList(JBSetRetentionPolicyPanel panel)
	{
		return panel.advancedPolicyList;
	}
	// always stores the policy in the settings, whatever the flag says
 static void addStoredPolicy(JBSetRetentionPolicyPanel panel, AdvancedRetentionPolicy policy, boolean store)
	{
		panel.addPolicy(policy, true);
	}

	static void simpleRadio_actionPerformed(JBSetRetentionPolicyPanel panel, ActionEvent e)
	{
		panel.updateTypeVisibility();
	}

	static void advancedRadio_actionPerformed(JBSetRetentionPolicyPanel panel, ActionEvent e)
	{
		panel.updateTypeVisibility();
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked under erasure, so the throwable propagates unchanged; the
		// RuntimeException return type only lets callers write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
