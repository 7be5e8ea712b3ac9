/*
 * Restore job logger that writes to <log home>/<jobName>/Decrypt/<dataName>.log through the
 * protected superclass constructor, then sets the job and data names and uses its own thread-name
 * prefix.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;

import java.io.File;

public final class DecryptJobLogger extends RestoreJobLogger {

    public DecryptJobLogger(String jobName, String dataName, ProjectInfo projectInfo) {
        super(new File(new File(new File(projectInfo.getLogHome(), jobName), "Decrypt"), new StringBuffer().append(dataName).append(".log").toString()), projectInfo);
        this.backupSetName = jobName;
        this.logName = dataName;
    }

    @Override
    protected final String getThreadNamePrefix() {
        return "[Thread-DecryptJobLogger] ";
    }
}
