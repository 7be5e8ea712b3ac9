/*
 * Adapts the generic file restorer to Lotus data. The constructor swaps in a Lotus tree restorer
 * and a two-column table whose second column shows database descriptions, and refreshTableModel
 * switches to the standard name, size and date layout for cloud restores. getSelectedFiles reads
 * the selection from the Lotus tree, so it relies on the constructor having installed that tree.
 * Validation runs the base checks; for non-cloud restores it then requires a selection, prepares
 * each file through the tree restorer and, for database restores, rejects two files that resolve
 * to the same path.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.JMainPanel;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.ui.restore.RestoreOptionException;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.uicomponent.table.ArrayTableModel;
import com.ixdaria.afc.util.BackupSetInfo;
import com.ixdaria.obc.core.rset.file.GenericRestoreLocation;
import com.alrero.backup.AppResources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JTable;
import javax.swing.SwingConstants;

public class JLotusRestorer extends JFileRestorer {
	/**
	 * Headers for the non-cloud layout; LotusRestorerTableCellRenderer fills the second column
	 * with a database description.
	 */
	private String[] fileColumnNames =
			{
					UIResources.resources.getMessage("FILENAME"), UIResources.resources.getMessage("TITLE")
			};

	/**
	 * Headers for the cloud layout, drawn by the plain FileRestorerTableCellRenderer.
	 */
	private String[] detailColumnNames =
			{
					UIResources.resources.getMessage("NAME"), UIResources.resources.getMessage("SIZE"),
					UIResources.resources.getMessage("DATE_MODIFIED")
			};

	public JLotusRestorer(ComponentController controller, RestoreOption restoreOption)
	{
		super(controller, restoreOption);

		// Later code casts the restore type to GenericRestoreLocation without checking, so any
		// other type is rejected here.
		if (!(restoreOption.getRestoreType() instanceof GenericRestoreLocation))
		{
			throw new RuntimeException("[JLotusRestorer] RestoreLocation.Lotus is required.");
		}

		// The base tree restorer is removed from the folder panel before the Lotus one takes its
		// place, and the listener is attached only after the replacement, to the tree actually
		// shown.
		jFolderPanel.remove(treeRestorer);
		treeRestorer = new JLotusTreeRestorer(this.componentController, this.restoreOption);
		treeRestorer.setBorder(null);

		jFolderPanel.add(treeRestorer, BorderLayout.CENTER);

		tableModel = new ArrayTableModel(fileColumnNames);
		fileTable.setModel(tableModel);
		fileTable.setCellRenderer(new LotusRestorerTableCellRenderer());

		treeRestorer.addListener(listener);
	}

	public final void refreshTableModel() throws Exception
	{
		// Each call builds a fresh model and renderer, so switching between cloud and non-cloud
		// restores never leaves the other layout's columns in place.
		if (restoreOption.isCloudType())
		{
			tableModel = new ArrayTableModel(this.detailColumnNames);
			fileTable.setModel(tableModel);
			fileTable.setCellRenderer(new FileRestorerTableCellRenderer());
		}
		else
		{
			tableModel = new ArrayTableModel(this.fileColumnNames);
			fileTable.setModel(tableModel);
			fileTable.setCellRenderer(new LotusRestorerTableCellRenderer());
		}

		treeRestorer.refresh();
		super.refreshTableModel();
	}

	@Override
	public final void reload()
	{
		// Any other state, including a null root or children not yet built, falls through to a
		// full reload.
		if (rootNode != null && ((RestoreFileNode) rootNode).childrenBuilt
				&& rootNode.getParent() == null)
		{
			// If rootNode doesn't have a parent node then it is the first node which is loaded
			// successfully.
			super.selectRow(0); // select the initial folder which is root folder
		}
		else
		{
			super.reload();
		}
	}

	public final void validateRestore(RestoreOption option) throws Exception
	{
		super.validateRestore(option);

		// Cloud restores stop after the base checks and skip the selection, preparation and
		// duplicate tests.
		if (option.isCloudType())
		{
			return;
		}

		ArrayList<RestoreFile> selected = getSelectedFiles();

		if (selected.isEmpty())
		{
			throw new RestoreOptionException(UIResources.resources.getMessage("NO_FILES_WERE_SELECTED_TO_RESTORE"));
		}

		for (RestoreFile f : selected)
		{
			// Preparation runs for every selected file, and any exception it throws ends
			// validation before the duplicate test.
			JLotusTreeRestorer.prepareRestoreFile(option, f, false);
		}

		if (option.isDbType())
		{
			String dupPath = null;

			ArrayList files = selected;
			ArrayList<String> pathnames = new ArrayList();

			for (Iterator i = files.iterator(); i.hasNext();)
			{
				RestoreFile r = (RestoreFile) i.next();
				String path = r.getCanonicalPath();

				// A non-empty target path overrides the canonical path, so files with canonical
				// paths A and B but the same target T clash, and the second file's full path is
				// reported.
				String targetPath = r.getFileSystemObjectTargetPath();
				if (targetPath != null && !"".equals(targetPath))
				{
					path = targetPath;
				}

				// Only the first duplicate is reported, and the comparison is an exact,
				// case-sensitive string match.
				if (pathnames.contains(path))
				{
					dupPath = r.getFullPath();
					break;
				}

				pathnames.add(path);
			}

			if (dupPath != null && !"".equals(dupPath))
			{
				throw new Exception(UIResources.resources.getMessage("DUPLICATED_DB_SELECTED_MSG", dupPath));
			}
		}
	}

	protected final void initView()
	{
		super.initView();

		// Throwable is caught, so even Errors from layout or table setup are shown as a colored
		// message instead of leaving initialization.
		try
		{
			initLayout();
			refreshTableModel();
		}
		catch (Throwable t)
		{
			JMainPanel.showColoredMessage(componentController, sectionColor, 0,
					t.getMessage());
		}
	}

	protected final void onLocationChanged(String activeDestination)
	{
		super.onLocationChanged(activeDestination);

		GenericRestoreLocation location = (GenericRestoreLocation) restoreOption.getRestoreType();

		// For original or alternate locations whose restore type reports no backed-up instance,
		// the check box is ticked.
		if (location.isOriginal() || location.isAlternate())
		{
			if (!hasEnoughBackedUpFiles())
			{
				checkBox.setSelected(true);
			}
		}
	}

	/**
	 * Returning false turns off the base class's own row selection; files to restore come from the
	 * Lotus tree.
	 */
	protected final boolean isSelectionAllowed()
	{
		return false;
	}

	protected final void verifyRestoreFiles() throws Exception
	{
		if (!hasEnoughBackedUpFiles())
		{
			throw new Exception(
					UIResources.resources.getMessage("BACKED_UP_FILES_NOT_ENOUGH_FOR_ORIGINAL_AND_ALTERNATE_RESTORATION_MSG"));
		}
	}

	/**
	 * Gets the selected file objects.
	 * 
	 * @return List of the selected restore files.
	 */
	public final ArrayList<RestoreFile> getSelectedFiles()
	{
		// The constructor installs a JLotusTreeRestorer, which this cast depends on.
		return ((JLotusTreeRestorer) treeRestorer).getSelectedFiles();
	}

	private boolean hasEnoughBackedUpFiles()
	{
		return ((GenericRestoreLocation) restoreOption.getRestoreType()).hasInstance();
	}

	/**
	 * Column 0 is drawn by the base configure routine, and column 1 shows the database description
	 * for database entries. Any other value or column gets the shared label blanked, because one
	 * label instance is reused across cells.
	 */
	protected class LotusRestorerTableCellRenderer extends FileRestorerTableCellRenderer
	{
		protected LotusRestorerTableCellRenderer()
		{
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
				boolean hasFocus, int row, int column)
		{
			Component c = null;

			if (value instanceof RestoreDisplayFileNode)
			{
				RestoreDisplayFileNode restoreNode = (RestoreDisplayFileNode) value;

				// With no table the default font is used; a table whose font is null gets the
				// default only in column 1.
				Font f = table == null ? AppResources.defaultFont : table.getFont();
				if (column == 0)
				{
					c = super.configure(restoreNode, f, false, hasFocus);
				}
				else if (column == 1)
				{
					f = f == null ? AppResources.defaultFont : f;

					String text = "";
					Object userObject = null;
					if (restoreNode != null && (userObject = restoreNode.getUserObject()) instanceof RestoreFile)
					{
						RestoreFile restoreFile = (RestoreFile) userObject;
						// The description is looked up only when the file permission marks the
						// entry as a database; otherwise the cell stays empty and has no tooltip.
						String desc =
								BackupSetInfo.isDb(restoreFile.getFilePermission())
										? BackupSetInfo.getDbDesc(restoreFile.getFilePermission()) : null;

						if (desc != null)
						{
							text = desc;
						}
					}

					label.setFont(f);
					label.setHorizontalAlignment(SwingConstants.LEFT);
					label.setText(text);
					label.setToolTipText("".equals(text) ? null : text);

					c = label;
				}
			}

			// Blanking the text and tooltip keeps values from a previously rendered cell off the
			// reused label.
			if (c == null)
			{
				label.setText("");
				label.setToolTipText("");

				c = label;
			}

			return c;
		}
	}
}
