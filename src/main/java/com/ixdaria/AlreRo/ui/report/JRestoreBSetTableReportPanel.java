/*
 * Restore version of JBackupBSetTableReportPanel. It switches the inherited table to report type 1
 * with an empty item list, loads rows from the owner's restore summary using the inherited
 * filters, and copies them into a BSetTableModel.
 */
package com.ixdaria.AlreRo.ui.report;

import com.ixdaria.AlreRo.ui.ComponentController;
import com.ixdaria.AlreRo.uicomponent.table.BSetTableModel;
import com.alrero.backup.BSetReportRow;
import com.alrero.backup.JobStatus;
import com.alrero.backup.LogSummary;

import java.util.ArrayList;
import java.util.Date;

import javax.swing.table.TableModel;

public class JRestoreBSetTableReportPanel extends JBackupBSetTableReportPanel
{
    public JRestoreBSetTableReportPanel(ComponentController owner)
    {
    	super(owner);

        try
        {
            table.setReportType(1);
        	table.setItems(new ArrayList());
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Queries the owner with the date range and the inherited backup set, destination, job and
     * parsed status filters; any failure is printed and yields an empty list.
     */
    protected final ArrayList loadRows(Date startDate, Date endDate, LogSummary logSummary)
    {
    	ArrayList rows = new ArrayList();

    	try
    	{
    		rows = owner.getRestoreSummary(startDate, endDate, getBackupSetFilter(), destinationFilter, jobFilter, JobStatus.parse(statusFilter), logSummary);
    	}
    	catch(Exception e)
    	{
    		System.out.println("[JRestoreBSetTableReportPanel] " + e.getMessage());
    	}

    	return rows;
    }

    /**
     * Each cell of row i refers to the same BSetReportRow, e.g. 3 rows and 5 columns give a 3x5
     * array holding 15 references to 3 objects; a model of another type ignores the rows.
     */
    protected final void setRows(ArrayList rows)
    {
        TableModel tableModel = table.getModel();
        if(tableModel instanceof BSetTableModel)
        {
	    	int colCount = table.getColumnCount();

	    	BSetReportRow[][] rowData = new BSetReportRow[rows.size()][colCount];
	    	for(int i=0; i<rows.size(); i++)
	    	{
		    	for(int k=0; k<colCount; k++)
		    	{
		    		rowData[i][k] = (BSetReportRow)rows.get(i);
		    	}
	    	}

	    	((BSetTableModel)tableModel).setRows(rowData);
        }
    }

}
