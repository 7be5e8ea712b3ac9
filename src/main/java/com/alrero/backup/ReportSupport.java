/*
 * Static helpers for reading log reports. One pages through the rows of a single dated log file
 * with an optional destination filter, and another lists the log names in a report's directory.
 * Subclasses supply cleanup and flush, and the cloud helpers forward to ProjectInfo.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class ReportSupport{

    protected static ObcRes resource = ProjectInfo.getResource();

    protected abstract void cleanup();

    public abstract void flush();

    /**
     * Reads every row of logDate.log in the report's directory and counts those matching destId;
     * an empty destId matches all rows. It adds matches that come after the first start ones, up
     * to limit of them. It returns the match count, not the number added. Example: start 10, limit
     * 5 and 30 matches add matches 11 to 15 and return 30. A negative start or limit returns 0
     * without reading.
     */
    public static long collectLogRows(Collection<LogEntry> rows, String logDate, int start, int limit, String destId, LogReport report) throws IOException {
        int totalSkipRows = 0;
        int totalRows = 0;
        if (start < 0 || limit < 0)
            return totalRows;
        File thisLog = new File(report.getFile().getParent(), logDate + ".log");
        Collection<LogEntry> newRows = new ArrayList<LogEntry>();
        report.read(thisLog, newRows, -1, Integer.MAX_VALUE);
        // Entries are taken to be LogRow, and column 2 of getLines is the destination ID.
        for (LogRow row : (Collection<LogRow>) (Collection<?>) newRows) {
            String columns[] = row.getLines();
            String destinationId = columns[2];
            if (!"".equals(destId) && !destinationId.equals(destId))
                continue;
            totalSkipRows++;
            if (totalSkipRows > start && totalRows < limit) {
                totalRows++;
                rows.add(row);
            }
        }
        return totalSkipRows;
    }

    public static List listLogNames(LogReport report) {
        // listFiles returns null when the directory is missing or cannot be read, which gives an
        // empty list.
        File allFiles[] = report.getFile().getParentFile().listFiles();
        if (allFiles == null)
            return new ArrayList(1);
        ArrayList list = new ArrayList(allFiles.length);
        for (int i = 0; i < allFiles.length; i++) {
            String name = allFiles[i].getName();
            if (name.matches(".*\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}.log"))
                list.add(StringUtil.removeSuffix(name, ".log"));
        }
        return list;
    }

    protected static CloudManager getCloudManager(ProjectInfo pi, BackupSet bSet, AbstractDestination destination, CloudEventSource eSrc) {
        return pi.getCloudManager(bSet, bSet.getAccessInfo(destination.getId()), destination, eSrc);
    }

    public static CloudFileIndex getRemoteBDB(ProjectInfo pi, BackupSet bSet, AbstractDestination destination, CloudEventSource eSrc) {
        return pi.getRemoteBDB(bSet, destination, eSrc);
    }
}
