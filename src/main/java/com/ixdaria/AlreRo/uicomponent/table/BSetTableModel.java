package com.ixdaria.AlreRo.uicomponent.table;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableModel;

/**
 * Keeps a CellSpanGrid sized to the rows and columns. Every method here that adds rows or columns
 * also grows the grid, so span lookups stay in range.
 */
public final class BSetTableModel extends DefaultTableModel
{

    private CellSpanGrid spanMap;

	public BSetTableModel()
	{
		this((Vector) null, 0);
	}

	private BSetTableModel(Vector columnNames, int rowCount)
	{
		setColumnIdentifiers(columnNames);

		dataVector = new Vector();

		setNumRows(rowCount);

		// Built after the rows exist, so the grid matches the initial size.
		spanMap = new CellSpanGrid(rowCount, getColumnCount());
	}

	public BSetTableModel(Object[] columnNames, int rowCount)
	{
		this(convertToVector(columnNames), rowCount);
	}

	/**
	 * Replaces the value in the <code>dataVector</code> instance variable with the values in the array <code>dataVector</code>.
	 * The vectors in <code>dataVector</code> are not copied, for more information on the effects of
	 * changes checkout {@link #setDataVector(Object[][], Object[]) setDataVector}.
	 * This method will send out a <code>tableChanged</code> notification message to all the listeners.
	 * 
	 * @param dataVector the new data vector
	 * @param columnIdentifiers the names of the columns
	 * @exception IllegalArgumentException if <code>dataVector</code> == <code>null</code>
	 * @see #setDataVector(Object[][], Object[])
	 */
	public final void setDataVector(Vector dataVector, Vector columnIdentifiers)
	{
		if (dataVector == null)
		{
			throw new IllegalArgumentException("setDataVector() - Null parameter");
		}

		this.dataVector = new Vector(0);
		this.columnIdentifiers = columnIdentifiers != null ? columnIdentifiers : new Vector();
		this.dataVector = dataVector;

		// The grid is rebuilt at the new size, replacing all earlier span settings.
		spanMap = new CellSpanGrid(this.dataVector.size(), this.columnIdentifiers.size());

		// The columns and rows may both have changed, so listeners are told the structure changed.
		fireTableStructureChanged();
	}

	/* This method will convert the rows and store a reference in the dataVector vector */
	public final void setRows(Object[][] rows)
	{
		// Keeps the current column identifiers; each row array becomes a row vector.
		setDataVector(convertToVector(rows), columnIdentifiers);
	}

	/**
	 * Adds a column to the model. The new column will have the identifier
	 * <code>columnName</code>. Each existing row gets the value at its index in
	 * <code>columnData</code>, or <code>null</code> if <code>columnData</code> is
	 * <code>null</code> or too short. A structure change notification is
	 * sent to all the listeners.
	 * 
	 * @param columnName the identifier of the column being added
	 * @param columnData optional data of the column being added
	 */
	public final void addColumn(Object columnName, Vector columnData)
	{
		if (columnName == null)
		{
			throw new IllegalArgumentException("addColumn() - null parameter");
		}

		columnIdentifiers.addElement(columnName);

		int index = 0;
		Enumeration enumeration = dataVector.elements();
		while (enumeration.hasMoreElements())
		{
			Object value;
			if (columnData != null && index < columnData.size())
			{
				value = columnData.elementAt(index);
			}
			else
			{
				value = null;
			}

			(((Vector) enumeration.nextElement())).addElement(value);

			index++;
		}

		// The grid gains its column only after every row has received its value.
		spanMap.addColumn();

		fireTableStructureChanged();
	}

	/**
	 * Adds a row to the end of the model. The new row will contain
	 * <code>null</code> values unless <code>rowData</code> is specified.
	 * Notification of the row being added will be generated.
	 * 
	 * @param rowData optional data of the row being added
	 */
	public void addRow(Vector rowData)
	{
		Vector newData = null;
		if (rowData == null)
		{
			newData = new Vector(getColumnCount());
		}
		else
		{
			// The caller's vector is padded with nulls or cut to the column count and then stored
			// itself, so later changes to it show in the table.
			rowData.setSize(getColumnCount());
			newData = rowData;
		}
		dataVector.addElement(newData);

		spanMap.addRow();

		newRowsAdded(new TableModelEvent(this, getRowCount() - 1, getRowCount() - 1, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
	}

	/**
	 * Inserts a row at <code>row</code> in the model.
	 * The new row will contain <code>null</code> values
	 * unless <code>rowData</code> is specified.
	 * Notification of the row being added will be generated.
	 * 
	 * @param row the row index of the row to be inserted
	 * @param rowData optional data of the row being added
	 * @exception ArrayIndexOutOfBoundsException if the row was invalid
	 */
	public final void insertRow(int row, Vector rowData)
	{
		if (rowData == null)
		{
			rowData = new Vector(getColumnCount());
		}
		else
		{
			rowData.setSize(getColumnCount());
		}

		dataVector.insertElementAt(rowData, row);

		// Shifts the span grid at the same index, so spans stay with their rows.
		spanMap.insertRow(row);

		newRowsAdded(new TableModelEvent(this, row, row, TableModelEvent.ALL_COLUMNS, TableModelEvent.INSERT));
	}

	public final CellSpanGrid getSpanMap()
	{
	    return spanMap; 
	}
	   
	/**
	 * Only cells that span across other cells are editable.
	 *
	 * @param   row  the row being queried
	 * @param   column the column being queried
	 * @return  true if the cell is spanned
	 */
	public final boolean isCellEditable(int row, int column)
	{
		return isSpanned(row, column);
	}

    /**
     * A span entry of 1 means the cell covers only itself. Any other value in any entry marks it
     * as part of a merged area, and the renderer uses that to choose the detail panel.
     */
    public final boolean isSpanned(int row, int column)
    {
        int[] rowcols = spanMap.getSpan(row, column);

        /* Check if the updated cell spans across one or more cells. */
        for (int i = 0; i < rowcols.length; i++)
        {
            if (rowcols[i] != 1)
            {
                return true;
            }
        }
        /*
         * If none of the columns spans across other columns, just return false,
         * indicating that the cell is not merged cell.
         */
        return false;
    }
	
}
