/*
 * Builds the restore step where the user picks what to restore from the chosen backup set and
 * destination. The constructor checks the restore option and builds a JFileRestorerMainPanel from
 * the controller, the option and the mail manager. It then places that panel in a scrollable,
 * fixed-width area under a title. The title names the kind of content, chosen by getSourceTitle
 * from the backup set's type. getFileRestorer exposes the restorer held by the inner panel.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileRestorer;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileRestorerMainPanel;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.obc.core.profile.BackupSet;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class JRestoreSelectSourcePanel extends JPanel implements UIConstants  {
	/**
	 * Never null once the constructor has finished.
	 */
	private RestoreOption restoreOption;

	private JFileRestorerMainPanel fileRestorerPanel;

	private JIxdariaScrollablePanel scrollablePanel;
	private JFixedWidthPanel contentPanel;

	private JSectionTitleLabel titleLabel;   
		
	public JRestoreSelectSourcePanel(ComponentController componentController, RestoreOption restoreOption, MAPIExMessageBackupManager manager) {
		if(restoreOption == null) {
			throw new RuntimeException("[JRestoreSelectSourcePanel] RestoreOption cannot be null.");
		}

		String destName = restoreOption.getDestinationName();
		// A null destination name stops construction with a RuntimeException.
		if(destName == null) {
			throw new RuntimeException("[JRestoreSelectSourcePanel] Destination ID cannot be null.");
		}

		this.restoreOption = restoreOption;
					
		// file restorer
		fileRestorerPanel = new JFileRestorerMainPanel(componentController, restoreOption, manager);
				
		try { 
			titleLabel = new JSectionTitleLabel();

			scrollablePanel = new JIxdariaScrollablePanel();
			contentPanel = new JFixedWidthPanel();
		
			this.setOpaque(false);
			this.setLayout(new BorderLayout());		
						
			titleLabel.setForeground(RESTORE_SECTION_COLOR);
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);    	
			// This literal text is replaced by the localized title built from the backup set type
			// further down.
			titleLabel.setText("Select Your Files To Be Restored");
			this.add(titleLabel, BorderLayout.NORTH);
				
			// The scrollable area has a 49 pixel top gap and a 15 pixel bottom gap.
			scrollablePanel.setBorder(BorderFactory.createEmptyBorder(49, 0, 15, 0));
			scrollablePanel.setLayout(new GridBagLayout());
		
			// set layout	
			contentPanel.setLayout(new BorderLayout());
			
			// Vertical fill with both weights at 1 stretches the content panel to full height and
			// centres it horizontally.
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.weighty = 1.0;
			scrollablePanel.add(contentPanel, gridBagConstraints2);
			
			this.add(scrollablePanel, BorderLayout.CENTER);
	
			// set file restorer
			fileRestorerPanel.setSectionColor(RESTORE_SECTION_COLOR);
			contentPanel.add(fileRestorerPanel, BorderLayout.CENTER);
			fileRestorerPanel.setTitle(UIResources.resources.getMessage("SELECT_WHAT_TO_RESTORE"));
			// If the option has no backup set, getType throws, the catch prints the exception and
			// the literal title stays.
			BackupSet backupSet = this.restoreOption.getBackupSet();
			String sourceType = backupSet.getType();
			// For example, a "MySQL" set makes getSourceTitle return the TITLE_DATABASES message,
			// which fills the title template.
			String aTitle = UIResources.resources.getMessage("SELECT_WHAT_TO_BE_RESTORED_TITLE", getSourceTitle(sourceType, true));
			titleLabel.setText(aTitle);
		} catch(Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * This overload uses the plain, non-title wording.
	 */
	protected static String getSourceTitle(String sourceType){
		return getSourceTitle(sourceType, false);
	}
	
	/**
	 * Maps a source type string to one of four message groups, with the TITLE_ key used when
	 * isForTitle is true. For example, "VMware Virtualization" with false gives the
	 * VIRTUAL_MACHINES message.
	 */
	protected static String getSourceTitle(String sourceType, boolean isForTitle){
		String title = null;

		// Matches are exact string comparisons, so differences in case or spelling fall through to
		// the files group.
		if("Lotus Domino".equals(sourceType) || "Lotus Notes".equals(sourceType) || "Microsoft SQL Server".equals(sourceType) ||
			"Microsoft Exchange Server".equals(sourceType) || "MySQL".equals(sourceType) || "Oracle Database Server".equals(sourceType)){				
				if(isForTitle){
					title = UIResources.resources.getMessage("TITLE_DATABASES");
				}else{
					title = UIResources.resources.getMessage("DATABASES");
				}				
				
		}else if("Microsoft Windows Virtualization".equals(sourceType) || "VMware Virtualization".equals(sourceType)) {
			if(isForTitle){
				title = UIResources.resources.getMessage("TITLE_VIRTUAL_MACHINES");
			}else{
				title = UIResources.resources.getMessage("VIRTUAL_MACHINES");
			}						
		}else if ("Microsoft Exchange Mail".equals(sourceType) || "Microsoft Exchange Mail (MAPI)".equals(sourceType)){
			if(isForTitle){
				title = UIResources.resources.getMessage("TITLE_MAIL_OBJECTS");
			}else{
				title = UIResources.resources.getMessage("MAIL_OBJECTS");
			}			
		}else{			
			if (isForTitle){
				title = UIResources.resources.getMessage("TITLE_FILES");
			}else{
				title = UIResources.resources.getMessage("FILES");
			}			
		}
		return title;
	}

	/**
	 * Returns the file restorer for this object.
	 * 
	 * @return the file restorer for this object.  
	 * @see JFileRestorer
	 */
	public final JFileRestorer getFileRestorer() {
		// Delegates to the main panel built in the constructor.
		return fileRestorerPanel.getFileRestorer();
	}
}
