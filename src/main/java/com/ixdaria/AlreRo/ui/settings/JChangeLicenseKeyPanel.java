package com.ixdaria.AlreRo.ui.settings;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JLicenseActivationFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JSectionPopupBasePanel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.lic.bean.ResponseLicenseInfo;
import com.ixdaria.afc.uicomponent.JIxdariaTextField;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.alrero.backup.License;
import com.alrero.backup.LicenseManager2;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * Popup that takes a new licence key, or a licence activation file to import, and has the licence
 * manager activate it; the listener hears of the licence that results. A key or file the licence
 * server refuses is reported and changes nothing.
 */
public class JChangeLicenseKeyPanel extends JSectionPopupBasePanel implements UIConstants
{
	private SettingsListener licenseListener = null;
	private boolean importMode = false;
	private final JSubTitleLabel titleLabel = new JSubTitleLabel();
	private final JIxdariaTextLabel promptLabel = new JIxdariaTextLabel();
	private final JIxdariaTextField keyField = new JIxdariaTextField();
	private final JLicenseActivationFilePathItem filePathItem = new JLicenseActivationFilePathItem();

	public JChangeLicenseKeyPanel(ComponentController controller)
	{
		super(controller);
		try
		{
			setSectionColor(SETTINGS_SECTION_COLOR);
			deleteLink.setVisible(false);
			titleLabel.setForeground(SETTINGS_SECTION_COLOR);
			JPanel form = new JPanel(new GridLayout(0, 1, 0, 6));
			form.setOpaque(false);
			form.add(promptLabel);
			form.add(keyField);
			form.add(filePathItem);
			JPanel content = new JPanel(new BorderLayout(0, 20));
			content.setOpaque(false);
			content.setBorder(BorderFactory.createEmptyBorder(30, 30, 10, 30));
			content.add(titleLabel, BorderLayout.NORTH);
			content.add(form, BorderLayout.CENTER);
			setContentPanel(content);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void setLicenseListener(SettingsListener listener)
	{
		this.licenseListener = listener;
	}

	public final void showChangeLicenseKey()
	{
		importMode = false;
		titleLabel.setText(UIResources.resources.getMessage("CHANGE_LICENSE_KEY"));
		promptLabel.setText(UIResources.resources.getMessage("LICENSE_KEY"));
		keyField.setVisible(true);
		filePathItem.setVisible(false);
		showPopup();
	}

	public final void showImportLicense()
	{
		importMode = true;
		titleLabel.setText(UIResources.resources.getMessage("IMPORT_LICENSE"));
		promptLabel.setText(UIResources.resources.getMessage("LICENSE_ACTIVATION_FILE"));
		keyField.setVisible(false);
		filePathItem.setVisible(true);
		showPopup();
	}

	/**
	 * Activation may reach the licence server, so it runs off the event thread; the popup closes
	 * only when it succeeded.
	 */
	protected void onOk()
	{
		new Thread()
		{
			public void run()
			{
				setEnabled(false);
				try
				{
					License license = activate();
					JChangeLicenseKeyPanel.super.onOk();
					if (licenseListener != null)
					{
						licenseListener.onSettingsChanged(license);
					}
				}
				catch (Throwable t)
				{
					JSettingsSectionPanel.openSection(listener, 0, t.getMessage());
				}
				finally
				{
					setEnabled(true);
				}
			}
		}.start();
	}

	private License activate() throws Exception
	{
		LicenseManager2 manager = ProjectHolder.getProjectInfo().getLicenseManager();
		if (importMode)
		{
			String path = filePathItem.getPath();
			if (path == null || "".equals(path.trim()))
			{
				throw new Exception(UIResources.resources.getMessage("PLEASE_SELECT_LICENSE_ACTIVATION_FILE"));
			}
			return manager.activateFromFile(path.trim());
		}
		String key = keyField.getText().trim();
		if (!LicenseManager2.isValidKeyFormat(key))
		{
			throw new Exception(UIResources.resources.getMessage("INVALID_LICENSE_KEY"));
		}
		return manager.activateLicense(new ResponseLicenseInfo("", "", 0L, 0L, key, "", "", ""), true, true, false);
	}
}
