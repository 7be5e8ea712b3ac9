/*
 * Builds the Swing panel where a new backup set's encryption is chosen and reads the user's
 * choices back as a CryptoConfig. The panel offers an on/off switch, a default-or-custom type, and
 * for the custom type an algorithm, an ECB/CBC mode, a 128/256-bit key length and a key entered
 * twice. The constructor builds the component tree with jbInitComponents, then seeds the controls
 * from an EncryptionSettings filled by BackupSetActions.initEncryptionSettings. Switch clicks and
 * type selections both go through updateCustomPanelVisibility, so the custom section shows only
 * while the switch is on and the selected type's value is 1. getEncryptionConfig returns an empty
 * config when the switch is off, the settings' values for the default type, and validated control
 * values for the custom type.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.afc.io.CryptoConfig;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obx.cxp.cloud.EncryptionSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DayRange;
import com.alrero.backup.NamePair;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * Panel state lives only in the Swing controls; getEncryptionConfig reads them on each call rather
 * than keeping a separate model.
 */
public class JBSetCreateEncryptionPanel extends JBSetBasicPanel implements UIConstants
{
	/**
	 * Item values, not positions, carry the meaning: value 0 is the default type and value 1 the
	 * custom type, which updateCustomPanelVisibility and getEncryptionConfig both test for.
	 */
	private DayRange encryptionTypeItems[] = new DayRange[] { new DayRange(0, UIResources.resources.getMessage("DEFAULT")),
			new DayRange(1, UIResources.resources.getMessage("CUSTOM")) };

	/**
	 * The algorithm name of the chosen item goes straight into the CryptoConfig, and the
	 * constructor matches the settings' algorithm against these names to pick the starting item.
	 */
	private NamePair algorithmItems[] = new NamePair[] { new NamePair("Twofish"), new NamePair("DESede"), new NamePair("AES") };

	/** Declare variables */
	private ButtonGroup encryptionKeyLengthButtonGroup;
	/**
	 * Keeps ECB and CBC mutually exclusive, which lets getEncryptionConfig read only the ECB
	 * button and treat every other state as CBC.
	 */
	private ButtonGroup encryptionMethodButtonGroup;
	private JIxdariaComboBox algorithmComboBox;
	private JIxdariaTextLabel algorithmLabel;
	private JPanel jAlgorithmPanel;
	private JIxdariaRadioButton cbcRadioButton;
	/**
	 * Holds the algorithm, mode, key length and both key fields, so hiding it hides every
	 * custom-only control at once.
	 */
	private JPanel jCustomEncryptionTypePanel;
	private JPanel jCustomSettingPanel;
	private JIxdariaRadioButton ecbRadioButton;
	private JIxdariaTextLabel encryptBackupDataLabel;
	private JPanel jEncryptBackupDataPanel;
	/**
	 * Master toggle: while it is off, getEncryptionConfig ignores every other control and returns
	 * CryptoConfig.empty().
	 */
	private JIxdariaSwitch encryptBackupDataSwitch;
	private JPanel jEncryptionKeyInputPanel;
	private JIxdariaTextLabel encryptingKeyLabel;
	private JPanel jEncryptionKeyPanel;
	private JPanel jEncryptionKeyReinputPanel;
	private JIxdariaPasswordField encryptingKeyField;
	private JPanel jEncryptionPanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JSectionTitleLabel sectionTitleLabel;
	private JIxdariaComboBox encryptionTypeComboBox;
	private JIxdariaTextLabel encryptionTypeLabel;
	private JPanel jEncryptionTypePanel;
	private JFixedWidthPanel contentPanel;
	private JIxdariaTextLabel keyLengthLabel;
	private JIxdariaRadioButton bit128RadioButton;
	private JIxdariaRadioButton bit256RadioButton;
	/**
	 * Its visibility, not just the radio selection, decides whether the chosen key length is used
	 * in getEncryptionConfig.
	 */
	private JPanel jKeyLengthPanel;
	private JIxdariaTextLabel methodLabel;
	private JPanel jMethodPanel;
	private JIxdariaTextLabel retypeEncryptingKeyLabel;
	private JIxdariaPasswordField retypeEncryptingKeyField;

	public JBSetCreateEncryptionPanel()
	{
		// A layout exception is printed rather than rethrown, so construction goes on to seed the
		// controls.
		try
		{
			/** GUI initialization */
			jbInitComponents();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// A fresh settings object filled by initEncryptionSettings supplies the starting
		// algorithm, mode, key length and key; getEncryptionConfig builds another the same way for
		// the default type.
		EncryptionSettings encryptionSettings = new EncryptionSettings();
		BackupSetActions.initEncryptionSettings(encryptionSettings);
		boolean enabled = true;

		// Starts on the item whose value is 0, the default type, found by value rather than by
		// position.
		encryptionTypeComboBox.setSelectedIndex(DayRange.indexOf(this.encryptionTypeItems, 0));
		algorithmComboBox.setSelectedIndex(NamePair.findByName(this.algorithmItems, encryptionSettings.getAlgorithm()));
		String mode = encryptionSettings.getMode();
		// Only the exact string "CBC" selects CBC; null, "ECB" or a lowercase "cbc" all leave ECB
		// selected.
		boolean cbc = mode == null ? false : "CBC".equals(mode);
		ecbRadioButton.setSelected(!cbc);
		cbcRadioButton.setSelected(cbc);

		int keyLengthValue = encryptionSettings.getKeyLength();
		// Only exactly 256 picks the 256-bit button; any other value, such as 192 or 0, selects
		// 128-bit.
		boolean bit256 = keyLengthValue == 256;
		bit128RadioButton.setSelected(!bit256);
		bit256RadioButton.setSelected(bit256);

		// Both fields get the same key, so they pass the match check in getEncryptionConfig until
		// the user edits one of them.
		encryptingKeyField.setText(encryptionSettings.getKey());
		retypeEncryptingKeyField.setText(encryptionSettings.getKey());
		encryptBackupDataSwitch.setSwitchOn(enabled);
		// Runs last because it reads both the switch and the type combo set just above; with the
		// default type selected it hides the custom section.
		updateCustomPanelVisibility();
	}

	/**
	 * Updates the visibility of the custom panel based on the encrypt backup
	 * data switch state and the selected encryption type in the combo box.
	 */
	private void updateCustomPanelVisibility()
	{
		// When encryption is off the custom section is hidden whatever type is selected, so a
		// later switch-on must call this again to show it.
		if(!encryptBackupDataSwitch.isSwitchOn())
		{
			jCustomEncryptionTypePanel.setVisible(false);
			return;
		}

		int encryptionType = getEncryptionTypeIndex();
		boolean isCustomEncryptionType = encryptionType == 1;
		jCustomEncryptionTypePanel.setVisible(isCustomEncryptionType);
	}

	/**
	 * Gets the value of the currently selected encryption type.
	 * 
	 * @return int The value of the selected encryption type item, or 0 if no
	 *         such item is selected
	 */
	private int getEncryptionTypeIndex()
	{
		// getSelectedItem can be null when nothing is selected; the instanceof test then fails and
		// the default value 0 is returned.
		Object selectedValue = encryptionTypeComboBox.getSelectedItem();

		int encryptionType = 0;
		if(selectedValue instanceof DayRange)
		{
			encryptionType = ((DayRange) selectedValue).getValue();
		}
		return encryptionType;
	}

	/**
	 * Builds the config from the current controls and throws an Exception carrying a localized
	 * message when a custom key is empty or the two entries differ.
	 */
	public final CryptoConfig getEncryptionConfig() throws Exception
	{
		CryptoConfig cryptoCfg = null;

		if(!encryptBackupDataSwitch.isSwitchOn())
		{
			cryptoCfg = CryptoConfig.empty();
		}
		else
		{
			// These settings values are the result for the default type; the custom branch below
			// overrides each of them.
			EncryptionSettings encryptionSettings = new EncryptionSettings();
			BackupSetActions.initEncryptionSettings(encryptionSettings);
			String encryptKey = encryptionSettings.getKey();
			String encryptAlgo = encryptionSettings.getAlgorithm();
			String encryptMode = encryptionSettings.getMode();
			int encryptKeyLength = encryptionSettings.getKeyLength();

			int encryptionType = getEncryptionTypeIndex();
			boolean useCustomType = encryptionType == 1;
			if(useCustomType)
			{
				encryptKey = encryptingKeyField.getText();
				String retypedKey = retypeEncryptingKeyField.getText();
				// Emptiness is checked before the match, so two empty fields report the empty-key
				// message, not the mismatch one.
				if("".equals(encryptKey))
				{
					throw new Exception(UIResources.resources.getMessage("ENCRYPTING_KEY_CANNOT_BE_EMPTY"));
				}
				else if(!encryptKey.equals(retypedKey))
				{
					throw new Exception(UIResources.resources.getMessage("ENCRYPT_KEY_NOTMATCH"));
				}

				Object selectedValue = algorithmComboBox.getSelectedItem();
				// Falls back to the settings' algorithm when the selected item is not a NamePair,
				// for example when nothing is selected.
				encryptAlgo = selectedValue instanceof NamePair ? ((NamePair) selectedValue).getName() : encryptAlgo;

				// Anything other than a selected ECB button yields "CBC".
				encryptMode = ecbRadioButton.isSelected() ? "ECB" : "CBC";

				boolean useCustomKeyLength = jKeyLengthPanel.isVisible();
				// With the key length panel visible, a selected 128-bit button gives 128 and
				// anything else gives 256; with it hidden the settings' key length is kept.
				encryptKeyLength = useCustomKeyLength ? (bit128RadioButton.isSelected() ? 128 : 256) : encryptKeyLength;
			}
			// Padding is fixed to "PKCS7Padding" for both the default and the custom type; only
			// the key, algorithm, mode and length vary.
			cryptoCfg = new CryptoConfig(encryptKey, encryptAlgo, encryptMode, "PKCS7Padding", encryptKeyLength);
		}
		return cryptoCfg;
	}

	protected final void reloadSettings() {}

	/**
	 * Sets the enabled state of all controls in the panel.
	 * 
	 * @param enabled
	 *            true to enable all controls, false to disable them.
	 */
	protected final void setControlsEnabled(boolean enabled)
	{
		encryptBackupDataSwitch.setEnabled(enabled);
		algorithmComboBox.setEnabled(enabled);
		encryptionTypeComboBox.setEnabled(enabled);
		cbcRadioButton.setEnabled(enabled);
		ecbRadioButton.setEnabled(enabled);
		encryptingKeyField.setEnabled(enabled);
		retypeEncryptingKeyField.setEnabled(enabled);
		bit128RadioButton.setEnabled(enabled);
		bit256RadioButton.setEnabled(enabled);
	}

	/**
	 * Initialize components
	 */
	private void jbInitComponents() throws Exception
	{
		encryptionMethodButtonGroup = new ButtonGroup();
		encryptionKeyLengthButtonGroup = new ButtonGroup();

		jEncryptionPanel = new JPanel();
		sectionTitleLabel = new JSectionTitleLabel();
		scrollPane = new JIxdariaScrollPane();
		scrollablePanel = new JIxdariaScrollablePanel();
		contentPanel = new JFixedWidthPanel();
		jEncryptBackupDataPanel = new JPanel();
		encryptBackupDataLabel = new JIxdariaTextLabel();
		// After super.onMouseClick the switch holds its new state, so isSwitchOn here reflects the
		// click; the type panel is toggled first and then the custom section is re-evaluated
		// against the new state.
		encryptBackupDataSwitch = new JIxdariaSwitch() {

			// Show the encryption type only while encryption is switched on
			@Override
			public final void onMouseClick(MouseEvent paramMouseEvent)
			{
				super.onMouseClick(paramMouseEvent);
				jEncryptionTypePanel.setVisible(encryptBackupDataSwitch.isSwitchOn());
				updateCustomPanelVisibility();
			}
		};
		jEncryptionTypePanel = new JPanel();
		encryptionTypeLabel = new JIxdariaTextLabel();
		encryptionTypeComboBox = new JIxdariaComboBox();
		jCustomEncryptionTypePanel = new JPanel();
		jCustomSettingPanel = new JPanel();
		jAlgorithmPanel = new JPanel();
		algorithmLabel = new JIxdariaTextLabel();
		algorithmComboBox = new JIxdariaComboBox();
		jMethodPanel = new JPanel();
		methodLabel = new JIxdariaTextLabel();
		ecbRadioButton = new JIxdariaRadioButton();
		cbcRadioButton = new JIxdariaRadioButton();
		jKeyLengthPanel = new JPanel();
		keyLengthLabel = new JIxdariaTextLabel();
		bit128RadioButton = new JIxdariaRadioButton();
		bit256RadioButton = new JIxdariaRadioButton();
		jEncryptionKeyPanel = new JPanel();
		jEncryptionKeyInputPanel = new JPanel();
		encryptingKeyLabel = new JIxdariaTextLabel();
		encryptingKeyField = new JIxdariaPasswordField();
		jEncryptionKeyReinputPanel = new JPanel();
		retypeEncryptingKeyLabel = new JIxdariaTextLabel();
		retypeEncryptingKeyField = new JIxdariaPasswordField();

		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		jEncryptionPanel.setOpaque(false);
		jEncryptionPanel.setLayout(new BorderLayout());

		// The 44-pixel bottom border spaces the centred title from the scrolling content below it.
		sectionTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 44, 0));
		sectionTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		sectionTitleLabel.setText("Encryption");
		sectionTitleLabel.setForegroundColor(BACKUP_SETS_SECTION_COLOR);
		jEncryptionPanel.add(sectionTitleLabel, BorderLayout.NORTH);

		// Horizontal scrolling is disabled so the content width follows the viewport and only
		// vertical scrolling occurs.
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollablePanel.setLayout(new GridBagLayout());

		contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
		contentPanel.setLayout(new BorderLayout());

		jEncryptBackupDataPanel.setOpaque(false);
		jEncryptBackupDataPanel.setLayout(new BorderLayout(0, 4));

		encryptBackupDataLabel.setText("Encrypt Backup Data");
		jEncryptBackupDataPanel.add(encryptBackupDataLabel, BorderLayout.NORTH);

		encryptBackupDataSwitch.setSwitchColor(BACKUP_SETS_SECTION_COLOR);
		jEncryptBackupDataPanel.add(encryptBackupDataSwitch, BorderLayout.CENTER);

		contentPanel.add(jEncryptBackupDataPanel, BorderLayout.NORTH);

		jEncryptionTypePanel.setBorder(BorderFactory.createEmptyBorder(19, 0, 0, 0));
		jEncryptionTypePanel.setOpaque(false);
		GridBagLayout gridBagLayout1 = new GridBagLayout();
		gridBagLayout1.columnWidths = new int[] { 0 };
		// Row 1 is a fixed 4-pixel spacer, so the label placed at gridy 0 and the combo at gridy 2
		// sit 4 pixels apart.
		gridBagLayout1.rowHeights = new int[] { 0, 4, 0 };
		jEncryptionTypePanel.setLayout(gridBagLayout1);

		encryptionTypeLabel.setText("Encryption Type");
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 0;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.weighty = 1.0;
		jEncryptionTypePanel.add(encryptionTypeLabel, gridBagConstraints1);

		// Only SELECTED events are handled; the DESELECTED event fired for the previous item is
		// skipped, so each change updates the visibility once.
		encryptionTypeComboBox.addItemListener(new java.awt.event.ItemListener() {

			public final void itemStateChanged(ItemEvent e)
			{
				if(e.getStateChange() == ItemEvent.SELECTED)
				{
					updateCustomPanelVisibility();
				}
			}
		});

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 2;
		gridBagConstraints2.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints2.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints2.weightx = 1.0;
		gridBagConstraints2.weighty = 1.0;
		jEncryptionTypePanel.add(encryptionTypeComboBox, gridBagConstraints2);

		contentPanel.add(jEncryptionTypePanel, BorderLayout.CENTER);

		jCustomEncryptionTypePanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
		jCustomEncryptionTypePanel.setOpaque(false);
		jCustomEncryptionTypePanel.setLayout(new BorderLayout());

		jCustomSettingPanel.setOpaque(false);
		jCustomSettingPanel.setLayout(new BorderLayout(0, 9));

		jAlgorithmPanel.setOpaque(false);
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWidths = new int[] { 0 };
		gridBagLayout.rowHeights = new int[] { 0, 4, 0 };
		jAlgorithmPanel.setLayout(gridBagLayout);

		algorithmLabel.setText("Algorithm");
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = GridBagConstraints.BOTH;
		gridBagConstraints.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints.weighty = 1.0;
		jAlgorithmPanel.add(algorithmLabel, gridBagConstraints);

		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.gridx = 0;
		gridBagConstraints3.gridy = 2;
		gridBagConstraints3.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints3.anchor = GridBagConstraints.LINE_START;
		gridBagConstraints3.weightx = 1.0;
		gridBagConstraints3.weighty = 1.0;
		jAlgorithmPanel.add(algorithmComboBox, gridBagConstraints3);

		jCustomSettingPanel.add(jAlgorithmPanel, java.awt.BorderLayout.NORTH);

		jMethodPanel.setOpaque(false);
		GridBagLayout gridBagLayout2 = new GridBagLayout();
		// Column 1 is a 15-pixel gap between the radio buttons in columns 0 and 2, and the label
		// at gridwidth 3 spans all three columns.
		gridBagLayout2.columnWidths = new int[] { 0, 15, 0 };
		gridBagLayout2.rowHeights = new int[] { 0, 4, 0 };
		jMethodPanel.setLayout(gridBagLayout2);

		methodLabel.setText("Method");
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 0;
		gridBagConstraints4.gridwidth = 3;
		gridBagConstraints4.anchor = GridBagConstraints.FIRST_LINE_START;
		jMethodPanel.add(methodLabel, gridBagConstraints4);

		encryptionMethodButtonGroup.add(ecbRadioButton);
		// ECB starts selected here, but the constructor later replaces this with the mode from the
		// settings.
		ecbRadioButton.setSelected(true);
		ecbRadioButton.setText("ECB");
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.gridy = 2;
		gridBagConstraints5.anchor = GridBagConstraints.FIRST_LINE_START;
		jMethodPanel.add(ecbRadioButton, gridBagConstraints5);

		encryptionMethodButtonGroup.add(cbcRadioButton);
		cbcRadioButton.setText("CBC");
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.gridx = 2;
		gridBagConstraints6.gridy = 2;
		gridBagConstraints6.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints6.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints6.weightx = 1.0;
		gridBagConstraints6.weighty = 1.0;
		jMethodPanel.add(cbcRadioButton, gridBagConstraints6);

		jCustomSettingPanel.add(jMethodPanel, BorderLayout.CENTER);

		jKeyLengthPanel.setOpaque(false);
		GridBagLayout gridBagLayout3 = new GridBagLayout();
		gridBagLayout3.columnWidths = new int[] { 0, 15, 0 };
		gridBagLayout3.rowHeights = new int[] { 0, 4, 0 };
		jKeyLengthPanel.setLayout(gridBagLayout3);

		keyLengthLabel.setText("Key length");
		GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
		gridBagConstraints8.gridx = 0;
		gridBagConstraints8.gridy = 0;
		gridBagConstraints8.gridwidth = 3;
		gridBagConstraints8.anchor = GridBagConstraints.FIRST_LINE_START;
		jKeyLengthPanel.add(keyLengthLabel, gridBagConstraints8);

		encryptionKeyLengthButtonGroup.add(bit128RadioButton);
		// 128-bit starts selected here; the constructor later sets the buttons from the settings'
		// key length.
		bit128RadioButton.setSelected(true);
		bit128RadioButton.setText("128-bit");
		GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
		gridBagConstraints9.gridx = 0;
		gridBagConstraints9.gridy = 2;
		gridBagConstraints9.anchor = GridBagConstraints.FIRST_LINE_START;
		jKeyLengthPanel.add(bit128RadioButton, gridBagConstraints9);

		encryptionKeyLengthButtonGroup.add(bit256RadioButton);
		bit256RadioButton.setText("256-bit");
		GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
		gridBagConstraints10.gridx = 2;
		gridBagConstraints10.gridy = 2;
		gridBagConstraints10.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints10.anchor = GridBagConstraints.FIRST_LINE_START;
		gridBagConstraints10.weightx = 1.0;
		gridBagConstraints10.weighty = 1.0;
		jKeyLengthPanel.add(bit256RadioButton, gridBagConstraints10);

		jCustomSettingPanel.add(jKeyLengthPanel, BorderLayout.SOUTH);

		jCustomEncryptionTypePanel.add(jCustomSettingPanel, BorderLayout.NORTH);

		jEncryptionKeyPanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
		jEncryptionKeyPanel.setOpaque(false);
		jEncryptionKeyPanel.setLayout(new BorderLayout(0, 9));

		jEncryptionKeyInputPanel.setOpaque(false);
		jEncryptionKeyInputPanel.setLayout(new BorderLayout(0, 4));

		encryptingKeyLabel.setText("Encrypting key");
		jEncryptionKeyInputPanel.add(encryptingKeyLabel, BorderLayout.NORTH);

		jEncryptionKeyInputPanel.add(encryptingKeyField, BorderLayout.CENTER);

		jEncryptionKeyPanel.add(jEncryptionKeyInputPanel, BorderLayout.NORTH);

		jEncryptionKeyReinputPanel.setOpaque(false);
		jEncryptionKeyReinputPanel.setLayout(new BorderLayout(0, 4));

		retypeEncryptingKeyLabel.setText("Re-type encrypting key");
		jEncryptionKeyReinputPanel.add(retypeEncryptingKeyLabel, BorderLayout.NORTH);

		jEncryptionKeyReinputPanel.add(retypeEncryptingKeyField, BorderLayout.CENTER);

		jEncryptionKeyPanel.add(jEncryptionKeyReinputPanel, BorderLayout.CENTER);

		jCustomEncryptionTypePanel.add(jEncryptionKeyPanel, BorderLayout.CENTER);

		contentPanel.add(jCustomEncryptionTypePanel, BorderLayout.SOUTH);

		// With no anchor set the content panel is centred horizontally in the scrollable panel and
		// stretched only vertically, since fill is VERTICAL.
		GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
		gridBagConstraints7.fill = GridBagConstraints.VERTICAL;
		gridBagConstraints7.weightx = 1.0;
		gridBagConstraints7.weighty = 1.0;
		scrollablePanel.add(contentPanel, gridBagConstraints7);
		scrollPane.setViewportView(scrollablePanel);
		jEncryptionPanel.add(scrollPane, java.awt.BorderLayout.CENTER);
		this.add(jEncryptionPanel, BorderLayout.CENTER);

		// Combo items follow the array order, so index 0 is the value-0 default type and the first
		// algorithm; the constructor then re-selects both from the settings.
		encryptionTypeComboBox.setModel(new DefaultComboBoxModel<>(encryptionTypeItems));
		encryptionTypeComboBox.setSelectedIndex(0);
		algorithmComboBox.setModel(new DefaultComboBoxModel<>(algorithmItems));
		algorithmComboBox.setSelectedIndex(0);

		/** Localized texts */
		sectionTitleLabel.setText(UIResources.resources.getMessage("ENCRYPTION"));
		encryptBackupDataLabel.setText(UIResources.resources.getMessage("ENCRYPT_BACKUP_DATA"));
		encryptionTypeLabel.setText(UIResources.resources.getMessage("ENCRYPTION_TYPE"));
		algorithmLabel.setText(UIResources.resources.getMessage("ALGORITHM"));
		methodLabel.setText(UIResources.resources.getMessage("METHOD"));
		keyLengthLabel.setText(UIResources.resources.getMessage("KEY_LENGTH"));
		bit128RadioButton.setText(new StringBuffer("128-").append(UIResources.resources.getMessage("UNIT_BIT")).toString());
		bit256RadioButton.setText(new StringBuffer("256-").append(UIResources.resources.getMessage("UNIT_BIT")).toString());
		encryptingKeyLabel.setText(UIResources.resources.getMessage("ENCRYPTING_KEY"));
		retypeEncryptingKeyLabel.setText(UIResources.resources.getMessage("RETYPE_ENCRYPTING_KEY"));
		encryptBackupDataSwitch.refreshText();
	}
}
