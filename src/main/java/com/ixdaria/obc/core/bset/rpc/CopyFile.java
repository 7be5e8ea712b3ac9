/*
 * Builds the remote stub address used to reach the copy-file service for each kind of backup set.
 * The base class and every nested subclass only forward their constructor arguments to BackupBlock
 * and override getStubURI. Each getStubURI joins a type-specific folder path taken from
 * ProjectInfo.getConstant(), the fixed name "CopyFile." (or "CdpCopyFile." for CDP),
 * Edition.obcName and the server host from BackupBlock. No fields are declared here, so all
 * instance state, including the host, lives in the superclass.
 */
package com.ixdaria.obc.core.bset.rpc;

import com.ixdaria.obc.core.Edition;
import com.ixdaria.obc.core.ProjectInfo;

/**
 * Serves plain file backup sets itself; each nested class changes only the path getter or the
 * service name. A caller picks a subclass, for example CopyFile.MSSQL, to aim the same call at a
 * different endpoint.
 */
public class CopyFile extends BackupBlock {

    /**
     * Stores and checks nothing here: the six arguments go unchanged to BackupBlock, so any
     * validation or null handling is whatever that constructor does.
     */
    public CopyFile(String serverHost, String backupSetClassname, String driveString,
                    String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

        super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
    }

    /**
     * The result is built as path + "CopyFile." + Edition.obcName + host, with no separator added
     * between the edition name and the host. With path P, edition E and host H, the result is
     * PCopyFile.EH.
     */
    public String getStubURI() {
        // The prefix comes from the static ProjectInfo.getConstant(), not from the projectInfo
        // passed to the constructor. Instances of one type therefore share the same prefix
        // whatever ProjectInfo they were built with.
        StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getFilePath() + "CopyFile." + Edition.obcName);
        // The host goes last, so URIs for different servers differ only at the end. If
        // getServerHost() returns null, StringBuffer.append writes the four characters "null".
        sb.append(getServerHost());
        return sb.toString();
    }

    /**
     * Keeps the plain file path from getFilePath but uses the name "CdpCopyFile.". The CDP
     * endpoint therefore differs from the base one by service name, not by folder.
     */
    public static class CDPFile extends CopyFile {

        public CDPFile(String serverHost, String backupSetClassname, String driveString,
                       String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        /**
         * With path P, edition E and host H, this gives PCdpCopyFile.EH, next to the base class's
         * PCopyFile.EH.
         */
        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getFilePath() + "CdpCopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getDominoPath prefix. Notes below uses a separate getter, getNotesPath, so the two
     * can resolve to different folders.
     */
    public static class Domino extends CopyFile {

        public Domino(String serverHost, String backupSetClassname, String driveString,
                      String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        /**
         * Only the path getter differs from the base; the name, edition and host are appended in
         * the same order.
         */
        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getDominoPath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getMapiMailPath prefix with the usual "CopyFile." name.
     */
    public static class MAPIMail extends CopyFile {

        public MAPIMail(String serverHost, String backupSetClassname, String driveString,
                        String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getMapiMailPath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getMsExchangePath prefix.
     */
    public static class MSExchange extends CopyFile {

        public MSExchange(String serverHost, String backupSetClassname, String driveString,
                          String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getMsExchangePath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getMssqlPath prefix.
     */
    public static class MSSQL extends CopyFile {

        public MSSQL(String serverHost, String backupSetClassname, String driveString,
                     String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getMssqlPath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * The class name and its getter differ: the prefix comes from getWinServer2008Path. Search by
     * getter when tracing which path this type uses.
     */
    public static class MSSvr08 extends CopyFile {

        public MSSvr08(String serverHost, String backupSetClassname, String driveString,
                       String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getWinServer2008Path() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Also named differently from its getter: the prefix comes from getHyperVPath.
     */
    public static class MSVM extends CopyFile {

        public MSVM(String serverHost, String backupSetClassname, String driveString,
                    String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getHyperVPath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getMysqlPath prefix.
     */
    public static class MySQL extends CopyFile {

        public MySQL(String serverHost, String backupSetClassname, String driveString,
                     String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getMysqlPath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses getNotesPath, distinct from Domino's getDominoPath above.
     */
    public static class Notes extends CopyFile {

        public Notes(String serverHost, String backupSetClassname, String driveString,
                     String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getNotesPath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getOracleDbPath prefix.
     */
    public static class OracleDB extends CopyFile {

        public OracleDB(String serverHost, String backupSetClassname, String driveString,
                        String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getOracleDbPath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getShadowProtectPath prefix.
     */
    public static class ShadowProtect extends CopyFile {

        public ShadowProtect(String serverHost, String backupSetClassname, String driveString,
                             String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getShadowProtectPath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getSystemStatePath prefix.
     */
    public static class SystemState extends CopyFile {

        public SystemState(String serverHost, String backupSetClassname, String driveString,
                           String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getSystemStatePath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

    /**
     * Uses the getVmwarePath prefix. Like every subclass here, it adds no state and relies on
     * BackupBlock for the host.
     */
    public static class VMware extends CopyFile {

        public VMware(String serverHost, String backupSetClassname, String driveString,
                      String fileSeparator, int backupSetType, ProjectInfo projectInfo) {

            super(serverHost, backupSetClassname, driveString, fileSeparator, backupSetType, projectInfo);
        }

        public String getStubURI() {
            StringBuffer sb = new StringBuffer(ProjectInfo.getConstant().getVmwarePath() + "CopyFile." + Edition.obcName);
            sb.append(getServerHost());
            return sb.toString();
        }

    }

}
