/*
 * Swing panel that edits a profile's HTTP proxy settings. An on/off switch shows or hides the
 * host, port, login and password fields, and each edit resets the test-connection row through
 * small listener classes. refreshFromProfile copies the profile's ProxySettings into the fields;
 * onSave validates them, runs a ProxyTestWorker and writes them back into that same object before
 * handing it to the profile. refreshFromProfile must run first, because onSave does nothing while
 * m_ProxySettings is null. Package-level static methods give the listener, switch, button and
 * confirmation classes access to the private widgets and actions.
 */
package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaPasswordField;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaSwitch;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.OffsiteDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Keyed;

import java.awt.Color;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;

public class JProxySettingPanel extends JSettingsBasicPanel implements Keyed
{
	/**
	 * Settings object taken from the profile in refreshFromProfile; onSave edits this same object
	 * in place and passes it back through setProxySettings.
	 */
	private ProxySettings m_ProxySettings;
	
	/**
	 * Stays null when the no-argument constructor is used. It is handed to the confirmation panel
	 * and, when a test cannot start, to openSection.
	 */
	private ComponentController m_parentFrame;
	
	/**
	 * Most recent test worker. Each startConnectionTest replaces it, and onSave reads the result
	 * of the one it has just started.
	 */
	private ProxyTestWorker testWorker;
	
	// Variables declaration - do not modify
	private Box.Filler filler1;
	
	private JIxdariaRadioButton httpRadioButton;
	private JIxdariaTextLabel ipAddressLabel;
	private JIxdariaTextField ipAddressField;
	private JPanel jIpPortPanel;
	private JPanel jLabelTextFieldPanel;
	private JIxdariaTextLabel loginIdLabel;
	private JIxdariaTextField loginIdField;
	private JIxdariaTextLabel passwordLabel;
	private JIxdariaPasswordField passwordField;
	private JIxdariaTextLabel portLabel;
	private JIxdariaTextField portField;
	private JPanel jProxyPanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;

	private JSubTitleLabel proxyTitleLabel;
	private JIxdariaSwitch proxySwitch;
	private JPanel jProxySwitchPanel;
	private ButtonGroup jProxyTypeButtonGroup;
	private JPanel jSettingsPanel;
	private JIxdariaRadioButton socksRadioButton;
	private JBulletLabel connectionFailLabel;
	private JIxdariaButton testConnectionButton;
	private JPanel jTestConnectionPanel;
	private JIxdariaTextLabel typeLabel;
	private JPanel jTypePanel;
	private JPanel jTypeRadioButtonPanel;
	private JIxdariaTextLabel useProxyLabel;
	// End of variables declaration

	public JProxySettingPanel()
	{
		initComponents();
	}

	public JProxySettingPanel(ComponentController parentFrame)
	{
		super();
		m_parentFrame = parentFrame;
		initComponents();
	}

	private void initComponents()
	{
		try
		{

			// p aliases this. Widgets are assigned through it, and the same reference is passed to
			// every listener and subclass created below.
			JProxySettingPanel p = this;

			jProxyTypeButtonGroup = new javax.swing.ButtonGroup();
			p.scrollPane = new com.ixdaria.afc.uicomponent.JIxdariaScrollPane();
			p.scrollablePanel = new com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel();
			p.jProxyPanel = new javax.swing.JPanel();
			p.jProxySwitchPanel = new javax.swing.JPanel();
			p.useProxyLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
			p.proxyTitleLabel = new com.ixdaria.AlreRo.uicomponent.JSubTitleLabel();
			p.proxySwitch = new JProxySettingPanel$8(p);
			p.jSettingsPanel = new javax.swing.JPanel();
			p.jLabelTextFieldPanel = new javax.swing.JPanel();
			p.loginIdLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
			p.loginIdField = new com.ixdaria.afc.uicomponent.JIxdariaTextField();
			p.passwordLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
			p.jIpPortPanel = new javax.swing.JPanel();
			p.ipAddressField = new com.ixdaria.afc.uicomponent.JIxdariaTextField();
			p.portField = new com.ixdaria.afc.uicomponent.JIxdariaTextField();
			p.ipAddressLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
			p.portLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
			p.passwordField = new com.ixdaria.afc.uicomponent.JIxdariaPasswordField();
			p.jTypePanel = new javax.swing.JPanel();
			p.typeLabel = new com.ixdaria.afc.uicomponent.JIxdariaTextLabel();
			p.jTypeRadioButtonPanel = new javax.swing.JPanel();
			p.httpRadioButton = new com.ixdaria.afc.uicomponent.JIxdariaRadioButton();
			p.socksRadioButton = new com.ixdaria.afc.uicomponent.JIxdariaRadioButton();
			p.jTestConnectionPanel = new javax.swing.JPanel();
			p.connectionFailLabel = new com.ixdaria.AlreRo.uicomponent.JBulletLabel();
			// Minimum and preferred width are zero but the maximum is 32767. With weightx 1 in the
			// test row it takes up the spare width, which keeps the fail label and the button at
			// the left.
			p.filler1 = new javax.swing.Box.Filler(new java.awt.Dimension(0, 0), new java.awt.Dimension(0, 0), new java.awt.Dimension(
					32767, 0));
			p.testConnectionButton = new JProxySettingPanel$9(p);

			this.setOpaque(false);
			this.setLayout(new java.awt.BorderLayout());

			p.scrollPane.setBackground(new java.awt.Color(255, 255, 255));
			p.scrollPane.setHorizontalScrollBarPolicy(javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

			p.scrollablePanel.setLayout(new java.awt.BorderLayout());

			p.jProxyPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 50, 40, 50));
			p.jProxyPanel.setOpaque(false);
			p.jProxyPanel.setLayout(new java.awt.BorderLayout());

			p.jProxySwitchPanel.setOpaque(false);
			p.jProxySwitchPanel.setLayout(new java.awt.BorderLayout());

			p.useProxyLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(14, 0, 0, 0));
			// The hardcoded English texts set in this block are overwritten by localized messages
			// near the end of the method.
			p.useProxyLabel.setText("Use proxy to access the Internet");
			p.jProxySwitchPanel.add(p.useProxyLabel, java.awt.BorderLayout.CENTER);

			p.proxyTitleLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(32, 0, 0, 0));
			p.proxyTitleLabel.setForeground(SETTINGS_SECTION_COLOR);
			p.proxyTitleLabel.setText("Proxy (HTTP)");
			p.jProxySwitchPanel.add(p.proxyTitleLabel, java.awt.BorderLayout.PAGE_START);

			p.proxySwitch.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
			p.jProxySwitchPanel.add(p.proxySwitch, java.awt.BorderLayout.PAGE_END);

			p.jProxyPanel.add(p.jProxySwitchPanel, java.awt.BorderLayout.NORTH);

			p.jSettingsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(10, 0, 0, 0));
			p.jSettingsPanel.setOpaque(false);
			p.jSettingsPanel.setLayout(new java.awt.BorderLayout());

			p.jLabelTextFieldPanel.setOpaque(false);
			p.jLabelTextFieldPanel.setLayout(new java.awt.GridBagLayout());

			p.loginIdLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(9, 0, 0, 0));
			p.loginIdLabel.setText("Login ID");
			java.awt.GridBagConstraints gridBagConstraints_1 = new java.awt.GridBagConstraints();
			gridBagConstraints_1.gridx = 0;
			gridBagConstraints_1.gridy = 1;
			gridBagConstraints_1.anchor = java.awt.GridBagConstraints.LINE_START;
			gridBagConstraints_1.weightx = 1.0;
			p.jLabelTextFieldPanel.add(p.loginIdLabel, gridBagConstraints_1);

			p.loginIdField.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
			java.awt.GridBagConstraints gridBagConstraints_2 = new java.awt.GridBagConstraints();
			gridBagConstraints_2.gridx = 0;
			gridBagConstraints_2.gridy = 2;
			gridBagConstraints_2.anchor = java.awt.GridBagConstraints.LINE_START;
			gridBagConstraints_2.weightx = 1.0;
			p.jLabelTextFieldPanel.add(p.loginIdField, gridBagConstraints_2);

			p.passwordLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(9, 0, 0, 0));
			p.passwordLabel.setText("Password");
			java.awt.GridBagConstraints gridBagConstraints_3 = new java.awt.GridBagConstraints();
			gridBagConstraints_3.gridx = 0;
			gridBagConstraints_3.gridy = 3;
			gridBagConstraints_3.anchor = java.awt.GridBagConstraints.LINE_START;
			gridBagConstraints_3.weightx = 1.0;
			p.jLabelTextFieldPanel.add(p.passwordLabel, gridBagConstraints_3);

			p.jIpPortPanel.setOpaque(false);

			java.awt.GridBagLayout layout_0_ = new java.awt.GridBagLayout();
			// Three columns: the address in column 0, a fixed 5-pixel gap in column 1 and the port
			// in column 2. Labels go in row 0 and fields in row 2, so row 1 stays empty.
			layout_0_.columnWidths = new int[] { 0, 5, 0};
			layout_0_.rowHeights = new int[] { 0, 0, 0};
			p.jIpPortPanel.setLayout(layout_0_);

			p.ipAddressField.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
			// The column hints make the address field far wider than the port field (345 against
			// 50). HORIZONTAL fill lets the address field stretch to its column.
			p.ipAddressField.setColumns(345);

			java.awt.GridBagConstraints gridBagConstraints_6 = new java.awt.GridBagConstraints();
			gridBagConstraints_6.gridx = 0;
			gridBagConstraints_6.gridy = 2;
			gridBagConstraints_6.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints_6.anchor = java.awt.GridBagConstraints.LINE_START;
			p.jIpPortPanel.add(p.ipAddressField, gridBagConstraints_6);

			p.portField.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
			p.portField.setColumns(50);

			java.awt.GridBagConstraints gridBagConstraints_7 = new java.awt.GridBagConstraints();
			gridBagConstraints_7.gridx = 2;
			gridBagConstraints_7.gridy = 2;
			gridBagConstraints_7.anchor = java.awt.GridBagConstraints.LINE_START;
			p.jIpPortPanel.add(p.portField, gridBagConstraints_7);

			p.ipAddressLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(9, 0, 0, 0));
			p.ipAddressLabel.setText("IP address");
			java.awt.GridBagConstraints gridBagConstraints_8 = new java.awt.GridBagConstraints();
			gridBagConstraints_8.gridx = 0;
			gridBagConstraints_8.gridy = 0;
			gridBagConstraints_8.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints_8.anchor = java.awt.GridBagConstraints.LINE_START;
			p.jIpPortPanel.add(p.ipAddressLabel, gridBagConstraints_8);

			p.portLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(9, 0, 0, 0));
			p.portLabel.setText("Port");
			java.awt.GridBagConstraints gridBagConstraints_9 = new java.awt.GridBagConstraints();
			gridBagConstraints_9.gridx = 2;
			gridBagConstraints_9.gridy = 0;
			gridBagConstraints_9.fill = java.awt.GridBagConstraints.HORIZONTAL;
			gridBagConstraints_9.anchor = java.awt.GridBagConstraints.LINE_START;
			p.jIpPortPanel.add(p.portLabel, gridBagConstraints_9);

			java.awt.GridBagConstraints gridBagConstraints_10 = new java.awt.GridBagConstraints();
			gridBagConstraints_10.anchor = java.awt.GridBagConstraints.LINE_START;
			gridBagConstraints_10.weightx = 1.0;
			p.jLabelTextFieldPanel.add(p.jIpPortPanel, gridBagConstraints_10);

			p.passwordField.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
			java.awt.GridBagConstraints gridBagConstraints_11 = new java.awt.GridBagConstraints();
			gridBagConstraints_11.gridx = 0;
			gridBagConstraints_11.gridy = 4;
			gridBagConstraints_11.anchor = java.awt.GridBagConstraints.LINE_START;
			gridBagConstraints_11.weightx = 1.0;
			p.jLabelTextFieldPanel.add(p.passwordField, gridBagConstraints_11);

			p.jSettingsPanel.add(p.jLabelTextFieldPanel, java.awt.BorderLayout.CENTER);

			p.jTypePanel.setOpaque(false);
			p.jTypePanel.setLayout(new java.awt.BorderLayout());

			p.typeLabel.setBorder(javax.swing.BorderFactory.createEmptyBorder(9, 0, 0, 0));
			p.typeLabel.setText("Type");
			p.jTypePanel.add(p.typeLabel, java.awt.BorderLayout.NORTH);

			p.jTypeRadioButtonPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(4, 0, 0, 0));
			p.jTypeRadioButtonPanel.setOpaque(false);

			java.awt.GridBagLayout layout_1_ = new java.awt.GridBagLayout();
			// Column 1 is a 15-pixel gap between the HTTP and SOCKS buttons.
			layout_1_.columnWidths = new int[] { 0, 15, 0};
			layout_1_.rowHeights = new int[] { 0};
			p.jTypeRadioButtonPanel.setLayout(layout_1_);

			p.httpRadioButton.setBorder(null);
			// Both radio buttons share one ButtonGroup, so selecting one clears the other, and
			// HTTP starts selected.
			p.jProxyTypeButtonGroup.add(p.httpRadioButton);
			p.httpRadioButton.setSelected(true);
			p.httpRadioButton.setText("HTTP");
			java.awt.GridBagConstraints gridBagConstraints_14 = new java.awt.GridBagConstraints();
			gridBagConstraints_14.gridx = 0;
			gridBagConstraints_14.gridy = 0;
			gridBagConstraints_14.anchor = java.awt.GridBagConstraints.LINE_START;
			p.jTypeRadioButtonPanel.add(p.httpRadioButton, gridBagConstraints_14);

			p.socksRadioButton.setBorder(null);
			p.jProxyTypeButtonGroup.add(p.socksRadioButton);
			p.socksRadioButton.setText("SOCKS");
			java.awt.GridBagConstraints gridBagConstraints_15 = new java.awt.GridBagConstraints();
			gridBagConstraints_15.gridx = 2;
			gridBagConstraints_15.gridy = 0;
			gridBagConstraints_15.anchor = java.awt.GridBagConstraints.LINE_START;
			gridBagConstraints_15.weightx = 1.0;
			p.jTypeRadioButtonPanel.add(p.socksRadioButton, gridBagConstraints_15);

			p.jTypePanel.add(p.jTypeRadioButtonPanel, java.awt.BorderLayout.CENTER);

			p.jSettingsPanel.add(p.jTypePanel, java.awt.BorderLayout.NORTH);

			p.jTestConnectionPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(15, 0, 0, 0));
			p.jTestConnectionPanel.setOpaque(false);
			p.jTestConnectionPanel.setLayout(new java.awt.GridBagLayout());

			p.connectionFailLabel.setText("Fail to connect");
			java.awt.GridBagConstraints gridBagConstraints_16 = new java.awt.GridBagConstraints();
			gridBagConstraints_16.gridx = 0;
			gridBagConstraints_16.gridy = 0;
			gridBagConstraints_16.insets = new java.awt.Insets(0, 0, 0, 5);
			p.jTestConnectionPanel.add(p.connectionFailLabel, gridBagConstraints_16);

			java.awt.GridBagConstraints gridBagConstraints_17 = new java.awt.GridBagConstraints();
			gridBagConstraints_17.gridx = 2;
			gridBagConstraints_17.gridy = 0;
			gridBagConstraints_17.weightx = 1.0;
			p.jTestConnectionPanel.add(p.filler1, gridBagConstraints_17);

			p.testConnectionButton.setButtonText("Test connection");
			java.awt.GridBagConstraints gridBagConstraints_18 = new java.awt.GridBagConstraints();
			gridBagConstraints_18.gridx = 1;
			gridBagConstraints_18.gridy = 0;
			p.jTestConnectionPanel.add(p.testConnectionButton, gridBagConstraints_18);

			p.jSettingsPanel.add(p.jTestConnectionPanel, java.awt.BorderLayout.SOUTH);

			p.jProxyPanel.add(p.jSettingsPanel, java.awt.BorderLayout.CENTER);

			p.scrollablePanel.add(p.jProxyPanel, java.awt.BorderLayout.NORTH);

			p.scrollPane.setViewportView(p.scrollablePanel);

			this.add(p.scrollPane, java.awt.BorderLayout.CENTER);

			proxySwitch.setSwitchColor(SETTINGS_SECTION_COLOR);

			jTypePanel.setVisible(false); // hide type selection

			// language support
			useProxyLabel.setText(UIResources.resources.getMessage("USE_PROXY_TO_ACCESS_THE_INTERNET"));
			// The title is composed as the PROXY message followed by the HTTP message in
			// parentheses, matching the shape of the placeholder "Proxy (HTTP)".
			proxyTitleLabel.setText(UIResources.resources.getMessage("PROXY") + " (" + UIResources.resources.getMessage("HTTP") + ")");
			loginIdLabel.setText(UIResources.resources.getMessage("LOGIN_ID"));
			passwordLabel.setText(UIResources.resources.getMessage("PASSWORD"));
			ipAddressLabel.setText(UIResources.resources.getMessage("IP_ADDRESS"));
			portLabel.setText(UIResources.resources.getMessage("PORT"));
			typeLabel.setText(UIResources.resources.getMessage("TYPE"));
			httpRadioButton.setText(UIResources.resources.getMessage("HTTP"));
			socksRadioButton.setText(UIResources.resources.getMessage("SOCKS"));
			testConnectionButton.setButtonText(UIResources.resources.getMessage("TEST_CONNECTION"));

			proxySwitch.refreshText();

			// button reset after changed the value
			ipAddressField.addDocumentListener(new JProxySettingPanel$1(p));
			portField.addDocumentListener(new JProxySettingPanel$2(p));

			// port field accepts digits only, up to 5 characters
			portField.addFieldKeyListener(new JProxySettingPanel$3(p));
			// Login and password edits reset the test row too. The port field has both a document
			// listener and the digit filter.
			loginIdField.addDocumentListener(new JProxySettingPanel$4(p));
			passwordField.addDocumentListener(new JProxySettingPanel$5(p));

			// The radio buttons sit in the hidden type row, yet a selection change still resets
			// the test button; onSave stores the HTTP type whichever is selected.
			httpRadioButton.addActionListener(new JProxySettingPanel$6(p));
			socksRadioButton.addActionListener(new JProxySettingPanel$7(p));
		}
		catch (Exception e)
		{
			// A failure while building the widgets is only printed; construction carries on to the
			// lines below.
			e.printStackTrace();
		}
		// Runs after the try block, so the settings area matches the switch's starting state and
		// HTTP is selected again.
		setSettingsVisible(proxySwitch.isSwitchOn());
		this.httpRadioButton.setSelected(true);
	}

	public void hideProxyOptions()
	{
		// With the switch row hidden, isProxyDisabled returns true, which forces the proxy on in
		// refreshFromProfile and makes onSave treat it as enabled.
		jProxySwitchPanel.setVisible(false);
		jProxyPanel.setBorder(null);

	}

	private boolean isProxyDisabled()
	{

		// Checks only the switch row's own visibility flag, which this class changes only in
		// hideProxyOptions.
		if (!jProxySwitchPanel.isVisible())
		{
			return true;
		}

		return false;
	}

	public void setSectionColor(Color sectionColor)
	{
		proxySwitch.setSwitchColor(sectionColor);
		proxyTitleLabel.setForeground(sectionColor);
	}

	public String getProxyAddress()
	{
		String ip = ipAddressField.getText();
		String port = portField.getText();
		// Joins the raw field texts without checks: "host" and "8080" give "host:8080", and two
		// empty fields give ":".
		String address = ip + ":" + port;
		return address;
	}

	public String getKey()
	{
		return "Settings_Proxy.html";
	}

	public void refreshFromProfile()
	{
		// profile is inherited. Without it nothing is loaded, and the fields keep their current
		// text.
		if(profile == null)
			return;
		if (profile != null)
		{
			m_ProxySettings = profile.getProxySettings();
		}

		// With the switch row hidden the switch is forced on; otherwise it follows the stored
		// enabled flag.
		if (isProxyDisabled())
		{
			proxySwitch.setSwitchOn(true);
		}
		else
		{
			proxySwitch.setSwitchOn(m_ProxySettings.isEnabled());
		}
		// Setting these texts fires the document listeners, so each load also resets the test row
		// unless the button reads TRY_AGAIN.
		ipAddressField.setText(m_ProxySettings.getHost());
		portField.setText(m_ProxySettings.getPort());

		loginIdField.setText(m_ProxySettings.getUserName());
		passwordField.setText(m_ProxySettings.getPassword());

		// Set last so the settings area reflects the switch state just loaded.
		setSettingsVisible(proxySwitch.isSwitchOn());
	}

	public void onSave() throws InterruptedException, ExecutionException
	{
		try
		{
			// m_ProxySettings stays null until refreshFromProfile has loaded a profile, so a save
			// before that changes nothing.
			if (profile == null || m_ProxySettings == null)
			{
				return;
			} // end of if

			// Throws with a localized message on the first invalid field. The checks run only
			// while the switch is on.
			validateInput();

			// A hidden switch row counts as enabled even when the switch itself is off.
			boolean enabled = proxySwitch.isSwitchOn() || isProxyDisabled();

			if (enabled)
			{
				// Starts a fresh worker and then asks it for its result through get(). A false
				// result aborts the save with the localized cannot-connect message, and the
				// profile is left untouched.
				startConnectionTest();
				if (!testWorker.get())
				{
					throw new Exception(UIResources.resources.getMessage("CANNOT_CONNECT_TO_PROXY_SERVER_MSG"));
				}
				// Field values are copied only after the test has passed, and the type is always
				// the HTTP name. When the proxy is disabled, the previously stored host, port and
				// login remain in the object.
				m_ProxySettings.setType(ProxySettings.httpTypeName);
				m_ProxySettings.setHost(ipAddressField.getText());
				m_ProxySettings.setPort(portField.getText());
				m_ProxySettings.setUserName(loginIdField.getText());
				m_ProxySettings.setPassword(passwordField.getText());
			} // end of if

			// The enabled flag is written in both cases, and the same object is handed back to the
			// profile.
			m_ProxySettings.setEnabled(enabled);
			profile.setProxySettings(m_ProxySettings);
		}
		catch (Throwable e)
		{
			// Any throwable, checked or not, leaves onSave as it was thrown, without wrapping. The
			// throw keyword only tells the compiler that the method ends here.
			throw sneakyThrow(e);
		}
	}

	public void onSaveResult(boolean flag)
	{
	}

	protected void showErrorMessage(ComponentController frame, int flag, String message)
	{
		// flag is ignored; the message is passed to openSection with section index 0.
		JSettingsSectionPanel.openSection(frame, 0, message);
	}

	private void setSettingsVisible(boolean visible)
	{
		// Hiding jSettingsPanel also hides the test row it contains. Showing it resets that row
		// fully, restoring the TEST_CONNECTION text even over TRY_AGAIN, which resetTestButton
		// would leave alone.
		jSettingsPanel.setVisible(visible);
		if (visible)
		{
			jTestConnectionPanel.setVisible(true);
			connectionFailLabel.setVisible(false);
			testConnectionButton.setVisible(true);
			testConnectionButton.setButtonText(UIResources.resources.getMessage("TEST_CONNECTION"));
		}
	}

	private void startConnectionTest()
	{
		try
		{
			// A new worker is built for every test. If building or starting it throws, the message
			// goes to openSection with m_parentFrame.
			testWorker = new ProxyTestWorker(this);
			testWorker.execute();
		}
		catch (Throwable e)
		{
			JSettingsSectionPanel.openSection(m_parentFrame, 0, e.getMessage());
		}
	}
	
	private void validateInput() throws Exception
	{
		// The checks run in this order: blank host, a host that is neither a valid hostname nor a
		// valid IP address, blank port, invalid port. The first failure wins; for example, an
		// empty host with an empty port reports only the host.
		if (proxySwitch.isSwitchOn())
		{
			String ip = ipAddressField.getText();
			String port = portField.getText();

			// check if ip is empty or left blank
			if (ip == null || "".equals(ip))
			{
				throw new Exception(UIResources.resources.getMessage("IP_ADDRESS_CANNOT_BE_LEFT_BLANK"));
			}

			// check if ip address is invalid
			if (!(BackupSetActions.isValidHostname(ip) || BackupSetActions.isValidIpAddress(ip)))
			{
				throw new Exception(UIResources.resources.getMessage("INVALID_IP_ADDRESS"));
			}

			// check if port is empty or left blank
			if (port == null || "".equals(port))
			{
				throw new Exception(UIResources.resources.getMessage("PORT_CANNOT_BE_LEFT_BLANK"));
			}

			// check if port number is invalid
			if (!BackupSetActions.isValidPort(port))
			{
				throw new Exception(UIResources.resources.getMessage("INVALID_PORT"));
			}
		} // end of if
	}
	
	static void resetTestButton(JProxySettingPanel panel)
	{	
		// While the button reads the localized TRY_AGAIN text (case ignored), edits leave the test
		// row unchanged.
		if (UIResources.resources.getMessage("TRY_AGAIN").equalsIgnoreCase(panel.testConnectionButton.getButtonText()))
			return; // do nothing
		
	    // Otherwise the fail label is hidden and the button goes back to the TEST_CONNECTION text.
	    panel.connectionFailLabel.setVisible(false);
		panel.testConnectionButton.setButtonText(UIResources.resources.getMessage("TEST_CONNECTION"));
		panel.testConnectionButton.setVisible(true);
	}

	/**
	 * This and the following static methods let the listener, switch, button and confirmation
	 * classes reach private members; each takes the panel as its argument.
	 */
	static JIxdariaSwitch getProxySwitch(JProxySettingPanel panel)
	{
		return panel.proxySwitch;
	}

	static void setSettingsVisibility(JProxySettingPanel panel, boolean visible)
	{
		panel.setSettingsVisible(visible);
	}

	static void onProxySwitchToggled(JProxySettingPanel panel)
	{
		// Read after JProxySettingPanel$8 has run the base switch click handling, so this is the
		// state the click left.
		boolean isEnable = panel.proxySwitch.isSwitchOn();
		
		panel.setSettingsVisible(isEnable);
		
		// warn when turning proxy off while a destination still uses a proxy
		if(!isEnable)
		{
			// Set true at the first OffsiteDestination whose isUsingProxy returns true. The
			// labeled break then leaves both loops, so later backup sets are not scanned.
			boolean useProxy = false;
			// Needs profile set; a click before a profile is loaded would fail here.
			Iterator backupSets = panel.profile.getBackupSets().iterator();
			outerloop:
			while (backupSets.hasNext())
			{
				BackupSet bs = (BackupSet) backupSets.next();
				Iterator dests = bs.getDestinationSettings().getDestinations().iterator();
				while (dests.hasNext())
				{
					AbstractDestination dest = (AbstractDestination) dests.next();
					// Destinations of any other type are skipped.
					if(dest instanceof OffsiteDestination)
					{
						OffsiteDestination oDest = (OffsiteDestination)dest;
						if(oDest.isUsingProxy())
						{
							useProxy = true;
							break outerloop;
						}
					}
				}
			}
			
			if(useProxy)
			{
				// The panel's onCancel turns the switch back on and shows the settings again.
				JProxySettingPanel$ConfirmDisableDestinationProxyPanel confirmPanel = new JProxySettingPanel$ConfirmDisableDestinationProxyPanel(panel, panel.m_parentFrame);
				confirmPanel.showMessage(2,
							  UIResources.resources.getMessage("CONFIRM_DISABLE_ALL_DEST_PROXY_SETTING_QUESTION"), false);
			}
		}
	}

	static void startTest(JProxySettingPanel panel)
	{
		panel.startConnectionTest();
	}

	/**
	 * Runs the same checks as onSave, throwing on the first bad field.
	 */
	static void validateProxyInput(JProxySettingPanel panel) throws Exception
	{
		panel.validateInput();
	}

	static String getHttpTypeName(JProxySettingPanel panel)
	{
		// The panel argument is not used; the shared HTTP type name is returned.
		return ProxySettings.httpTypeName;
	}

	static String getIpAddress(JProxySettingPanel panel)
	{
		return panel.ipAddressField.getText();
	}

	static String getPort(JProxySettingPanel panel)
	{
		return panel.portField.getText();
	}

	static String getLoginId(JProxySettingPanel panel)
	{
		return panel.loginIdField.getText();
	}

	static String getPassword(JProxySettingPanel panel)
	{
		return panel.passwordField.getText();
	}

	static ComponentController getParentFrame(JProxySettingPanel panel)
	{
		return panel.m_parentFrame;
	}

	static JBulletLabel getConnectionFailLabel(JProxySettingPanel panel)
	{
		return panel.connectionFailLabel;
	}

	static JIxdariaButton getTestConnectionButton(JProxySettingPanel panel)
	{
		return panel.testConnectionButton;
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so nothing is checked at runtime and the original throwable
		// propagates as it is.
		throw (T) thrown;
	}
}
