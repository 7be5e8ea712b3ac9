package com.ixdaria.AlreRo.uicomponent;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.table.BSetTableCellEditorRenderer;
import com.ixdaria.AlreRo.uicomponent.table.BSetTableHeader;
import com.ixdaria.AlreRo.uicomponent.table.BSetTableModel;
import com.ixdaria.AlreRo.uicomponent.table.BSetTableUI;
import com.ixdaria.AlreRo.uicomponent.table.CellSpanGrid;
import com.ixdaria.afc.uicomponent.Theme;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JTable;

/**
 * Report table of backup sets (report type 0) or restores (1). Each row holds its report row in
 * every cell; a click on a row opens the row's details in a row spanning all columns below it,
 * and closeDetail closes them again.
 */
public class JBSetTable extends JTable implements Theme
{
	private final BSetTableCellEditorRenderer cellEditorRenderer;
	private int reportType = 0;
	private ArrayList items = new ArrayList();
	private int expandedRow = -1;
	private int expandedRowHeight = 0;
	private boolean showCellBorder = true;

	public JBSetTable(ComponentController parentUi, Object[] columnNames)
	{
		super(new BSetTableModel(columnNames, 0));
		cellEditorRenderer = new BSetTableCellEditorRenderer(parentUi);
		setUI(new BSetTableUI());
		setTableHeader(new BSetTableHeader(getColumnModel()));
		setDefaultRenderer(Object.class, cellEditorRenderer);
		setDefaultEditor(Object.class, cellEditorRenderer);
		setRowHeight(30);
		setFont(textFont);
		setGridColor(LIGHT_GRAY_COLOR);
		setFillsViewportHeight(true);
		addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				int row = rowAtPoint(e.getPoint());
				if (row < 0 || row == expandedRow)
					return;
				if (expandedRow >= 0 && row == expandedRow - 1)
				{
					closeDetail();
					return;
				}
				openDetail(expandedRow >= 0 && row > expandedRow ? row - 1 : row);
			}
		});
	}

	public int getReportType()
	{
		return reportType;
	}

	public void setReportType(int reportType)
	{
		this.reportType = reportType;
	}

	public ArrayList getItems()
	{
		return items;
	}

	/**
	 * Shows the report rows, one table row for each, with any open details closed.
	 */
	public void setItems(ArrayList items)
	{
		closeDetail();
		this.items = items != null ? items : new ArrayList();
		BSetTableModel model = (BSetTableModel) getModel();
		model.setRowCount(0);
		for (Object item : this.items)
		{
			Vector row = new Vector();
			for (int i = 0; i < model.getColumnCount(); i++)
				row.add(item);
			model.addRow(row);
		}
	}

	/**
	 * The rectangle of a cell, or of the whole span it starts or is covered by, so that the table
	 * UI paints and places a spanned detail cell across all the columns it covers.
	 */
	public Rectangle getCellRect(int row, int column, boolean includeSpacing)
	{
		if (!(getModel() instanceof BSetTableModel) || row < 0 || column < 0 || row >= getRowCount() || column >= getColumnCount())
			return super.getCellRect(row, column, includeSpacing);
		CellSpanGrid spanGrid = ((BSetTableModel) getModel()).getSpanMap();
		if (!spanGrid.isSpanStart(row, column))
		{
			int[] offset = spanGrid.getSpan(row, column);
			row += offset[0];
			column += offset[1];
		}
		int[] span = spanGrid.getSpan(row, column);
		return super.getCellRect(row, column, includeSpacing).union(super.getCellRect(row + span[0] - 1, column + span[1] - 1, includeSpacing));
	}

	public int getExpandedRow()
	{
		return expandedRow;
	}

	public int getExpandedRowHeight()
	{
		return expandedRowHeight;
	}

	public boolean isShowCellBorder()
	{
		return showCellBorder;
	}

	public void setShowCellBorder(boolean showCellBorder)
	{
		this.showCellBorder = showCellBorder;
		repaint();
	}

	/**
	 * Opens the details of the row below it, in one cell spanning all the columns.
	 */
	public void openDetail(int row)
	{
		closeDetail();
		BSetTableModel model = (BSetTableModel) getModel();
		if (row < 0 || row >= model.getRowCount())
			return;
		Vector detail = new Vector();
		for (int i = 0; i < model.getColumnCount(); i++)
			detail.add(model.getValueAt(row, i));
		model.insertRow(row + 1, detail);
		int[] columns = new int[model.getColumnCount()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = i;
		model.getSpanMap().mergeCells(new int[] {row + 1}, columns);
		expandedRow = row + 1;
		expandedRowHeight = cellEditorRenderer.getDetailPanelHeight(this);
		setRowHeight(expandedRow, expandedRowHeight);
		editCellAt(expandedRow, 0);
	}

	public void closeDetail()
	{
		if (expandedRow < 0)
			return;
		if (isEditing())
			getCellEditor().cancelCellEditing();
		BSetTableModel model = (BSetTableModel) getModel();
		int row = expandedRow;
		expandedRow = -1;
		expandedRowHeight = 0;
		if (row < model.getRowCount())
		{
			model.getSpanMap().clearSpan(row, 0);
			model.removeRow(row);
		}
		setRowHeight(getRowHeight());
	}
}
