package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBasicConfirmPanel;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.cloud.AzureAccessInfo;
import com.ixdaria.afc.cloud.CTYunAccessInfo;
import com.ixdaria.afc.cloud.CloudAccessInfo;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.DropboxAccessInfo;
import com.ixdaria.afc.cloud.FtpAccessInfo;
import com.ixdaria.afc.cloud.GDriveAccessInfo;
import com.ixdaria.afc.cloud.GcsAccessInfo;
import com.ixdaria.afc.cloud.HostKeyNotTrustedException;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.cloud.OneDriveAccessInfo;
import com.ixdaria.afc.cloud.OpenStackAccessInfo;
import com.ixdaria.afc.cloud.ProxyInfo;
import com.ixdaria.afc.cloud.RackspaceAccessInfo;
import com.ixdaria.afc.cloud.RackspaceLocation;
import com.ixdaria.afc.cloud.S3AccessInfo;
import com.ixdaria.afc.cloud.S3CompatibleCloudAccessInfo;
import com.ixdaria.afc.cloud.dropbox.DropboxManager;
import com.ixdaria.afc.cloud.gdrive.GDriveManager;
import com.ixdaria.afc.cloud.onedrive.OneDriveManager;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AWSCompatibleDestination;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AmazonS3Destination;
import com.ixdaria.obx.cxp.cloud.CTYunDestination;
import com.ixdaria.obx.cxp.cloud.CloudStorageDestination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.DropboxDestination;
import com.ixdaria.obx.cxp.cloud.FtpDestination;
import com.ixdaria.obx.cxp.cloud.GoogleCloudStorageDestination;
import com.ixdaria.obx.cxp.cloud.GoogleDriveDestination;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.OffsiteDestination;
import com.ixdaria.obx.cxp.cloud.OneDriveDestination;
import com.ixdaria.obx.cxp.cloud.OpenStackDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.ixdaria.obx.cxp.cloud.RackspaceDestination;
import com.ixdaria.obx.cxp.cloud.SftpDestination;
import com.ixdaria.obx.cxp.cloud.WindowsAzureDestination;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.EventMulticaster;
import com.alrero.backup.YesNoAnswer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Editor of one storage destination of a backup set: its name, its type and the settings that
 * type needs (kept in the editor map, one field per setting). Saving builds the destination and
 * hands it to the listener, or to the quick start wizard when there is one.
 */
public class JBSetDestinationItemPanel extends JPanel implements UIConstants
{
	protected ComponentController mainController;
	protected Color sectionColor;
	protected EventMulticaster listener;
	protected BackupSet backupSet;
	protected QuickStartCallback quickStartCallback;
	protected AbstractDestination destination = null;
	protected AbstractDestination newDestination = null;
	protected IAccessInfo accessInfo = null;
	protected ProxySettings proxySettings = null;
	protected JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel popupPanel;

	/** The setting fields of the selected type, by message key of their label. */
	protected LinkedHashMap<String, JIxdariaTextField> editor = new LinkedHashMap<String, JIxdariaTextField>();

	protected JSubTitleLabel titleLabel = new JSubTitleLabel();
	protected JFixedWidthPanel fixedWidthPanel = new JFixedWidthPanel();
	private JIxdariaScrollPane jScrollPane = new JIxdariaScrollPane();
	protected JPanel jNamePanel = new JPanel(new BorderLayout());
	protected JPanel jTypePanel = new JPanel(new BorderLayout());
	protected JPanel jSingleStorageDestinationSettingPanel = new JPanel(new BorderLayout());
	protected JIxdariaButton convertToPoolButton = new JBSetDestinationItemPanel$12(this);

	private JIxdariaTextField nameField = new JIxdariaTextField();
	private JIxdariaComboBox typeCombo = new JIxdariaComboBox();
	private JIxdariaRadioButton singleStorageRadio = new JIxdariaRadioButton();
	private JIxdariaRadioButton poolRadio = new JIxdariaRadioButton();
	private JPanel jFieldsPanel = new JPanel();
	private JPanel jLocationPanel = new JPanel(new BorderLayout());
	private JIxdariaComboBox locationCombo = new JIxdariaComboBox();
	private JPanel jTopDirectoryPanel = new JPanel(new BorderLayout());
	private JIxdariaTextField topDirectoryField = new JIxdariaTextField();
	private JPanel jProjectPanel = new JPanel(new BorderLayout());
	private JIxdariaCheckBox proxyCheckBox = new JIxdariaCheckBox();
	private JIxdariaCheckBox testAndSaveCheckBox = new JIxdariaCheckBox();
	private JIxdariaButton testButton = new JBSetDestinationItemPanel$11(this);
	private JIxdariaTextLink signUpLink = new JIxdariaTextLink();
	private JBSetDestinationGroupPanel poolPanel = null;
	private boolean updatingItems = false;
	private boolean testBeforeSave = false;
	/** The SFTP server's host key that the user trusted; none until the server shows it. */
	private String hostKey = "";
	/** The token that signing in to Dropbox, Google Drive or OneDrive gave; none until then. */
	private String authToken = null;

	/** The app's client ID and secret at the sign-in services, as their managers hold them. */
	private static final String CLIENT_ID = "YOUR_CLIENT_ID";
	private static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";

	/** The types this editor makes, in the order of the destination list. */
	private static final String[] editableTypes = { DestinationListItem.typeLocal, DestinationListItem.typeS3,
		DestinationListItem.typeAWSCompatible, DestinationListItem.typeGCS, DestinationListItem.typeGDrive,
		DestinationListItem.typeAzure, DestinationListItem.typeOneDrive, DestinationListItem.typeRackspace,
		DestinationListItem.typeOpenStack, DestinationListItem.typeDropbox, DestinationListItem.typeCTYun,
		DestinationListItem.typeFTP, DestinationListItem.typeSFTP };

	public JBSetDestinationItemPanel(ComponentController mainController, Color sectionColor, EventMulticaster listener, BackupSet backupSet, QuickStartCallback quickStartCallback)
	{
		this(mainController, sectionColor, listener, backupSet, quickStartCallback, null);
	}

	public JBSetDestinationItemPanel(ComponentController mainController, Color sectionColor, EventMulticaster listener, BackupSet backupSet, QuickStartCallback quickStartCallback, String destinationId)
	{
		this.mainController = mainController;
		this.sectionColor = sectionColor;
		this.listener = listener;
		this.backupSet = backupSet;
		this.quickStartCallback = quickStartCallback;
		if (destinationId != null && backupSet != null)
		{
			this.destination = backupSet.getDestination(destinationId);
		}
		if (backupSet != null && backupSet.getProjectInfo() != null && backupSet.getProjectInfo().getProfile() != null)
		{
			this.proxySettings = backupSet.getProjectInfo().getProfile().getProxySettings();
		}
		try
		{
			jbInit();
			loadDestination();
			updateLabels();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.popupPanel = new JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel(this, mainController, this);
	}

	private void jbInit()
	{
		setOpaque(false);
		setLayout(new BorderLayout());
		fixedWidthPanel.setLayout(new BorderLayout());
		fixedWidthPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 20, 0));
		titleLabel.setForeground(sectionColor);

		// rows of their own height, one under the other
		JPanel form = new JPanel();
		form.setLayout(new BoxLayout(form, BoxLayout.Y_AXIS));
		form.setOpaque(false);
		jNamePanel.setOpaque(false);
		jNamePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		jNamePanel.add(new JIxdariaTextLabel(UIResources.resources.getMessage("NAME"), null), BorderLayout.NORTH);
		jNamePanel.add(nameField, BorderLayout.CENTER);
		form.add(jNamePanel);

		ButtonGroup group = new ButtonGroup();
		group.add(singleStorageRadio);
		group.add(poolRadio);
		singleStorageRadio.setText(UIResources.resources.getMessage("SINGLE_STORAGE_DESTINATION"));
		poolRadio.setText(UIResources.resources.getMessage("DESTINATION_POOL"));
		singleStorageRadio.setSelected(true);
		singleStorageRadio.addItemListener(new JBSetDestinationItemPanel$2(this));
		poolRadio.addItemListener(new JBSetDestinationItemPanel$3(this));
		JPanel modePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		modePanel.setOpaque(false);
		modePanel.add(singleStorageRadio);
		modePanel.add(poolRadio);

		jTypePanel.setOpaque(false);
		jTypePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));
		jTypePanel.add(modePanel, BorderLayout.NORTH);
		jTypePanel.add(typeCombo, BorderLayout.CENTER);
		for (String type : editableTypes)
		{
			typeCombo.addItem(type);
		}
		typeCombo.addActionListener(new JBSetDestinationItemPanel$1(this));
		signUpLink.setText2(UIResources.resources.getMessage("SIGN_UP"));
		signUpLink.addMouseListener(new JBSetDestinationItemPanel$4(this));
		jTypePanel.add(signUpLink, BorderLayout.EAST);
		form.add(jTypePanel);

		jLocationPanel.setOpaque(false);
		jLocationPanel.add(new JIxdariaTextLabel(UIResources.resources.getMessage("LOCATION"), null), BorderLayout.NORTH);
		jLocationPanel.add(locationCombo, BorderLayout.CENTER);
		locationCombo.addActionListener(new JBSetDestinationItemPanel$9(this));
		jTopDirectoryPanel.setOpaque(false);
		jTopDirectoryPanel.add(new JIxdariaTextLabel(UIResources.resources.getMessage("TOP_DIRECTORY"), null), BorderLayout.NORTH);
		jTopDirectoryPanel.add(topDirectoryField, BorderLayout.CENTER);
		topDirectoryField.addDocumentListener(new JBSetDestinationItemPanel$5(this));
		jProjectPanel.setOpaque(false);
		jFieldsPanel.setLayout(new BoxLayout(jFieldsPanel, BoxLayout.Y_AXIS));
		jFieldsPanel.setOpaque(false);

		proxyCheckBox.setText(UIResources.resources.getMessage("USE_PROXY"));
		proxyCheckBox.addItemListener(new JBSetDestinationItemPanel$13(this));
		proxyCheckBox.addItemListener(new java.awt.event.ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				// The proxy is set up, or confirmed, when it is turned on for this destination.
				if (e.getStateChange() == ItemEvent.SELECTED && isUpdatingItems(JBSetDestinationItemPanel.this))
				{
					new JBSetDestinationItemPanel$8(JBSetDestinationItemPanel.this, mainController).enableProxy(1);
				}
			}
		});
		testAndSaveCheckBox.setText(UIResources.resources.getMessage("TEST_BEFORE_SAVE"));
		testAndSaveCheckBox.addItemListener(new JBSetDestinationItemPanel$14(this));
		testButton.setButtonText(UIResources.resources.getMessage("TEST"));
		convertToPoolButton.setButtonText(UIResources.resources.getMessage("CONVERT_TO_DESTINATION_POOL"));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		buttons.setOpaque(false);
		buttons.add(proxyCheckBox);
		buttons.add(testAndSaveCheckBox);
		buttons.add(testButton);
		buttons.add(convertToPoolButton);

		jSingleStorageDestinationSettingPanel.setOpaque(false);
		jSingleStorageDestinationSettingPanel.add(jFieldsPanel, BorderLayout.NORTH);
		jSingleStorageDestinationSettingPanel.add(buttons, BorderLayout.SOUTH);
		form.add(jSingleStorageDestinationSettingPanel);

		fixedWidthPanel.add(titleLabel, BorderLayout.NORTH);
		fixedWidthPanel.add(form, BorderLayout.CENTER);
		// the form keeps its height at the top, and scrolls where the window is lower
		JIxdariaScrollablePanel scrollablePanel = new JIxdariaScrollablePanel(new GridBagLayout());
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.weightx = 1.0;
		constraints.weighty = 1.0;
		constraints.anchor = GridBagConstraints.NORTH;
		scrollablePanel.add(fixedWidthPanel, constraints);
		jScrollPane.setHorizontalScrollBarPolicy(JIxdariaScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jScrollPane.setViewportView(scrollablePanel);
		add(jScrollPane, BorderLayout.CENTER);
	}

	/**
	 * Fills the form from the destination being edited; a new destination gets a unique default
	 * name of the first type.
	 */
	private void loadDestination()
	{
		updatingItems = false;
		if (destination != null)
		{
			nameField.setText(destination.getName());
			typeCombo.setSelectedItem(destination.getTypeName());
			typeCombo.setEnabled(false);
			refreshDestinationFields(this);
			topDirectoryField.setText(destination.getTopDir());
			proxyCheckBox.setSelected(destination instanceof OffsiteDestination && ((OffsiteDestination) destination).isUsingProxy());
			IAccessInfo info = destination.createAccessInfo(null, null);
			if (info instanceof CloudAccessInfo)
				hostKey = ((CloudAccessInfo) info).getHost();
			else if (info instanceof DropboxAccessInfo)
				authToken = ((DropboxAccessInfo) info).getAccessToken();
			else if (info instanceof GDriveAccessInfo)
				authToken = ((GDriveAccessInfo) info).getAccessToken();
			else if (info instanceof OneDriveAccessInfo)
				authToken = ((OneDriveAccessInfo) info).getCredential();
			else if (info instanceof RackspaceAccessInfo)
				locationCombo.setSelectedIndex(RackspaceLocation.fromCode(((RackspaceAccessInfo) info).getRegion()).ordinal());
		}
		else
		{
			refreshDestinationFields(this);
			nameField.setText(generateUniqueName(getExistingDestinations(), getSelectedType()));
		}
		convertToPoolButton.setVisible(destination != null && quickStartCallback == null);
		updatingItems = true;
	}

	private ArrayList<AbstractDestination> getExistingDestinations()
	{
		DestinationSettings ds = (backupSet != null ? backupSet.getDestinationSettings() : null);
		return (ds != null ? ds.getDestinations() : null);
	}

	public void updateLabels()
	{
		titleLabel.setText(UIResources.resources.getMessage(destination == null ? "NEW_STORAGE_DESTINATION" : "STORAGE_DESTINATION"));
	}

	public final String getSelectedType()
	{
		Object type = typeCombo.getSelectedItem();
		return (type != null ? type.toString() : DestinationListItem.typeLocal);
	}

	/**
	 * The help page of the selected type.
	 */
	public final String getKey()
	{
		return "BS_Destination_" + getSelectedType() + ".html";
	}

	private static String[] getFieldKeys(String type)
	{
		if (DestinationListItem.typeS3.equals(type) || DestinationListItem.typeCTYun.equals(type))
			return new String[] { "ACCESS_KEY_ID", "SECRET_ACCESS_KEY" };
		if (DestinationListItem.typeAWSCompatible.equals(type))
			return new String[] { "HOST", "PORT", "ACCESS_KEY_ID", "SECRET_ACCESS_KEY" };
		if (DestinationListItem.typeGCS.equals(type))
			return new String[] { "PROJECT_ID", "KEY_FILE" };
		if (DestinationListItem.typeAzure.equals(type))
			return new String[] { "ACCOUNT_NAME", "ACCOUNT_KEY" };
		if (DestinationListItem.typeFTP.equals(type) || DestinationListItem.typeSFTP.equals(type))
			return new String[] { "HOST", "PORT", "USERNAME", "PASSWORD" };
		if (DestinationListItem.typeRackspace.equals(type))
			return new String[] { "USERNAME", "API_KEY" };
		if (DestinationListItem.typeOpenStack.equals(type))
			return new String[] { "HOST", "PORT", "USERNAME", "PASSWORD", "PROJECT_ID", "REGION" };
		// Dropbox, Google Drive and OneDrive take the token of a sign-in (see signIn)
		return new String[0];
	}

	/**
	 * The settings of the destination being edited, in the order of its type's fields.
	 */
	private static Object[] getEditedValues(AbstractDestination d)
	{
		if (d instanceof FtpDestination)
		{
			FtpDestination ftp = (FtpDestination) d;
			return new Object[] { ftp.getHostName(), ftp.getPort(), ftp.getUserName(), ftp.getPassword() };
		}
		if (d instanceof SftpDestination)
		{
			SftpDestination sftp = (SftpDestination) d;
			return new Object[] { sftp.getHostName(), sftp.getPort(), sftp.getUserName(), sftp.getPassword() };
		}
		if (d instanceof AWSCompatibleDestination)
		{
			AWSCompatibleDestination aws = (AWSCompatibleDestination) d;
			return new Object[] { aws.getHostName(), aws.getPort(), aws.getAccessKeyId(), aws.getAccessKeySecret() };
		}
		if (d instanceof CloudStorageDestination)
			return new Object[] { ((CloudStorageDestination) d).getAccessKeyId(), ((CloudStorageDestination) d).getAccessKeySecret() };
		if (d instanceof RackspaceDestination)
			return new Object[] { ((RackspaceDestination) d).getUserName(), ((RackspaceDestination) d).getApiKey() };
		if (d instanceof OpenStackDestination)
		{
			OpenStackDestination os = (OpenStackDestination) d;
			return new Object[] { os.getHostName(), os.getPort(), os.getUserName(), os.getPassword(), os.getTenantId(), os.getRegion() };
		}
		return new Object[0];
	}

	private static boolean isSignInType(String type)
	{
		return DestinationListItem.typeDropbox.equals(type) || DestinationListItem.typeGDrive.equals(type) || DestinationListItem.typeOneDrive.equals(type);
	}

	/**
	 * Rebuilds the setting fields for the selected type, taking the values of the destination
	 * being edited where it has them.
	 */
	static void refreshDestinationFields(JBSetDestinationItemPanel panel)
	{
		String type = panel.getSelectedType();
		panel.jFieldsPanel.removeAll();
		panel.editor.clear();
		String[] keys = getFieldKeys(type);
		Object[] values = (panel.destination != null ? getEditedValues(panel.destination) : new Object[0]);
		for (int i = 0; i < keys.length; i++)
		{
			String key = keys[i];
			JIxdariaTextField field = new JIxdariaTextField();
			field.setText(i < values.length && values[i] != null ? values[i].toString() : "");
			field.addDocumentListener(new JBSetDestinationItemPanel$6(panel));
			panel.editor.put(key, field);
			JPanel row = new JPanel(new BorderLayout());
			row.setOpaque(false);
			row.setBorder(BorderFactory.createEmptyBorder(0, 0, 4, 0));
			row.add(new JIxdariaTextLabel(UIResources.resources.getMessage(key), null), BorderLayout.NORTH);
			row.add(field, BorderLayout.CENTER);
			panel.jFieldsPanel.add(row);
		}
		panel.locationCombo.removeAllItems();
		if (DestinationListItem.typeS3.equals(type) || DestinationListItem.typeGCS.equals(type) || DestinationListItem.typeCTYun.equals(type))
		{
			panel.locationCombo.addItem("");
		}
		else if (DestinationListItem.typeRackspace.equals(type))
		{
			for (RackspaceLocation region : RackspaceLocation.getValues())
			{
				panel.locationCombo.addItem(getRackspaceRegionDisplayName(region));
			}
		}
		panel.jLocationPanel.setVisible(panel.locationCombo.getItemCount() > 0);
		panel.jFieldsPanel.add(panel.jLocationPanel);
		panel.jFieldsPanel.add(panel.jTopDirectoryPanel);
		panel.signUpLink.setVisible(!DestinationListItem.typeLocal.equals(type));
		panel.proxyCheckBox.setVisible(!DestinationListItem.typeLocal.equals(type));
		panel.jFieldsPanel.revalidate();
		panel.jFieldsPanel.repaint();
		panel.hostKey = "";
		panel.authToken = null;
		resetAccessInfo(panel);
	}

	static JIxdariaTextField getNameField(JBSetDestinationItemPanel panel)
	{
		return panel.nameField;
	}

	static JPanel getLocationPanel(JBSetDestinationItemPanel panel)
	{
		return panel.jLocationPanel;
	}

	static JPanel getTopDirectoryPanel(JBSetDestinationItemPanel panel)
	{
		return panel.jTopDirectoryPanel;
	}

	static JIxdariaCheckBox getProxyCheckBox(JBSetDestinationItemPanel panel)
	{
		return panel.proxyCheckBox;
	}

	static void setProjectPanelVisible(JBSetDestinationItemPanel panel, boolean visible)
	{
		panel.jProjectPanel.setVisible(visible);
	}

	/**
	 * True while the user edits the form; false while the form is being filled by the code.
	 */
	static boolean isUpdatingItems(JBSetDestinationItemPanel panel)
	{
		return panel.updatingItems;
	}

	static void resetAccessInfo(JBSetDestinationItemPanel panel)
	{
		panel.accessInfo = null;
	}

	static void testAndSave(JBSetDestinationItemPanel panel, boolean test)
	{
		panel.testBeforeSave = test;
	}

	static void startTestThread(JBSetDestinationItemPanel panel)
	{
		new JBSetDestinationItemPanel$15(panel).start();
	}

	static void onSingleStorageSelected(JBSetDestinationItemPanel panel, ItemEvent e)
	{
		if (e.getStateChange() != ItemEvent.SELECTED || panel.poolPanel == null)
		{
			return;
		}
		panel.remove(panel.poolPanel);
		panel.poolPanel = null;
		panel.add(panel.jScrollPane, BorderLayout.CENTER);
		panel.revalidate();
		panel.repaint();
	}

	static void onPoolSelected(JBSetDestinationItemPanel panel, ItemEvent e)
	{
		if (e.getStateChange() == ItemEvent.SELECTED)
		{
			panel.showNewPoolMode();
		}
	}

	/**
	 * The storage providers' sign-up pages are not opened from here; the link tells where to sign up.
	 */
	static void openSignUpPage(JBSetDestinationItemPanel panel, MouseEvent e)
	{
		panel.mainController.setStatus(UIResources.resources.getMessage("SIGN_UP_WITH_STORAGE_PROVIDER", panel.getSelectedType()));
	}

	/**
	 * Builds the access info of the settings entered and tries to reach the storage with it as the
	 * backup does: through the destination, with the user's proxy where it uses one. Dropbox,
	 * Google Drive and OneDrive sign in first; an SFTP server whose host key is not known yet shows
	 * its fingerprint, and the key is kept when the user trusts it.
	 * @return the access info, or null when the user cancels the sign-in or does not trust the key
	 */
	static IAccessInfo getAccessInfo(JBSetDestinationItemPanel panel) throws Exception
	{
		// the region chosen is the one tested
		getLocationPanel(panel).setVisible(panel.locationCombo.getItemCount() > 0);
		IAccessInfo info = panel.createAccessInfo();
		IAccessInfo tested = panel.createDestination("", "", info).createAccessInfo(null, panel.proxySettings);
		if (isSignInType(panel.getSelectedType()) && panel.authToken == null)
		{
			return (panel.signIn(tested.getProxyInfo()) ? getAccessInfo(panel) : null);
		}
		try
		{
			CloudManager manager = CloudManager.create(tested, new File(System.getProperty("java.io.tmpdir")), null, null);
			try
			{
				// the backup's first look at the storage (some services sign in only then)
				manager.exists2(panel.backupSet != null ? panel.backupSet.getID() : "");
			}
			finally
			{
				manager.shutdown2();
			}
		}
		catch (HostKeyNotTrustedException e)
		{
			if (!panel.trustHostKey(e))
			{
				return null;
			}
			panel.hostKey = e.getKey();
			return getAccessInfo(panel);
		}
		return info;
	}

	/**
	 * Shows the fingerprint of the server's host key and asks whether to trust it; waits for the
	 * answer.
	 */
	private boolean trustHostKey(HostKeyNotTrustedException e)
	{
		JBasicConfirmPanel confirmPanel = new JBasicConfirmPanel(mainController);
		confirmPanel.setSectionColor(sectionColor);
		confirmPanel.showMessage(JOptionPane.QUESTION_MESSAGE, UIResources.resources.getMessage("HOST_KEY_NOT_TRUSTED_QUESTION", e.getFingerprint()), true);
		return confirmPanel.isYes();
	}

	/**
	 * Signs in to Dropbox, Google Drive or OneDrive through their managers: the service's
	 * authorization page opens in the browser, where the user allows the app and gets a code that
	 * is typed in here and exchanged for the token the destination keeps.
	 * @return false when the user cancels
	 */
	private boolean signIn(ProxyInfo proxyInfo) throws Exception
	{
		String type = getSelectedType();
		String url;
		if (DestinationListItem.typeDropbox.equals(type))
			url = DropboxManager.getAuthUrl2(CLIENT_ID, CLIENT_SECRET, proxyInfo);
		else if (DestinationListItem.typeGDrive.equals(type))
			url = GDriveManager.getAuthUrl(CLIENT_ID, CLIENT_SECRET, proxyInfo);
		else
			url = OneDriveManager.getAuthUrl3(CLIENT_ID, CLIENT_SECRET, new OneDriveAccessInfo(null, topDirectoryField.getText().trim(), null, proxyInfo));
		BackupSetActions.openUrl(url);
		JRequestDropboxAuthorizationCodePanel codePanel = new JRequestDropboxAuthorizationCodePanel(mainController, sectionColor);
		// the page's address, for where no browser opens, wrapped at the width the text had
		codePanel.paragraph.setText(codePanel.paragraph.getText() + "\n" + url);
		codePanel.paragraph.setPreferredSize(null);
		codePanel.paragraph.setPreferredWidth(codePanel.paragraph.getWidth());
		codePanel.waitForInput();
		if (codePanel.getAuthInfo() != YesNoAnswer.YES)
		{
			return false;
		}
		if (DestinationListItem.typeDropbox.equals(type))
			authToken = DropboxManager.finishAuthorization(url, codePanel.getCode());
		else if (DestinationListItem.typeGDrive.equals(type))
			authToken = GDriveManager.getAuthCode(url, codePanel.getCode());
		else
			authToken = OneDriveManager.getAuthCode(url, codePanel.getCode());
		return true;
	}

	private String getField(String key)
	{
		JIxdariaTextField field = editor.get(key);
		return (field != null ? field.getText().trim() : "");
	}

	private int getPort(int defaultPort)
	{
		String port = getField("PORT");
		return ("".equals(port) ? defaultPort : Integer.parseInt(port));
	}

	private IAccessInfo createAccessInfo()
	{
		String type = getSelectedType();
		String topDir = topDirectoryField.getText().trim();
		Object selectedLocation = locationCombo.getSelectedItem();
		String location = (selectedLocation != null ? selectedLocation.toString() : "");
		if (DestinationListItem.typeS3.equals(type))
			return new S3AccessInfo(getField("ACCESS_KEY_ID"), getField("SECRET_ACCESS_KEY"), topDir, null, location);
		if (DestinationListItem.typeCTYun.equals(type))
			return new CTYunAccessInfo(getField("ACCESS_KEY_ID"), getField("SECRET_ACCESS_KEY"), topDir, null, location);
		if (DestinationListItem.typeAWSCompatible.equals(type))
			return new S3CompatibleCloudAccessInfo(getField("HOST"), getPort(443), getField("ACCESS_KEY_ID"), getField("SECRET_ACCESS_KEY"), true, topDir, null, location);
		if (DestinationListItem.typeGCS.equals(type))
			return new GcsAccessInfo(getField("PROJECT_ID"), getField("KEY_FILE"), topDir, null, location);
		if (DestinationListItem.typeAzure.equals(type))
			return new AzureAccessInfo(getField("ACCOUNT_NAME"), getField("ACCOUNT_KEY"), topDir, null);
		if (DestinationListItem.typeFTP.equals(type))
			return new FtpAccessInfo(getField("HOST"), getPort(21), getField("USERNAME"), getField("PASSWORD"), false, null, topDir, null, null);
		if (DestinationListItem.typeSFTP.equals(type))
			return new CloudAccessInfo(getField("HOST"), getPort(22), getField("USERNAME"), getField("PASSWORD"), hostKey, topDir, null);
		if (DestinationListItem.typeRackspace.equals(type))
			return new RackspaceAccessInfo(getField("USERNAME"), getField("API_KEY"), topDir, null, RackspaceLocation.getValues()[locationCombo.getSelectedIndex()].getCode());
		if (DestinationListItem.typeOpenStack.equals(type))
			return new OpenStackAccessInfo(getField("HOST"), getPort(5000), getField("USERNAME"), getField("PASSWORD"), getField("PROJECT_ID"), getField("REGION"), false, topDir, null, null);
		if (DestinationListItem.typeDropbox.equals(type))
			return new DropboxAccessInfo(authToken, topDir);
		if (DestinationListItem.typeGDrive.equals(type))
			return new GDriveAccessInfo(authToken, topDir, null);
		if (DestinationListItem.typeOneDrive.equals(type))
			return new OneDriveAccessInfo(authToken, topDir, null);
		return new LocalAccessInfo(null, topDir);
	}

	private AbstractDestination createDestination(String id, String name, IAccessInfo info)
	{
		String type = getSelectedType();
		boolean useProxy = proxyCheckBox.isSelected();
		if (DestinationListItem.typeS3.equals(type))
			return new AmazonS3Destination(id, name, (S3AccessInfo) info, useProxy);
		if (DestinationListItem.typeAWSCompatible.equals(type))
			return new AWSCompatibleDestination(id, name, (S3CompatibleCloudAccessInfo) info, useProxy);
		if (DestinationListItem.typeCTYun.equals(type))
			return new CTYunDestination(id, name, (CTYunAccessInfo) info, useProxy);
		if (DestinationListItem.typeRackspace.equals(type))
			return new RackspaceDestination(id, name, (RackspaceAccessInfo) info, useProxy);
		if (DestinationListItem.typeOpenStack.equals(type))
			return new OpenStackDestination(id, name, (OpenStackAccessInfo) info, useProxy);
		if (DestinationListItem.typeDropbox.equals(type))
			return new DropboxDestination(id, name, "", "", (DropboxAccessInfo) info, useProxy);
		if (DestinationListItem.typeGDrive.equals(type))
			return new GoogleDriveDestination(id, name, "", "", (GDriveAccessInfo) info, useProxy);
		if (DestinationListItem.typeOneDrive.equals(type))
			return new OneDriveDestination(id, name, "", "", (OneDriveAccessInfo) info, useProxy);
		if (DestinationListItem.typeGCS.equals(type))
			return new GoogleCloudStorageDestination(id, name, (GcsAccessInfo) info, useProxy);
		if (DestinationListItem.typeAzure.equals(type))
			return new WindowsAzureDestination(id, name, (AzureAccessInfo) info, useProxy);
		if (DestinationListItem.typeFTP.equals(type))
			return new FtpDestination(id, name, (FtpAccessInfo) info, useProxy);
		if (DestinationListItem.typeSFTP.equals(type))
		{
			AbstractDestination sftp = new SftpDestination(id, name, (CloudAccessInfo) info, useProxy);
			sftp.setName(name);
			return sftp;
		}
		return new LocalDestination(id, name, (LocalAccessInfo) info);
	}

	/**
	 * Checks the name, builds the destination (testing it first when asked) and reports it.
	 * @return true when it was saved, so the popup may close
	 */
	public boolean saveDestination() throws Exception
	{
		String name = nameField.getInputText().trim();
		if ("".equals(name))
		{
			throw new Exception(UIResources.resources.getMessage("NAME_CANNOT_BE_LEFT_BLANK"));
		}
		String id = (destination != null ? destination.getId() : Long.toString(System.currentTimeMillis()));
		if (hasDuplicate(getExistingDestinations(), id, name))
		{
			throw new Exception(UIResources.resources.getMessage("THE_NAME_ALREADY_IN_USE"));
		}
		if (testBeforeSave && accessInfo == null && (accessInfo = getAccessInfo(this)) == null)
		{
			return false;
		}
		IAccessInfo info = (accessInfo != null ? accessInfo : createAccessInfo());
		newDestination = createDestination(id, name, info);
		newDestination.setTopDir(topDirectoryField.getText().trim());
		onSaved();
		return true;
	}

	public void onSaved()
	{
		notifyChanged();
	}

	public void notifyChanged()
	{
		if (listener != null && newDestination != null)
		{
			listener.fireValueChanged(newDestination);
		}
	}

	/**
	 * Called when the popup is cancelled: the unsaved destination is dropped.
	 */
	public void onDestinationEdited()
	{
		newDestination = null;
		accessInfo = null;
	}

	/**
	 * Swaps the single storage settings for a new destination pool editor, taking the destination
	 * being edited in as the pool's first member.
	 */
	public void showNewPoolMode()
	{
		if (poolPanel != null)
		{
			return;
		}
		poolRadio.setSelected(true);
		poolPanel = new JBSetDestinationItemPanel$10(this, mainController, sectionColor, listener, backupSet, quickStartCallback, (destination != null ? destination.getId() : null), true);
		remove(jScrollPane);
		add(poolPanel, BorderLayout.CENTER);
		revalidate();
		repaint();
	}

	public void showPopup()
	{
		popupPanel.requestClose();
	}

	public void hidePopup()
	{
		popupPanel.done();
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		nameField.setEnabled(enabled);
		testButton.setEnabled(enabled);
		JBSetDestinationItemPanel$JBSetDestinationItemPopupPanel.setFieldsEnabled(popupPanel, enabled);
	}

	/**
	 * The type name followed by the first number that no existing destination's name takes, e.g.
	 * "Local-1".
	 */
	public static String generateUniqueName(ArrayList<AbstractDestination> destinations, String typeName)
	{
		for (int i = 1; ; i++)
		{
			String name = typeName + "-" + i;
			if (!hasDuplicate(destinations, null, name))
			{
				return name;
			}
		}
	}

	/**
	 * True when a destination other than the one of the given id already has the name, pool
	 * members included; names are compared without case.
	 */
	public static boolean hasDuplicate(ArrayList<AbstractDestination> destinations, String id, String name)
	{
		if (destinations == null || name == null)
		{
			return false;
		}
		for (AbstractDestination d : destinations)
		{
			if (name.equalsIgnoreCase(d.getName()) && (id == null || !id.equals(d.getId())))
			{
				return true;
			}
			if (d instanceof com.ixdaria.obx.cxp.cloud.PooledDestination
				&& hasDuplicate(((com.ixdaria.obx.cxp.cloud.PooledDestination) d).getDestinations(), id, name))
			{
				return true;
			}
		}
		return false;
	}

	public static String getRackspaceRegionDisplayName(RackspaceLocation location)
	{
		if (location == null)
		{
			return "";
		}
		return UIResources.resources.getMessage("RACKSPACE_REGION_" + location.getCode().toUpperCase());
	}
}
