package com.ixdaria.AlreRo.uicomponent.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.JTable;

import org.junit.Test;

/**
 * The report table's model: it starts empty, gets one row per report row, and the details of a
 * row are a row inserted below it whose cells are merged into one span across all the columns.
 */
public class BSetTableModelTest
{
	private static Vector row(Object item)
	{
		return new Vector(Arrays.asList(item, item, item, item));
	}

	@Test
	public void rowsAddedToAnEmptyReportTableTakeADetailRowSpanningAllColumns()
	{
		BSetTableModel model = new BSetTableModel(new Object[] { "Backup set", "Destination", "Time", "Status" }, 0);
		model.addRow(row("job 1"));
		model.addRow(row("job 2"));
		model.insertRow(2, row("job 2"));
		model.getSpanMap().mergeCells(new int[] { 2 }, new int[] { 0, 1, 2, 3 });

		assertArrayEquals(new int[] { 1, 4 }, model.getSpanMap().getSpan(2, 0));
		assertArrayEquals(new int[] { 0, -3 }, model.getSpanMap().getSpan(2, 3));
		assertTrue(model.isSpanned(2, 3));
		assertFalse(model.isSpanned(1, 0));
	}

	@Test
	public void aTableShowsTheColumnsOfDataReplacedWithFewerColumns()
	{
		BSetTableModel model = new BSetTableModel(new Object[] { "Backup set", "Destination", "Time", "Status" }, 0);
		JTable table = new JTable(model);
		Vector rows = new Vector();
		rows.add(new Vector(Arrays.asList("job 1", "Local")));
		model.setDataVector(rows, new Vector(Arrays.asList("Backup set", "Destination")));

		assertEquals(2, table.getColumnCount());
		assertEquals("Local", table.getValueAt(0, 1));
	}
}
