/*
 * Records the span of each cell in a rows-by-columns table, so merged cells can be made, queried
 * and cleared, and kept when rows or columns are added. Each cell holds a pair, with index 0 for
 * rows and index 1 for columns. A span start holds positive sizes, a covered cell holds zero or
 * negative offsets back to its start, and a plain cell holds [1, 1].
 */
package com.ixdaria.AlreRo.uicomponent.table;

import java.awt.Dimension;

/**
 * Holds the row and column span of each table cell.
 * A cell covered by another cell's span holds non-positive offsets to the span start.
 */
public final class CellSpanGrid
{
	private int rows;
	private int columns;
	/**
	 * Indexed as [row][column][0 for row span, 1 for column span]; every pair starts as [1, 1].
	 */
	private int [][][] cells;
	
	public CellSpanGrid()
	{
		this(1, 1);
	}
	
	public CellSpanGrid(int rows, int columns)
	{
		Dimension size = new Dimension(columns, rows);
		this.columns = size.width;
		this.rows = size.height;
		cells = new int [this.rows][this.columns][2];
		
		this.initCells();
	}
	
	private void initCells()
	{
		// Sets the default [1, 1] span of cells (i.e. No Span)
		for (int i = 0; i < cells.length; i++)
		{
			for (int i2 = 0; i2 < cells[i].length; i2++)
			{
				cells[i][i2][1] = 1;
				cells[i][i2][0] = 1;
			}
		}
	}
	
	/**
	 * Returns the grid's own pair array, so writing to it changes the grid; outside the grid a new
	 * [1, 1] is returned.
	 */
	public final int[] getSpan(int row, int column)
	{
		if (this.isOutOfBounds(row, column))
			return new int [] { 1, 1 };
		
		return cells[row][column];
	}
	
	/**
	 * True for plain cells and span starts; false for covered cells, which have at least one
	 * offset of zero or less.
	 */
	public final boolean isSpanStart(int row, int column)
	{
		if (this.isOutOfBounds(row, column))
			return false;
		
		if (cells[row][column][1] <= 0 || cells[row][column][0] <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Nothing changes if any index is outside the grid or any cell in the block is already a start
	 * or covered. The block begins at rows[0], columns[0] and is rows.length by columns.length.
	 * Example: rows {1, 2} and columns {0, 1, 2} make (1,0) [2, 3], (1,2) [0, -2] and (2,1) [-1,
	 * -1].
	 */
	public final void mergeCells(int [] rows, int [] columns)
	{
		boolean bOutOfBounds = false;
		for (int row: rows)
		{
			if (row < 0 || this.rows <= row)
			{
				bOutOfBounds = true;
				break;
			}
		}
		if (!bOutOfBounds)
		{
			for (int column: columns)
			{
				if (column < 0 || this.columns <= column)
				{
					bOutOfBounds = true;
					break;
				}
			}
		}
		
		if (bOutOfBounds)
			return;
		
		int ROWS = rows.length;
		int COLS = columns.length;
		int ROW = rows[0];
		int COL = columns[0];
		
		// Only merge cells which are not part of a span yet
		boolean bX = false;
		for (int i = 0; i < ROWS; i++)
		{
			for (int i2 = 0; i2 < COLS; i2++)
			{
				if (
					cells[ROW + i][COL + i2][1] != 1 ||
					cells[ROW + i][COL + i2][0] != 1
					)
				{
					bX = true;
					break;
				}
			}
			
			if (bX)
				break;
		}
		
		if (bX)
			return;
		
		// If all is fine then do the merge
		for (int i = 0, NEGATIVE_I = 0; i < ROWS; i++, NEGATIVE_I--)
		{
			for (int i2 = 0, NEGATIVE_I2 = 0; i2 < COLS; i2++, NEGATIVE_I2--)
			{
				cells[ROW + i][COL + i2][1] = NEGATIVE_I2;
				cells[ROW + i][COL + i2][0] = NEGATIVE_I;
			}
		}
		
		// The start cell got offsets [0, 0] in the loop and is now overwritten with the block
		// size.
		cells[ROW][COL][1] = COLS;
		cells[ROW][COL][0] = ROWS;
	}
	
	public final void clearSpan(int row, int column)
	{
		if (this.isOutOfBounds(row, column))
			return;
		
		// Only a span start clears its block; a covered cell has a size of zero or less, so both
		// loops are skipped.
		int COLS = cells[row][column][1];
		int ROWS = cells[row][column][0];
		
		// Clear
		for (int i = 0; i < ROWS; i++)
		{
			for (int i2 = 0; i2 < COLS; i2++)
			{
				cells[row + i][column + i2][1] = 1;
				cells[row + i][column + i2][0] = 1;
			}
		}
	}
	
	public final void addColumn()
	{
		int [][][] copy = cells;
		int ROWS = this.rows;
		// Post-increment: COLS keeps the old count, which is also the index of the new column.
		int COLS = this.columns++;
		
		cells = new int [ROWS][COLS + 1][2];
		for (int i = 0; i < ROWS; i++)
		{
			System.arraycopy(copy[i], 0, cells[i], 0, COLS);
		}
		
		for (int i = 0; i < ROWS; i++)
		{
			cells[i][COLS][1] = 1;
			cells[i][COLS][0] = 1;
		}
	}
	
	public final void addRow()
	{
		int [][][] copy = cells;
		int ROWS = this.rows++;
		int COLS = this.columns;
		
		cells = new int [ROWS + 1][COLS][2];
		System.arraycopy(copy, 0, cells, 0, ROWS);
		
		for (int i = 0; i < COLS; i++)
		{
			cells[ROWS][i][1] = 1;
			cells[ROWS][i][0] = 1;
		}
	}
	
	public final void insertRow(int row)
	{
		int [][][] copy = cells;
		int ROWS = this.rows++;
		int COLS = this.columns;
		
		cells = new int [ROWS + 1][COLS][2];
		if (row > 0)
		{
			System.arraycopy(copy, 0, cells, 0, row);
		}
		// Rows from index row onward move down one, leaving a plain row at row; row may run from 0
		// to the old row count.
		System.arraycopy(copy, row, cells, row + 1, ROWS - row);
		
		for (int i = 0; i < COLS; i++)
		{
			cells[row][i][1] = 1;
			cells[row][i][0] = 1;
		}
	}
	
	private boolean isOutOfBounds(int row, int column)
	{
		if (row < 0 || this.rows <= row || column < 0 || this.columns <= column)
			return true;
		
		return false;
	}
}
