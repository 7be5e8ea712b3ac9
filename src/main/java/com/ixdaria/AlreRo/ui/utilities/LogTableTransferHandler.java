package com.ixdaria.AlreRo.ui.utilities;

import com.alrero.backup.LogReport;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;

/**
 * this class implements a log table transfer handler where a text string of the currently
 * selected records on the log table can be copied to the clipboard for pasting to other components
 *
 */
final class LogTableTransferHandler extends TransferHandler {

    /**
     * the log panel for which this handler handles the log table
     */
    private final JUtilityLogPanel logPanel;

    /**
     * constructs a log table transfer handler which must provides a reference to the log panel
     * which owns/creates this handler, so that this handler can retrieve data from the log panel,
     * eg. log data list.
     * @param logPanel owner of this transfer handler
     */
    LogTableTransferHandler(JUtilityLogPanel logPanel) {
        this.logPanel = logPanel;
    }

    /**
     * creates a transferable which encapsulates the text of the selected log records,
     * one record per line
     * @param component component to be copied from, here the log table
     * @return transferable for the table
     */
    protected final Transferable createTransferable(JComponent component) {
        // Anything other than a JTable is exported as an empty string instead of null.
        if (!(component instanceof JTable)) {
            return new StringSelection("");
        }

        JTable table = (JTable)component;

        // obtain the indices of the selected rows of the log table,
        // those index allows the handler to access the actual log report data in the
        // log data list of the log panel
        int selectedRows[] = table.getSelectedRows();

        // obtain the log data list for consulting the selected rows of the log table
        ArrayList logList = JUtilityLogPanel.getLogTableModel(this.logPanel).getLogList();

        // With no selection array or no log list, an empty string is exported.
        if ((selectedRows == null) || (logList == null)) {
            return new StringSelection("");
        }

        String tableStr = "";
        Object logRec = null;

        // iterate through the selected rows
        for (int i = 0; i < selectedRows.length; i++) {
            // logRec is reset on every pass so that a failed lookup cannot reuse the previous
            // row's record.
            logRec = null;

            try {
                // Selected view indices are used directly as list indices; an index that is out of
                // range is caught and the row is skipped.
                logRec = logList.get(selectedRows[i]);
            } catch (Throwable e) {
                logRec = null;
            }

            // Rows that are not LogReport, including failed lookups, are skipped without adding a
            // separator.
            if (logRec instanceof LogReport) {
                LogReport report = (LogReport)logRec;

                // A separator is added before every record except the first, so two records give
                // "a<sep>b" with no trailing separator.
                if (!"".equals(tableStr)) {
                    tableStr += System.getProperty("line.separator");
                }

                tableStr += report.toString();
            }
        }

        // create a transferable using the text string compiled from the selected rows
        return new StringSelection(tableStr);
    }

    /**
     * return the source transfer action supported by this handler, which is copy in this case
     * as only copy is supported
     * @param component component to be copied from, here the log table
     * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
     */
    public final int getSourceActions(JComponent component) {
        // Only copy is offered, so the table never loses rows through a move.
        return TransferHandler.COPY;
    }

    /**
     * do no action after copying to a transferable, as only copy is allowed
     * @param component component exported, here the log table
     * @param transferable the transferable encapsulating the exported data
     * @param i the export action
     * @see javax.swing.TransferHandler#exportDone(javax.swing.JComponent, java.awt.datatransfer.Transferable, int)
     */
    protected final void exportDone(JComponent component, Transferable transferable, int i) {
        // Nothing is removed after an export, because only copy is allowed.
        return;
    }

    /**
     * check whether the plain string data flavor is among the given flavors
     * @param component the component against which this transfer will be applied
     * @param flavors the data flavors offered
     * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent, java.awt.datatransfer.DataFlavor[])
     */
    public final boolean canImport(JComponent component, DataFlavor[] flavors) {
        // Any flavor list that includes the plain string flavor is accepted; a null array would
        // throw here.
        for (int i = 0; i < flavors.length; i++) {
            if (DataFlavor.stringFlavor.equals(flavors[i])) {
                return true;
            }
        }

        return false;
    }
}
