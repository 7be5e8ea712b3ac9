/*
 * Job logger that places each log at <log home>/<jobName>/Restore/<dataName>.log and records the
 * job and data names on the BackupLogLoader base. Subclasses pass their own file through the
 * protected constructor and override getThreadNamePrefix. Static helpers list the Restore folder's
 * logs and move logs into it from <jobName>.restore.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;
import java.util.List;

public class RestoreJobLogger extends BackupLogLoader {

    /**
     * Takes a ready file and leaves backupSetName and logName for the caller to set, as the public
     * constructor and DecryptJobLogger do.
     */
    protected RestoreJobLogger(File file, ProjectInfo projectInfo) {
        super(file, projectInfo);
    }

    public RestoreJobLogger(String jobName, String dataName, ProjectInfo projectInfo) {
        this(new File(restoreLogDir(jobName, projectInfo), new StringBuffer().append(dataName).append(".log").toString()), projectInfo);
        this.backupSetName = jobName;
        this.logName = dataName;
    }

    private static File restoreLogDir(String jobName, ProjectInfo projectInfo) {
        File file = new File(projectInfo.getLogHome(), jobName);
        return new File(file, "Restore");
    }

    /**
     * Uses the same Restore folder as the constructor, so it lists what the loggers write.
     */
    public static List listLogs(String jobName, ProjectInfo projectInfo) {
        return listLogNames(restoreLogDir(jobName, projectInfo));
    }

    // Moves logs from the "<job>.restore" folder into "<job>/Restore"
    public static void archiveLogs(String jobName, ProjectInfo projectInfo) {
        File logHome = projectInfo.getLogHome();
        File sourceDir = new File(projectInfo.getLogHome(), jobName);
        moveLogs(new File(logHome, new StringBuffer().append(jobName).append(".restore").toString()), new File(sourceDir, "Restore"));
    }

    protected String getThreadNamePrefix() {
        return "[Thread-RestoreJobLogger] ";
    }
}
