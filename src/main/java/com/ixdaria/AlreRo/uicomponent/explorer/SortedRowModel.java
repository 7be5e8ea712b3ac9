/*
 * Table model that sorts its rows by last-modified text before storing them.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.uicomponent.table.ArrayTableModel;

import java.util.ArrayList;
import java.util.Collections;

public final class SortedRowModel extends ArrayTableModel
{
	/* [constructors] */

	public SortedRowModel(String[] names)
	{
		super(names);
	}
	/* [methods] */

	public final void setRows(ArrayList rows)
	{
		// Sorts the caller's list in place, so the caller also sees the new order.
		Collections.sort(rows, new SortedRowModel$1(this));
		
		super.setRows(rows);
	}
}
