/*
 * Builds a Swing panel for editing a backup set's host connection settings: version, username,
 * password, host, port and SSH port. setBackupSet fills the version combo box once, from
 * VmConstants.APP_VERSIONS filtered by capability flags, and then loads field values from the
 * backup set's VMwareSettings. Each version type has an ordinal that indexes the VmConstants flag
 * arrays, and those flags decide which inputs are visible and enabled. A user's selection in the
 * combo box goes through refreshVMwareType to doVMwareTypeChanged, which resets fields to that
 * type's defaults. buildSettings validates the ports and returns settings filled from the fields;
 * the listening flag keeps setBackupSet's own selection changes from triggering the default reset.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.VMwareSettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.NamePair;
import com.alrero.backup.VMHostType;
import com.alrero.backup.VmConstants;
import com.alrero.backup.VmException;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JPanel;

/*
 * UI Class for VMware Backup Set.
 */
public class JBSetVMwarePanel extends JPanel implements UIConstants {

	/**
	 * Read once when the class loads; it is true only when the system property equals "true",
	 * ignoring case, and it gates the System.out tracing below.
	 */
	private static final boolean debugEnabled = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.AlreRo.ui.backupsets.JBSetVMwarePanel.debug"));

	/**
	 * Null until setBackupSet is called; buildSettings returns null while it is null, and
	 * getVMwareSettings must not be called then.
	 */
	private BackupSet backupSet = null;

	/**
	 * Cleared for the length of setBackupSet so that its programmatic combo selections do not run
	 * doVMwareTypeChanged, which would overwrite the loaded field values with defaults.
	 */
	private boolean listening = true;

	/**
	 * Built lazily on the first setBackupSet call and reused afterwards as the combo box model;
	 * later calls never rebuild it.
	 */
	private NamePair[] vmwareProducts = null;

	private JPanel jVMwareContentPanel;

	private JPanel jVMwareHostAlignNorthPanel;

	private JIxdariaTextLabel hostLabel;

	private JPanel jVMwareHostPanel;

	private JPanel jVMwareHostPortAlignPanel;

	private JPanel jVMwareHostPortPanel;

	private JPanel jVMwareHostPortSSHPanel;

	private JIxdariaTextField hostField;

	private JPanel jVMwareHostTextPanel;

	private JPanel jVMwareInputPanel;

	private JPanel jVMwarePanel;

	private JIxdariaPasswordField passwordField;

	private JIxdariaTextLabel passwordLabel;

	private JPanel jVMwarePasswordPanel;

	private JIxdariaTextLabel portLabel;

	private JPanel jVMwarePortPanel;

	private JIxdariaTextField portField;

	private JIxdariaTextLabel sshPortLabel;

	private JPanel jVMwareSSHPortPanel;

	private JIxdariaTextField sshPortField;

	private JSubTitleLabel titleLabel;

	private JIxdariaTextLabel usernameLabel;

	private JPanel jVMwareUsernamePanel;

	private JPanel jVMwareUsernamePasswordPanel;

	private JIxdariaTextField usernameField;

	private JIxdariaComboBox versionComboBox;

	private JIxdariaTextLabel versionLabel;

	private JPanel jVMwareVersionComboBoxPanel;

	private JPanel jVMwareVersionPanel;

	/**
	 * Builds a nested tree of BorderLayout and GridBagLayout panels: version on top, then
	 * username/password, then host and port side by side, with SSH port below them. Any Throwable
	 * is caught and printed rather than passed to the caller.
	 */
	public JBSetVMwarePanel() {
		try {
			jVMwarePanel = new JPanel();
			titleLabel = new JSubTitleLabel();
			jVMwareContentPanel = new JPanel();
			jVMwareVersionPanel = new JPanel();
			jVMwareVersionComboBoxPanel = new JPanel();
			versionLabel = new JIxdariaTextLabel();
			versionComboBox = new JIxdariaComboBox();
			jVMwareInputPanel = new JPanel();
			jVMwareUsernamePasswordPanel = new JPanel();
			jVMwareUsernamePanel = new JPanel();
			usernameLabel = new JIxdariaTextLabel();
			usernameField = new JIxdariaTextField();
			jVMwarePasswordPanel = new JPanel();
			passwordLabel = new JIxdariaTextLabel();
			passwordField = new JIxdariaPasswordField();
			jVMwareHostPortSSHPanel = new JPanel();
			jVMwareHostAlignNorthPanel = new JPanel();
			jVMwareHostPortPanel = new JPanel();
			jVMwareHostPortAlignPanel = new JPanel();
			jVMwareHostPanel = new JPanel();
			jVMwareHostTextPanel = new JPanel();
			hostLabel = new JIxdariaTextLabel();
			hostField = new JIxdariaTextField();
			jVMwarePortPanel = new JPanel();
			portLabel = new JIxdariaTextLabel();
			portField = new JIxdariaTextField();
			jVMwareSSHPortPanel = new JPanel();
			sshPortLabel = new JIxdariaTextLabel();
			sshPortField = new JIxdariaTextField();

			this.setOpaque(false);
			this.setLayout(new BorderLayout());
			jVMwarePanel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
			jVMwarePanel.setOpaque(false);
			jVMwarePanel.setLayout(new BorderLayout());

			titleLabel.setBorder(BorderFactory.createEmptyBorder(23, 0, 14, 0));
			titleLabel.setForeground(BACKUP_SETS_SECTION_COLOR);
			titleLabel.setText("VMware Host");
			jVMwarePanel.add(titleLabel, BorderLayout.NORTH);

			jVMwareContentPanel.setOpaque(false);
			jVMwareContentPanel.setLayout(new BorderLayout(0, 9));

			jVMwareVersionPanel.setOpaque(false);
			jVMwareVersionPanel.setLayout(new BorderLayout());

			jVMwareVersionComboBoxPanel.setOpaque(false);
			GridBagLayout gbl_jVMwareVersionComboBoxPanel = new GridBagLayout();
			gbl_jVMwareVersionComboBoxPanel.columnWidths = new int[] { 0 };
			// Row 1 is an empty 4-pixel spacer between the label in row 0 and the combo box in row
			// 2.
			gbl_jVMwareVersionComboBoxPanel.rowHeights = new int[] { 0, 4, 0 };
			jVMwareVersionComboBoxPanel.setLayout(gbl_jVMwareVersionComboBoxPanel);

			versionLabel.setText("Version");
			GridBagConstraints gbc_versionLabel = new GridBagConstraints();
			gbc_versionLabel.gridx = 0;
			gbc_versionLabel.gridy = 0;
			gbc_versionLabel.anchor = GridBagConstraints.LINE_START;
			gbc_versionLabel.weightx = 1.0;
			jVMwareVersionComboBoxPanel.add(versionLabel, gbc_versionLabel);

			// The combo box starts disabled; setEnabled turns it on only when
			// BackupSetActions.isUiBackupSet accepts the current backup set.
			versionComboBox.setEnabled(false);
			// The listeners delegate to static handlers that receive the enclosing panel
			// explicitly.
			versionComboBox.addItemListener(
				new ItemListener()
				{
					public final void itemStateChanged(ItemEvent evt)
					{
						handleItemStateChanged(JBSetVMwarePanel.this, evt);
					}
				});
			versionComboBox.addFocusListener(
				new FocusAdapter()
				{
					public final void focusGained(FocusEvent evt)
					{
						handleFocusGained(JBSetVMwarePanel.this, evt);
					}
				} );

			GridBagConstraints gbc_versionComboBox = new GridBagConstraints();
			gbc_versionComboBox.gridx = 0;
			gbc_versionComboBox.gridy = 2;
			gbc_versionComboBox.anchor = GridBagConstraints.LINE_START;
			jVMwareVersionComboBoxPanel.add(versionComboBox, gbc_versionComboBox);

			jVMwareVersionPanel.add(jVMwareVersionComboBoxPanel, BorderLayout.NORTH);
			jVMwareContentPanel.add(jVMwareVersionPanel, BorderLayout.NORTH);

			jVMwareInputPanel.setOpaque(false);
			jVMwareInputPanel.setLayout(new BorderLayout(0, 9));

			jVMwareUsernamePasswordPanel.setOpaque(false);
			jVMwareUsernamePasswordPanel.setLayout(new BorderLayout(0, 9));

			jVMwareUsernamePanel.setOpaque(false);
			jVMwareUsernamePanel.setLayout(new BorderLayout(0, 4));

			usernameLabel.setText("Username");
			jVMwareUsernamePanel.add(usernameLabel, BorderLayout.NORTH);
			jVMwareUsernamePanel.add(usernameField, BorderLayout.CENTER);

			jVMwareUsernamePasswordPanel.add(jVMwareUsernamePanel, BorderLayout.NORTH);

			jVMwarePasswordPanel.setOpaque(false);
			jVMwarePasswordPanel.setLayout(new BorderLayout(0, 4));

			passwordLabel.setText("Password");
			jVMwarePasswordPanel.add(passwordLabel, BorderLayout.NORTH);
			jVMwarePasswordPanel.add(passwordField, BorderLayout.CENTER);

			jVMwareUsernamePasswordPanel.add(jVMwarePasswordPanel, BorderLayout.CENTER);
			jVMwareInputPanel.add(jVMwareUsernamePasswordPanel, BorderLayout.NORTH);

			jVMwareHostPortSSHPanel.setOpaque(false);
			jVMwareHostPortSSHPanel.setLayout(new BorderLayout());

			jVMwareHostAlignNorthPanel.setOpaque(false);
			jVMwareHostAlignNorthPanel.setLayout(new BorderLayout(0, 9));

			jVMwareHostPortPanel.setOpaque(false);
			GridBagLayout gbl_jVMwareHostPortPanel = new GridBagLayout();
			gbl_jVMwareHostPortPanel.columnWidths = new int[] { 0 };
			gbl_jVMwareHostPortPanel.rowHeights = new int[] { 0 };
			jVMwareHostPortPanel.setLayout(gbl_jVMwareHostPortPanel);

			jVMwareHostPortAlignPanel.setOpaque(false);
			jVMwareHostPortAlignPanel.setLayout(new BorderLayout());

			jVMwareHostPanel.setOpaque(false);
			jVMwareHostPanel.setLayout(new BorderLayout(0, 4));

			jVMwareHostTextPanel.setOpaque(false);
			jVMwareHostTextPanel.setLayout(new BorderLayout(0, 4));

			hostLabel.setText("Host");
			jVMwareHostTextPanel.add(hostLabel, BorderLayout.NORTH);

			hostField.setColumns(340);
			jVMwareHostTextPanel.add(hostField, BorderLayout.CENTER);

			jVMwareHostPanel.add(jVMwareHostTextPanel, BorderLayout.CENTER);
			jVMwareHostPortAlignPanel.add(jVMwareHostPanel, BorderLayout.CENTER);

			// The 5-pixel left gap keeps the port column apart from the host field.
			jVMwarePortPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0));
			jVMwarePortPanel.setOpaque(false);
			jVMwarePortPanel.setLayout(new BorderLayout(0, 4));

			portLabel.setText("Port");
			jVMwarePortPanel.add(portLabel, BorderLayout.NORTH);

			portField.setColumns(55);
			jVMwarePortPanel.add(portField, BorderLayout.CENTER);

			// Placing port in EAST and host in CENTER lets the host field take all the remaining
			// width.
			jVMwareHostPortAlignPanel.add(jVMwarePortPanel, BorderLayout.EAST);

			GridBagConstraints gbc_jVMwareHostPortAlignPanel = new GridBagConstraints();
			gbc_jVMwareHostPortAlignPanel.gridx = 0;
			gbc_jVMwareHostPortAlignPanel.gridy = 0;
			gbc_jVMwareHostPortAlignPanel.anchor = GridBagConstraints.LINE_START;
			gbc_jVMwareHostPortAlignPanel.weightx = 1.0;
			jVMwareHostPortPanel.add(jVMwareHostPortAlignPanel, gbc_jVMwareHostPortAlignPanel);

			jVMwareHostAlignNorthPanel.add(jVMwareHostPortPanel, BorderLayout.CENTER);

			jVMwareSSHPortPanel.setOpaque(false);
			jVMwareSSHPortPanel.setLayout(new BorderLayout(0, 4));

			sshPortLabel.setText("SSH Port");
			jVMwareSSHPortPanel.add(sshPortLabel, BorderLayout.NORTH);
			jVMwareSSHPortPanel.add(sshPortField, BorderLayout.CENTER);

			jVMwareHostAlignNorthPanel.add(jVMwareSSHPortPanel, BorderLayout.SOUTH);

			jVMwareHostPortSSHPanel.add(jVMwareHostAlignNorthPanel, BorderLayout.NORTH);
			jVMwareInputPanel.add(jVMwareHostPortSSHPanel, BorderLayout.CENTER);
			jVMwareContentPanel.add(jVMwareInputPanel, BorderLayout.CENTER);

			jVMwarePanel.add(jVMwareContentPanel, BorderLayout.CENTER);

			this.add(jVMwarePanel, BorderLayout.CENTER);

			// Replaces the hard-coded English texts set above with resource messages.
			updateLabels();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Can be called again later to refresh every label from UIResources, for example after the
	 * message resources change.
	 */
	public final void updateLabels() {
		titleLabel.setText(UIResources.resources.getMessage("VMWARE_HOST"));
		versionLabel.setText(UIResources.resources.getMessage("BSET_VERSION"));
		usernameLabel.setText(UIResources.resources.getMessage("VMWARE_USERNAME"));
		passwordLabel.setText(UIResources.resources.getMessage("VMWARE_PASSWORD"));
		hostLabel.setText(UIResources.resources.getMessage("HOST"));
		portLabel.setText(UIResources.resources.getMessage("PORT"));
		sshPortLabel.setText(UIResources.resources.getMessage("SSH_PORT"));
	}

	/**
	 * An ordinal below zero means an unknown type, and every input is then shown. Otherwise four
	 * VmConstants flag arrays decide: isEsxiLike for username, supportsResize for password,
	 * supportsClone for port and supportsReboot for SSH port. For example, a type with isEsxiLike
	 * false and supportsResize true hides the username but keeps the username/password container
	 * visible.
	 */
	private void setComponentsVisible(int iVMwareProductOrdinal)
	{
		String sMethod = "[JVMwarePanel][setComponentsVisible]";

		if (debugEnabled) System.out.println(sMethod + " iVMwareProductOrdinal = \"" + iVMwareProductOrdinal + "\"");

		boolean isUserPanelVisible = iVMwareProductOrdinal < 0 || VmConstants.isEsxiLike[iVMwareProductOrdinal];

		if (debugEnabled) System.out.println(sMethod + " Is User Panel (VMware Host) Visible? " + isUserPanelVisible);

		jVMwareUsernamePanel.setVisible(isUserPanelVisible);

		boolean isPasswordVisible = iVMwareProductOrdinal < 0 || VmConstants.supportsResize[iVMwareProductOrdinal];

		if (debugEnabled) System.out.println(sMethod + " Is Password (VMware Host) Visible? " + isPasswordVisible);

		jVMwarePasswordPanel.setVisible(isPasswordVisible);

		boolean isPortVisible = iVMwareProductOrdinal < 0 || VmConstants.supportsClone[iVMwareProductOrdinal];

		if (debugEnabled)
		{
			String sPortLabelValue = portField.getText();
			System.out.println(sMethod + " Set Port (VMware Host) = \"" + sPortLabelValue + "\"   Is Visible? " + isPortVisible);
		}

		jVMwarePortPanel.setVisible(isPortVisible);

		boolean isSSHPortVisible = iVMwareProductOrdinal < 0 || VmConstants.supportsReboot[iVMwareProductOrdinal];

		if (debugEnabled) System.out.println(sMethod + " Is SSH Port (VMware Host) Visible? " + isSSHPortVisible);

		jVMwareSSHPortPanel.setVisible(isSSHPortVisible);

		// Child panels are updated first because each container reads its children's new
		// visibility; a container is hidden only when every child in it is hidden, so no empty
		// spaced gap remains.
		boolean isUserPasswordPanelVisible = jVMwareUsernamePanel.isVisible() || jVMwarePasswordPanel.isVisible();
		jVMwareUsernamePasswordPanel.setVisible(isUserPasswordPanelVisible);

		boolean isHostPortPanelVisible = jVMwareHostPanel.isVisible() || jVMwarePortPanel.isVisible();
		jVMwareHostPortPanel.setVisible(isHostPortPanelVisible);

		boolean isHostPortSSHPanelVisible = jVMwareHostPortPanel.isVisible() || jVMwareSSHPortPanel.isVisible();
		jVMwareHostPortSSHPanel.setVisible(isHostPortSSHPanelVisible);

		// Re-applies the enable rules, which depend on the selected type and on the field texts
		// that doVMwareTypeChanged may just have set.
		setEnabled(true);
	}

	/**
	 * Overwrites the username, host, port and SSH port fields with the defaults for the given
	 * type, then updates visibility. An unresolvable type returns early and leaves every field as
	 * it was.
	 */
	private void doVMwareTypeChanged(String sNewVMwareType)
	{
		String sMethod = "[JVMwarePanel][doVMwareTypeChanged]";

		if (debugEnabled) System.out.println(sMethod + " sNewVMwareType = \"" + sNewVMwareType + "\"");

		int iVMwareProductOrdinal = getProductOrdinal(sNewVMwareType);

		if (iVMwareProductOrdinal < 0)
		{
			return;
		}

		// Only isEsxiLike types get a default user from VmConstants.defaultUser; other types get a
		// blank username.
		String sUserDefaultValue = VmConstants.isEsxiLike[iVMwareProductOrdinal] ? VmConstants.defaultUser[iVMwareProductOrdinal] : "";

		usernameField.setText(sUserDefaultValue);

		// Types with supportsDiskInfo keep whatever host is already typed; all other types are
		// forced to 127.0.0.1.
		String sHostDefaultValue = VmConstants.supportsDiskInfo[iVMwareProductOrdinal] ? hostField.getText() : "127.0.0.1";

		hostField.setText(sHostDefaultValue);

		String sPortDefaultValue = VmConstants.defaultPorts[iVMwareProductOrdinal];

		portField.setText(sPortDefaultValue);

		// A type with supportsReboot gets SSH port "22"; any other type gets a blank value, which
		// also suits its hidden SSH panel.
		String sSSHPortDefaultValue = VmConstants.supportsReboot[iVMwareProductOrdinal] ? Integer.toString(22) : "";

		sshPortField.setText(sSSHPortDefaultValue);

		setComponentsVisible(iVMwareProductOrdinal);
	}

	/**
	 * Applies the defaults of whatever entry the combo box currently shows; an empty selection
	 * yields "", which getProductOrdinal maps to -1, so nothing changes.
	 */
	private void refreshVMwareType()
	{
		String sNewVMwareType = getSelectedVMwareType();

		doVMwareTypeChanged(sNewVMwareType);
	}

	/**
	 * Requires a non-null backupSet. A missing application-settings object, or one of another
	 * subclass, is replaced by a new VMwareSettings stored on the backup set, so later calls
	 * return that same object.
	 */
	public final VMwareSettings getVMwareSettings()
	{
		AbstractApplicationSettings appSetting = backupSet.getApplicationSettings();

		if (appSetting == null || !(appSetting instanceof VMwareSettings))
		{
			appSetting = new VMwareSettings();
			backupSet.setApplicationSettings(appSetting);
		}

		return ((VMwareSettings) appSetting);
	}

	/**
	 * Returns "" when nothing is selected or the selected item is not a NamePair.
	 */
	private String getSelectedVMwareType()
	{
		String sVMwareType = "";
		Object item = versionComboBox.getSelectedItem();
		if (item instanceof NamePair)
		{
			sVMwareType = ((NamePair) item).getName();
		}
		return sVMwareType;
	}

	/**
	 * Maps a version name to its VMHostType ordinal, the index used with every VmConstants flag
	 * array; a VmException becomes -1, which callers treat as an unknown type.
	 */
	private static int getProductOrdinal(String sVMwareType)
	{
		try
		{
			VMHostType vmHostType = VMHostType.fromAppVersion(sVMwareType);
			return vmHostType.ordinal();
		}
		catch (VmException executionException)
		{
			return -1;
		}
	}

	/**
	 * The trimmed port must be present and parse to 0..65535, and it is checked whether or not the
	 * port panel is visible. The message from validatePortNumber is discarded and replaced by
	 * INVALID_PORT plus the offending text.
	 */
	private String getValidatedPort() throws Exception
	{
		String sPort = portField.getText().trim();

		if (sPort == null || "".equals(sPort))
		{
			// Always throws, so the code below runs only for non-empty text.
			throwEmptyField(portLabel.getText());
		}

		try
		{
			validatePortNumber(sPort);
		}
		catch (Exception secondException)
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_PORT") +
					" (" + UIResources.resources.getMessage("VMWARE_HOST") + ") - \"" + sPort + "\"");
		}

		return sPort;
	}

	/**
	 * A hidden SSH panel yields "" with no checks. Otherwise the text is validated untrimmed, so "
	 * 22" fails parseInt and is reported as INVALID_SSH_PORT.
	 */
	private String getValidatedSshPort() throws Exception
	{
		String sSSHPort;

		if (!jVMwareSSHPortPanel.isVisible())
		{
			sSSHPort = "";
		}
		else
		{
			sSSHPort = sshPortField.getText();

			if (sSSHPort == null || "".equals(sSSHPort))
			{
				throwEmptyField(sshPortLabel.getText());
			}

			try
			{
				validatePortNumber(sSSHPort);
			}
			catch (Exception secondException)
			{
				throw new Exception(UIResources.resources.getMessage("INVALID_SSH_PORT") +
						" (" + UIResources.resources.getMessage("VMWARE_HOST") + ") - \""+ sSSHPort + "\"");
			}
		}

		return sSSHPort;
	}

	/**
	 * Integer.parseInt throws NumberFormatException for non-digits, an empty string or values
	 * beyond int range; in-range numbers are then limited to 0..65535 inclusive, so "0" passes and
	 * "70000" gets PORT_OUT_OF_RANGE.
	 */
	private static void validatePortNumber(String sPort) throws Exception
	{
		int iPort = Integer.parseInt(sPort);

		if (iPort < 0 || iPort > 65535)
		{
			throw new Exception(UIResources.resources.getMessage("PORT_OUT_OF_RANGE"));
		}
	}

	/**
	 * Always throws, quoting the field's current label text, for example: Please enter the "Port".
	 */
	private static void throwEmptyField(String sFieldName) throws Exception
	{
		throw new Exception("Please enter the \"" + sFieldName + "\"");
	}

	/*
	 * Copies the backup set's VMware settings and fills the copy with the field values.
	 * @return vmwareSettings
	 * @throws Exception
	 */
	public final VMwareSettings buildSettings() throws Exception
	{
		// Returns null rather than throwing when no backup set is bound.
		if (backupSet == null)
		{
			return null;
		}

		VMwareSettings vmwareSettings = getVMwareSettings().copyVMwareSettings();

		// Both ports are validated before any setter runs, so a validation failure throws before
		// any field value is written to the settings being built.
		String sPort = getValidatedPort();
		String sSSHPort = getValidatedSshPort();

		if (jVMwareVersionComboBoxPanel.isVisible())
		{
			vmwareSettings.setVersion(getSelectedVMwareType());
		}

		// Username and password are written only when the username panel and its container are
		// both visible; otherwise the values already held in the settings are kept.
		if (jVMwareUsernamePasswordPanel.isVisible() && jVMwareUsernamePanel.isVisible())
		{
			vmwareSettings.setUsername(usernameField.getText());
			vmwareSettings.setPassword(passwordField.isVisible() ? passwordField.getText() : "");
		}

		String sHost = hostField.getText().trim();

		if (sHost == null || "".equals(sHost))
		{
			sHost = "127.0.0.1";
		}

		vmwareSettings.setHost(sHost);
		vmwareSettings.setPort(sPort);
		vmwareSettings.setSshPort(sSSHPort);

		return vmwareSettings;
	}


	/**
	 * Loads a backup set into the panel. The product list is built on the first call only, then
	 * the stored values are read, and finally either the type's defaults (new UI backup sets) or
	 * only its visibility rules (other sets) are applied.
	 */
	public final void setBackupSet(BackupSet backupSet)
	{
		String sMethod = "[JVMwarePanel][setBackupSet]";

		listening = false;

		this.backupSet = backupSet;

		// The first call fills the combo box and applies the first entry's defaults; later calls
		// skip this block and reuse vmwareProducts.
		if (vmwareProducts == null)
		{
			List<NamePair> availableList = new ArrayList<>();

			if (VmConstants.APP_VERSIONS != null)
			{
				for (NamePair nmPair : VmConstants.APP_VERSIONS)
				{
					VMHostType vmHostType;
					try
					{
						vmHostType = VMHostType.fromAppVersion(nmPair.getName());
					}
					catch (VmException executionException)
					{
						vmHostType = null;
					}

					// Only entries whose type resolves, has supportsSnapshot false and has
					// supportsPowerState true are offered in the combo box.
					if (vmHostType != null &&
						!VmConstants.supportsSnapshot[vmHostType.ordinal()] &&
						VmConstants.supportsPowerState[vmHostType.ordinal()])
					{
						availableList.add(nmPair);
					}
				}
			}

			int iCount = availableList.size();
			vmwareProducts = (iCount > 0 ? availableList.toArray(new NamePair[iCount]) : new NamePair[0]);

			versionComboBox.setModel(new DefaultComboBoxModel<>(vmwareProducts));
			versionComboBox.setSelectedIndex(0);

			refreshVMwareType();
		}

		String sProduct = "";
		String sUser = "";
		String sPassword = "";
		String sHost = "";
		String sPort = "";
		String sSSHPort = "";

		// With a null backup set, every field is loaded as blank.
		if (backupSet != null)
		{
			VMwareSettings vmwareSettings = getVMwareSettings();

			sProduct = vmwareSettings.getVersion();
			sUser = vmwareSettings.getUsername();
			sPassword = vmwareSettings.getPassword();
			sHost = vmwareSettings.getHost();
			sPort = vmwareSettings.getPort();
			sSSHPort = vmwareSettings.getSshPort();
		}

		if (debugEnabled) System.out.println(sMethod + " Set Product = \"" + sProduct + "\"");

		// isUiBackupSet separates new sets, whose version can still be chosen, from existing ones;
		// the title is shown only for sets it rejects.
		boolean isNewBackupSet = BackupSetActions.isUiBackupSet(backupSet);

		if (debugEnabled) System.out.println(sMethod + " Is New Backup Set? " + isNewBackupSet + "\"");

		titleLabel.setVisible(!isNewBackupSet);

		String sNewVMwareType = "";

		if (isNewBackupSet)
		{
			// A stored product missing from the filtered list falls back to index 0, the first
			// offered type.
			int iProductSelectedIndex = NamePair.findByName(vmwareProducts, sProduct);

			if (iProductSelectedIndex == -1)
			{
				iProductSelectedIndex = 0;
			}

			sNewVMwareType = vmwareProducts[iProductSelectedIndex].getName();
			versionComboBox.setSelectedIndex(iProductSelectedIndex);

			if (debugEnabled) System.out.println(sMethod + " Set Host (VMware Host - NOT Editable) = \"127.0.0.1" + "\"");
			hostField.setText("127.0.0.1");
		}
		else
		{
			// Existing sets are looked up in the full APP_VERSIONS list, so their stored product
			// is found even when it is filtered out of the combo box.
			int iProductSelectedIndex = NamePair.findByName(VmConstants.APP_VERSIONS, sProduct);

			if (iProductSelectedIndex == -1)
			{
				sNewVMwareType = "";
			}
			else
			{
				sNewVMwareType = VmConstants.APP_VERSIONS[iProductSelectedIndex].getName();
			}

			if (iProductSelectedIndex >= 0)
			{
				versionComboBox.setSelectedItem(VmConstants.APP_VERSIONS[iProductSelectedIndex]);
			}

			String sDisplayHost = (sHost != null && !"".equals(sHost)) ? sHost : "127.0.0.1";

			if (debugEnabled) System.out.println(sMethod + " Set Host (VMware Host - NOT Editable) = \"" + sDisplayHost + "\"");
			hostField.setText(sDisplayHost);
		}

		if (debugEnabled) System.out.println(sMethod + " Set Username (VMware Host) = \"" + sUser + "\"");
		usernameField.setText(sUser);

		passwordField.setText(sPassword);

		if (debugEnabled) System.out.println(sMethod + " Set Host (VMware Host - Editable) = \"" + sHost + "\"");
		// Puts the stored host into the field, replacing the value set in the branch above; for
		// new sets doVMwareTypeChanged may replace it once more.
		hostField.setText(sHost);

		if (debugEnabled) System.out.println(sMethod + " Set Port (VMware Host) = \"" + sPort + "\"");
		portField.setText(sPort);

		if (debugEnabled) System.out.println(sMethod + " Set SSH Port (VMware Host) = \"" + sSSHPort + "\"");
		sshPortField.setText(sSSHPort);

		// For new sets the type's defaults overwrite the loaded username, port, SSH port and,
		// unless supportsDiskInfo holds, the host. Existing sets keep their loaded values and only
		// get visibility applied.
		if (BackupSetActions.isUiBackupSet(backupSet))
		{
			doVMwareTypeChanged(sNewVMwareType);
		}
		else
		{
			// A stored version that no longer resolves leaves the ordinal at -1, so every input
			// stays visible for editing.
			int iVMwareProductOrdinal = -1;

			VMHostType vmHostType;
			try {
				vmHostType = VMHostType.fromAppVersion(sNewVMwareType);
				iVMwareProductOrdinal = vmHostType.ordinal();
			} catch (VmException e) {
				// an unknown type keeps the ordinal at -1
			}

			setComponentsVisible(iVMwareProductOrdinal);
		}

		// Restored last so that only later user selections trigger the default reset.
		listening = true;
	}

	/**
	 * Besides enabling the panel itself, applies per-field rules based on the selected type and
	 * the current field text.
	 */
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);

		int iVMwareProductOrdinal = getProductOrdinal(getSelectedVMwareType());

		boolean isDisabled = iVMwareProductOrdinal >= 0 && !VmConstants.supportsDiskInfo[iVMwareProductOrdinal] && !"".equals(hostField.getText());

		hostField.setEnabled(enabled && !isDisabled);

		// Username is locked for a known type that is not isServer once it has text, such as a
		// default user filled in by doVMwareTypeChanged.
		isDisabled = iVMwareProductOrdinal >= 0 && !VmConstants.isServer[iVMwareProductOrdinal] && !"".equals(usernameField.getText());

		usernameField.setEnabled(enabled && !isDisabled);
		passwordField.setEnabled(enabled);
		portField.setEnabled(enabled);
		sshPortField.setEnabled(enabled);
		// The version can change only while the panel is enabled and the backup set passes
		// isUiBackupSet.
		versionComboBox.setEnabled(enabled && BackupSetActions.isUiBackupSet(backupSet));
	}

	/**
	 * Ignores events while setBackupSet is running, so only user selections reset the fields.
	 */
	static void handleItemStateChanged(JBSetVMwarePanel panel, ItemEvent evt)
	{
		if (!panel.listening)
		{
			return;
		}

		// A selection change fires DESELECTED for the old item and SELECTED for the new one;
		// reacting only to SELECTED refreshes once per change.
		if (evt.getStateChange() == ItemEvent.SELECTED)
		{
			panel.refreshVMwareType();
		}
	}

	static void handleFocusGained(JBSetVMwarePanel panel, FocusEvent evt)
	{
		panel.getSelectedVMwareType();
	}
}
