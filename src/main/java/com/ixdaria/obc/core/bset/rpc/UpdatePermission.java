/*
 * Builds the remote stub address for the operation that updates file permissions. Each constructor
 * passes its job_id form unchanged to BackupBlock. Only the base class and its CDPFile, MSVM and
 * VMware variants exist here. Each overrides getStubURI to change either the base path or, for
 * CDPFile, the operation name.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Backup block used to update file permissions.
 */
public class UpdatePermission
        extends BackupBlock {
    public UpdatePermission(String server_host_name, String login_name, String password,
                            String stub_path, int port,
                            String job_id, ProjectInfo project_info) {
        super(server_host_name, login_name, password, stub_path, port,
              job_id, project_info);
    }

    public String getStubURI() {
        // Constants are read through the ProjectInfo type name rather than the projectInfo field
        // the other operation classes use. The result still has the form path, then
        // UpdatePermission., then edition name, then host, for example p/UpdatePermission.Eh.
        return ProjectInfo.getConstant().getFilePath() + "UpdatePermission." +
               Edition.obcName + getServerHost();
    }

    /**
     * This variant keeps the file path prefix and switches the operation name, yielding
     * p/CdpUpdatePermission.Eh for path p/, edition E and host h.
     */
    public static class CDPFile
            extends UpdatePermission {
        public CDPFile(String server_host_name, String login_name, String password,
                       String stub_path, int port,
                       String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            return ProjectInfo.getConstant().getFilePath() +
                    "CdpUpdatePermission." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MSVM agent.
     */
    public static class MSVM
            extends UpdatePermission {
        public MSVM(String server_host_name, String login_name, String password,
                    String stub_path, int port,
                    String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // MSVM resolves through getHyperVPath, the same prefix its NewFile and UpdateHeader
            // counterparts use.
            return ProjectInfo.getConstant().getHyperVPath() +
                    "UpdatePermission." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for VMWARE agent.
     */
    public static class VMware
            extends UpdatePermission {
        public VMware(String server_host_name, String login_name, String password,
                      String stub_path, int port,
                      String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            return ProjectInfo.getConstant().getVmwarePath() +
                    "UpdatePermission." +
                    Edition.obcName +
                    getServerHost();
        }
    }
}
