/*
 * A four-step quick start wizard that builds one file backup set: step 1 picks sources, step 2 the
 * destination, step 3 the password lock and step 4 shows a review. close() prepares a run by
 * copying the stored backup sets, creating a new FILE backup set, preselecting platform default
 * sources and copying the user profile, then shows step 1. Each OK press calls execute: on steps 1
 * to 3 a worker thread saves the current panel and advances; on step 4 it saves everything and
 * starts the backup. The step, selected backup set, profile copy and backup set list are shared by
 * all panels, and the review panel's listener jumps back to earlier steps in review-only mode so
 * the next OK returns straight to the review.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.ProjectHolder;
import com.ixdaria.AlreRo.ui.backup.JBackupWizardPanel;
import com.ixdaria.AlreRo.ui.settings.JChangePasswordSettingPanel;
import com.ixdaria.AlreRo.ui.settings.JPasswordLockSettingPanel;
import com.ixdaria.AlreRo.uicomponent.JWizardBasePanel;
import com.ixdaria.obc.core.bset.file.RegistryFolders;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.UserProfile;
import com.ixdaria.obx.cxp.cloud.AbstractApplicationSettings;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.FileSettings;
import com.alrero.backup.AppResources;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.Environment;

import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

import lombok.SneakyThrows;

/**
 * Quick start wizard: backup source, destination, password lock and review steps.
 */
public class JQuickStartWizard extends JWizardBasePanel implements QuickStartCallback
{
	/**
	 * Current step, kept in the range 1 to 4 by the clamps in goNext and previousStep.
	 */
	private int step = 1;
	
	private JBSetSourcePanel sourcePanel;
	private JQuickStartDestinationPanel destinationPanel;
	
	private JPasswordLockSettingPanel passwordLockPanel;
	
	private JQuickStartReviewPanel reviewPanel;
	/**
	 * When true, goNext jumps straight to step 4 and the previous button stays hidden on steps 2
	 * and 3; the review listener sets it and close clears it.
	 */
	private boolean reviewOnly = false;
	
	/**
	 * Filled by selectItemSources and handed to the review panel's constructor; close clears this
	 * same instance in place rather than replacing it.
	 */
	private ArrayList<String> selectedSourceNames = new ArrayList<String>();
	
	private BackupSet selectedBackupSet;
	/**
	 * Local list of backup sets, a new list built in close from BackupSetActions; it stays null
	 * until close has run.
	 */
	private ArrayList<BackupSet> backupSets;
	
	/**
	 * The object returned by copy2 on the project profile, edited by the password step;
	 * saveProfile writes its lock password back to the project profile.
	 */
	private UserProfile profile;
	
	/**
	 * Each callback turns on review-only mode and steps back from the review: onStart ends on step
	 * 1 (sources), onStop on step 2 (destination) and onReset on step 3 (password), because every
	 * path goes through onPrevious, which lowers step by one.
	 */
	private LifecycleEventListener reviewListener = new LifecycleEventListener()
	{
		public final void onStart()
		{
			JQuickStartWizard.this.setReviewOnly(true);
			JQuickStartWizard.this.gotoDestination();
		}

		public final void onStop()
		{
			JQuickStartWizard.this.setReviewOnly(true);
			JQuickStartWizard.this.gotoPassword();
		}

		public final void onReset()
		{
			JQuickStartWizard.this.setReviewOnly(true);
			JQuickStartWizard.this.onReviewBack();
		}
	};
	
	private JPanel jCurrentPanel = null;
	
	/**
	 * Create JQuickStartWizard
	 * 
	 * @param listener ComponentController
	 */
	public JQuickStartWizard(ComponentController listener)
	{
		super(listener);
		setSectionColor(AppResources.getDefaultSectionColor());
		
		//hide help button
		try
		{
			// The help button is taken off the navigation bar; a failure here is only printed and
			// the wizard still builds.
			jNavigationButtonPanel.remove(helpButton);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	protected final void onCancel()
	{
		// The backup set and lock password are saved before the parent handles the cancel.
		saveProfile();
		super.onCancel();
	}
	
	private void selectItemSources(BackupSet set, JBSetSource4StatesListItem item)
	{
		// Disabled items add nothing, not even their names.
		if(!item.isEnabled())
		{
			return;
		}
		
		ArrayList<String> paths = item.getPaths();
		if(paths != null && !paths.isEmpty())
		{
			for(String path : paths)
			{
				if(path != null)
				{
					boolean selected = set.isSelected(path);
					boolean partial = set.isPartial(path);
					
					// A partly selected path is made fully selected, an unselected path is
					// selected, and a path that is already fully selected is left as is.
					if(partial)
					{
						set.selectAll(path, null);
					}
					else if(!selected)
					{
						set.doUserSelect(path, null);
					}
				}
				// This runs even for a null path, so null entries can reach the names list.
				selectedSourceNames.add(path);
			}
		}
		
	}
	
	/**
	 * Save the current step and go to the next one
	 */
	protected final synchronized void goNext()
	{
		switch(step)
		{
			case 1:
				sourcePanel.save();
				break;
			case 2:
				destinationPanel.save();
				break;
			case 3:
				passwordLockPanel.onSave();
				break;
		}
		
		step++;
		
		if(reviewOnly)
		{
			step = 4;
		}
		
		if(step > 4)
		{
			step = 4;
		}
		
		showStep(step, true);
		updateButtons(step);
	}
	
	/**
	 * Go to the previous step
	 */
	private synchronized void previousStep()
	{
		// Clamps at 1 and shows the panel with init false, so the panel is reused without
		// reloading the backup set or profile into it.
		step--;
		
		if(step <= 0)
		{
			step = 1;
		}
		
		setControlsEnabled(false);
		
		showStep(step, false);

		setControlsEnabled(true);
		
		updateButtons(step);
	}
	
	/**
	 * Bring up the corresponding panel for the step
	 * 
	 * @param step
	 * @param init
	 */
	private boolean showStep(int step, boolean init)
	{
		// The source panel is rebuilt when it is missing or isUnchanged reports true. The other
		// panels are created once and reused, and init reloads the current backup set or profile
		// into them. Any step outside 1 to 4 returns false and shows nothing.
		switch(step)
		{
			case 1:
				if(this.sourcePanel == null || this.sourcePanel.isUnchanged())
				{
					this.sourcePanel = JBSetSourcePanel.createPanel(this.listener, this.selectedBackupSet);
					this.sourcePanel.setSectionColor(this.getSectionColor());
					this.sourcePanel.setOpaque(true);
					this.sourcePanel.setBackground(JWizardBasePanel.bgColor);
					this.sourcePanel.setBackupSet(this.selectedBackupSet);
					this.sourcePanel.runWithProgress();
					this.sourcePanel.showWhatToBackupSection();
				}
				this.setCurrentPanel(this.sourcePanel);
				return true;
			case 2:
				if(this.destinationPanel == null)
				{
					this.destinationPanel = new JQuickStartDestinationPanel(this.listener, this.getSectionColor(), this);
					this.destinationPanel.setOpaque(true);
					this.destinationPanel.setBackground(JWizardBasePanel.bgColor);
				}
				if(init)
				{
					this.destinationPanel.setBackupSet(this.selectedBackupSet);
				}
				this.setCurrentPanel(this.destinationPanel);
				return true;
			case 3:
				if(this.passwordLockPanel == null)
				{
					// Inside this subclass, this.profile is the field inherited from
					// JPasswordLockSettingPanel, not the wizard's field.
					this.passwordLockPanel = new JPasswordLockSettingPanel(this.listener, this.getSectionColor())
					{
						private JChangePasswordSettingPanel changePasswordPanel = new JChangePasswordSettingPanel(JQuickStartWizard.this.listener);
						
						@Override
						protected void refreshFromProfile() {
							// no-op
						}

						
						@Override
						public void onPasswordLockToggled()
						{
							// When the lock is on, the change-password form for the panel's
							// profile replaces the content; when it is off, the content is hidden.
							if (this.isPasswordLockEnabled())
							{
								UserProfile profile = this.profile;
								changePasswordPanel.setProfile(profile);
								
								this.setContentPanel(changePasswordPanel.getChangePasswordContentPanel());
							}
							else
							{
								this.hideContentPanel();
							}	
						}

						@Override
						@SneakyThrows
						public void onSave() {
							// With no profile nothing is saved. With the lock on, the new password
							// is validated before it is saved; a validation failure propagates
							// through SneakyThrows out of goNext, so the wizard stays on step 3.
							// With the lock off, the lock password is cleared.
							UserProfile profile = this.profile;
							if (profile == null) {
								return;
							} else {
								if (this.isPasswordLockEnabled()) {
									changePasswordPanel.validateNewPassword();
									changePasswordPanel.onSave();
								} else {
									profile.setLockPassword("");
								}
							}
						}
					};
					this.passwordLockPanel.setOpaque(true);
					this.passwordLockPanel.setBackground(JWizardBasePanel.bgColor);
					this.passwordLockPanel.hideTitleLabel(false);
					this.passwordLockPanel.rebuildLayout();
				}
				if (init) {
					this.passwordLockPanel.setProfile(this.profile);
				}
				this.setCurrentPanel(this.passwordLockPanel);
				return true;
			case 4:
				if(this.reviewPanel == null)
				{
					// The review panel keeps the names list and profile given here, since it is
					// only created once.
					this.reviewPanel = new JQuickStartReviewPanel(this.listener, this.getSectionColor(), this.selectedSourceNames, this.profile);
					this.reviewPanel.addListener(this.reviewListener);
					this.reviewPanel.setOpaque(true);
					this.reviewPanel.setBackground(JWizardBasePanel.bgColor);
				}
				if(init)
				{
					this.reviewPanel.setBackupSet(this.selectedBackupSet);
				}
				this.setCurrentPanel(this.reviewPanel);
				return true;
		}
		
		return false;
	}
	
	/**
	 * Keep showing the right buttons depending on which step
	 * 
	 * @param step
	 */
	private void updateButtons(int step)
	{
		// Step 1 hides the previous button. Step 4 hides it too and shows cancel as Close and OK
		// as Backup Now. Steps 2 and 3 show previous unless in review-only mode. Steps 1 to 3 also
		// hide cancel and label OK as Next.
		switch(step)
		{
			case 1:
				this.previousButton.setVisible(false);
				break;
				
			case 4:
				this.previousButton.setVisible(false);

				this.cancelButton.setVisible(true);
				okButton.setButtonText(UIResources.resources.getMessage("BACKUP_NOW"));
				cancelButton.setButtonText(UIResources.resources.getMessage("CLOSE"));
				return;
				
			default:
				this.previousButton.setVisible(!reviewOnly);
		}
		
		this.cancelButton.setVisible(false);
		okButton.setButtonText(UIResources.resources.getMessage("NEXT"));
	}
	
	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		this.setControlsEnabled(b);
	}
	
	protected final void setControlsEnabled(boolean enabled)
	{
		// Enables or disables all four navigation buttons and the panel currently shown.
		previousButton.setEnabled(enabled);
		okButton.setEnabled(enabled);
		cancelButton.setEnabled(enabled);
		helpButton.setEnabled(enabled);
		
		if(this.jCurrentPanel != null)
		{
			this.jCurrentPanel.setEnabled(enabled);
		}
	}
	
	/**
	 * set current showing content panel
	 * 
	 * @param jPanel the new content panel
	 */
	private void setCurrentPanel(JPanel jPanel)
	{
		this.jCurrentPanel = jPanel;
		// Adds a 34-pixel top gap above each step's panel.
		this.jCurrentPanel.setBorder(BorderFactory.createEmptyBorder(34, 0, 0 ,0));
		this.setContentPanel(jPanel);
	}
	
	protected final void onPrevious()
	{
		// Step 1 has no earlier step; every other step, including 4, goes back one through
		// previousStep.
		switch(this.step)
		{
			case 1:
				return;// do nothing, no previous
			case 4:			
			default:
				previousStep();
				break;
		}
	}
	
	@Override
	protected final void execute() throws Exception
	{
		// On step 4 the settings are saved, the backup runs and the panels are detached. Any other
		// step advances on a new thread with controls disabled; a failure is reported by its
		// message and the controls are enabled again in every case.
		switch(this.step)
		{
			case 4:
				this.saveProfile();
				JBackupWizardPanel.runBackupDirectly(this.listener, this.selectedBackupSet, this.getSectionColor());
				this.notifyListener();
				break;
			
			default:
				new Thread()
				{
					public final void run()
					{
						JQuickStartWizard.this.setControlsEnabled(false);
						try
						{
							JQuickStartWizard.this.goNext();
						}
						catch(Throwable e)
						{
							JQuickStartWizard.this.reportError(0, e.getMessage());
						}
						finally
						{
							JQuickStartWizard.this.setControlsEnabled(true);
						}
						
					}
				}.start();
		}
	}
	
	/**
	 * Add the selected backup set to the local list and save the settings and the UserProfile
	 */
	private void saveProfile()
	{
		// Adds a clone of the selected backup set through addBackupSet, which also stores the
		// list. It then copies the edited lock password onto the project profile and saves
		// settings. An exception with an empty message is only printed; otherwise its message is
		// reported.
		try
		{
			// add to the local list and save the backup sets
			addBackupSet(this.selectedBackupSet.clone());
			
			UserProfile profile = ProjectHolder.getProjectInfo().getProfile();
			if(profile != null && this.profile != null)
			{
				profile.setLockPassword(this.profile.getLockPassword());
			}
			
			BackupSetActions.saveSettings();
			
		}
		catch(Exception e)
		{
			String message = e.getMessage();
			if(message == null || message.length() <= 0)
			{
				e.printStackTrace();
			}
			else
			{
				this.reportError(0, e.getMessage());
			}
		}
	}
	
	/**
	 * Detaches the backup set or profile from each panel that exists and drops the current panel
	 * reference before the parent notification.
	 */
	protected final void notifyListener()
	{
		if(this.sourcePanel != null)
		{
			this.sourcePanel.setBackupSet((BackupSet)null);
		}
		
		if(this.destinationPanel != null)
		{
			this.destinationPanel.setBackupSet((BackupSet)null);
		}
		
		if(this.passwordLockPanel != null)
		{
			this.passwordLockPanel.setProfile((UserProfile)null);
		}
		
		if(this.reviewPanel != null)
		{
			this.reviewPanel.setBackupSet((BackupSet)null);
		}
		
		this.jCurrentPanel = null;
		super.notifyListener();
	}
	
	// --------------------------------------------------
	//  methods from QuickStartCallback interface
	// -------------------------------------------------- 	
	public final ArrayList<BackupSet> getBackupSets()
	{
		// Returns the live list, not a copy, so callers' changes affect what saveBackupSets
		// stores.
		return this.backupSets;
	}
	
	public final void setDestination(AbstractDestination dest)
	{
		// nothing to do
	}
	
	public final void onCancel2()
	{
		
	}
	
	public final void addBackupSet(BackupSet set)
	{
		// A null set is skipped but the list is still saved.
		if(set != null)
		{
			this.backupSets.add(set);
		}
		
		saveBackupSets();
	}
	
	public final void saveBackupSets()
	{
		// A null or empty list is never pushed to BackupSetActions.
		if(this.backupSets != null && !this.backupSets.isEmpty())
		{
			BackupSetActions.setBackupSets(this.backupSets);
		}
	}
	
	public final void onRefresh()
	{
		
	}
	// -------------------------------------------------- 	
	
	// --------------------------------------------------
	//  navigation requested by the review panel
	// -------------------------------------------------- 	
	public final void gotoDestination()
	{
		this.step = 2;
		this.onPrevious();
	}
	
	public final void gotoPassword()
	{
		this.step = 3;
		this.onPrevious();
	}
	
	public final void onReviewBack()
	{
		this.onPrevious();
	}
	
	/**
	 * Resets the run: review-only mode off, names cleared, backup sets reloaded and a new FILE
	 * backup set created. That set must have FileSettings, or a RuntimeException stops the wizard
	 * here. Default sources are then preselected for the platform, the profile is copied, and step
	 * 1 is shown with init true before the parent close.
	 */
	public final void close()
	{
		this.setReviewOnly(false);
		this.selectedSourceNames.clear();
		
		// initialize local settings.
		ArrayList<BackupSet> list = BackupSetActions.getBackupSets();
		// Additions made by the wizard go to this new list, not to the list returned by
		// BackupSetActions, until saveBackupSets passes it back.
		this.backupSets = list != null ? new ArrayList<BackupSet>(list) : new ArrayList<BackupSet>();
		
		this.selectedBackupSet = BackupSetActions.createUiBackupSet("FILE", null, backupSets);
        
	    AbstractApplicationSettings applicationSettings = selectedBackupSet != null ? selectedBackupSet.getApplicationSettings() : null;
	    if (!(applicationSettings instanceof FileSettings))
	    {
	    	throw new RuntimeException("[JQuickStartWizard.addRecommendedBackupSources] File settings is invalid.");
	    }
		
		FileSettings settings = (FileSettings)applicationSettings;
        if(Environment.isWindows)
        {
        	if (JBSetSourceListItem.createDesktopItem().isEnabled())
    		{
        		settings.setWindowsDesktop(true);
    		}

    		if (JBSetSourceListItem.createMyDocumentsItem().isEnabled())
    		{
    			settings.setWindowsMyDocuments(true);
    		}

    		if (JBSetSourceListItem.createFavoritesItem().isEnabled())
    		{
    			settings.setWindowsFavourites(true);
    		}
    		
    		if(JBSetSourceListItem.createOutlookItem().isEnabled())
    		{
    			settings.setWindowsOutlook(true);
    		}

    		// For mail, group one enables the Outlook Express flag; otherwise group two enables
    		// the Windows Mail flag. When neither group is enabled, no mail flag is set.
    		if(JBSetSourceListItem.createMailItem().isEnabled())
    		{
    			if(RegistryFolders.isGroupOneEnabled())
    			{
    				settings.setWindowsOutlookExpress(true);
    			}
    			else if (RegistryFolders.isGroupTwoEnabled())
    			{
    				settings.setWindowsMail(true);
    			}
    		}

    		if(JBSetSourceListItem.createWindowsLiveMailItem().isEnabled())
    		{
    			if(RegistryFolders.isGroupThreeEnabled())
    			{
    				settings.setWindowsLiveMail(true);
    			}
    		}
        }
        else if(Environment.isMac)
        {
        	// The six Mac default locations are selected and their paths recorded for the review.
        	selectItemSources(this.selectedBackupSet, JBSetSource4StatesListItem.createDesktopSourceItem());

    		selectItemSources(this.selectedBackupSet, JBSetSource4StatesListItem.createHomeSourceItem());
    		selectItemSources(this.selectedBackupSet, JBSetSource4StatesListItem.createDocumentsSourceItem());
    		selectItemSources(this.selectedBackupSet, JBSetSource4StatesListItem.createMoviesSourceItem());
    		selectItemSources(this.selectedBackupSet, JBSetSource4StatesListItem.createMusicSourceItem());
    		selectItemSources(this.selectedBackupSet, JBSetSource4StatesListItem.createPicturesSourceItem());
        }
        else
        {
        	selectItemSources(this.selectedBackupSet, JBSetSource4StatesListItem.createLinuxHomeSourceItem());
        }
		
		UserProfile userProfile = ProjectHolder.getProjectInfo().getProfile();
		// Stays null when there is no project profile; the password step then saves nothing and
		// saveProfile copies nothing.
		this.profile = userProfile != null ? userProfile.copy2() : null;
		
		// Controls stay disabled while step 1's panel is built and are enabled again afterwards.
		this.setControlsEnabled(false);
		this.step = 1;
		this.showStep(this.step, true);
		this.setControlsEnabled(true);
		
		updateButtons(step);
		
		super.close();
	}

	private void setReviewOnly(boolean flag)
	{
		reviewOnly = flag;
	}
}
