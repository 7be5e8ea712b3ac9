package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.cloud.AzureAccessInfo;
import com.ixdaria.afc.cloud.CloudAccessInfo;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FtpAccessInfo;
import com.ixdaria.afc.cloud.GcsAccessInfo;
import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.LocalAccessInfo;
import com.ixdaria.afc.cloud.RackspaceLocation;
import com.ixdaria.afc.cloud.S3AccessInfo;
import com.ixdaria.afc.cloud.S3CompatibleCloudAccessInfo;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaComboBox;
import com.ixdaria.afc.uicomponent.JIxdariaRadioButton;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.uicomponent.JIxdariaTextLink;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AWSCompatibleDestination;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AmazonS3Destination;
import com.ixdaria.obx.cxp.cloud.DestinationSettings;
import com.ixdaria.obx.cxp.cloud.FtpDestination;
import com.ixdaria.obx.cxp.cloud.GoogleCloudStorageDestination;
import com.ixdaria.obx.cxp.cloud.LocalDestination;
import com.ixdaria.obx.cxp.cloud.ProxySettings;
import com.ixdaria.obx.cxp.cloud.SftpDestination;
import com.ixdaria.obx.cxp.cloud.WindowsAzureDestination;
import com.alrero.backup.DestinationListItem;
import com.alrero.backup.EventMulticaster;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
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
	protected JPanel jNamePanel = new JPanel(new BorderLayout());
	protected JPanel jTypePanel = new JPanel(new BorderLayout());
	protected JPanel jSingleStorageDestinationSettingPanel = new JPanel(new BorderLayout());
	protected JIxdariaButton convertToPoolButton = new JBSetDestinationItemPanel$12(this);

	private JIxdariaTextField nameField = new JIxdariaTextField();
	private JIxdariaComboBox typeCombo = new JIxdariaComboBox();
	private JIxdariaRadioButton singleStorageRadio = new JIxdariaRadioButton();
	private JIxdariaRadioButton poolRadio = new JIxdariaRadioButton();
	private JPanel jFieldsPanel = new JPanel(new GridLayout(0, 1, 0, 4));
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

	/** Types whose settings this editor takes as plain fields, with the message keys of those fields. */
	private static final String[] editableTypes = { DestinationListItem.typeLocal, DestinationListItem.typeS3,
		DestinationListItem.typeAWSCompatible, DestinationListItem.typeGCS, DestinationListItem.typeAzure,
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

		JPanel form = new JPanel(new GridLayout(0, 1, 0, 6));
		form.setOpaque(false);
		jNamePanel.setOpaque(false);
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
		add(fixedWidthPanel, BorderLayout.CENTER);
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
		if (DestinationListItem.typeS3.equals(type))
			return new String[] { "ACCESS_KEY_ID", "SECRET_ACCESS_KEY" };
		if (DestinationListItem.typeAWSCompatible.equals(type))
			return new String[] { "HOST", "PORT", "ACCESS_KEY_ID", "SECRET_ACCESS_KEY" };
		if (DestinationListItem.typeGCS.equals(type))
			return new String[] { "PROJECT_ID", "KEY_FILE" };
		if (DestinationListItem.typeAzure.equals(type))
			return new String[] { "ACCOUNT_NAME", "ACCOUNT_KEY" };
		if (DestinationListItem.typeFTP.equals(type) || DestinationListItem.typeSFTP.equals(type))
			return new String[] { "HOST", "PORT", "USERNAME", "PASSWORD" };
		return new String[0];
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
		for (String key : getFieldKeys(type))
		{
			JIxdariaTextField field = new JIxdariaTextField();
			field.addDocumentListener(new JBSetDestinationItemPanel$6(panel));
			panel.editor.put(key, field);
			panel.jFieldsPanel.add(new JIxdariaTextLabel(UIResources.resources.getMessage(key), null));
			panel.jFieldsPanel.add(field);
		}
		panel.locationCombo.removeAllItems();
		if (DestinationListItem.typeS3.equals(type) || DestinationListItem.typeGCS.equals(type))
		{
			panel.locationCombo.addItem("");
		}
		panel.jLocationPanel.setVisible(panel.locationCombo.getItemCount() > 0);
		panel.jFieldsPanel.add(panel.jLocationPanel);
		panel.jFieldsPanel.add(panel.jTopDirectoryPanel);
		panel.signUpLink.setVisible(!DestinationListItem.typeLocal.equals(type));
		panel.proxyCheckBox.setVisible(!DestinationListItem.typeLocal.equals(type));
		panel.jFieldsPanel.revalidate();
		panel.jFieldsPanel.repaint();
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
		panel.add(panel.fixedWidthPanel, BorderLayout.CENTER);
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
	 * Builds the access info of the settings entered and tries to reach the storage with it.
	 */
	static IAccessInfo getAccessInfo(JBSetDestinationItemPanel panel) throws Exception
	{
		IAccessInfo info = panel.createAccessInfo();
		CloudManager manager = CloudManager.create(info, new File(System.getProperty("java.io.tmpdir")), null, null);
		manager.shutdown2();
		return info;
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
		if (DestinationListItem.typeAWSCompatible.equals(type))
			return new S3CompatibleCloudAccessInfo(getField("HOST"), getPort(443), getField("ACCESS_KEY_ID"), getField("SECRET_ACCESS_KEY"), true, topDir, null, location);
		if (DestinationListItem.typeGCS.equals(type))
			return new GcsAccessInfo(getField("PROJECT_ID"), getField("KEY_FILE"), topDir, null, location);
		if (DestinationListItem.typeAzure.equals(type))
			return new AzureAccessInfo(getField("ACCOUNT_NAME"), getField("ACCOUNT_KEY"), topDir, null);
		if (DestinationListItem.typeFTP.equals(type))
			return new FtpAccessInfo(getField("HOST"), getPort(21), getField("USERNAME"), getField("PASSWORD"), false, null, topDir, null);
		if (DestinationListItem.typeSFTP.equals(type))
			return new CloudAccessInfo(getField("HOST"), getPort(22), getField("USERNAME"), getField("PASSWORD"), getField("HOST"), topDir, null);
		return new LocalAccessInfo(null, topDir);
	}

	private AbstractDestination createDestination(String id, String name, IAccessInfo info)
	{
		String type = getSelectedType();
		boolean useProxy = proxyCheckBox.isSelected();
		if (DestinationListItem.typeS3.equals(type))
			return new AmazonS3Destination(id, name, (S3AccessInfo) info, useProxy);
		if (DestinationListItem.typeAWSCompatible.equals(type))
			return new AWSCompatibleDestination(id, name, (S3CompatibleCloudAccessInfo) info, false);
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
		if (testBeforeSave && accessInfo == null)
		{
			accessInfo = getAccessInfo(this);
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
		remove(fixedWidthPanel);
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
