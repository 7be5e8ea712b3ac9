/*
 * Builds a scrollable settings page with an export section and an optional import section, both
 * working on the current project's user profile. Export asks for a folder, writes the profile
 * there as settings.sys and reports the result in a dialog. Import runs on its own thread. It
 * claims every backup set through an IPC status thread, asks for a settings.sys or .xml.cgz file
 * and copies it to a temporary file. It validates the copy by loading it as a profile, then copies
 * it into the live profile, restoring a backup if that fails. The static chooser and dialog titles
 * are shared by all instances.
 */
package com.ixdaria.AlreRo.ui.utilities;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JBulletLabel;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.io.PbeDecryptInputStream;
import com.ixdaria.afc.io.TolerantGzipInputStream;
import com.ixdaria.afc.uicomponent.JIxdariaButton;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.obc.core.LiteEdition;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProEdition;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.User;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupIpcThread;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Keyed;
import com.alrero.backup.LicenseException;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.filechooser.FileFilter;

public class JExportImportSettingsUtilityPanel extends JPanel implements UIConstants, Keyed
{
	/**
	 * A File built from the empty string resolves to the process's current directory, so this is
	 * that directory's absolute path; export starts browsing there.
	 */
	private static String workingDirectory = new File( "" ).getAbsolutePath();
	private ComponentController sectionPanel;
	/**
	 * This is only the starting selection offered by the import chooser; nothing checks that it
	 * exists.
	 */
	private static String settingsFilePath = workingDirectory + File.separator + "settings.sys";
	private static ObcRes resource = ProjectInfo.getResource();
	private ProjectInfo projectInfo = null;
	private UserProfile profile = null;
	/**
	 * Both titles start as English defaults and are replaced by localized text in the constructor;
	 * because they are static, a new instance changes them for every instance.
	 */
	private static String exportLocationTitle = "Select the location to export";
	private static String importFileTitle = "Select the configuration file (settings.sys / *.xml.cgz) to import";
	/**
	 * This is created lazily by getImportFileChooser and then reused, filters included, by every
	 * panel.
	 */
	protected static JFileChooser importFileChooser = null;
	/**
	 * The bullet type encodes state: 1 after a failure, 2 while importing, 3 after a success.
	 */
	private JBulletLabel importStatusLabel;

	public JExportImportSettingsUtilityPanel(final ComponentController sectionPanel)
	{
		super();
		this.sectionPanel = sectionPanel;

		// Any exception while building the page or finding the profile is only printed. The layout
		// already added stays on screen, but the localized texts set further down are skipped.
		try
		{
			scrollPane = new JIxdariaScrollPane();
			scrollablePanel = new JIxdariaScrollablePanel();
			jExportImportSettingsPanel = new JPanel();
			jExportPanel = new JPanel();
			exportTitle = new JSubTitleLabel();
			jExportContentPanel = new JPanel();
			exportDescription = new JIxdariaTextParagraph();
			// The export button calls doExport synchronously from its click handler.
			exportButton = new JExportImportSettingsUtilityPanel$4(this);
			jImportPanel = new JPanel();
			importTitle = new JSubTitleLabel();
			jImportContentPanel = new JPanel();
			importDescription = new JIxdariaTextParagraph();
			jImportSettingProgressPanel = new JPanel();
			// The import button calls runImportAsync, so doImport runs on a new thread.
			importButton = new JExportImportSettingsUtilityPanel$5(this);
			importStatusLabel = new JBulletLabel();
			// The maximum width of 32767 lets this filler take all spare horizontal space, which
			// keeps the button and status label packed at the left.
			filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
			//======== this ========
			setOpaque(false);
			setLayout(new BorderLayout());

			//======== scrollPane ========
			{
				// Horizontal scrolling is disabled, so the content must fit the viewport width.
				scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			}
			
			//======== scrollablePanel ========
			{
				scrollablePanel.setLayout(new BorderLayout());
				
				//======== jExportImportSettingsPanel ========
				{
					jExportImportSettingsPanel.setBorder(BorderFactory.createEmptyBorder(0, 50, 40, 50));
					jExportImportSettingsPanel.setOpaque(false);
					jExportImportSettingsPanel.setLayout(new BorderLayout());

					//======== jExportPanel ========
					{
						jExportPanel.setOpaque(false);
						jExportPanel.setLayout(new BorderLayout());

						//---- exportTitle ----
						exportTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
						exportTitle.setForeground(UTILITIES_SECTION_COLOR);
						exportTitle.setText("Export Vaultline Settings");
						jExportPanel.add(exportTitle, BorderLayout.NORTH);

						//======== jExportContentPanel ========
						{
							jExportContentPanel.setOpaque(false);
							jExportContentPanel.setLayout(new GridBagLayout());

							//---- exportDescription ----
							exportDescription.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
							exportDescription.setText("Export all Vaultline's settings to a configuration file (vaultline.cfg) so that you don't have to configure them again after reinstallation of the software. ");
							jExportContentPanel.add(exportDescription, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
								GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));

							//---- exportButton ----
							exportButton.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
							exportButton.setButtonText("Export now");
							jExportContentPanel.add(exportButton, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
								GridBagConstraints.LINE_START, GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
						}
						jExportPanel.add(jExportContentPanel, BorderLayout.CENTER);
					}
					jExportImportSettingsPanel.add(jExportPanel, BorderLayout.NORTH);

					//======== jImportPanel ========
					{
						jImportPanel.setOpaque(false);
						jImportPanel.setLayout(new BorderLayout());

						//---- importTitle ----
						importTitle.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
						importTitle.setForeground(UTILITIES_SECTION_COLOR);
						importTitle.setText("Import Vaultline Settings");
						jImportPanel.add(importTitle, BorderLayout.NORTH);

						//======== jImportContentPanel ========
						{
							jImportContentPanel.setOpaque(false);
							jImportContentPanel.setLayout(new GridBagLayout());

							//---- importDescription ----
							importDescription.setBorder(BorderFactory.createEmptyBorder(14, 0, 4, 0));
							importDescription.setText("Import an Vaultline's settings from a configuration file (vaultline.cfg) to restore your previous configured settings.");
							jImportContentPanel.add(importDescription, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
								GridBagConstraints.LINE_START, GridBagConstraints.HORIZONTAL,
								new Insets(0, 0, 0, 0), 0, 0));

							//======== jImportSettingProgressPanel ========
							{
								jImportSettingProgressPanel.setBorder(BorderFactory.createEmptyBorder(15, 0, 0, 0));
								jImportSettingProgressPanel.setOpaque(false);
								jImportSettingProgressPanel.setLayout(new GridBagLayout());

								//---- importButton ----
								importButton.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5));
								importButton.setButtonText("Import Now");
								jImportSettingProgressPanel.add(importButton, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.CENTER, GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));

								//---- importStatusLabel ----
								importStatusLabel.setText("Fail to import settings");
								// Type 1 is the same bullet doImport uses for failures;
								// resetImportControls hides this label until an import starts.
								importStatusLabel.setBulletType(1);
								jImportSettingProgressPanel.add(importStatusLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
									GridBagConstraints.LINE_START, GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));

								//---- filler1 ----
								jImportSettingProgressPanel.add(filler1, new GridBagConstraints(GridBagConstraints.RELATIVE, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
									GridBagConstraints.LINE_START, GridBagConstraints.NONE,
									new Insets(0, 0, 0, 0), 0, 0));
							}
							jImportContentPanel.add(jImportSettingProgressPanel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
								GridBagConstraints.LINE_START, GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
						}
						jImportPanel.add(jImportContentPanel, BorderLayout.CENTER);
					}
					jExportImportSettingsPanel.add(jImportPanel, BorderLayout.SOUTH);
				}
				scrollablePanel.add(jExportImportSettingsPanel, BorderLayout.NORTH);
			}
			scrollPane.setViewportView(scrollablePanel);
			add(scrollPane, BorderLayout.CENTER);
			
			// When import is unsupported, the whole import section is removed from the page rather
			// than hidden. Otherwise the controls are put in their idle state.
			if (ProjectInfo.getConstant().isImportSupported())
			{
				resetImportControls();
			}
			else
			{
				jExportImportSettingsPanel.remove(jImportPanel);
			}
			
			// A missing project or profile is raised as an exception here, after the layout is
			// complete, so the page still shows its default texts.
			this.projectInfo = ProjectHolder.getProjectInfo();
			if (this.projectInfo != null)
			{
				this.profile = this.projectInfo.getProfile();
			}
			if (this.profile == null)
			{
				throw new Exception(UIResources.resources.getMessage( "PROFILE_CANNOT_BE_FOUND" ));
			}
			
			final String sProjectName = ProjectHolder.getProjectName();
			
			// export section
			exportTitle.setText(UIResources.resources.getMessage( "EXPORT_SETTINGS", sProjectName ));
			// The description depends on import support. Without it, the message also names the
			// Pro and Lite editions, presumably to point users toward the upgrade path.
			exportDescription.setText(ProjectInfo.getConstant().isImportSupported() ? 
				UIResources.resources.getMessage( "EXPORT_SETTINGS_TO_CONFIG_FILE_MSG", sProjectName, "settings.sys" ) :
				UIResources.resources.getMessage( "EXPORT_SETTINGS_TO_CONFIG_FILE_FOR_UPGRADE_MSG", sProjectName,
					"settings.sys", ProEdition.getProLocalizedName(), LiteEdition.getLiteLocalizedName() ));
			exportButton.setButtonText(UIResources.resources.getMessage( "EXPORT_NOW" ));

			// import section
			importTitle.setText(UIResources.resources.getMessage( "IMPORT_SETTINGS", sProjectName ));
			importDescription.setText(UIResources.resources.getMessage( "IMPORT_SETTINGS_TO_CONFIG_FILE_MSG", sProjectName, "settings.sys / *.xml.cgz" ));
			importButton.setButtonText(UIResources.resources.getMessage( "IMPORT_NOW" ));
			
			// These assignments overwrite the static titles used by doExport and doImport.
			exportLocationTitle = UIResources.resources.getMessage( "SELECT_EXPORT_LOCATION" );
			importFileTitle = UIResources.resources.getMessage( "SELECT_IMPORT_CONFIGFILE", "settings.sys / *.xml.cgz" );
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Implements Keyed by returning a fixed key string that is the same for every instance.
	 */
	public final String getKey()
	{
		return "Utilities_ExportImport.html";
	}
	
	/**
	 * Gives subclasses and package code a way to return the import controls to their idle state,
	 * for example after a previous result.
	 */
	protected final void refreshImportControls()
	{
		resetImportControls();
	}
	
	/**
	 * In the idle state the button shows the localized "Import Now" text and the status label is
	 * hidden.
	 */
	private void resetImportControls()
	{
		importButton.setVisible(true);
		importButton.setButtonText(UIResources.resources.getMessage( "IMPORT_NOW" ));
		importStatusLabel.setVisible(false);
	}
	
	/**
	 * On first use, the chooser is created, stripped of its existing filters and given the
	 * .xml.cgz and settings.sys filters. Later calls return the same object unchanged.
	 */
	private static JFileChooser getImportFileChooser()
	{
		if (importFileChooser == null)
		{
			importFileChooser = JFilePathItem.createFileChooser();
			
			// remove the existing file filters
			FileFilter[] fileFilters = importFileChooser.getChoosableFileFilters();
			// This guard skips removal when the chooser reports no filters.
			if ((fileFilters != null) && (fileFilters.length > 0))
			{
				for (FileFilter filter : fileFilters)
				{
					importFileChooser.removeChoosableFileFilter(filter);
				}
			}
			
			// New file filter
			importFileChooser.addChoosableFileFilter(new JExportImportSettingsUtilityPanel$2());
			
			importFileChooser.addChoosableFileFilter(new JExportImportSettingsUtilityPanel$3());
		}
		
		return importFileChooser;
	}
	
	/**
	 * Returns null both when the user cancels and when the chooser throws, so callers cannot tell
	 * the two apart and treat null as "do nothing".
	 */
	private File chooseFile(final JFileChooser chooser, final String title, final String startPath, final int dialogType)
	{
		File file = null;
		try
		{
			file = JFilePathItem.chooseFile(this, chooser, title, startPath, dialogType);
		}
		catch (Exception e)
		{
			file = null;
		}
		return file;
	}

	/**
	 * Copies src to dest byte for byte. For a name ending in ".cgz", the stream is first decrypted
	 * with the license's vendor name and then gunzipped, so dest always holds the plain profile
	 * content.
	 */
	private void copyConfigFile(final File src, final File dest) throws LicenseException, IOException
	{
		byte[] buf = new byte[1024];
		OutputStream out = new FileOutputStream(dest);
		InputStream in = new FileInputStream(src);
		try
		{
			String srcFileName = src.getName().toLowerCase();
			if (srcFileName.endsWith(".cgz"))
			{
				// This is the source of the LicenseException in the throws clause. The decryption
				// layer must wrap the raw stream before the gzip layer, because the file is read
				// as encrypted compressed data.
				String alias = projectInfo.getLicenseManager().getLicense(false).getVendorName();
				in = new PbeDecryptInputStream(in, alias);
				in = new TolerantGzipInputStream(in); // unzip file
			}
			int len;
			// read returns -1 at end of stream, which ends the loop. With a 1024-byte buffer a 0
			// return does not occur in practice.
			while ((len = in.read(buf)) > 0)
			{
				out.write(buf, 0, len);
			}
		}
		finally
		{
			// Both streams are closed whether the copy succeeds or throws.
			in.close();
			out.close();
		}
	}
	
	/**
	 * Import sequence: claim every backup set, let the user pick a file, save the current profile,
	 * copy the file to a temp file and validate it by loading it, then replace the live profile.
	 * Any failure is reported in the status label and the log. The backup-set claims are always
	 * released in the finally block.
	 */
	static void doImport(final JExportImportSettingsUtilityPanel panel)
	{
		final JExportImportSettingsUtilityPanel ownerPanel = panel;
		// Records each IPC thread that was started, so the finally block stops exactly those
		// threads and no others.
		ArrayList backupSetIpcList = new ArrayList();
		// A null list is treated as having no backup sets, so the import proceeds with nothing to
		// claim.
		ArrayList backupSets = BackupSetActions.getBackupSets();
		if (backupSets == null)
		{
			backupSets = new ArrayList();
		}
		
		try
		{
			// check if any backup set is running and lock all backup sets
			for (Iterator it = backupSets.iterator(); it.hasNext();)
			{
				BackupSet backupSet = (BackupSet)it.next();
				String ipcDirStatusMsg = BackupIpcThread.formatBackupSetStatus(backupSet.getType(), backupSet.getName(), "IMPORT_SETTINGS_RUNNING_STATUS");
				BackupIpcThread backupSetIpcThread = new BackupIpcThread(backupSet.getIpcDir(), ipcDirStatusMsg, null);
				
				// If any backup set is already running, the import stops before a file is chosen.
				// Threads started for earlier sets in the loop are still stopped by the finally
				// block.
				if (backupSetIpcThread.isRunning2())
				{
					String errMsg = backupSetIpcThread.getRunningErrorMessage();
					String strError = UIResources.resources.getMessage( "IMPORT_SETTINGS_FAILED_MSG" );
					strError = resource.getMessage( "MSG_WITH_REASON", strError, errMsg );
					JUtilitiesSectionPanel.showErrorMessage(ownerPanel.sectionPanel, JOptionPane.ERROR_MESSAGE, strError);
					return;
				}
				else
				{
					// The started thread advertises the IMPORT_SETTINGS_RUNNING_STATUS message in
					// that set's IPC directory for as long as the import holds it.
					backupSetIpcThread.start();
					backupSetIpcList.add(backupSetIpcThread);
				}
			}
			
			// prompt user to select the configuration file that contains all predefined settings
			File configFile = ownerPanel.chooseFile(getImportFileChooser(), importFileTitle,
				settingsFilePath, JFileChooser.OPEN_DIALOG);
			// A null file means cancel, or a chooser error, and leads to a silent return below.
			String filePath = configFile == null ? null : configFile.getAbsolutePath();

			if (filePath != null)
			{
				WindowsRegistryUtil registryUtil = AppResources.getRegistryUtil();
				if (registryUtil != null)
				{
					// Windows paths are converted to their UNC form when the registry helper is
					// available; without it the chosen path is used as is.
					filePath = registryUtil.getUNC(filePath);
				}
			}
			// Returning here leaves the UI untouched, and the finally block still releases the
			// backup sets.
			if (filePath == null)
			{
				return;
			}
			
			// The button is hidden while importing so it cannot be clicked again until the outcome
			// is shown.
			ownerPanel.importButton.setVisible(false);
			ownerPanel.importStatusLabel.setVisible(true);
			
			ownerPanel.importStatusLabel.setText(UIResources.resources.getMessage( "IMPORTING" ));
			ownerPanel.importStatusLabel.setBulletType(2);
			
			File importFile = new File(filePath);
			// A path that no longer exists is reported through the outer catch with the path in
			// the reason.
			if (!importFile.exists())
			{
				throw new FileNotFoundException(UIResources.resources.getMessage( "PATH_DOES_NOT_EXIST_MSG", importFile.getAbsolutePath() ));
			}
			
			// save existing profile
			ownerPanel.profile.save();
			
			// temporary copy of the configuration file next to the profile file
			File userProfileFile = ownerPanel.projectInfo.getProfileFile();
			// The temp name is the profile path plus ".tmp", for example profile.xml becomes
			// profile.xml.tmp in the same folder. The finally block below deletes it.
			File importProfileFile = new File(userProfileFile.getAbsolutePath() + ".tmp");
			// Any failure in copying, loading or replacing ends in this block's catch, which
			// replaces the original message with the corrupted-profile message.
			try
			{
				// copy the chosen configuration file to the temporary file
				ownerPanel.copyConfigFile(importFile, importProfileFile);
				// load the user profile. Indirectly tests whether the content of the imported user profile is valid or not
				User importedUserProfile = new UserProfile(ownerPanel.projectInfo, importProfileFile);
				
				// replace the current loaded user profile with the imported one
				UserProfile existingUserProfileBackup = ownerPanel.profile.copy2();
				// copy2 is taken before the live profile is overwritten. If copyTo or save fails,
				// the backup is copied back and saved before the exception is rethrown.
				try
				{
					importedUserProfile.copyTo(ownerPanel.profile);
					
					// save to file
					ownerPanel.profile.save();
				}
				catch (Exception e1)
				{
					// restore to the original profile when the file is corrupted
					existingUserProfileBackup.copyTo(ownerPanel.profile);
					ownerPanel.profile.save();
					throw e1;
				}
			}
			catch (Exception e)
			{
				// The cause is discarded here; the outer catch shows only this message as the
				// reason.
				throw new Exception(UIResources.resources.getMessage( "CORRUPTED_PROFILE_MSG", "settings.sys" ));
			}
			finally
			{
				// The temporary copy is deleted whether or not the import succeeded.
				FileUtil.delete(importProfileFile);
			}
			
			// On success the label switches to the success text with bullet type 3 and the button
			// returns.
			ownerPanel.importStatusLabel.setVisible(true);
			ownerPanel.importStatusLabel.setText(UIResources.resources.getMessage( "IMPORT_SETTINGS_SUCCESSFULLY_MSG" ));
			ownerPanel.importStatusLabel.setBulletType(3);
			ownerPanel.importButton.setButtonText(UIResources.resources.getMessage( "IMPORT_NOW" ));
			ownerPanel.importButton.setVisible(true);
			ownerPanel.projectInfo.getSystemLogger().logInfo("JExportImportSettingsUtilityPanel.doImport", "Utilities",
						UIResources.resources.getMessage( "IMPORT_SETTINGS_SUCCESSFULLY_MSG" ));
		}
		catch (Exception e)
		{
			String errMsg = UIResources.resources.getMessage( "IMPORT_SETTINGS_FAILED_MSG" );
			// The reason is appended only when the message is non-empty. For example, a message
			// "x" gives "<failed text> [Reason: x]", while a null message leaves the failed text
			// alone.
			errMsg = ((e.getMessage() == null) || "".equals(e.getMessage())) ?
						errMsg : errMsg + " [Reason: " + e.getMessage() + "]";
			
			ownerPanel.importStatusLabel.setVisible(true);
			ownerPanel.importStatusLabel.setText(errMsg);
			ownerPanel.importStatusLabel.setBulletType(1);
			ownerPanel.importButton.setButtonText(UIResources.resources.getMessage( "IMPORT_NOW" ));
			ownerPanel.importButton.setVisible(true);
			ownerPanel.projectInfo.getSystemLogger().logError("JExportImportSettingsUtilityPanel.doImport", "Utilities", errMsg);
		}
		finally
		{
			// unlock all backup sets
			for (Iterator it = backupSetIpcList.iterator(); it.hasNext();)
			{
				BackupIpcThread backupSetIpcThread = (BackupIpcThread)it.next();
				// This runs for every started thread on every path, including the early return
				// taken when a backup set was busy.
				backupSetIpcThread.stopRunning2();
			}
		}
	}

	/**
	 * Lets the user pick a folder, then writes the live profile there as settings.sys. The outcome
	 * goes to the system log and to a dialog in the section panel.
	 */
	static void doExport(final JExportImportSettingsUtilityPanel panel)
	{
		final JExportImportSettingsUtilityPanel ownerPanel = panel;
		
		try
		{
			File chosenPath = ownerPanel.chooseFile(JFilePathItem.getSharedFileChooser(), exportLocationTitle,
				workingDirectory, JFileChooser.SAVE_DIALOG);
			// A null path means the user cancelled or the chooser failed, and the method returns
			// without a message.
			String filePath = chosenPath == null ? null : chosenPath.getAbsolutePath();

			if (filePath != null)
			{
				WindowsRegistryUtil registryUtil = AppResources.getRegistryUtil();
				if (registryUtil != null)
				{
					filePath = registryUtil.getUNC(filePath);
				}
			}
			if (filePath == null)
			{
				return;
			}
			
			// The chosen path is treated as a folder. For example, /tmp/out becomes
			// /tmp/out/settings.sys, and an existing file there is written by writeToFile.
			File exportFile = new File(filePath + File.separator + "settings.sys");
			
			// copy profile to destination
			ownerPanel.profile.writeToFile(exportFile);
			
			String strMessage = UIResources.resources.getMessage( "EXPORT_SETTINGS_SUCCESSFULLY_TO_MSG", exportFile.getPath() );
			ownerPanel.projectInfo.getSystemLogger().logInfo("JExportImportSettingsUtilityPanel.doExport", "Utilities", strMessage);
			// The error-dialog helper is reused for success; the INFORMATION_MESSAGE type marks it
			// as informational.
			JUtilitiesSectionPanel.showErrorMessage(ownerPanel.sectionPanel, JOptionPane.INFORMATION_MESSAGE, strMessage);
		}
		catch (Exception e)
		{
			String errMsg = UIResources.resources.getMessage( "EXPORT_SETTINGS_FAILED_MSG" );
			// The reason is appended only when the exception has a non-empty message, the same as
			// in doImport.
			errMsg = ((e.getMessage() == null) || "".equals(e.getMessage())) ?
						errMsg : errMsg + " [Reason: " + e.getMessage() + "]";
			ownerPanel.projectInfo.getSystemLogger().logError("JExportImportSettingsUtilityPanel.doExport", "Utilities", errMsg);
			JUtilitiesSectionPanel.showErrorMessage(ownerPanel.sectionPanel, JOptionPane.ERROR_MESSAGE, errMsg);
		}
	}

	/**
	 * Each call starts a new thread that runs doImport. A second import cannot be started from the
	 * UI only while the button is hidden.
	 */
	static void runImportAsync( final JExportImportSettingsUtilityPanel panel ) {
		( new JExportImportSettingsUtilityPanel$1( panel ) ).start();
	}
	
	/**
	 * These component fields are assigned once, in the constructor, and reach doImport and
	 * doExport through the panel they receive.
	 */
	private Box.Filler filler1;
	private JPanel jExportContentPanel;
	private JIxdariaTextParagraph exportDescription;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JPanel jExportImportSettingsPanel;
	private JIxdariaButton exportButton;
	private JPanel jExportPanel;
	private JSubTitleLabel exportTitle;
	private JPanel jImportContentPanel;
	private JIxdariaTextParagraph importDescription;
	private JIxdariaButton importButton;
	private JPanel jImportPanel;
	private JPanel jImportSettingProgressPanel;
	private JSubTitleLabel importTitle;
}
