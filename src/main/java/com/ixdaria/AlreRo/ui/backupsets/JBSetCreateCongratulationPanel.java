/*
 * Shows a read-only confirmation for a newly created backup set: a centered title sits above a
 * scroll pane, and the message inside it is filled from the backup set name each time settings are
 * reloaded.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;

/**
 * This class instantiates a JBSetCreateCongratulationPanel object,
 * which prompts the user congratulations when a backup set is 
 * successfully created. 
 */
public class JBSetCreateCongratulationPanel extends JBSetBasicPanel implements UIConstants
{
	/**
	 * Holds the title at the top and the scroll pane in the center, which takes the remaining
	 * space.
	 */
	private JPanel jCongratulationPanel;
	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel scrollablePanel;
	private JSectionTitleLabel titleLabel;
	private JFixedWidthPanel messagePanel;
	private JSubTitleLabel messageLabel;
	
	/**
	 * Instantiates a backup set creation prompt for congratulation upon a successful event.
	 */
	public JBSetCreateCongratulationPanel()
	{
		// Any exception during construction is printed and swallowed, so the panel may be left
		// only partly assembled.
		try
		{
			jCongratulationPanel = new JPanel();
			titleLabel = new JSectionTitleLabel();
			scrollPane = new JIxdariaScrollPane();
			scrollablePanel = new JIxdariaScrollablePanel();
			messagePanel = new JFixedWidthPanel();
			messageLabel = new JSubTitleLabel();
			
			setOpaque(false);
			setLayout(new BorderLayout());
			
			jCongratulationPanel.setOpaque(false);
			jCongratulationPanel.setLayout(new BorderLayout());
			
			// The 41-pixel bottom gap separates the title from the message area.
			titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 41, 0));
			titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
			titleLabel.setText("Congratulations!");
			
			titleLabel.setForegroundColor(BACKUP_SETS_SECTION_COLOR);
			
			jCongratulationPanel.add(titleLabel, BorderLayout.NORTH);
			
			// Horizontal scrolling is turned off, so only vertical scrolling can bring hidden
			// content into view.
			scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			
			scrollablePanel.setLayout(new GridBagLayout());
			
			messagePanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 50, 0));
			messagePanel.setLayout(new BorderLayout());
			
			messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
			// reloadSettings replaces this text with a message built from the actual set name.
			messageLabel.setText("\"myFileBackupSet-1\" is successfully created.");
			
			messagePanel.add(messageLabel, BorderLayout.PAGE_END);
			
			GridBagConstraints gridBagConstraints;
			gridBagConstraints = new GridBagConstraints();
			// The single GridBag cell is weighted 1.0 on both axes and filled vertically, so the
			// message panel is centered horizontally and stretched to full height; with the label
			// at PAGE_END and a 50-pixel bottom border, the text sits 50 pixels above the bottom.
			gridBagConstraints.fill = GridBagConstraints.VERTICAL;
			gridBagConstraints.weightx = 1.0d;
			gridBagConstraints.weighty = 1.0d;
			
			scrollablePanel.add(messagePanel, gridBagConstraints);
			
			scrollPane.setViewportView(scrollablePanel);
			
			jCongratulationPanel.add(scrollPane, BorderLayout.CENTER);
			
			add(jCongratulationPanel, BorderLayout.CENTER);
			
			// The localized title with an appended exclamation mark overwrites the literal text
			// set earlier.
			titleLabel.setText(new StringBuffer().append(UIResources.resources.getMessage("CONGRATULATIONS")).append("!").toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Empty because this panel has no input controls to enable or disable.
	 */
	protected final void setControlsEnabled(boolean enabled)
	{
	}

	protected final void reloadSettings()
	{
		String name = backupSet.getName();
		// The set name is passed as the argument of the localized message.
		String message = UIResources.resources.getMessage("IS_SUCCESSFULLY_CREATED", name);
		
		messageLabel.setText(message);
	}
}
