package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Asks the server to mark one file of a backup set invalid, so that it is removed from the
 * backup job it was found in.
 */
public class SetInvalidFileBlock extends BackupBlock {

    public SetInvalidFileBlock(String login, String enPwd, String backupSetName, String backupJob,
                               String inBackupJob, String fileType, ProjectInfo projectInfo, String fileName) {

        super(login, enPwd, backupSetName, backupJob, inBackupJob, fileType, projectInfo, fileName);
    }

    public String getStubURI() {
        StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getFilePath() + "SetInvalidFile." + Edition.obcName);
        sb.append(getServerHost());
        return sb.toString();
    }

}
