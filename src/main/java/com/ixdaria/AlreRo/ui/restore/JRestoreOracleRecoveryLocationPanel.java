/*
 * Builds the scrolling Oracle restore panel with one flash recovery area path field and a variable
 * list of archive log destination path fields. The constructor accepts only an Oracle restore
 * type, then lays out the components and applies localized texts. loadLocations rebuilds the
 * fields only when the alternate connection's name or path differs from the cached pair. It fills
 * the flash field from the secondary target and adds one row per non-null archive destination from
 * the restore config. validateFields reports the first blank path through the owner, and
 * saveLocations writes the flash path and each shown row's trimmed path back into the restore
 * option, so archive rows are written only after a load has built them.
 */
package com.ixdaria.AlreRo.ui.restore;

import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.ErrorReporter;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.AlreRo.uicomponent.JFixedWidthPanel;
import com.ixdaria.AlreRo.uicomponent.JSectionTitleLabel;
import com.ixdaria.AlreRo.uicomponent.JSubTitleLabel;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.JIxdariaScrollablePanel;
import com.ixdaria.afc.uicomponent.JIxdariaTextParagraph;
import com.ixdaria.obc.core.rset.file.OracleDbRestoreOption;
import com.alrero.backup.OracleCloneConfig;
import com.alrero.backup.PathMapping;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

/**
 * Panel for viewing/editing Oracle Recovery Locations.
 */
public class JRestoreOracleRecoveryLocationPanel extends JPanel implements UIConstants
{
	/**
	 * Receives validateFields' error message, always with code 0.
	 */
	private ErrorReporter ownerWindow;
	private RestoreOption restoreContext;
	/**
	 * Destinations from the last load, index-aligned with archiveLogPaths and archiveLogPathItems;
	 * a null entry here leaves the same slot null in both arrays.
	 */
	private ArrayList<PathMapping> archiveLogDestinations;
	/**
	 * Per-index value of each destination, recorded by loadLocations as rows are built.
	 */
	private String[] archiveLogPaths; 
	private JFilePathItem[] archiveLogPathItems;
	
	/**
	 * Name and path of the alternate connection at the last rebuild; both start empty, so a first
	 * call whose name and path are also empty rebuilds nothing.
	 */
	private String cachedRecoveryKey = "";
	private String cachedRecoveryValue = "";

	public JRestoreOracleRecoveryLocationPanel(ErrorReporter owner, RestoreOption restoreContext)
	{
		this.ownerWindow = owner;
		// loadLocations and saveLocations cast the restore type without checking, so any other
		// type is rejected here.
		if (!(restoreContext.getRestoreType() instanceof OracleDbRestoreOption))
		{
			throw new RuntimeException("[JRestoreOracleRecoveryLocationPanel] RestoreLocation.Oracle is required for Oracle.");
		}		
		this.restoreContext = restoreContext;

		// Build errors are printed and swallowed, so the constructor can return a partly built
		// panel.
		try
		{
			addComponents();

			setComponentProperties();
			
			// Runs last so the localized strings replace the literal texts set in addComponents.
			setUITexts();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private JSectionTitleLabel sectionTitleLabel;

	private JIxdariaScrollPane scrollPane;
	private JIxdariaScrollablePanel contentPanel;
	private JFixedWidthPanel fixedWidthPanel;
	private JSubTitleLabel archiveLogTitleLabel;
	private JPanel jDBArchiveLogPanel;
	private JIxdariaTextParagraph archiveLogDescription;
	private JPanel jDBArchiveLogPathPanel;
	private JPanel jDBArchiveLogTextPanel;
	private JSubTitleLabel flashRecoveryTitleLabel;
	private JPanel jFlashRecoveryAreaPanel;
	private JPanel jFlashRecoveryLocationPanel;
	private JIxdariaTextParagraph flashRecoveryDescription;
	private JFilePathItem flashRecoveryPathItem;

	/**
	 * Title goes north and the scroll pane center; the scroll pane shows contentPanel, which
	 * centres fixedWidthPanel, holding the flash section north and the archive section center. The
	 * archive path panel stays empty until loadLocations fills it.
	 */
	private void addComponents() throws Exception
	{
		sectionTitleLabel = new JSectionTitleLabel();
		scrollPane = new JIxdariaScrollPane();
		contentPanel = new JIxdariaScrollablePanel();
		fixedWidthPanel = new JFixedWidthPanel();
		jFlashRecoveryAreaPanel = new JPanel();
		flashRecoveryTitleLabel = new JSubTitleLabel();
		jFlashRecoveryLocationPanel = new JPanel();
		flashRecoveryDescription = new JIxdariaTextParagraph();
		flashRecoveryPathItem = new JFilePathItem();
		jDBArchiveLogPanel = new JPanel();
		jDBArchiveLogTextPanel = new JPanel();
		archiveLogTitleLabel = new JSubTitleLabel();
		archiveLogDescription = new JIxdariaTextParagraph();
		jDBArchiveLogPathPanel = new JPanel();

		this.setOpaque(false);
		this.setLayout(new BorderLayout());

		sectionTitleLabel.setForeground(RESTORE_SECTION_COLOR);
		sectionTitleLabel.setHorizontalAlignment(SwingConstants.CENTER);
		sectionTitleLabel.setText("Recovery Locations");
		this.add(sectionTitleLabel, BorderLayout.NORTH);

		// 49-pixel gap between the section title and the scrolled content.
		scrollPane.setBorder(BorderFactory.createEmptyBorder(49, 0, 0, 0));

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		contentPanel.setLayout(new GridBagLayout());

		fixedWidthPanel.setLayout(new BorderLayout());

		// The negative top inset pulls the flash section up by 8 pixels.
		jFlashRecoveryAreaPanel.setBorder(BorderFactory.createEmptyBorder(-8, 0, 0, 0));
		jFlashRecoveryAreaPanel.setOpaque(false);
		jFlashRecoveryAreaPanel.setLayout(new BorderLayout());

		flashRecoveryTitleLabel.setForeground(RESTORE_SECTION_COLOR);
		flashRecoveryTitleLabel.setText("Flash Recovery Area");
		jFlashRecoveryAreaPanel.add(flashRecoveryTitleLabel, BorderLayout.NORTH);

		jFlashRecoveryLocationPanel.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));
		jFlashRecoveryLocationPanel.setOpaque(false);
		jFlashRecoveryLocationPanel.setLayout(new BorderLayout());

		flashRecoveryDescription.setText(
			"This is used as the default for all disk based backup and recovery operations, and is also required for automatic disk based backup using Enterprise Manager. Oracle recommends that the database files and recovery files be located on physically different disks for data protection and performance.");
		jFlashRecoveryLocationPanel.add(flashRecoveryDescription, BorderLayout.CENTER);

		flashRecoveryPathItem.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jFlashRecoveryLocationPanel.add(flashRecoveryPathItem, BorderLayout.SOUTH);

		jFlashRecoveryAreaPanel.add(jFlashRecoveryLocationPanel, BorderLayout.CENTER);

		fixedWidthPanel.add(jFlashRecoveryAreaPanel, BorderLayout.NORTH);

		jDBArchiveLogPanel.setBorder(BorderFactory.createEmptyBorder(32, 0, 0, 0));
		jDBArchiveLogPanel.setOpaque(false);
		jDBArchiveLogPanel.setLayout(new BorderLayout());

		jDBArchiveLogTextPanel.setOpaque(false);
		jDBArchiveLogTextPanel.setLayout(new BorderLayout());

		archiveLogTitleLabel.setForeground(RESTORE_SECTION_COLOR);
		archiveLogTitleLabel.setText("Archive Log Destinations");
		jDBArchiveLogTextPanel.add(archiveLogTitleLabel, BorderLayout.NORTH);

		archiveLogDescription.setBorder(BorderFactory.createEmptyBorder(14, 0, 0, 0));

		archiveLogDescription.setText(
			"Specify the archive log destinations, they will be used instead of Flash Recovery Area for archiving of filled redo logs. It is recommended that archive log files be written to multiple locations spread across different disks.");
		jDBArchiveLogTextPanel.add(archiveLogDescription, BorderLayout.CENTER);
		jDBArchiveLogPanel.add(jDBArchiveLogTextPanel, BorderLayout.NORTH);

		jDBArchiveLogPathPanel.setOpaque(false);
		// GridBagLayout lets loadLocations stack path rows by gridy.
		jDBArchiveLogPathPanel.setLayout(new GridBagLayout());
		jDBArchiveLogPanel.add(jDBArchiveLogPathPanel, BorderLayout.CENTER);

		fixedWidthPanel.add(jDBArchiveLogPanel, BorderLayout.CENTER);

		// Vertical fill with both weights at 1.0 keeps fixedWidthPanel centred horizontally at its
		// own width while it stretches vertically.
		GridBagConstraints constraint = new GridBagConstraints();
		constraint.fill = GridBagConstraints.VERTICAL;
		constraint.weightx = 1.0;
		constraint.weighty = 1.0;
		contentPanel.add(fixedWidthPanel, constraint);

		scrollPane.setViewportView(contentPanel);
		this.add(scrollPane, BorderLayout.CENTER);

	}

	private void setComponentProperties()
	{
		scrollPane.getViewport().setBackground(Color.WHITE);
	}

	private void setUITexts()
	{
		sectionTitleLabel.setText(UIResources.resources.getMessage("RECOVERY_LOCATIONS"));
		
		flashRecoveryTitleLabel.setText(UIResources.resources.getMessage("FLASH_RECOVERY_AREA"));
		flashRecoveryDescription.setText(UIResources.resources.getMessage("FLASH_RECOVERY_AREA_MSG"));
		
		archiveLogTitleLabel.setText(UIResources.resources.getMessage("ARCHIVE_LOG_DESTINATIONS"));
		archiveLogDescription.setText(UIResources.resources.getMessage("SPECIFY_ARCHIVE_LOG_DESTINATIONS_MSG"));
		
		flashRecoveryPathItem.resetTitle();
		
		
	}	
	/**
	 * Rebuilds the fields from the Oracle restore option; any failure is printed and rethrown.
	 */
	protected final void loadLocations() throws Exception
	{
		OracleDbRestoreOption oracleRestoreOption = (OracleDbRestoreOption) restoreContext.getRestoreType();
		String recoveryKey = null;
		String recoveryValue = null;
		OracleCloneConfig oci = null;
		boolean isChanged = false;
		JFilePathItem currPathItem = null;
		try
		{
			// Name and path together form the cache key that decides whether a rebuild is needed.
			recoveryKey = oracleRestoreOption.getAlternateConnection().getName();
			recoveryValue = oracleRestoreOption.getAlternateConnection().getPath();
			
			if (!cachedRecoveryKey.equals(recoveryKey) || !cachedRecoveryValue.equals(recoveryValue))
			{
				String flashRecoveryArea = oracleRestoreOption.getSecondaryTarget().getTarget();
				
				// A null or empty secondary target leaves whatever the flash field already shows.
				if (flashRecoveryArea != null && !"".equals(flashRecoveryArea))
				{
					flashRecoveryPathItem.setPath(flashRecoveryArea);
				}
				// number of archive log destinations shown
				int count = 0;
				isChanged = true;
				
				// show the archive log destinations
				if ((oci = oracleRestoreOption.getRestoreConfig()) != null)
				{
					oci.applyRecoveryDestinations();
					archiveLogDestinations = oci.getArchiveDests();
				}
				else
				{
					archiveLogDestinations = null;
				}
				// Rows from an earlier load are removed before the new ones are added.
				jDBArchiveLogPathPanel.removeAll();
				if (archiveLogDestinations != null && !archiveLogDestinations.isEmpty())
				{
					archiveLogPaths = new String[archiveLogDestinations.size()];
					archiveLogPathItems = new JFilePathItem[archiveLogDestinations.size()];
					GridBagConstraints INCLINED_PATH_ITEM_CONSTRAINTS;
					// Example: destinations [A, null, B] give count 2, rows at gridy 0 and 2, and
					// null slot 1 in both arrays; GridBagLayout collapses the empty row, so the
					// two rows sit together.
					for (int path = 0, len = archiveLogDestinations.size(); path < len; path++)
					{

						if (archiveLogDestinations.get(path) != null)
						{
							count++;
							archiveLogPaths[path] = archiveLogDestinations.get(path).getValue();
							archiveLogPathItems[path] = new JFilePathItem();
							currPathItem = archiveLogPathItems[path];
							currPathItem.resetTitle();

							currPathItem.setPath(archiveLogDestinations.get(path).getTarget());
							currPathItem.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

							INCLINED_PATH_ITEM_CONSTRAINTS = new GridBagConstraints();
							INCLINED_PATH_ITEM_CONSTRAINTS.gridx = 0;
							INCLINED_PATH_ITEM_CONSTRAINTS.gridy = path;
							INCLINED_PATH_ITEM_CONSTRAINTS.weightx = 1.0;
							INCLINED_PATH_ITEM_CONSTRAINTS.fill = GridBagConstraints.HORIZONTAL;
							jDBArchiveLogPathPanel.add(archiveLogPathItems[path], INCLINED_PATH_ITEM_CONSTRAINTS);
						}
					}
					
				}		
				// When there are no non-null destinations, the whole archive section is hidden.
				// A later reload that finds destinations shows it again.
				jDBArchiveLogPanel.setVisible(count != 0);
				// The cache is updated only after a full rebuild, so a call that throws leaves the
				// old key and the next call tries again.
				cachedRecoveryKey = recoveryKey;
				cachedRecoveryValue = recoveryValue;
			}
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			// Only the message is carried on; the original type and stack appear only in the
			// printout above.
			throw new Exception(e.getMessage());
		}
	}

	/**
	 * Returns false after reporting the first blank path, checking the flash field before the
	 * archive rows; null archive slots are skipped, and true means every checked path had text.
	 */
	public final boolean validateFields()
	{
		JFilePathItem currPathItem = null;
		boolean rtv = true;
		try
		{
			if ("".equals(flashRecoveryPathItem.getPath().trim()))
			{
				throw new Exception(UIResources.resources.getMessage("ALL_FIELDS_ARE_REQUIRED"));		
			}
			if (archiveLogPathItems != null) {
				for (int inputUri = 0; inputUri < archiveLogPathItems.length; inputUri++)
				{
					currPathItem = archiveLogPathItems[inputUri];
					if (currPathItem != null)
					{
						if (currPathItem instanceof JFilePathItem)
						{
							String path = ((JFilePathItem) currPathItem).getPath().trim();
							if ("".equals(path) || path == null)
							{//path not specified
								throw new Exception(UIResources.resources.getMessage("ALL_FIELDS_ARE_REQUIRED"));						
							}				
						}
						else
						{
							throw new Exception("Unknown Obj error: " + currPathItem.getClass());
						}
					}
				}				
			} 
		} 
		catch (Exception e)
		{
			ownerWindow.reportError(0, e.getMessage());
			e.printStackTrace();
			rtv = false;
		}
		return rtv;
	}

	/**
	 * The flash path is stored as typed, while archive paths are trimmed.
	 */
	public final void saveLocations()
	{
		OracleDbRestoreOption oracleRestoreOption = (OracleDbRestoreOption) restoreContext.getRestoreType();
		oracleRestoreOption.getSecondaryTarget().setTarget(flashRecoveryPathItem.getPath());
		// Archive targets are written only while the archive section is visible and a load has
		// supplied destinations; index k matches list and item arrays because both came from the
		// same load.
		if (this.jDBArchiveLogPanel.isVisible() && this.archiveLogDestinations != null ) {
			PathMapping archivePathMapping;
			for (int k = 0; k < this.archiveLogDestinations.size(); k++)
			{
				// Null slots from null destinations and hidden rows keep their existing targets.
				if (this.archiveLogPathItems[k] != null && this.archiveLogPathItems[k].isVisible())
				{
					archivePathMapping = this.archiveLogDestinations.get(k);
					archivePathMapping.setTarget(this.archiveLogPathItems[k].getPath().trim());
				}
			}
		}	
	}
}
