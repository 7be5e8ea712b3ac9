/*
 * Builds plain-text clipboard content from the selected rows of a log table, for copy only. Each
 * selected row index is looked up in the panel's model rows, and rows holding a SpoolEntry are
 * joined with the platform line separator. Non-table sources and a null selection or row list
 * yield an empty string. canImport accepts any transfer that offers the string flavor.
 */
package com.ixdaria.AlreRo.uicomponent;

import com.alrero.backup.SpoolEntry;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

final class BackupLogTransferHandler extends TransferHandler
{
	private final JBackupLogPanel logPanel;

	BackupLogTransferHandler(JBackupLogPanel logPanel)
	{
		super();
		this.logPanel = logPanel;
	}

	protected final Transferable createTransferable(JComponent c)
	{
		if (!(c instanceof JTable))
		{
			return new StringSelection("");
		}
		JTable table = (JTable) c;
		int[] rows = table.getSelectedRows();
		ArrayList entries = JBackupLogPanel.getTableModel(logPanel).getRows();
		if (rows != null && entries != null)
		{
			String s = "";
			for (int i = 0; i < rows.length; i++)
			{
				Object obj = null;
				try
				{
					// An index with no matching model row throws here, and that row is skipped
					// instead of ending the copy.
					obj = entries.get(rows[i]);
				}
				catch (Throwable t)
				{
					continue;
				}
				if (obj instanceof SpoolEntry)
				{
					SpoolEntry entry = (SpoolEntry) obj;
					// A separator goes only before the second and later entries, so rows A and B
					// give "A", a line separator, then "B".
					if (!"".equals(s))
					{
						s += System.getProperty("line.separator");
					}
					s += entry.toString();
				}
			}
			return new StringSelection(s);
		}
		else
		{
			return new StringSelection("");
		}
	}

	public final int getSourceActions(JComponent c)
	{
		return TransferHandler.COPY;
	}

	protected final void exportDone(JComponent source, Transferable data, int action)
	{
	}

	public final boolean canImport(JComponent c, DataFlavor[] flavors)
	{
		for (int j = 0; j < flavors.length; j++)
		{
			if (DataFlavor.stringFlavor.equals(flavors[j]))
			{
				return true;
			}
		}
		return false;
	}
}
