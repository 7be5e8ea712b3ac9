/*
 * Read-only table model over a list of rows and fixed column names. Every cell returns the whole
 * row object, whatever the column; rows past the list, or a null list, yield an empty string.
 * setRows replaces the list and fires a data change; edits are refused and ignored.
 */
package com.ixdaria.afc.uicomponent.table;

import java.util.ArrayList;

import javax.swing.table.AbstractTableModel;

public class ArrayTableModel extends AbstractTableModel {

	private String[] columnNames;

	private ArrayList rows = null;
	
	public ArrayTableModel(String[] columnNames){
		this.columnNames = columnNames;
	}
	
	@Override
	public int getColumnCount() {
		if(columnNames==null) return 0;
		return columnNames.length;
	}

	@Override
	public int getRowCount() {
		if(rows == null) return 0;
		return rows.size();
	}

	@Override
	public String getColumnName(int col) {
		if(col < getColumnCount()){
			return columnNames[col];
		}
		return "";
	}
	
	public Object getValueAt(int row, int column) {
		if(row < getRowCount()){
			return rows.get(row);			
		}
		return "";
	}
	
	/**
	 * The list returned is the held list itself; changes made through it fire no table event.
	 */
	public final ArrayList getRows() {
		return rows;
	}

	public void setRows(ArrayList rows) {
		this.rows = rows;
		fireTableDataChanged();
	}

	@Override
	public Class getColumnClass(int column) {
		// The class comes from row 0; with no rows the empty string makes it String.
		return getValueAt(0, column).getClass();
	}

	@Override
	public boolean isCellEditable(int rowIndex, int columnIndex) {
		return false;
	}

	@Override
	public void setValueAt(Object value, int rowIndex, int columnIndex) {
	}

}
