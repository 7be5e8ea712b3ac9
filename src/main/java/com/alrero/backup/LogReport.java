/*
 * Log file report whose rows are LogRow entries. appendRow writes a row stamped with the current
 * time, and the shared resource bundle also supplies LogRow's error messages.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.Date;

public abstract class LogReport extends AbstractLogFile {
    
    protected File file;
    private static ObcRes resource = ProjectInfo.getResource();
    
    protected LogReport(File backupHome) {
        file = backupHome;
    }
    
    protected LogEntry parseEntry(File f, String[] cols) {
        return new LogRow(f, cols);
    }
    
    /**
     * The current date-time string goes into the row's job column, between the date and the
     * destination.
     */
    public final void appendRow(String message, String destId) {
        write(new LogRow(file, new Date(), BackupDateUtil.currentDateTimeString(), destId, message));
    }
    
    public final File getFile() {
        return file;
    }

    static ObcRes getResource() {
        return resource;
    }
}
