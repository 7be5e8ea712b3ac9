/*
 * Item panel for a storage destination that belongs to a pool. Both constructors defer to the
 * parent and then replace its popup with the pool variant. They also hide the type panel and the
 * convert-to-pool button. The title label then states whether the destination is new or already in
 * the pool.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.EventMulticaster;

import java.awt.Color;

public class JBSetDestinationGroupItemPanel extends JBSetDestinationItemPanel {

	public JBSetDestinationGroupItemPanel(ComponentController componentController, Color sectionColor, 
			EventMulticaster eventMulticaster, BackupSet backupSet, QuickStartCallback quickStartCallback )
	{
		super( componentController, sectionColor, eventMulticaster, backupSet, quickStartCallback );
        getAmazonS3LocationItems();		
	}

	public JBSetDestinationGroupItemPanel(ComponentController componentController, Color sectionColor, 
			EventMulticaster eventMulticaster, BackupSet backupSet, QuickStartCallback quickStartCallback, String groupId )
	{
		super( componentController, sectionColor, eventMulticaster, backupSet, quickStartCallback, groupId);
        getAmazonS3LocationItems();		
	}
	
	
	private void getAmazonS3LocationItems() {
		try {
			// The popup receives this panel both as its parent and as its next panel.
			this.popupPanel = new JBSetDestinationGroupItemPanel$JBSetDestinationGroupItemPopupPanel(this, mainController, this);
			jTypePanel.setVisible( false );			
			convertToPoolButton.setVisible(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	public final void updateLabels()
	{
		super.updateLabels();
		String key = "STORAGE_DESTINATION_IN_THE_POOL";
		// With no destination the new-destination key is used, otherwise the in-pool key; either
		// one overrides the title set by super.updateLabels.
		if (destination == null)
		{		
			key = "NEW_STORAGE_DESTINATION_FOR_THE_POOL";
		} 
			
		titleLabel.setText( UIResources.resources.getMessage( key ) );
	}
	
}
