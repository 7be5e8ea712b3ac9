/*
 * Lets the user choose where a backed-up VMware virtual machine is restored in another location: a
 * new VM name plus an inventory location, host or cluster, resource pool and storage.
 * refreshSelection clears the form. When exactly one VM is selected for restore, it connects to
 * the target host through a cached VMHostVCenter, proposes a name and loads the host's root item
 * into a SelectionModel on a background thread. The Browse buttons open a source panel that shares
 * that SelectionModel. validateInput checks the four chosen items and asks the host whether the VM
 * can be created, and saveToSettings copies them into the restore option's VirtualEntitySet.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JRunningPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.explorer.SelectionModel;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.rset.file.SetDescriptor;
import com.ixdaria.obc.core.rset.file.VMwareConfig;
import com.ixdaria.obc.core.rset.file.VirtualEntitySet;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.VMHostBrowser;
import com.alrero.backup.VMHostType;
import com.alrero.backup.VMHostVCenter;
import com.alrero.backup.VmLocationItem;
import com.alrero.backup.VmUtil;
import com.alrero.backup.VmValidationResult;
import com.alrero.backup.InventoryType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * Implements UIConstants so that constants such as RESTORE_SECTION_COLOR can be used unqualified.
 */
public class JRestoreVMwareAlternateLocationPanel extends JPanel implements UIConstants
{
	/**
	 * Receives every user-facing error. Its frame also hosts the wait mask.
	 */
	protected ErrorReporter errorReporter;
	/**
	 * Static, so every instance of this panel reuses the same host connections. The key is built
	 * in getOrCreateHost, and only non-null hosts are stored.
	 */
	private static Hashtable<String, VMHostVCenter> hostCache = new Hashtable<String, VMHostVCenter>();
	/**
	 * Source of the restore set, the backup set and the VirtualEntitySet that saveToSettings
	 * writes into. The constructor requires it to be non-null.
	 */
	private RestoreOption restoreOption;
	/**
	 * Wait mask shown while background threads load host data or open the source panel.
	 */
	protected JRunningPanel runningPanel;
	/**
	 * Holds the four chosen locations that buildLocation reads: item, parent item, root item and
	 * focus item. Its handler is given this panel.
	 */
	protected SelectionModel selectionModel = null;

	private JSectionTitleLabel titleLabel;
	private JIxdariaScrollablePanel scrollablePanel;
	private JIxdariaScrollPane scrollPane;
	private JFixedWidthPanel fixedWidthPanel;
	
	private JIxdariaButton		hostClusterBrowseButton;
	private JPanel				jVMwareHostClusterItemPanel;
	private JPanel				jVMwareHostClusterPanel;
	private JIxdariaTextField		hostClusterTextField;
	private JIxdariaTextLabel		hostClusterLabel;
	private JIxdariaButton		inventoryBrowseButton;
	private JPanel				jVMwareInventoryLocationItemPanel;
	private JPanel				jVMwareInventoryLocationPanel;
	private JIxdariaTextField		inventoryTextField;
	private JIxdariaTextLabel		inventoryLabel;
	private JPanel				jVMwareNamePanel;
	private JIxdariaTextField		nameTextField;
	private JIxdariaTextLabel		nameLabel;
	private JIxdariaButton		resourcePoolBrowseButton;
	private JPanel				jVMwareResourcePoolItemPanel;
	private JPanel				jVMwareResourcePoolPanel;
	private JIxdariaTextField		resourcePoolTextField;
	private JIxdariaTextLabel		resourcePoolLabel;
	private JIxdariaButton		storageBrowseButton;
	private JPanel				jVMwareStorageItemPanel;
	private JPanel				jVMwareStoragePanel;
	private JIxdariaTextField		storageTextField;
	private JIxdariaTextLabel		storageLabel;

	/**
	 * Both checks run before any component is created. A null option or a non-VirtualEntitySet
	 * restore type fails with an exception rather than producing a panel.
	 */
	public JRestoreVMwareAlternateLocationPanel(ErrorReporter errorReporter, RestoreOption restoreOption)
	{
		this.errorReporter = errorReporter;
		this.restoreOption = restoreOption;
		if (restoreOption == null)
		{
			throw new RuntimeException("[JRestoreVMwareAlternateLocationPanel] RestoreOption cannot be null.");
		}

		if (!(restoreOption.getRestoreType() instanceof VirtualEntitySet))
		{
			throw new IllegalArgumentException("[JRestoreVMwareAlternateLocationPanel] RestoreLocation.VMware is required for VMware.");
		}

		// Any exception while building the components is printed and not rethrown, so the
		// constructor still returns.
		try
		{
			titleLabel = new JSectionTitleLabel();
			scrollPane = new JIxdariaScrollPane();
			scrollablePanel = new JIxdariaScrollablePanel();
			fixedWidthPanel = new JFixedWidthPanel();

			jVMwareNamePanel = new JPanel();
			nameTextField = new JIxdariaTextField(true);
			nameLabel = new JIxdariaTextLabel();
			
			jVMwareInventoryLocationPanel = new JPanel();
			inventoryLabel = new JIxdariaTextLabel();
			jVMwareInventoryLocationItemPanel = new JPanel();
			inventoryTextField = new JIxdariaTextField(true);
			// Each Browse button starts openSourcePanel with its own location key:
			// INVENTORY_LOCATION, HOST_CLUSTER, RESOURCE_POOL or STORAGE.
			inventoryBrowseButton = new JIxdariaButton()
			{
				protected final void onClick(MouseEvent e)
				{
					openSourcePanel("INVENTORY_LOCATION");
				}
			};

			jVMwareHostClusterPanel = new JPanel();
			hostClusterLabel = new JIxdariaTextLabel();
			jVMwareHostClusterItemPanel = new JPanel();
			hostClusterTextField = new JIxdariaTextField(true);
			hostClusterBrowseButton = new JIxdariaButton()
			{
				protected final void onClick(MouseEvent e)
				{
					openSourcePanel("HOST_CLUSTER");
				}
			};
	
			jVMwareResourcePoolPanel = new JPanel();
			resourcePoolLabel = new JIxdariaTextLabel();
			jVMwareResourcePoolItemPanel = new JPanel();
			resourcePoolTextField = new JIxdariaTextField(true);
			resourcePoolBrowseButton = new JIxdariaButton()
			{
				protected final void onClick(MouseEvent e)
				{
					openSourcePanel("RESOURCE_POOL");
				}
			};
	
			jVMwareStoragePanel = new JPanel();
			storageLabel = new JIxdariaTextLabel();
			jVMwareStorageItemPanel = new JPanel();
			storageTextField = new JIxdariaTextField(true);
			storageBrowseButton = new JIxdariaButton()
			{
				protected final void onClick(MouseEvent e)
				{
					openSourcePanel("STORAGE");
				}
			};

			setOpaque(false);
			setLayout(new BorderLayout());
	
			titleLabel.setForeground(RESTORE_SECTION_COLOR);
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			// This English text, and the label and button texts set below, are overwritten by
			// localized messages near the end of the constructor.
			titleLabel.setText("Alternate Location");
			add(titleLabel, BorderLayout.NORTH);
			scrollPane.setBorder(BorderFactory.createEmptyBorder(49, 0, 0, 0));
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			scrollablePanel.setLayout(new GridBagLayout());
			fixedWidthPanel.setLayout(new GridBagLayout());

			jVMwareNamePanel.setOpaque(false);
			jVMwareNamePanel.setLayout(new BorderLayout());
			// The name row puts its field at PAGE_END and its label at NORTH. The other rows put a
			// field-plus-button panel at SOUTH.
			jVMwareNamePanel.add(nameTextField, BorderLayout.PAGE_END);
			nameLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
			nameLabel.setText("Name");
 			jVMwareNamePanel.add(nameLabel, BorderLayout.NORTH);
			// The five rows are stacked in one column at gridy 0 to 4, in the order name,
			// inventory, host/cluster, resource pool, storage, each anchored to the top left.
			GridBagConstraints jVMwareNamePanelConstraints = new GridBagConstraints();
			jVMwareNamePanelConstraints.gridx = 0;
			jVMwareNamePanelConstraints.gridy = 0;
			jVMwareNamePanelConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
			fixedWidthPanel.add(jVMwareNamePanel, jVMwareNamePanelConstraints);

			jVMwareInventoryLocationPanel.setOpaque(false);
			jVMwareInventoryLocationPanel.setLayout(new BorderLayout());
			inventoryLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
			inventoryLabel.setText("Inventory Location");
 			jVMwareInventoryLocationPanel.add(inventoryLabel, BorderLayout.NORTH);
			jVMwareInventoryLocationItemPanel.setOpaque(false);
			jVMwareInventoryLocationItemPanel.setLayout(new BorderLayout(5, 0));
			// The location fields cannot be typed into, so their text only changes through code.
			inventoryTextField.setEditable(false);
			jVMwareInventoryLocationItemPanel.add(inventoryTextField, BorderLayout.CENTER);
			inventoryBrowseButton.setButtonText("Browse");
			jVMwareInventoryLocationItemPanel.add(inventoryBrowseButton, BorderLayout.EAST);
			jVMwareInventoryLocationPanel.add(jVMwareInventoryLocationItemPanel, BorderLayout.SOUTH);
			GridBagConstraints jVMwareInventoryLocationPanelConstraints = new GridBagConstraints();
			jVMwareInventoryLocationPanelConstraints.gridx = 0;
			jVMwareInventoryLocationPanelConstraints.gridy = 1;
			jVMwareInventoryLocationPanelConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
			fixedWidthPanel.add(jVMwareInventoryLocationPanel, jVMwareInventoryLocationPanelConstraints);

			jVMwareHostClusterPanel.setOpaque(false);
			jVMwareHostClusterPanel.setLayout(new BorderLayout());
			hostClusterLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
			hostClusterLabel.setText("Host/Cluster");
 			jVMwareHostClusterPanel.add(hostClusterLabel, BorderLayout.NORTH);
			jVMwareHostClusterItemPanel.setOpaque(false);
			jVMwareHostClusterItemPanel.setLayout(new BorderLayout(5, 0));
			hostClusterTextField.setEditable(false);
			jVMwareHostClusterItemPanel.add(hostClusterTextField, BorderLayout.CENTER);
			hostClusterBrowseButton.setButtonText("Browse");
			jVMwareHostClusterItemPanel.add(hostClusterBrowseButton, BorderLayout.EAST);
			jVMwareHostClusterPanel.add(jVMwareHostClusterItemPanel, BorderLayout.SOUTH);
			GridBagConstraints jVMwareHostClusterPanelConstraints = new GridBagConstraints();
			jVMwareHostClusterPanelConstraints.gridx = 0;
			jVMwareHostClusterPanelConstraints.gridy = 2;
			jVMwareHostClusterPanelConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
			fixedWidthPanel.add(jVMwareHostClusterPanel, jVMwareHostClusterPanelConstraints);

			jVMwareResourcePoolPanel.setOpaque(false);
			jVMwareResourcePoolPanel.setLayout(new BorderLayout());
			resourcePoolLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
			resourcePoolLabel.setText("Resource Pool");
 			jVMwareResourcePoolPanel.add(resourcePoolLabel, BorderLayout.NORTH);
			jVMwareResourcePoolItemPanel.setOpaque(false);
			jVMwareResourcePoolItemPanel.setLayout(new BorderLayout(5, 0));
			resourcePoolTextField.setEditable(false);
			jVMwareResourcePoolItemPanel.add(resourcePoolTextField, BorderLayout.CENTER);
			resourcePoolBrowseButton.setButtonText("Browse");
			jVMwareResourcePoolItemPanel.add(resourcePoolBrowseButton, BorderLayout.EAST);
			jVMwareResourcePoolPanel.add(jVMwareResourcePoolItemPanel, BorderLayout.SOUTH);
			GridBagConstraints jVMwareResourcePoolPanelConstraints = new GridBagConstraints();
			jVMwareResourcePoolPanelConstraints.gridx = 0;
			jVMwareResourcePoolPanelConstraints.gridy = 3;
			jVMwareResourcePoolPanelConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
			fixedWidthPanel.add(jVMwareResourcePoolPanel, jVMwareResourcePoolPanelConstraints);

			jVMwareStoragePanel.setOpaque(false);
			jVMwareStoragePanel.setLayout(new BorderLayout());
			storageLabel.setBorder(BorderFactory.createEmptyBorder(9, 0, 0, 0));
			storageLabel.setText("Storage");
 			jVMwareStoragePanel.add(storageLabel, BorderLayout.NORTH);
			jVMwareStorageItemPanel.setOpaque(false);
			jVMwareStorageItemPanel.setLayout(new BorderLayout(5, 0));
			storageTextField.setEditable(false);
			jVMwareStorageItemPanel.add(storageTextField, BorderLayout.CENTER);
			storageBrowseButton.setButtonText("Browse");
			jVMwareStorageItemPanel.add(storageBrowseButton, BorderLayout.EAST);
			jVMwareStoragePanel.add(jVMwareStorageItemPanel, BorderLayout.SOUTH);
			GridBagConstraints jVMwareStoragePanelConstraints = new GridBagConstraints();
			jVMwareStoragePanelConstraints.gridx = 0;
			jVMwareStoragePanelConstraints.gridy = 4;
			jVMwareStoragePanelConstraints.anchor = GridBagConstraints.FIRST_LINE_START;
			fixedWidthPanel.add(jVMwareStoragePanel, jVMwareStoragePanelConstraints);

			// With weight 1.0 and vertical fill, the fixed-width panel takes all spare space in
			// the scrollable panel. It stretches vertically and stays centered horizontally under
			// the default CENTER anchor.
			GridBagConstraints fixedWidthPanelConstraints = new GridBagConstraints();
			fixedWidthPanelConstraints.gridx = 0;
			fixedWidthPanelConstraints.gridy = 0;
			fixedWidthPanelConstraints.fill = GridBagConstraints.VERTICAL;
			fixedWidthPanelConstraints.weightx = 1.0;
			fixedWidthPanelConstraints.weighty = 1.0;
			scrollablePanel.add(fixedWidthPanel, fixedWidthPanelConstraints);
			
			scrollPane.setViewportView(scrollablePanel);
			add(scrollPane, BorderLayout.CENTER);
			scrollPane.getViewport().setBackground(Color.WHITE);

			// events and data model updates are handled by the selection model
			runningPanel = new JRunningPanel(errorReporter.getFrame());
			// The handler is given this panel, which lets it reach the package-level static field
			// and button accessors below.
			selectionModel = new SelectionModel(new LocationSelectionHandler(this));

			// localized texts
			titleLabel.setText(UIResources.resources.getMessage("ALTERNATE_LOCATION"));
			
			nameLabel.setText(UIResources.resources.getMessage("NAME"));
			
			// The labels use the same static text helpers as buildLocation's error messages, so a
			// message names a field exactly as its label shows it.
			inventoryLabel.setText(inventoryLocationText());
			
			hostClusterLabel.setText(hostClusterText());
			
			resourcePoolLabel.setText(resourcePoolText());
			
			storageLabel.setText(storageText());
			
			hostClusterBrowseButton.setButtonText(UIResources.resources.getMessage("BROWSE"));
			
			inventoryBrowseButton.setButtonText(UIResources.resources.getMessage("BROWSE"));
			
			resourcePoolBrowseButton.setButtonText(UIResources.resources.getMessage("BROWSE"));
			
			storageBrowseButton.setButtonText(UIResources.resources.getMessage("BROWSE"));

			if (runningPanel != null)
			{
				runningPanel.updateText();
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * The location fields and browse buttons, for the selection handler.
	 */
	static JIxdariaTextField getInventoryLocationField(JRestoreVMwareAlternateLocationPanel panel)
	{
		return panel.inventoryTextField;
	}

	static JIxdariaTextField getHostClusterField(JRestoreVMwareAlternateLocationPanel panel)
	{
		return panel.hostClusterTextField;
	}

	static JIxdariaButton getHostClusterButton(JRestoreVMwareAlternateLocationPanel panel)
	{
		return panel.hostClusterBrowseButton;
	}

	static JIxdariaTextField getResourcePoolField(JRestoreVMwareAlternateLocationPanel panel)
	{
		return panel.resourcePoolTextField;
	}

	static JIxdariaButton getResourcePoolButton(JRestoreVMwareAlternateLocationPanel panel)
	{
		return panel.resourcePoolBrowseButton;
	}

	static JIxdariaTextField getStorageField(JRestoreVMwareAlternateLocationPanel panel)
	{
		return panel.storageTextField;
	}

	static JIxdariaButton getStorageButton(JRestoreVMwareAlternateLocationPanel panel)
	{
		return panel.storageBrowseButton;
	}

	/**
	 * Static text helpers shared by the row labels and by the blank or invalid item messages in
	 * buildLocation.
	 */
	public static String inventoryLocationText()
	{
		return UIResources.resources.getMessage("INVENTORY_LOCATION");
	}

	public static String hostClusterText()
	{
		// Joins two messages with a slash. For example, messages "Host" and "Cluster" give
		// "Host/Cluster".
		return UIResources.resources.getMessage("HOST") + "/" + UIResources.resources.getMessage("CLUSTER");
	}

	public static String resourcePoolText()
	{
		return UIResources.resources.getMessage("RESOURCE_POOL");
	}

	public static String storageText()
	{
		return UIResources.resources.getMessage("STORAGE");
	}

	/**
	 * Resets every field to empty and disabled first, so each early return leaves a blank, inert
	 * form. Only a complete pass re-enables the name and the inventory row.
	 */
	public final void refreshSelection()
	{
		nameTextField.setText(null);
		nameTextField.setEnabled(false);
		
		inventoryTextField.setText(null);
		inventoryTextField.setEnabled(false);
		inventoryBrowseButton.setEnabled(false);
		
		hostClusterTextField.setText(null);
		hostClusterTextField.setEnabled(false);
		hostClusterBrowseButton.setEnabled(false);
		
		resourcePoolTextField.setText(null);
		resourcePoolTextField.setEnabled(false);
		resourcePoolBrowseButton.setEnabled(false);
		
		storageTextField.setText(null);
		storageTextField.setEnabled(false);
		storageBrowseButton.setEnabled(false);

		RestoreSet restoreSet;
		// Without a restore set there is no source selection to base the target on.
		if ((restoreSet = restoreOption.getRestoreSet()) == null)
		{
			return;
		}
		
		ArrayList selectedSrc = restoreSet.getSelectedSrc();
		// The alternate location is only filled for exactly one selected source. Zero or several
		// items leave the form blank.
		if (selectedSrc.size() != 1)
		{
			return;
		}
		
		RestoreFile srcItem = (RestoreFile) selectedSrc.get(0);
		// Only sources whose extended type is Vm or VddkVm qualify. Any other type, including
		// null, returns here.
		if (!InventoryType.Vm.toString().equals(srcItem.getExtType())
		&& !InventoryType.VddkVm.toString().equals(srcItem.getExtType()))
		{
			return;
		}

		final VMHostBrowser browser;
		// A null browser means the VMware config is missing, a required connection field is blank,
		// the host type is unsupported, or the connection failed.
		if ((browser = currentBrowser()) == null)
		{
			return;
		}
		
		srcItem.getDisplayName();
		// The suggested name comes from the host browser, not from the source item.
		nameTextField.setText(browser.newVmName());
		nameTextField.setEnabled(true);
		
		// The permission taken from the source item limits which items the browser offers.
		String permission = VmUtil.getPermission(srcItem);
		browser.setFilter(permission);
		
		// Only the inventory row is enabled here. The host/cluster, resource pool and storage rows
		// stay disabled by this method.
		inventoryTextField.setEnabled(true);
		inventoryBrowseButton.setEnabled(true);
		
		// Loading the root item can be slow, so it runs off the calling thread. The mask is
		// removed in finally even if setItem throws.
		new Thread()
		{
			public final void run()
			{
				runningPanel.showWait();
				
				try
				{
					selectionModel.setItem(browser.getRootItem(), browser);
				}
				finally
				{
					runningPanel.hideMask();		
				}
			}
		}.start();

		return;
	}

	/**
	 * Synchronized on this panel, so the refresh path and a browse thread cannot both miss the
	 * cache and create a host for the same key.
	 */
	private synchronized VMHostVCenter getOrCreateHost(String destHost, String destPort, String destSSHPort, String destUsername, String destPassword, String destType)
	{
		// Host, port and user name are trimmed so the key ignores stray spaces. Missing values
		// become empty strings, which the checks below reject.
		destHost = destHost != null ? destHost.trim() : "";
		destPort = destPort != null ? destPort.trim() : "";
		destUsername = destUsername != null ? destUsername.trim() : "";
	
		if (destHost == null || "".equals(destHost))
		{
			return null;
		}
		
		if (destPort == null || "".equals(destPort))
		{
			return null;
		}
	
		if (destUsername == null || "".equals(destUsername))
		{
			return null;
		}
	
		// An unsupported or null application version returns null before any connection is tried.
		if (!(VMHostBase.isSupportedHostType(destType)))
		{
			return null;
		}

		// hosts are cached per host, port and user name
		String hostKey = destHost + "+" + destPort + "+" + destUsername;
		
		// For example, host " vc1 ", port "443" and user "admin" give the key "vc1+443+admin". The
		// password and SSH port play no part in the lookup.
		VMHostVCenter host = (VMHostVCenter) hostCache.get(hostKey);
	
		if (host != null)
		{
			return host;
		}

		try
		{
			// The port and SSH port are passed in the order createHost expects, which differs from
			// this method's parameter order. The type is converted from the application version
			// string.
			host = (VMHostVCenter) VMHostBase.createHost(destHost, destUsername, destPassword, destPort, destSSHPort, new BackupSetEvent(), VMHostType.fromAppVersion(destType));
		
			// A null result is not cached, so the next call tries to connect again.
			if (host != null)
			{
				hostCache.put(hostKey, host);
			}
	
			return host;
		}
		catch (Throwable e)
		{
			// Any failure, including Errors, is reported with code 0 and ends in a null return.
			errorReporter.reportError(0, e.getMessage());
		}
	
		return null;
	}

	/**
	 * Resolves the target host from the backup set's settings after the alternate configuration is
	 * applied. It returns null when there is no backup set or no VMware config.
	 */
	private VMHostVCenter getVmHost()
	{
		BackupSet backupSet;
		if ((backupSet = restoreOption.getBackupSet()) == null)
		{
			return null;
		}

		// The descriptor is built with a null second argument. VmUtil.applyAltConfig may return a
		// different descriptor, and that result is the one used from here on.
		SetDescriptor sd = new SetDescriptor(backupSet, null);
		sd = VmUtil.applyAltConfig(sd);
	
		VMwareConfig vmwareConfig;
		if ((vmwareConfig = sd.getVMwareConfig()) == null)
		{
			return null;
		}
	
		// The descriptor's application version chooses the host type checked in getOrCreateHost.
		VMHostVCenter host = getOrCreateHost(vmwareConfig.getHost(), vmwareConfig.getPort(), vmwareConfig.getSshPort(), vmwareConfig.getUsername(), vmwareConfig.getPassword(), sd.getApplicationVersion());
	
		return host;
	}
	
	/**
	 * Null whenever getVmHost is null. Callers must handle that, and openSourcePanel passes it on
	 * unchecked.
	 */
	protected final VMHostBrowser currentBrowser()
	{
		VMHostVCenter host;
		
		if ((host = getVmHost()) == null)
		{
			return null;
		}
		
		return host.getBrowser();
	}

	/**
	 * Runs on a new thread under the wait mask. The source panel gets the current browser and the
	 * shared selectionModel, so choices made in the popup land in the model that buildLocation
	 * reads.
	 */
	protected final void openSourcePanel(final String location)
	{
		new Thread()
		{
			public final void run()
			{
				runningPanel.showWait();

				try
				{
					JRestoreVMwareAlternateLocationSourcePanel locationPanel = new JRestoreVMwareAlternateLocationSourcePanel(errorReporter, runningPanel, location, currentBrowser(), selectionModel);
					locationPanel.showPopup();						
				}
				catch (Exception e)
				{
					// Construction or popup errors are reported with code 0, and the mask is still
					// hidden in finally.
					errorReporter.reportError(0, e.getMessage());
				}
				finally
				{
					runningPanel.hideMask();
				}
			}
		}.start();

		return;
	}

	/**
	 * Builds one error message from the "name exists" text, an optional location detail and the
	 * "enter new name" text.
	 */
	private void showDuplicateNameError(String vmName, VmLocationItem destLoc, String dirName)
	{
		// A blank name reports nothing.
		if (vmName == null || "".equals(vmName.trim()))
		{
			return;
		}

		String msg = UIResources.resources.getMessage("VMWARE_VM_NAME_EXISTS_MSG", vmName);

		String destLocName;
		// The detail is added only when both the directory label and the location name are
		// non-empty. For example, label "Storage" and location name "ds1" append " (Storage:
		// ds1)".
		if (destLoc != null && dirName != null && !"".equals(dirName)
		&& (destLocName = destLoc.getName()) != null && !"".equals(destLocName))
		{
			msg += (" (" + dirName + ": " + destLocName + ")");
		}
		
		msg += (" " + UIResources.resources.getMessage("VMWARE_ENTER_NEW_VM_NAME_MSG"));
		errorReporter.reportError(0, msg);

		return;
	}

	/**
	 * Writes the current choices into the restore option's own VirtualEntitySet in place. Any
	 * blank or invalid choice becomes a RuntimeException carrying buildLocation's message.
	 */
	public final void saveToSettings()
	{
		VirtualEntitySet backupSetting = (VirtualEntitySet) restoreOption.getRestoreType();
	
		VirtualEntitySet data;
		try
		{
			data = buildLocation();
		}
		catch (Exception e)
		{
			throw new RuntimeException("[JRestoreVMwareAlternateLocationPanel.saveToSettings] " + e.getMessage());
		}

		// The fields are copied one by one in the order name, root, host, network, folder,
		// matching the order buildLocation sets them.
		backupSetting.setLocators(
				data.getEntityName(),
				data.getRootLocator(),
				data.getHostLocator(),
				data.getNetworkLocator(),
				data.getFolderLocator()
		);

		return;
	}

	/**
	 * Maps the selection model to locators: item is the inventory location, parent item is the
	 * host or cluster, root item is the resource pool, and focus item is the storage.
	 */
	private VirtualEntitySet buildLocation() throws Exception
	{
		VmLocationItem invLoc = selectionModel.getItem();
		VmLocationItem hostLoc = selectionModel.getParentItem();
		VmLocationItem netLoc = selectionModel.getRootItem();
		VmLocationItem focusLoc = selectionModel.getFocusItem();

		
		// Every blank check runs before any validity check, so a missing field is reported before
		// an invalid one. Within each group the order follows the form's rows.
		if (invLoc == null)
		{
			throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", inventoryLocationText()));
		}

		if (hostLoc == null)
		{
			throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", hostClusterText()));
		}

		if (netLoc == null)
		{
			throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", resourcePoolText()));
		}

		if (focusLoc == null)
		{
			throw new Exception(UIResources.resources.getMessage("CANNOT_BE_LEFT_BLANK_MSG", storageText()));
		}
		
		if (!invLoc.isValid())
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_ITEM_MSG", inventoryLocationText()));
		}
	
		if (!hostLoc.isValid())
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_ITEM_MSG", hostClusterText()));
		}
	
		if (!netLoc.isValid())
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_ITEM_MSG", resourcePoolText()));
		}
	
		if (!focusLoc.isValid())
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_ITEM_MSG", storageText()));
		}

		VirtualEntitySet data = new VirtualEntitySet();
		// The name is trimmed, so a name of only spaces becomes empty and validateInput rejects
		// it.
		data.setLocators(
				this.nameTextField.getText().trim(),
				invLoc,
				hostLoc,
				netLoc,
				focusLoc
		);

		return data;
	}

	/**
	 * Returns false after reporting exactly one error. Returns true when all checks pass, and also
	 * when no target host can be resolved, in which case nothing is checked.
	 */
	public final boolean validateInput()
	{
		VMHostVCenter host;
		if ((host = getVmHost()) == null)
		{
			return true;
		}
	
		VirtualEntitySet setting;
		try
		{
			setting = buildLocation();
		}
		catch (Exception e)
		{
			// A blank or invalid location is reported with buildLocation's message.
			errorReporter.reportError(0, e.getMessage());
	
			return false;
		}
		
		String vmName;
		// The trimmed name must be non-empty before the host is asked.
		if ((vmName = setting.getEntityName()) == null || "".equals(vmName))
		{
			errorReporter.reportError(0, UIResources.resources.getMessage("VM_NAME_CANNOT_BE_EMPTY_MSG"));
			return false;
		}
	
		// The four locators are resolved against the live host before the host validates the new
		// VM's name and placement.
		VmValidationResult vmValidResult = host.validateVmCreation(
			vmName,
			setting.findRootEntity(host),
			setting.findHostEntity(host),
			setting.findNetworkEntity(host),
			setting.findFolderEntity(host),
			false
		);
	
		if (!VmValidationResult.Valid.equals(vmValidResult))
		{
			String errMsg;

			if (VmValidationResult.InValidNameLen.equals(vmValidResult))
			{
				// The too-long message is given 80 as its argument.
				errMsg = UIResources.resources.getMessage("VMWARE_VM_NAME_TOOLONG_MSG", new Integer(80));
				errorReporter.reportError(0, errMsg);
			}
			else if (VmValidationResult.InValidNameChar.equals(vmValidResult))
			{
				errMsg = UIResources.resources.getMessage("VMWARE_VM_NAME_INVALID_MSG");
				// The invalid-name message is followed by every character in INVALID_NAME_CHARS
				// joined with no separator.
				errMsg += ": " + StringUtil.join(VMHostVCenter.INVALID_NAME_CHARS, "");
				errorReporter.reportError(0, errMsg);
			}
			else if (VmValidationResult.VmExistsInLocation.equals(vmValidResult))
			{
				// Each duplicate case names the location where the conflict was found: the
				// inventory uses the root locator, the resource pool uses the network locator, and
				// storage uses the folder locator.
				showDuplicateNameError(setting.getEntityName(), setting.getRootLocator(), UIResources.resources.getMessage("INVENTORY_LOCATION"));
			}
			else if (VmValidationResult.VmExistsInResPool.equals(vmValidResult))
			{
				showDuplicateNameError(setting.getEntityName(), setting.getNetworkLocator(), UIResources.resources.getMessage("RESOURCE_POOL"));
			}
			else if (VmValidationResult.VmExistsInDatastore.equals(vmValidResult))
			{
				showDuplicateNameError(setting.getEntityName(), setting.getFolderLocator(), UIResources.resources.getMessage("STORAGE"));
			}
			else
			{
				// Any other result is shown as "Unknown Error (Type = X)", where X is the result's
				// string form.
				errMsg = "Unknown Error";
				errMsg += " (Type = " + vmValidResult + ")";
				errorReporter.reportError(0, errMsg);
			}
			
			// Every non-Valid result fails validation, whether or not a message was shown.
			return false;
		}
		
		return true;
	}
}
