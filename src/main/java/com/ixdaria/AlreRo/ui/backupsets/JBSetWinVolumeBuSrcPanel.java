/*
 * Lets the user pick whole volumes as backup sources from a single-selection table that shows each
 * volume with its total and used size. Loading the source content builds one explorer node per
 * listed drive root, appends previously selected source paths that are not among those roots, and
 * then replaces all table rows. A click inside a narrow strip near the left of the Volume cell
 * passes that node's File to the backup set as a user selection and refreshes the whole table. The
 * table, its renderer and the click listener are all set up once in the constructor.
 */
package com.ixdaria.AlreRo.ui.backupsets;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.ui.UIResources;
import com.ixdaria.AlreRo.uicomponent.explorer.ExplorerTreeNode;
import com.ixdaria.AlreRo.uicomponent.explorer.FileExplorerTreeNode;
import com.ixdaria.AlreRo.uicomponent.explorer.JFileTreeExplorer;
import com.ixdaria.afc.ui.SystemFileIcons;
import com.ixdaria.afc.uicomponent.JIxdariaScrollPane;
import com.ixdaria.afc.uicomponent.table.ArrayTableModel;
import com.ixdaria.afc.uicomponent.table.JIxdariaTable;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.alrero.backup.AppResources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;

public class JBSetWinVolumeBuSrcPanel extends JBSetSourcePanel {

	/**
	 * The header texts come from the message resources and are initialized before tableModel
	 * below, which is built from them.
	 */
	private String[] columnNames = {UIResources.resources.getMessage("VOLUME"),
									UIResources.resources.getMessage("TOTAL_SIZE"),
									UIResources.resources.getMessage("USED")};
	
	/**
	 * Rows are replaced wholesale by loadVolumes; the renderer expects an explorer node as the
	 * value in each of the three columns.
	 */
	protected ArrayTableModel tableModel = new ArrayTableModel(columnNames);
	private JIxdariaTable volumeTable;
	protected JIxdariaScrollPane scrollPane2;
	private JPanel jWinVolumeBuSrcPanel;

    /**Initialize*/
    public JBSetWinVolumeBuSrcPanel(ComponentController componentController) {
    	super(componentController);
        
        // Any exception while building the table is printed and swallowed, which can leave the
        // panel only partly set up.
        try {
            jWinVolumeBuSrcPanel = new JPanel();
            scrollPane2 = new JIxdariaScrollPane();
            volumeTable = new JIxdariaTable();
           
            jWinVolumeBuSrcPanel.setOpaque(false);
            jWinVolumeBuSrcPanel.setLayout(new BorderLayout());
            
            scrollPane2.setBorder(BorderFactory.createLineBorder(new Color(206, 206, 206)));
            volumeTable.setModel(tableModel);
            scrollPane2.setViewportView(volumeTable);
            
            jWinVolumeBuSrcPanel.add(scrollPane2, BorderLayout.CENTER);
            
            volumeTable.setFont(AppResources.defaultFont);
            volumeTable.setRowHeight(17);
            volumeTable.setShowHorizontalLines(false);
            volumeTable.getColumnModel().getColumn(0).setPreferredWidth(150);
            volumeTable.getColumnModel().getColumn(1).setPreferredWidth(60);
            volumeTable.getColumnModel().getColumn(2).setPreferredWidth(60);
            volumeTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // A single renderer instance serves every column, and its shared label is reconfigured
            // for each cell.
            volumeTable.setCellRenderer(new JBSetWinVolumeBuSrcPanel$VolumeTableCellRenderer());
            scrollPane2.getViewport().setBackground(Color.white);
            
            // Hands the finished panel to the superclass as the visible source content.
            setSourceContent(jWinVolumeBuSrcPanel);
            
			// The listener does nothing but forward to handleMouseClick with this panel.
			volumeTable.addMouseListener(new JBSetWinVolumeBuSrcPanel$1(this));

        }
        catch (Exception e) {
            e.printStackTrace();
        }	
    }
    
	/**
	 * Always reports a change, so every handled click refreshes the table; a false result would
	 * skip the refresh in handleMouseClick.
	 */
	protected boolean selectFile(File file) {
		backupSet.doUserSelect(file);

		return true;
	}

    /**
     * Accepts every stored source path, and addSelectedSources consults it before adding a row for
     * a path.
     */
    protected boolean showSection(String section) {
        return true;
    }

	/**
	 * Appends a root folder row for each String path in the backup set's selection that is not
	 * already the path of a File node in the list. With no backup set, or with an empty selection,
	 * the list is left unchanged.
	 */
	protected final void addSelectedSources(ArrayList sourceNodeList) {
		if(backupSet == null)
			return;

		ArrayList list = backupSet.getSelectedSourceList();
		Object o1, o2;
		File f;
		String s;

		if(list.size() > 0) {
			ArrayList array = new ArrayList();
			// Collects the paths already shown, so a selected volume that is also a drive root
			// does not get a second row.
			for(int i = 0; i < sourceNodeList.size(); i++) {
				if((o1 = sourceNodeList.get(i)) instanceof FileExplorerTreeNode) {
					if((o2 = ((FileExplorerTreeNode) o1).getUserObject()) instanceof File) {
						f = (File) o2;
						array.add(f.getPath());
					}
				}
			}

			for(int i = 0; i < list.size(); i++) {
				if((o1 = list.get(i)) instanceof String) {
					s = (String) o1;

					if(!array.contains(s) && showSection(s)) {
						RootFolderNode rootNode = new RootFolderNode(s);
						sourceNodeList.add(new FileExplorerTreeNode(rootNode, backupSet,
							rootNode.getIcon(), s, true, true, true, false));

						// Recording the added path keeps a path that appears twice in the
						// selection from producing two rows.
						array.add(s);
					}
				}
			}
		}
	}

    /**
     * Builds the volume rows, appends the selected sources, and then replaces every table row in
     * one step.
     */
    protected void loadVolumes() {
		File f1;
		Icon icon;
		WindowsRegistryUtil r = AppResources.getRegistryUtil();

		File[] validRoot = JFileTreeExplorer.getFileRoots();
		ArrayList list = new ArrayList();

		// Without registry access, the roots are narrowed by the system icon filter; a null or
		// empty result leaves only the selected sources in the table.
		if(r == null) {
			if((validRoot = SystemFileIcons.filterFiles(validRoot)) != null &&
				validRoot.length > 0) {
				for(int i = 0; i < validRoot.length; i++) {
					f1 = validRoot[i];
					icon = SystemFileIcons.getRootIcon(f1);

					list.add(new FileExplorerTreeNode(
						f1, backupSet, icon, SystemFileIcons.getDisplayName(f1), true, true, true, false));
				}
			}
		}
		else {
			for(int i = 0; i < validRoot.length; i++) {
				// With registry access, only roots whose drive type is 2 or 3 are listed, and
				// every other type is skipped.
				switch(r.getDriveType(validRoot[i].getPath())) {
				case 3:
				case 2:
					icon = SystemFileIcons.getRootIcon(validRoot[i]);

					list.add(new FileExplorerTreeNode(
						validRoot[i], backupSet, icon, SystemFileIcons.getDisplayName(validRoot[i]), true, true, true, false));
					break;
				}
			}
		}

		// This must run before setRows so that the extra source rows are part of the same
		// replacement.
		addSelectedSources(list);
		tableModel.setRows(list);
	}

    protected final String getSelectPrompt() {
        return UIResources.resources.getMessage("SELECT_VOLUME_MSG");
    }

    protected void loadSourceContent() {
        loadVolumes();
    }
    
    protected void setControlsEnabled(boolean enabled){
		volumeTable.setEnabled(enabled);
    }

	/**
	 * handle the mouse click on the table volumeTable
	 */
	static void handleMouseClick(JBSetWinVolumeBuSrcPanel pThis, MouseEvent e) {
		//click on the column "Volume"?
		if(pThis.volumeTable.getSelectedColumn() == 0) {
			// A click only counts while column 0 is the selected column; with no selection,
			// getSelectedColumn returns -1 and the click is ignored. The row and column are taken
			// from the table selection, not from the click point.
			int row = pThis.volumeTable.getSelectedRow();
			int col = pThis.volumeTable.getSelectedColumn();
			Object o1 = pThis.volumeTable.getModel().getValueAt(row, col);

			if(o1 instanceof ExplorerTreeNode) {
				// X is measured from the table's left edge, not the cell's, and both 3 and 12 are
				// accepted; for example, x = 8 acts and x = 20 does nothing.
				if(e.getX() < 3 || e.getX() > 12) {
					// only clicks between x = 3 and x = 12 are handled
					return;
				}
				
				ExplorerTreeNode fileNode = (ExplorerTreeNode) o1;
				if(fileNode.isSelectable() && fileNode.isExpandable()) {
					// only File user objects are handled
					Object folderObj = fileNode.getUserObject();
					if(folderObj instanceof java.io.File) {
						File f = (File) folderObj;
						if(pThis.selectFile(f)) {
							// Signals that all rows changed, so every cell is redrawn, including
							// the size columns.
							pThis.tableModel.fireTableDataChanged();
						}
					}
				}
			}
		}
	}	
}
