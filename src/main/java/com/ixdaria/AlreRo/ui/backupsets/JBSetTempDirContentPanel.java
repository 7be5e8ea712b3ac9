/*
 * Builds the temporary-directory form of a backup set: a path picker with a free-space line below
 * it and a checkbox for removing temporary files after backup. Choosing a path in the picker calls
 * updateFreeSpace. On Windows that method cuts the path to its drive or share, then asks DiskUtil
 * for free and total space and shows both through formatSize, or hides the line on any failure.
 * The constructor that takes a frame replaces the built-in English placeholders with localized
 * messages; the no-argument one keeps them.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.JFilePathItem;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaTextLabel;
import com.ixdaria.afc.util.DiskUtil;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.PlatformFlags;

import java.awt.BorderLayout;
import java.awt.Component;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class JBSetTempDirContentPanel  extends JPanel implements UIConstants
{

	private JPanel jAlignTopContentPanel;
	private JIxdariaTextLabel freeSpaceLabel;
	private JIxdariaCheckBox removeTempCheckBox;
	private JIxdariaTextLabel tempDirLabel;
	private JFilePathItem tempDirPathItem;
	private JPanel jTempDirPathPanel;

	public JBSetTempDirContentPanel()
	{
		initComponents();
	}
    
	public JBSetTempDirContentPanel(ComponentController parentFrame)
	{
		try
		{
			initComponents();

			// Runs after initComponents, which creates these components. A failure is only
			// printed, and the placeholder texts remain.
			tempDirLabel.setText(UIResources.resources.getMessage("TEMP_DIR_FOR_STORING_BACKUP_FILES"));
			removeTempCheckBox.setText(UIResources.resources.getMessage("REMOVE_TEMPORARY_FILES_AFTER_BACKUP"));
			tempDirPathItem.setTitle(UIResources.resources.getMessage("FILE_CHOOSER_TITLE", UIResources.resources.getMessage("TEMPORARY_DIRECTORY")));
			tempDirPathItem.setBrowseText(UIResources.resources.getMessage("CHANGE"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void updateFreeSpace()
	{
		String tempDirPath = null;
		// A null or empty path hides the label instead of querying the disk.
		if ((tempDirPath = tempDirPathItem.getPath()) == null || "".equals(tempDirPath))
		{
			freeSpaceLabel.setVisible(false);
			return;
		}

		try
		{
			if (PlatformFlags.IS_WINDOWS)
			{
				String targetPath = tempDirPath;
				if (FileUtil.isNetworkPath(targetPath))
				{
					// UNC paths that begin with two backslashes are cut to server and share, so
					// \\srv\share\dir becomes \\srv\share. Paths with the \\?\ prefix and other
					// network paths become an empty string.
					targetPath = PlatformFlags.IS_WINDOWS && targetPath.startsWith("\\\\") && !targetPath.startsWith("\\\\?\\") ? getUncDir(targetPath) : "";
				}
				else
				{
					// A local path must have a drive letter followed by a colon and a backslash.
					// D:\temp is cut to D:, while a relative path throws and ends in the catch
					// that hides the label.
					if (targetPath.indexOf(":\\") != 1)
					{
						throw new Exception("Invalid path");
					}
					targetPath = targetPath.substring(0, 2);
				}				
				tempDirPath = targetPath;
			}

			long freeSpace = DiskUtil.getFreeSpace(tempDirPath);
			long totalSpace = DiskUtil.getTotalSpace(tempDirPath);
			// A result of -1 for either value hides the label rather than showing partial figures.
			if (freeSpace == -1 || totalSpace == -1)
			{
				freeSpaceLabel.setVisible(false);
				return;
			}
			
			String sFreeSpace = formatSize(freeSpace);
			String sTotalSpace = formatSize(totalSpace);

			// The message gets the formatted free space, the formatted total space and the reduced
			// path, for example the drive D: rather than the full directory.
			freeSpaceLabel.setText(UIResources.resources.getMessage("FREE_SPACE_INFO_MSG", sFreeSpace, sTotalSpace, tempDirPath));
			freeSpaceLabel.setVisible(true);
		}
		catch (Exception e)
		{
			freeSpaceLabel.setVisible(false);
		}
	}

	// Returns the "\\server\share" part of a UNC path, or the path itself when it has no share part
	private static String getUncDir(String uncPath)
	{
		// The two leading backslashes and any trailing one are stripped before the search, and the
		// +2 in the final substring restores that offset. For \\srv\share\dir the share ends at
		// index 9 of the trimmed text, so characters 0 to 10 of the original, \\srv\share, are
		// returned.
		String trimmedPath = StringUtil.trimTrailing(StringUtil.trimLeading(uncPath, "\\\\"), "\\");
		int serverEnd = trimmedPath.indexOf("\\");
		if (serverEnd == -1)
		{
			return uncPath;
		}
		int shareEnd = trimmedPath.indexOf("\\", serverEnd + 1);
		if (shareEnd == -1)
		{
			return uncPath;
		}
		return uncPath.substring(0, shareEnd + 2);
	}
	
	private static String formatSize(long size)
	{
		// Negative sizes are shown as 0B.
		if (size < 0)
		{
			return "0B";
		}
		
        // Each level k means a power of 1024 bytes
        double s = size;
        long l = size;
        long k = size;
        int i = 0;
        
        // Each pass divides by 1024 and keeps in s the value one level down, so s/1024 keeps the
        // fraction. 3145728 passes twice, leaving s at 3072 and i at 2, which prints 3MB. 1536
        // passes once, leaving s at 1536 and i at 1, which prints 1.5KB.
        while ((l = k / 1024) > 0)
        {
        	s = k;
        	k = l;
        	i ++;
        }
        
        // The #.## pattern keeps at most two decimals and drops trailing zeros.
        DecimalFormat df = new DecimalFormat("#.##");
        String value = df.format((double) s / 1024); 
        String newValue = Double.toString((double) s / 1024);
                
        switch (i)
        {
        case 0:
        	return new StringBuffer().append(value).append("B").toString();
        case 1:
        	return new StringBuffer().append(value).append("KB").toString();
        case 2:
        	return new StringBuffer().append(value).append("MB").toString();
        case 3:
        	return new StringBuffer().append(value).append("GB").toString();
        case 4:
        	return new StringBuffer().append(value).append("TB").toString();
        case 5:
        	return new StringBuffer().append(value).append("PB").toString();
        case 6:
        	return new StringBuffer().append(value).append("EB").toString();
        case 7:
        	return new StringBuffer().append(value).append("ZB").toString();
        case 8:
        	return new StringBuffer().append(value).append("YB").toString();
        default:
        	return new StringBuffer().append(Long.toString(size)).append("B").toString();
        }
    }

	public final String getTempDirPath()
	{
		return tempDirPathItem.getPath();
	}

	public final boolean isRemoveTempFiles()
	{
		return removeTempCheckBox.isSelected();
	}

	public final void setTempDirPath(String tempDirPath)
	{
		tempDirPathItem.setPath(tempDirPath);
	}

	public final void setRemoveTempFiles(boolean isRemoveTempFiles)
	{
		removeTempCheckBox.setSelected(isRemoveTempFiles);
	}

	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		// The path picker and the checkbox are enabled or disabled explicitly, because a Swing
		// container's setEnabled does not reach its children.
		tempDirPathItem.setEnabled(enabled);
		removeTempCheckBox.setEnabled(enabled);
	}

	/** This method is called from within the constructor to
	* initialize the form.
	*/
	@SuppressWarnings("serial")
	private void initComponents()
	{
		jAlignTopContentPanel = new JPanel();
		jTempDirPathPanel = new JPanel();
		tempDirLabel = new JIxdariaTextLabel();
		freeSpaceLabel = new JIxdariaTextLabel();
		tempDirPathItem = new JFilePathItem()
		{
			// Every path chosen in the picker refreshes the free-space line after the picker's own
			// handling runs.
			@Override
			protected final void onPathSelected(Component parent, String selected, String currentPath, int optionType)
			{
				super.onPathSelected(parent, selected, currentPath, optionType);
				updateFreeSpace();
			};
		};
        removeTempCheckBox = new JIxdariaCheckBox();

		setOpaque(false);
		setLayout(new BorderLayout());

		jAlignTopContentPanel.setOpaque(false);
		jAlignTopContentPanel.setLayout(new BorderLayout());

		jTempDirPathPanel.setOpaque(false);
		jTempDirPathPanel.setLayout(new BorderLayout());

		tempDirLabel.setText("Temporary directory for storing backup files");
		jTempDirPathPanel.add(tempDirLabel, BorderLayout.PAGE_START);

		freeSpaceLabel.setBorder(BorderFactory.createEmptyBorder(1, 0, 0, 0));
		// Placeholder text, shown until updateFreeSpace replaces or hides it.
		freeSpaceLabel.setText("160GB free out of total 200GB space in C:");
		freeSpaceLabel.setForegroundColor(mainVersionBgColor);
		jTempDirPathPanel.add(freeSpaceLabel, BorderLayout.PAGE_END);

		tempDirPathItem.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		jTempDirPathPanel.add(tempDirPathItem, BorderLayout.CENTER);

		jAlignTopContentPanel.add(jTempDirPathPanel, BorderLayout.CENTER);

		removeTempCheckBox.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		// Removing temporary files is selected by default.
		removeTempCheckBox.setSelected(true);
		removeTempCheckBox.setText("Remove temporary files after backup");
		jAlignTopContentPanel.add(removeTempCheckBox, BorderLayout.SOUTH);

		add(jAlignTopContentPanel, BorderLayout.PAGE_START);
	}
                  
}
