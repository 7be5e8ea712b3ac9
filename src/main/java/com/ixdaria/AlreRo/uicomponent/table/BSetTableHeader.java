package com.ixdaria.AlreRo.uicomponent.table;

import java.awt.Component;
import java.util.EventObject;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * Table header whose columns (BSetTableColumn) may carry an editor, for example a filter box; a
 * press on such a column opens its editor in the header.
 */
public class BSetTableHeader extends JTableHeader
{
	private Component editorComponent = null;
	private int editingColumn = -1;

	public BSetTableHeader(TableColumnModel columnModel)
	{
		super(columnModel);
		setUI(new BSetTableHeaderUI());
	}

	public void updateUI()
	{
		setUI(new BSetTableHeaderUI());
	}

	/**
	 * Opens the editor of the column, if it has one; true when the editor is now shown.
	 */
	public boolean editCellAt(int index, EventObject e)
	{
		TableColumn column = getColumnModel().getColumn(index);
		if (!(column instanceof BSetTableColumn))
			return false;
		TableCellEditor editor = ((BSetTableColumn) column).getHeaderEditor();
		if (editor == null || !editor.isCellEditable(e))
			return false;
		removeEditor();
		editorComponent = editor.getTableCellEditorComponent(getTable(), column.getHeaderValue(), false, -1, index);
		editorComponent.setBounds(getHeaderRect(index));
		add(editorComponent);
		editorComponent.validate();
		editingColumn = index;
		return true;
	}

	public Component getEditorComponent()
	{
		return editorComponent;
	}

	public int getEditingColumn()
	{
		return editingColumn;
	}

	public void removeEditor()
	{
		if (editorComponent != null)
		{
			remove(editorComponent);
			editorComponent = null;
			editingColumn = -1;
			repaint();
		}
	}
}
