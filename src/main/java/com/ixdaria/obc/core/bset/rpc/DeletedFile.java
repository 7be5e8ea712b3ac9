/*
 * Builds the remote stub address for the deleted-file service of each kind of backup set, in
 * parallel with CopyFile. The base class and every nested subclass pass their six constructor
 * arguments straight to BackupBlock and override only getStubURI. Each getStubURI joins a folder
 * path from the static ProjectInfo.getConstant(), the name "DeletedFile." (or "CdpDeletedFile."
 * for CDP), Edition.obcName and the host from getServerHost(). The nested class names repeat those
 * in CopyFile, so code that uses both must qualify them, as in DeletedFile.MSSQL versus
 * CopyFile.MSSQL.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Serves plain file backup sets; each nested class swaps in another path getter or service name.
 * The choice of subclass is the only thing that decides which endpoint is addressed.
 */
public class DeletedFile extends BackupBlock {

    /**
     * Forwards every argument unchanged; nothing is kept or checked at this level.
     */
    public DeletedFile(String serverHost, String backupSetClassname, String driveString,
                       String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

        super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
    }

    /**
     * Result is path + "DeletedFile." + Edition.obcName + host, with nothing inserted between the
     * edition name and the host. With path P, edition E and host H, it returns PDeletedFile.EH.
     */
    public String getStubURI() {
        // Reads the prefix from ProjectInfo.getConstant() rather than the projectInfo constructor
        // argument, so the prefix depends only on the type, not on the instance.
        StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getFilePath() + "DeletedFile." + Edition.obcName);
        // Appending a null host yields the text "null" at the end, as StringBuffer.append does for
        // a null String.
        sb.append(getServerHost());
        return sb.toString();
    }

    /**
     * Same getFilePath folder as the base, but the name "CdpDeletedFile.". The two endpoints
     * differ only by service name.
     */
    public static class CDPFile extends DeletedFile {

        public CDPFile(String serverHost, String backupSetClassname, String driveString,
                       String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        /**
         * With path P, edition E and host H, this returns PCdpDeletedFile.EH.
         */
        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getFilePath() + "CdpDeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses getDominoPath; Notes below reads getNotesPath instead.
     */
    public static class Domino extends DeletedFile {

        public Domino(String serverHost, String backupSetClassname, String driveString,
                      String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        /**
         * Only the path getter differs from the base; the name, edition and host follow in the
         * same order.
         */
        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getDominoPath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getMapiMailPath prefix.
     */
    public static class MAPIMail extends DeletedFile {

        public MAPIMail(String serverHost, String backupSetClassname, String driveString,
                        String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getMapiMailPath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getMsExchangePath prefix.
     */
    public static class MSExchange extends DeletedFile {

        public MSExchange(String serverHost, String backupSetClassname, String driveString,
                          String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getMsExchangePath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getMssqlPath prefix.
     */
    public static class MSSQL extends DeletedFile {

        public MSSQL(String serverHost, String backupSetClassname, String driveString,
                     String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getMssqlPath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * The prefix comes from getWinServer2008Path, whose name does not match the class name.
     */
    public static class MSSvr08 extends DeletedFile {

        public MSSvr08(String serverHost, String backupSetClassname, String driveString,
                       String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getWinServer2008Path() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * The prefix comes from getHyperVPath, whose name does not match the class name.
     */
    public static class MSVM extends DeletedFile {

        public MSVM(String serverHost, String backupSetClassname, String driveString,
                    String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getHyperVPath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getMysqlPath prefix.
     */
    public static class MySQL extends DeletedFile {

        public MySQL(String serverHost, String backupSetClassname, String driveString,
                     String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getMysqlPath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses getNotesPath, kept apart from Domino's getDominoPath.
     */
    public static class Notes extends DeletedFile {

        public Notes(String serverHost, String backupSetClassname, String driveString,
                     String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getNotesPath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getOracleDbPath prefix.
     */
    public static class OracleDB extends DeletedFile {

        public OracleDB(String serverHost, String backupSetClassname, String driveString,
                        String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getOracleDbPath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getShadowProtectPath prefix.
     */
    public static class ShadowProtect extends DeletedFile {

        public ShadowProtect(String serverHost, String backupSetClassname, String driveString,
                             String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getShadowProtectPath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getSystemStatePath prefix.
     */
    public static class SystemState extends DeletedFile {

        public SystemState(String serverHost, String backupSetClassname, String driveString,
                           String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getSystemStatePath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getVmwarePath prefix. It shares its URI format with CopyFile.VMware except for the
     * "DeletedFile." name.
     */
    public static class VMware extends DeletedFile {

        public VMware(String serverHost, String backupSetClassname, String driveString,
                      String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getVmwarePath() + "DeletedFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

}
