/*
 * Builds the remote stub address for the operation that updates a stored file's header, with one
 * nested subclass for each backup source. Every constructor takes a job_id and passes it, with the
 * connection details and project_info, straight to BackupBlock; no class here adds fields. Each
 * getStubURI joins a base path from projectInfo.getConstant(), the operation name, Edition.obcName
 * and getServerHost() with no separators. The subclasses change only the base path, except
 * CDPFile, which keeps the file path and changes the operation name instead.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Backup block used to update a file header.
 */
public class UpdateHeader
        extends BackupBlock {
    /**
     * Only one constructor form exists here, with job_id placed between port and project_info, and
     * each nested variant mirrors it exactly.
     */
    public UpdateHeader(String server_host_name, String login_name, String password,
                        String stub_path, int port,
                        String job_id, ProjectInfo project_info) {
        super(server_host_name, login_name, password, stub_path, port,
              job_id, project_info);
    }

    public String getStubURI() {
        // For a file path p/, edition name E and host h, the address is p/UpdateHeader.Eh. No
        // separator is inserted between the operation name, the edition name and the host.
        return projectInfo.getConstant().getFilePath() +
                "UpdateHeader." +
                Edition.obcName +
                getServerHost();
    }

    /**
     * This class is used for Exchange / Mailbox agent.
     */
    public static class MSExchange
            extends UpdateHeader {
        /**
         * Forwards job_id and the other arguments unchanged to UpdateHeader.
         */
        public MSExchange(String server_host_name, String login_name, String password,
                          String stub_path, int port,
                          String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // Exchange path prefix with the UpdateHeader. name. This is the same getter
            // NewFile.MSExchange calls, so both operations for this source share a base path.
            return projectInfo.getConstant().getMsExchangePath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for SystemState agent.
     */
    public static class SystemState
            extends UpdateHeader {
        /**
         * Same argument order as the base constructor, passed through without change.
         */
        public SystemState(String server_host_name, String login_name, String password,
                           String stub_path, int port,
                           String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // System state prefix; for a path s/, edition E and host h the address becomes
            // s/UpdateHeader.Eh.
            return projectInfo.getConstant().getSystemStatePath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for Domino agent.
     */
    public static class Domino
            extends UpdateHeader {
        public Domino(String server_host_name, String login_name, String password,
                      String stub_path, int port,
                      String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // Domino prefix, read from the same getter as NewFile.Domino.
            return projectInfo.getConstant().getDominoPath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for Notes agent.
     */
    public static class Notes
            extends UpdateHeader {
        public Notes(String server_host_name, String login_name, String password,
                     String stub_path, int port,
                     String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // Notes prefix from getNotesPath, a separate getter from the Domino one above.
            return projectInfo.getConstant().getNotesPath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MSSvr08 agent.
     */
    public static class MSSvr08
            extends UpdateHeader {
        public MSSvr08(String server_host_name, String login_name, String password,
                       String stub_path, int port,
                       String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // Windows Server 2008 prefix, matching the getter NewFile.MSSvr08 uses.
            return projectInfo.getConstant().getWinServer2008Path() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MAPIMail agent.
     */
    public static class MAPIMail
            extends UpdateHeader {
        public MAPIMail(String server_host_name, String login_name, String password,
                        String stub_path, int port,
                        String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // Mail prefix from getMapiMailPath, followed by the shared UpdateHeader. suffix
            // pattern.
            return projectInfo.getConstant().getMapiMailPath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MySQL agent.
     */
    public static class MySQL
            extends UpdateHeader {
        public MySQL(String server_host_name, String login_name, String password,
                     String stub_path, int port,
                     String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // MySQL prefix; only this first part differs from the base address.
            return projectInfo.getConstant().getMysqlPath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MSSQL agent.
     */
    public static class MSSQL
            extends UpdateHeader {
        public MSSQL(String server_host_name, String login_name, String password,
                     String stub_path, int port,
                     String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // MSSQL prefix, separate from the MySQL getter.
            return projectInfo.getConstant().getMssqlPath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MSVM agent.
     */
    public static class MSVM
            extends UpdateHeader {
        /**
         * Forwards unchanged; the class exists only to select a different base path.
         */
        public MSVM(String server_host_name, String login_name, String password,
                    String stub_path, int port,
                    String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // The MSVM variant reads getHyperVPath, as the NewFile and UpdatePermission MSVM
            // variants also do.
            return projectInfo.getConstant().getHyperVPath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for VMWARE agent.
     */
    public static class VMware
            extends UpdateHeader {
        public VMware(String server_host_name, String login_name, String password,
                      String stub_path, int port,
                      String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // VMware prefix with the UpdateHeader. operation name.
            return projectInfo.getConstant().getVmwarePath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for Shadow Protect agent.
     */
    public static class ShadowProtect
            extends UpdateHeader {
        public ShadowProtect(String server_host_name, String login_name, String password,
                             String stub_path, int port,
                             String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // Shadow Protect prefix; the edition name and host follow as in every variant.
            return projectInfo.getConstant().getShadowProtectPath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for OracleDB agent.
     */
    public static class OracleDB
            extends UpdateHeader {
        public OracleDB(String server_host_name, String login_name, String password,
                        String stub_path, int port,
                        String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // Oracle database prefix, read from the same getter as NewFile.OracleDB.
            return projectInfo.getConstant().getOracleDbPath() +
                    "UpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * Block object for CDP data.
     */
    public static class CDPFile
            extends UpdateHeader {
        /**
         * Unlike NewFile.CDPFile, this variant takes a job_id and holds no delta job field.
         */
        public CDPFile(String server_host_name, String login_name, String password,
                       String stub_path, int port,
                       String job_id, ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  job_id, project_info);
        }

        public String getStubURI() {
            // Keeps the file path prefix but names the operation CDPUpdateHeader., with an
            // upper-case CDP. The CDP variants of NewFile and UpdatePermission spell it Cdp, so
            // the three literals differ in case as well as in name.
            return projectInfo.getConstant().getFilePath() +
                    "CDPUpdateHeader." +
                    Edition.obcName +
                    getServerHost();
        }
    }
}
