/*
 * Table preset with 18-pixel rows, no column margin, horizontal grid lines only and a fixed column
 * order. All columns share one header renderer, and every cell uses the single renderer given to
 * setCellRenderer.
 */
package com.ixdaria.afc.uicomponent.table;

import com.ixdaria.afc.uicomponent.IxdariaTheme;
import com.alrero.backup.BackupSetActions;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class JIxdariaTable extends JTable implements IxdariaTheme{

	protected TableCellRenderer headerRenderer = new IxdariaTableHeaderRenderer();
	protected TableCellRenderer cellRenderer = null;
	
	public JIxdariaTable() {
		try{
			this.setRowHeight(18);
			// With auto-creation on, each model change runs the column rebuild below.
			setAutoCreateColumnsFromModel(true);
			getColumnModel().setColumnMargin(0);
			setGridColor(BackupSetActions.parseColor("CECECE"));
			setShowVerticalLines(false);
			((IxdariaTableHeaderRenderer) headerRenderer).setFixedHeight(18);
			getTableHeader().setReorderingAllowed(false);			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void createDefaultColumnsFromModel() {
		
		TableModel tableModel;
		if ((tableModel = getModel()) != null)
		{
			TableColumnModel columnModel = getColumnModel();

			// Removing index 0 repeatedly empties the column model whatever its size.
			while (columnModel.getColumnCount() > 0)
			{
				columnModel.removeColumn(columnModel.getColumn(0));
			}

			for (int i = 0; i < tableModel.getColumnCount(); i++)
			{
				TableColumn column;
				(column = new TableColumn(i)).setHeaderRenderer(headerRenderer);
				addColumn(column);
			}
		}
	}
	
	public TableCellRenderer getCellRenderer(int row, int column) {
		// The same renderer is returned for every cell; row and column are ignored.
		return cellRenderer;
	}
	
	public final void setCellRenderer(TableCellRenderer cellRenderer){
		this.cellRenderer = cellRenderer;
	}
	
}
