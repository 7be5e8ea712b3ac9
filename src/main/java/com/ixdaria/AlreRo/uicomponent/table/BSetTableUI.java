/*
 * Paints a JBSetTable whose rows share one height except an optional expanded row, with merged
 * cells read from the model's CellSpanGrid. paint finds the top of the first visible row, walks
 * the rows downward and calls paintRow for those that cross the clip, always including the
 * expanded row. paintRow draws each cell from its span origin's renderer, or only positions the
 * live editor. The casts require a JBSetTable with a BSetTableModel.
 */
package com.ixdaria.AlreRo.uicomponent.table;

import com.ixdaria.AlreRo.uicomponent.JBSetTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTableUI;
import javax.swing.table.TableCellRenderer;

public final class BSetTableUI extends BasicTableUI
{

	public final void paint(Graphics g, JComponent c)
	{
		Rectangle oldClipBounds = g.getClipBounds();
		Rectangle clipBounds = new Rectangle(oldClipBounds);
		int tableWidth = table.getColumnModel().getTotalColumnWidth();
		// The clip is trimmed to the total column width, so nothing is painted right of the last
		// column.
		clipBounds.width = Math.min(clipBounds.width, tableWidth);
		g.setClip(clipBounds);

		// rowAtPoint returns -1 past the last row, which Math.max turns into 0.
		int firstIndex = Math.max(0, table.rowAtPoint(new Point(0, clipBounds.y)));
		int lastIndex = table.getRowCount() - 1;

		// box holds the bounds of the row being painted
		Rectangle box = new Rectangle(0, 0, tableWidth, table.getRowHeight() + table.getRowMargin());

		int singleRowHeight = table.getRowHeight() + table.getRowMargin();
		int expandedRowHeight = ((JBSetTable) table).getExpandedRowHeight() + table.getRowMargin();

		int expandedRow = ((JBSetTable) table).getExpandedRow();

		// Rows above the expanded one use the plain height; past it, one row counts at the
		// expanded height. With height 30, no margin, expanded height 200, expanded row 2 and
		// first row 5, y is 4*30+200 = 320.
		if (firstIndex <= expandedRow)
		{
			box.y = firstIndex * singleRowHeight;
		}
		else if (expandedRow == -1)
		{ // no rows expanded, do the calculation as normal
			box.y = firstIndex * singleRowHeight;
		}
		else
		{
			box.y = (firstIndex - 1) * singleRowHeight + expandedRowHeight;
		}

		for (int index = firstIndex; index <= lastIndex; index++)
		{
			if (box.intersects(clipBounds))
			{
				paintRow(g, index);
			}
			else if (index == expandedRow)
			{ // need to paint the expanded row now
				paintRow(g, index);
			}
			if (index == expandedRow)
			{
				box.height = expandedRowHeight;
			}
			else
			{ // if the row is not expanded, use the default single row height
				box.height = singleRowHeight;
			}
			box.y += box.height;
		}

		g.setClip(oldClipBounds);
	}

	private void paintRow(Graphics g, int row)
	{
		Rectangle rect = g.getClipBounds();
		boolean drawn = false;

		BSetTableModel mainModel = (BSetTableModel) table.getModel();
		CellSpanGrid spanGrid = mainModel.getSpanMap();
		int numColumns = table.getColumnCount();
		for (int column = 0; column < numColumns; column++)
		{

			Rectangle cellRect = table.getCellRect(row, column, true);

			int bigRow = row;
			int column2Request = column;

			// A non-origin cell adds its span offset to find the origin cell, whose value and
			// renderer are used; at (4,2), an offset of {-1,-2} gives (3,0).
			if (spanGrid.isSpanStart(row, column))
			{
				bigRow = row;
				column2Request = column;
			}
			else
			{
				// request the values to be rendered from the cell the span offset points to
				bigRow = row + spanGrid.getSpan(row, column)[0];
				column2Request = column + spanGrid.getSpan(row, column)[1];
			}

			if (cellRect.intersects(rect))
			{
				drawn = true;

				int rowCompound = bigRow;
				int columnCompound = column2Request;
				Rectangle cellRect2 = cellRect;
				Graphics g2 = g;

				int spacingHeight = table.getRowMargin();
				int spacingWidth = table.getColumnModel().getColumnMargin();

				if (((JBSetTable) table).isShowCellBorder())
				{
					Color cellColor = g2.getColor();

					g2.setColor(table.getGridColor());
					g2.drawRect(cellRect2.x, cellRect2.y, cellRect2.width - 1, cellRect2.height - 1);
					g2.setColor(cellColor);

					// Shrinks the rectangle by half the margin on each side, so a 4-pixel column
					// margin moves x by 2 and narrows the width by 4; cellRect is the same object
					// and changes too.
					cellRect2.setBounds(cellRect2.x + spacingWidth / 2, cellRect2.y + spacingHeight / 2, cellRect2.width - spacingWidth, cellRect2.height - spacingHeight);
				}

				if (table.isEditing() && table.getEditingRow() == rowCompound && table.getEditingColumn() == columnCompound)
				{

					// The editor is a live child component, so it is only moved and validated
					// here, not painted.
					Component component = table.getEditorComponent();

					component.setBounds(cellRect2);
					component.validate();

				}
				else
				{

					TableCellRenderer renderer = table.getCellRenderer(rowCompound, columnCompound);
					Component component = table.prepareRenderer(renderer, rowCompound, columnCompound);
					// Renderer components are added to rendererPane once and then painted through
					// it.
					if (component.getParent() == null)
					{
						rendererPane.add(component);
					}
					rendererPane.paintComponent(g2, component, table, cellRect2.x, cellRect2.y, cellRect2.width, cellRect2.height, true);

				}

			}
			else
			{
				// After a painted cell, the first cell outside the clip ends the row, which relies
				// on columns running left to right.
				if (drawn)
				{
					break;
				}
			}

		}
	}

}
