/*
 * Builds the remote stub address for the operation that adds a new file to a backup set, with one
 * nested subclass for each kind of backup source. The classes differ only in getStubURI. It joins
 * four parts directly: a base path from projectInfo.getConstant(), a literal operation name,
 * Edition.obcName and getServerHost(). Every constructor passes its arguments unchanged to
 * BackupBlock, so the connection details and project_info live there. Only CDPFile adds state, its
 * delta job field. Callers choose the variant class to choose which base path the address starts
 * from.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Backup block used to add a new file.
 */
public class NewFile extends BackupBlock {
    /**
     * This is the short form, without a backup set name or destination id. Every nested variant
     * forwards only to this form, so those two values cannot be supplied through a subclass.
     */
    public NewFile(String server_host_name, String login_name, String password,
                   String stub_path, int port,
                   ProjectInfo project_info) {
        super(server_host_name, login_name, password, stub_path, port,
              project_info);
    }

    /**
     * Only the base class offers this form. It passes backupSet_name and backupDest_id to
     * BackupBlock between port and project_info.
     */
    public NewFile(String server_host_name, String login_name, String password,
                   String stub_path, int port, String backupSet_name, String backupDest_id, ProjectInfo project_info) {
        super(server_host_name, login_name, password, stub_path, port,
              backupSet_name, backupDest_id, project_info);
    }

    /**
     * Get the stub URI.
     *
     * @return URI for NewFile class.
     * @see com.ixdaria.obc.core.bset.rpc.BackupBlock#getStubURI
     */
    public String getStubURI() {
        // Plain file backups use the file path constant, then NewFile., then the edition name,
        // then the host, with nothing inserted between them. For a file path p/, edition name E
        // and host h, the result is p/NewFile.Eh. Any separator before NewFile must therefore
        // already end the path constant.
        return projectInfo.getConstant().getFilePath() + "NewFile." +
               Edition.obcName + getServerHost();
    }

    /**
     * This class is used for Windows Server 2008 agent.
     */
    public static class MSSvr08
            extends NewFile {
        /**
         * Forwards everything unchanged; the subclass changes only which base path getStubURI
         * reads.
         */
        public MSSvr08(String server_host_name, String login_name, String password,
                       String stub_path, int port,
                       ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            // Same shape as the base address, but the prefix comes from the Windows Server 2008
            // path constant, giving w/NewFile.Eh for a path w/.
            return projectInfo.getConstant().getWinServer2008Path() + "NewFile." +
                   Edition.obcName + getServerHost();
        }
    }

    /**
     * This class is used for Domino agent.
     */
    public static class Domino
            extends NewFile {
        public Domino(String server_host_name, String login_name, String password,
                      String stub_path, int port,
                      ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            // Domino prefix with the unchanged NewFile operation name; the edition name and host
            // follow exactly as in every variant here.
            return projectInfo.getConstant().getDominoPath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for notes agent.
     */
    public static class Notes
            extends NewFile {
        public Notes(String server_host_name, String login_name, String password,
                     String stub_path, int port,
                     ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            // Reads getNotesPath rather than getDominoPath, so whether Notes and Domino blocks
            // share an address depends only on those two constants.
            return projectInfo.getConstant().getNotesPath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MsExchange agent.
     */
    public static class MSExchange
            extends NewFile {
        public MSExchange(String server_host_name, String login_name, String password,
                          String stub_path, int port,
                          ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            // Exchange prefix. Apart from it, the address is built exactly as in
            // NewFile.getStubURI.
            return projectInfo.getConstant().getMsExchangePath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * Variant whose addresses start from the system state path constant. Like the others, it adds
     * no fields and keeps only the short constructor.
     */
    public static class SystemState
            extends NewFile {
        public SystemState(String server_host_name, String login_name, String password,
                           String stub_path, int port,
                           ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            return projectInfo.getConstant().getSystemStatePath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MAPIMail agent.
     */
    public static class MAPIMail
            extends NewFile {
        public MAPIMail(String server_host_name, String login_name, String password,
                        String stub_path, int port,
                        ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            // Mail prefix from getMapiMailPath, followed by the shared NewFile. suffix pattern.
            return projectInfo.getConstant().getMapiMailPath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MySQL agent.
     */
    public static class MySQL
            extends NewFile {
        public MySQL(String server_host_name, String login_name, String password,
                     String stub_path, int port,
                     ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            // MySQL prefix; for a path m/, edition E and host h this yields m/NewFile.Eh.
            return projectInfo.getConstant().getMysqlPath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MSSQL agent.
     */
    public static class MSSQL
            extends NewFile {
        public MSSQL(String server_host_name, String login_name, String password,
                     String stub_path, int port,
                     ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            // MSSQL prefix, read from a getter separate from the MySQL one above.
            return projectInfo.getConstant().getMssqlPath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for MS VM agent.
     */
    public static class MSVM
            extends NewFile {
        public MSVM(String server_host_name, String login_name, String password,
                    String stub_path, int port,
                    ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            // The MSVM variant reads getHyperVPath, not a getter named after the class, so its
            // address follows that constant.
            return projectInfo.getConstant().getHyperVPath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * Variant for addresses under the VMware path constant; it has no extra state and only the
     * short constructor.
     */
    public static class VMware
            extends NewFile {
        public VMware(String server_host_name, String login_name, String password,
                      String stub_path, int port,
                      ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            return projectInfo.getConstant().getVmwarePath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for Shadow Protect agent.
     */
    public static class ShadowProtect
            extends NewFile {
        public ShadowProtect(String server_host_name, String login_name, String password,
                             String stub_path, int port,
                             ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            // Shadow Protect prefix with the same NewFile. operation name.
            return projectInfo.getConstant().getShadowProtectPath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }

    /**
     * This class is used for OracleDB agent.
     */
    public static class OracleDB
            extends NewFile {
        public OracleDB(String server_host_name, String login_name, String password,
                        String stub_path, int port,
                        ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        public String getStubURI() {
            // Oracle database prefix; the rest of the address matches the other variants.
            return projectInfo.getConstant().getOracleDbPath() +
                    "NewFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }


    /**
     * Block object for CDP data.
     */
    public static class CDPFile
            extends NewFile {
        /**
         * Starts as the empty string rather than null, so getDeltaJob returns a non-null value
         * unless something changes this field.
         */
        private String deltaJob = "";

        public CDPFile(String server_host_name, String login_name, String password,
                       String stub_path, int port,
                       ProjectInfo project_info) {
            super(server_host_name, login_name, password, stub_path, port,
                  project_info);
        }

        /**
         * Get the original delta job.
         *
         * @return The delta job; empty by default.
         */
        public String getDeltaJob() {
            // Returns the field as it stands; nothing in this class computes or copies it.
            return deltaJob;
        }

        public String getStubURI() {
            // Unlike the other variants, this keeps the plain file path prefix and swaps the
            // operation name to CdpAddFile. For path p/, edition E and host h it yields
            // p/CdpAddFile.Eh rather than p/NewFile.Eh.
            return projectInfo.getConstant().getFilePath() +
                    "CdpAddFile." +
                    Edition.obcName +
                    getServerHost();
        }
    }
}
