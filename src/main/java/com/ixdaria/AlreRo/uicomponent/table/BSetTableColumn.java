/*
 * A TableColumn that adds a per-column header editor, defaulting to a text-field
 * DefaultCellEditor, and a customized flag that only its setter changes.
 */
package com.ixdaria.AlreRo.uicomponent.table;

import javax.swing.DefaultCellEditor;
import javax.swing.JTextField;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public final class BSetTableColumn extends TableColumn
{

	protected TableCellEditor headerEditor;
	private boolean customized;

	public BSetTableColumn()
	{
		DefaultCellEditor defaultHeaderEditor = new DefaultCellEditor(new JTextField());

		this.headerEditor = defaultHeaderEditor;

		this.customized = false;
	}

	public void setHeaderEditor(TableCellEditor headerEditor)
	{
		this.headerEditor = headerEditor;
	}

	public TableCellEditor getHeaderEditor()
	{
		return headerEditor;
	}

	public void setCustomized(boolean customized)
	{
		this.customized = customized;
	}

	public boolean isCustomized()
	{
		return customized;
	}

	/**
	 * Copies a plain column's settings straight into the protected fields, skipping property
	 * change events. Only the preferred width goes through its setter, which limits it by the
	 * minWidth just copied and the maxWidth still in place. The header editor and customized flag
	 * stay unchanged.
	 */
	public void copyFrom(TableColumn column)
	{
		this.modelIndex = column.getModelIndex();
		this.identifier = column.getIdentifier();
		this.width = column.getWidth();
		this.minWidth = column.getMinWidth();
		this.setPreferredWidth(column.getPreferredWidth());
		this.maxWidth = column.getMaxWidth();
		this.headerRenderer = column.getHeaderRenderer();
		this.headerValue = column.getHeaderValue();
		this.cellRenderer = column.getCellRenderer();
		this.cellEditor = column.getCellEditor();
		this.isResizable = column.getResizable();
	}

}
