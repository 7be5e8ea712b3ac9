package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIConstants;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.ui.restore.RestoreOption;
import com.ixdaria.AlreRo.ui.restore.RestoreOptionException;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.uicomponent.JIxdariaCheckBox;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.table.ArrayTableModel;
import com.ixdaria.afc.uicomponent.table.JIxdariaTable;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.EventListener;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableCellRenderer;

/**
 * Chooser of what to restore: the tree of the restore set on the left (jFolderPanel), the
 * contents of the selected folder in the file table on the right. Subclasses swap in the tree
 * restorer and table columns of their backup set type and add their own checks.
 */
public class JFileRestorer extends JPanel implements UIConstants
{
	private static String[] columnNames = { "Name", "Size", "Date Modified" };

	protected ComponentController componentController;
	protected RestoreOption restoreOption;
	protected BackupSet backupSet;
	protected String backupJob = null;
	protected Color sectionColor = RESTORE_SECTION_COLOR;
	protected EventListener listener = null;
	protected JPanel jFolderPanel = new JPanel(new BorderLayout());
	protected JFileTreeRestorer treeRestorer;
	protected ExplorerTreeNode rootNode = null;
	protected ArrayTableModel tableModel = new ArrayTableModel(columnNames);
	protected JIxdariaTable fileTable = new JIxdariaTable();
	protected JIxdariaCheckBox checkBox = new JIxdariaCheckBox();
	private boolean restoreEnabled = true;
	private JFileTreeRestorer listenedTree = null;

	public JFileRestorer(ComponentController componentController, RestoreOption restoreOption)
	{
		this.componentController = componentController;
		this.restoreOption = restoreOption;
		this.backupSet = (restoreOption != null ? restoreOption.getBackupSet() : null);
		try
		{
			treeRestorer = new JFileTreeRestorer(componentController, restoreOption);
			jbInit();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void jbInit()
	{
		setOpaque(false);
		setLayout(new BorderLayout());
		jFolderPanel.setOpaque(false);
		jFolderPanel.add(treeRestorer, BorderLayout.CENTER);
		fileTable.setModel(tableModel);
		fileTable.setCellRenderer(new FileRestorerTableCellRenderer());
		fileTable.addMouseListener(new MouseAdapter()
		{
			public void mousePressed(MouseEvent e)
			{
				int row = fileTable.rowAtPoint(e.getPoint());
				Object node = (row >= 0 ? tableModel.getValueAt(row, 0) : null);
				// the check box is the first 20 pixels of the name column
				if (fileTable.isEnabled() && node instanceof ExplorerTreeNode && ((ExplorerTreeNode) node).isSelectable()
					&& fileTable.columnAtPoint(e.getPoint()) == 0 && e.getX() < fileTable.getCellRect(row, 0, false).x + 20)
				{
					((ExplorerTreeNode) node).select();
					fileTable.repaint();
					treeRestorer.onNodeTicked();
				}
			}
		});
		JIxdariaScrollPane tablePane = new JIxdariaScrollPane();
		tablePane.setViewportView(fileTable);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, jFolderPanel, tablePane);
		split.setResizeWeight(0.4);
		split.setBorder(null);
		split.setOpaque(false);
		add(split, BorderLayout.CENTER);
		checkBox.setText(UIResources.resources.getMessage("SHOW_ALL_FILES"));
		checkBox.setOpaque(false);
		// all files lists every version (no backup job), otherwise the files as of the latest job;
		// what was ticked in the other listing is not shown here, so it is dropped
		checkBox.addItemListener(new ItemListener()
		{
			public void itemStateChanged(ItemEvent e)
			{
				if (getRestoreSet() != null)
				{
					getRestoreSet().getSelectedSrc().clear();
					getRestoreSet().getDeselectedSrc().clear();
					getRestoreSet().setBackupJob(checkBox.isSelected() ? "" : "Current");
					refresh();
				}
			}
		});
		add(checkBox, BorderLayout.SOUTH);
	}

	/**
	 * Builds the tree and has the selection of a folder list its contents in the table.
	 */
	public void loadTree()
	{
		treeRestorer.reload();
		rootNode = (ExplorerTreeNode) treeRestorer.treeModel.getRoot();
		// A subclass may have swapped the tree, so the listener goes on the tree shown now, once.
		if (listenedTree != treeRestorer)
		{
			listenedTree = treeRestorer;
			treeRestorer.setFileTable(fileTable);
			treeRestorer.jExplorerTree.addTreeSelectionListener(new TreeSelectionListener()
			{
				public void valueChanged(TreeSelectionEvent e)
				{
					showFolder(treeRestorer.getSelectedNode());
				}
			});
		}
	}

	/**
	 * Lists the folder's entries, files included (every version when all files are shown), or the
	 * children of a node that stands for no backed-up folder.
	 */
	private void showFolder(ExplorerTreeNode node)
	{
		ArrayList rows = new ArrayList();
		if (node instanceof RestoreFileNode2 && node.getUserObject() instanceof RestoreFile)
		{
			((RestoreFileNode2) node).loadChildren(rows, -1, -1, getUserProfile());
		}
		else if (node != null)
		{
			node.loadChildren();
			for (int i = 0; i < node.getChildCount(); i++)
			{
				rows.add(node.getChildAt(i));
			}
		}
		tableModel.setRows(rows);
	}

	public void refresh()
	{
		loadTree();
		selectRow(0);
	}

	public void reload()
	{
		treeRestorer.reload();
		rootNode = (ExplorerTreeNode) treeRestorer.treeModel.getRoot();
		selectRow(0);
	}

	/**
	 * Selects the row of the tree at the index, which lists that folder in the table.
	 */
	public void selectRow(int row)
	{
		if (treeRestorer.jExplorerTree.getRowCount() > row)
		{
			treeRestorer.jExplorerTree.setSelectionRow(row);
		}
	}

	public void reloadTree()
	{
		reload();
	}

	public boolean isTreeReady()
	{
		return rootNode != null;
	}

	protected void updateTreeState()
	{
		treeRestorer.setEnabled(restoreEnabled);
	}

	protected void initView()
	{
		loadTree();
	}

	/**
	 * Lays the panel out again after a subclass changed its parts.
	 */
	protected void initLayout()
	{
		revalidate();
		repaint();
	}

	protected void initBackupManager() throws Exception
	{
	}

	public void refreshTableModel() throws Exception
	{
		showFolder(treeRestorer.getSelectedNode());
	}

	public final RestoreSet getRestoreSet()
	{
		return (restoreOption != null ? restoreOption.getRestoreSet() : null);
	}

	public SimpleUserProfile getUserProfile()
	{
		return (restoreOption != null ? restoreOption.getRestoreProfile() : null);
	}

	/**
	 * True when the restorer shows all files (every version, no backup job), so the restore takes
	 * each version chosen and has no extra files to delete; or when only the raw files may be
	 * restored, that is when the backup manager of this type cannot be had on this computer.
	 */
	public boolean getDestinationOptions()
	{
		if (getRestoreSet() != null && "".equals(getRestoreSet().getBackupJob()))
		{
			return true;
		}
		try
		{
			initBackupManager();
			return false;
		}
		catch (Throwable t)
		{
			return true;
		}
	}

	/**
	 * Takes the restore type chosen in the wizard: the checks of the selection run again under it.
	 */
	public void applyRestoreType(RestoreOption option) throws Exception
	{
		this.restoreOption = option;
		validateRestore(option);
	}

	/**
	 * Checks the selection before the location step of the wizard.
	 */
	public void prepare(RestoreOption option) throws Exception
	{
		validateSelection(option);
		verifyRestoreFiles();
	}

	public void validateSelection(RestoreOption option) throws Exception
	{
		checkRestoreSelection(option);
	}

	public void validateRestore(RestoreOption option) throws Exception
	{
		validateSelection(option);
		checkTablespaceSelection(option);
	}

	public void checkRestoreSelection(RestoreOption option) throws RestoreOptionException
	{
		RestoreSet restoreSet = (option != null ? option.getRestoreSet() : null);
		if (restoreSet == null || restoreSet.getSelectedSrc() == null || restoreSet.getSelectedSrc().isEmpty())
		{
			throw new RestoreOptionException(UIResources.resources.getMessage("NO_FILES_WERE_SELECTED_TO_RESTORE"));
		}
	}

	public void checkTablespaceSelection(RestoreOption option) throws Exception
	{
	}

	protected void verifyRestoreFiles() throws Exception
	{
		validateBackedUpFiles();
	}

	protected void validateBackedUpFiles() throws Exception
	{
	}

	protected boolean isSelectionAllowed()
	{
		return true;
	}

	protected void onLocationChanged(String activeDestination)
	{
		if (restoreOption != null)
		{
			restoreOption.setDestination(activeDestination);
		}
	}

	public void startRestore() throws Exception
	{
		updateEnabled(false);
	}

	protected void restoreAndReportError()
	{
		updateEnabled(false);
	}

	public void updateEnabled(boolean isEnabled)
	{
		setEnabled(isEnabled);
		treeRestorer.setEnabled(isEnabled);
		fileTable.setEnabled(isEnabled);
	}

	public void setRestoreEnabled(boolean isEnabled)
	{
		restoreEnabled = isEnabled;
		updateTreeState();
	}

	protected void setButtonsEnabled(boolean isEnabled)
	{
		checkBox.setEnabled(isEnabled);
	}

	public void setSectionColor(Color color)
	{
		this.sectionColor = color;
	}

	/**
	 * Renders the name (with icon), size and date columns of a file node; other values get the
	 * shared label blanked.
	 */
	public static class FileRestorerTableCellRenderer implements TableCellRenderer
	{
		protected JLabel label = new JLabel();
		private final ExplorerTreeCellRenderer nameRenderer = new ExplorerTreeCellRenderer();

		public FileRestorerTableCellRenderer()
		{
			label.setOpaque(false);
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			JComponent c = null;
			if (value instanceof ExplorerTreeNode)
			{
				Font font = (table != null ? table.getFont() : null);
				if (column == 0)
					c = getNameComponent((ExplorerTreeNode) value, font, isSelected, hasFocus);
				else if (column == 1)
					c = getSizeComponent((ExplorerTreeNode) value, font);
				else if (column == 2)
					c = getDateComponent((ExplorerTreeNode) value, font);
			}
			if (c == null)
			{
				label.setIcon(null);
				label.setText("");
				label.setToolTipText("");
				c = label;
			}
			return c;
		}

		protected JComponent configure(ExplorerTreeNode node, Font font, boolean isSelected, boolean hasFocus)
		{
			return getNameComponent(node, font, isSelected, hasFocus);
		}

		/**
		 * The node's check box, icon and name.
		 */
		protected JComponent getNameComponent(ExplorerTreeNode node, Font font, boolean isSelected, boolean hasFocus)
		{
			return nameRenderer.configure(node, font, isSelected, hasFocus);
		}

		protected JComponent getSizeComponent(ExplorerTreeNode node, Font font)
		{
			return setLabel(font, SwingConstants.RIGHT, null, node instanceof RestoreFileNode3 ? ((RestoreFileNode3) node).getSizeText() : "");
		}

		protected JComponent getDateComponent(ExplorerTreeNode node, Font font)
		{
			return setLabel(font, SwingConstants.LEFT, null, node instanceof RestoreFileNode3 ? ((RestoreFileNode3) node).getLastModifiedText() : "");
		}

		private JComponent setLabel(Font font, int alignment, javax.swing.Icon icon, String text)
		{
			if (font != null)
				label.setFont(font);
			label.setHorizontalAlignment(alignment);
			label.setIcon(icon);
			label.setText(text);
			label.setToolTipText(text == null || "".equals(text) ? null : text);
			return label;
		}
	}
}
