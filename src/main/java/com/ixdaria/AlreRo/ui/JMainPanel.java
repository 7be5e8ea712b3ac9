package com.ixdaria.AlreRo.ui;

import com.ixdaria.AlreRo.ui.backup.JBackupWizardPanel;
import com.ixdaria.AlreRo.ui.backupsets.JBackupSetsSectionPanel;
import com.ixdaria.AlreRo.ui.buy.JBuyInappWizardPanel;
import com.ixdaria.AlreRo.ui.report.JBackupReportPanel;
import com.ixdaria.AlreRo.ui.report.JRestoreReportPanel;
import com.ixdaria.AlreRo.ui.restore.JRestoreWizardPanel;
import com.ixdaria.AlreRo.ui.settings.JSettingsSectionPanel;
import com.ixdaria.AlreRo.ui.settings.SettingsEventAdapter;
import com.ixdaria.AlreRo.ui.utilities.JUtilitiesSectionPanel;
import com.ixdaria.AlreRo.uicomponent.JMenuSectionBasePanel;
import com.ixdaria.AlreRo.uicomponent.JMessagePanel;
import com.ixdaria.afc.lic.bean.ResponseModuleUsage;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.obc.core.ProjectInfo;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Environment;
import com.alrero.backup.License;
import com.alrero.backup.LicenseException;
import com.alrero.backup.LicenseManager2;
import com.alrero.backup.ModuleUsageException;
import com.alrero.backup.LicenseState2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * The main frame's base panel: one button for each section the edition offers, the product name
 * and version, and a notice line for the licence and software updates. A section button opens its
 * section over this panel; the section closes itself.
 */
public class JMainPanel extends JPanel implements UIConstants
{
	protected final JMainFrame mainFrame;

	protected JIxdariaTextLabel productLabel = new JIxdariaTextLabel();
	protected JMainVersionLabel versionLabel = new JMainVersionLabel();
	protected JIxdariaTextLabel noticeLabel = new JIxdariaTextLabel();
	protected JPanel jSectionButtonPanel = new JPanel(new GridLayout(0, 4, 0, 0));

	/** The Settings button's opener, which the update notice runs too, and the section it opened last. */
	private Runnable settingsOpener;
	private JSettingsSectionPanel settingsSection;

	public JMainPanel(JMainFrame mainFrame)
	{
		this.mainFrame = mainFrame;
		try
		{
			setLayout(new BorderLayout());
			setOpaque(true);
			Color bgColor = ProjectHolder.getProjectConstants().getMainBackgroundColor();
			setBackground(bgColor != null ? bgColor : cbpMainBgColor);

			productLabel.setText(ProjectHolder.getProjectName());
			productLabel.setFont(sectionTitleFont);
			productLabel.setForegroundColor(Color.WHITE);
			productLabel.setHorizontalAlignment(JLabel.CENTER);
			productLabel.setBorder(BorderFactory.createEmptyBorder(40, 20, 20, 20));

			noticeLabel.setForegroundColor(Color.WHITE);
			noticeLabel.setHorizontalAlignment(JLabel.CENTER);
			noticeLabel.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));

			versionLabel.setText(Environment.productVersion);

			jSectionButtonPanel.setOpaque(false);
			addSectionButtons();

			JPanel jCenterPanel = new JPanel(new GridBagLayout());
			jCenterPanel.setOpaque(false);
			jCenterPanel.add(jSectionButtonPanel);

			JPanel jBottomPanel = new JPanel(new BorderLayout());
			jBottomPanel.setOpaque(false);
			jBottomPanel.add(noticeLabel, BorderLayout.CENTER);
			JPanel jVersionPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
			jVersionPanel.setOpaque(false);
			jVersionPanel.add(versionLabel);
			jBottomPanel.add(jVersionPanel, BorderLayout.SOUTH);

			add(productLabel, BorderLayout.NORTH);
			add(jCenterPanel, BorderLayout.CENTER);
			add(jBottomPanel, BorderLayout.SOUTH);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Backup, Backup Sets and Restore always; Report where the edition reports; then Settings,
	 * Utilities and Buy.
	 */
	protected void addSectionButtons()
	{
		addSectionButton(UIResources.resources.getMessage("BACKUP"), BACKUP_SECTION_COLOR, "/images/main/section_backup.png", new Runnable()
		{
			public void run()
			{
				new JBackupWizardPanel(mainFrame).close(); // close() resets the wizard to its first step and shows it
			}
		});
		addSectionButton(UIResources.resources.getMessage("BACKUP_SETS"), BACKUP_SETS_SECTION_COLOR, "/images/main/section_backupsets.png", new Runnable()
		{
			public void run()
			{
				JBackupSetsSectionPanel panel = new JBackupSetsSectionPanel(mainFrame);
				panel.reload(); // reload() shows the section
			}
		});
		addSectionButton(UIResources.resources.getMessage("RESTORE"), RESTORE_SECTION_COLOR, "/images/main/section_restore.png", new Runnable()
		{
			public void run()
			{
				new JRestoreWizardPanel(mainFrame).close();
			}
		});
		if (ProjectHolder.getProjectConstants().isReportingEnabled())
		{
			addSectionButton(UIResources.resources.getMessage("REPORT"), REPORT_SECTION_COLOR, "/images/main/section_report.png", new Runnable()
			{
				public void run()
				{
					JReportSectionPanel panel = new JReportSectionPanel(mainFrame);
					panel.loadSettings();
					mainFrame.enableComponent(panel);
				}
			});
		}
		addSectionButton(UIResources.resources.getMessage("SETTINGS"), SETTINGS_SECTION_COLOR, "/images/main/section_settings.png", settingsOpener = new Runnable()
		{
			public void run()
			{
				JSettingsSectionPanel panel = new JSettingsSectionPanel(mainFrame, new SettingsEventAdapter()
				{
					public void onEvent(License license)
					{
						refreshLicense(license);
					}

					/** The licence page's "Buy full version". */
					public void onEvent()
					{
						showBuy();
					}
				});
				panel.loadSettings();
				mainFrame.enableComponent(panel);
				settingsSection = panel;
			}
		});
		addSectionButton(UIResources.resources.getMessage("UTILITIES"), UTILITIES_SECTION_COLOR, "/images/main/section_utilities.png", new Runnable()
		{
			public void run()
			{
				JUtilitiesSectionPanel panel = new JUtilitiesSectionPanel(mainFrame);
				panel.loadSettings();
				mainFrame.enableComponent(panel);
			}
		});
		addSectionButton(UIResources.resources.getMessage("BUY"), BUY_SECTION_COLOR, "/images/main/section_buy.png", new Runnable()
		{
			public void run()
			{
				showBuy();
			}
		});
	}

	/** Opens the Buy section, from its button or from an advert that links to "buy". */
	public void showBuy()
	{
		// close() loads the buy and licence managers, goes to the first step and shows the wizard
		new JBuyInappWizardPanel(mainFrame).close();
	}

	protected final void addSectionButton(String name, Color color, String iconName, final Runnable opener)
	{
		JMainSectionButton button = new JMainSectionButton()
		{
			protected void onClick(MouseEvent e)
			{
				// sections are built off the event thread, as they may load the backup sets
				new Thread()
				{
					public void run()
					{
						try
						{
							opener.run();
						}
						catch (Throwable t)
						{
							t.printStackTrace();
							showColoredMessage(mainFrame, sectionColor, JOptionPane.ERROR_MESSAGE, String.valueOf(t.getMessage()));
						}
					}
				}.start();
			}
		};
		button.setSectionColor(color);
		button.setSectionText(name);
		button.setSectionIcon(ImageLoader.getIcon(iconName));
		button.setSectionPressedIcon(ImageLoader.getIcon(iconName));
		jSectionButtonPanel.add(button);
	}

	/**
	 * Reads the licence through the licence manager; a refused or failing licence is reported
	 * (JMainFrame.handleException) and leaves the application disabled. Only a licence whose module
	 * usage is exceeded keeps it enabled, with the violation shown.
	 */
	public BackupSetActions getLicenseInfo(boolean verify)
	{
		License license = null;
		boolean enabled = false;
		try
		{
			ProjectInfo projectInfo = ProjectHolder.getProjectInfo();
			LicenseManager2 licenseManager = projectInfo.getLicenseManager();
			license = verify ? licenseManager.getLicenseVerified(true, true) : licenseManager.getLicense();
			enabled = license != null;
		}
		catch (LicenseException ex)
		{
			license = ex.getLicense();
			enabled = (ex instanceof ModuleUsageException) && license != null;
			JMainFrame.handleExceptionDefault(mainFrame, ex);
		}
		return new BackupSetActions(license, enabled);
	}

	public void refreshLicense(License license)
	{
		if (license == null)
		{
			noticeLabel.setText("");
		}
		else if (license.isTrialMode())
		{
			noticeLabel.setText(UIResources.resources.getMessage("TRIAL_VERSION"));
		}
		else
		{
			noticeLabel.setText(license.getProductName());
		}
	}

	public void showUpdateNotification(JMainFrame frame, LicenseState2 updateInfo)
	{
		noticeLabel.setText(UIResources.resources.getMessage("NEW_VERSION_AVAILABLE_MSG", updateInfo.getAction()));
		// a click on the notice opens Settings > Software update with this update, off the event thread as the section buttons do
		noticeLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		noticeLabel.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				new Thread()
				{
					public void run()
					{
						settingsOpener.run();
						settingsSection.onSoftwareUpdate(updateInfo);
					}
				}.start();
			}
		});
	}

	public void refreshAds()
	{
		noticeLabel.setText("");
	}

	/**
	 * Lets go of the destination indexes that the screens open in the window hold: the Restore
	 * wizard's restore option and the restore set of Utilities > Delete Backed-up Data.
	 */
	public void refreshWizards()
	{
		for (Component comp : mainFrame.getMainLayeredPane().getComponents())
		{
			if (comp instanceof JRestoreWizardPanel)
				((JRestoreWizardPanel) comp).releaseRestoreOption();
			else if (comp instanceof JUtilitiesSectionPanel)
				((JUtilitiesSectionPanel) comp).refreshDeleteDataPanel();
		}
	}

	public void showChooseOfflineTrial(ComponentController compCtrl, String message)
	{
		showColoredMessage(compCtrl, BUY_SECTION_COLOR, JOptionPane.ERROR_MESSAGE, message);
	}

	public void showSystemTimeNotSynced(ComponentController compCtrl)
	{
		showColoredMessage(compCtrl, BUY_SECTION_COLOR, JOptionPane.ERROR_MESSAGE, UIResources.resources.getMessage("SYSTEM_TIME_NOT_SYNCED_MSG"));
	}

	public void showLicenseExpired(ComponentController compCtrl, License license)
	{
		showColoredMessage(compCtrl, BUY_SECTION_COLOR, JOptionPane.ERROR_MESSAGE, UIResources.resources.getMessage("LICENSE_EXPIRED_MSG"));
	}

	public void showLicenseViolation(ComponentController compCtrl, String message, ArrayList<ResponseModuleUsage> moduleUsages)
	{
		showColoredMessage(compCtrl, BUY_SECTION_COLOR, JOptionPane.WARNING_MESSAGE, message);
	}

	public void showContactUs(ComponentController compCtrl)
	{
		showColoredMessage(compCtrl, BUY_SECTION_COLOR, JOptionPane.ERROR_MESSAGE, UIResources.resources.getMessage("LICENSE_CONTACT_US_MSG"));
	}

	public void showExtendGracePeriod(ComponentController compCtrl)
	{
		showColoredMessage(compCtrl, BUY_SECTION_COLOR, JOptionPane.ERROR_MESSAGE, UIResources.resources.getMessage("LICENSE_GRACE_PERIOD_MSG"));
	}

	public void showPopupMessage(ComponentController compCtrl, Color color, String message)
	{
		showColoredMessage(compCtrl, color, JOptionPane.INFORMATION_MESSAGE, message);
	}

	public static void showMessage(ComponentController compCtrl, int type, String message)
	{
		showColoredMessage(compCtrl, BACKUP_SETS_SECTION_COLOR, type, message);
	}

	public static void showColoredMessage(ComponentController compCtrl, Color color, int type, String message)
	{
		showColoredMessageWait(compCtrl, color, type, message, false);
	}

	/**
	 * Shows the message in a box of the given colour; with wait set the calling thread waits until
	 * the box is closed.
	 */
	public static void showColoredMessageWait(ComponentController compCtrl, Color color, int type, String message, boolean wait)
	{
		JMessagePanel messagePanel = new JMessagePanel(compCtrl);
		messagePanel.applyColor(color);
		messagePanel.showMessage(type, message, wait);
	}

	/**
	 * The Report section: backup and restore reports side by side in its menu.
	 */
	static class JReportSectionPanel extends JMenuSectionBasePanel
	{
		private final JBackupReportPanel backupReportPanel;
		private final JRestoreReportPanel restoreReportPanel;

		JReportSectionPanel(ComponentController controller)
		{
			super(controller);
			backupReportPanel = new JBackupReportPanel(controller);
			restoreReportPanel = new JRestoreReportPanel(controller);
			titleLabel.setText(UIResources.resources.getMessage("REPORT"));
			addMenuItem(new MenuItem(this, 0, UIResources.resources.getMessage("BACKUP")));
			addMenuItem(new MenuItem(this, 1, UIResources.resources.getMessage("RESTORE")));
			saveButton.setVisible(false);
			cancelButton.setVisible(false);
			closeButton.setButtonText(UIResources.resources.getMessage("CLOSE"));
			setSectionColor(REPORT_SECTION_COLOR);
		}

		public void loadSettings()
		{
			try
			{
				selectSection(0);
			}
			catch (Throwable t)
			{
				handleError(t);
			}
		}

		protected void loadSection(int sectionID) throws InterruptedException, ExecutionException
		{
			if (sectionID == 0)
			{
				backupReportPanel.refresh();
				setContentPanel(backupReportPanel);
			}
			else
			{
				restoreReportPanel.refresh();
				setContentPanel(restoreReportPanel);
			}
		}
	}

	/**
	 * Message shown while the application is locked: it counts the remaining time down (see
	 * CountdownRunner) and closes the application when the time is up.
	 */
	public static class LockedAppMessagePanel extends JMessagePanel
	{
		private final JMainFrame frame;

		public LockedAppMessagePanel(JMainFrame frame)
		{
			super(frame);
			this.frame = frame;
		}

		public final void updateCountdown(long remainingMillis)
		{
			messageLabel.setText(UIResources.resources.getMessage("APPLICATION_LOCKED_MSG", Long.valueOf(remainingMillis / 1000)));
		}

		public final void onTimeout()
		{
			frame.exitApplication();
		}
	}
}
