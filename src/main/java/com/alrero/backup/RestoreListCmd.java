package com.alrero.backup;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.io.TolerantGzipInputStream;
import com.ixdaria.afc.microsoft.BackupFileClusterResource;
import com.ixdaria.afc.microsoft.MSClusterManager;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;
import com.ixdaria.obc.core.profile.StubUriProvider;
import com.ixdaria.obc.core.rset.file.PathList3;
import com.ixdaria.obc.core.rset.file.StringPairList;
import com.ixdaria.obc.core.rset.file.RestoreOption;
import com.ixdaria.obc.core.rset.file.DownloadFileSetTree;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * This class is responsible for building the restore list.
 */
public final class RestoreListCmd extends ServerRequest implements StubUriProvider {
    /**
     * Read once at class load, so changing the system property later has no effect; enables
     * spooling of the restore request and response into the working directory.
     */
    public static final boolean debug = "true".equalsIgnoreCase(System.getProperty(
        "com.ixdaria.obc.core.action.RestoreListCmd.debug"));
    /**
     * Separate switch for listing requests; it dumps files into the current directory, not the
     * restore set's working directory.
     */
    private static boolean internalDebug = "true".equalsIgnoreCase(System.getProperty(
        "internal.obc.core.action.RestoreListCmd.debug"));

    /**
     * The restore set.
     */
    private RestoreSet restoreSet = null;

    /**
     * the user interrupted message from backupset properties
     */
    private String userInterruptedMsg = ProjectInfo.getResource().getMessage("USER_INTERRUPTED");

    /**
     * The constructor
     *
     * @param projectInfo ProjectInfo object.
     */
    private RestoreListCmd(ProjectInfo projectInfo) {
        super(projectInfo);
    }

    /**
     * Only this constructor sets restoreSet, so startRestore needs an instance built here; the
     * private constructor serves the static listing helpers.
     */
    public RestoreListCmd(RestoreSet rset) {
        this(rset.getProjectInfo());
        this.restoreSet = rset;
    }

    /**
     * Static method to get a list of backup job.
     *
     * @param projectInfo  ProjectInfo instance.
     * @param backupSetID  The backup set ID.
     * @return JobList, it would never return null.
     * @throws RestoreCancelException
     * @throws RestoreIoException
     * @throws IOException
     */
    public static PathList3 listBackupJobs(ProjectInfo projectInfo, String backupSetID)
        throws RestoreCancelException, RestoreIoException, IOException {
        RestoreListCmd cmd = new RestoreListCmd(projectInfo);
        String serverURL = ProjectInfo.getConstant().getServerUrl() + "listBackupJob.do";
        HashMap map = new HashMap();
        String login = projectInfo.getProfile().getLoginName();
        String pwd = projectInfo.getProfile().getPassword();
        map.put("LOGIN", login);
        map.put("PWD", pwd);
        map.put("BSET", backupSetID);

        // The response is wrapped for gzip before parsing, and the finally block closes the
        // wrapper so the underlying stream is released even when parsing throws.
        InputStream in = cmd.doPost(serverURL, map);
        try {
            in = new TolerantGzipInputStream(in);

            return parseJobList(in);
        } finally {
            in.close();
        }
    }

    /**
     * private method, parsing the return stream.
     *
     * @param in InputStream instance.
     * @return JobList, it would never return null.
     * @throws RestoreCancelException
     * @throws RestoreIoException
     */
    private static PathList3 parseJobList(InputStream in)
        throws RestoreCancelException, RestoreIoException {
       // The response must be ROOT, then one container element, then only J children; any other
       // child tag aborts the whole list with RestoreIoException.
       PathList3 list = new PathList3(100, 100);

        new XmlParser();
        ConfigNodeImpl doc = XmlParser.parse(in);

        // The first child of the document and the first child of ROOT are taken without checks, so
        // an empty response fails with NoSuchElementException rather than RestoreIoException.
        ConfigNodeImpl root = (ConfigNodeImpl) doc.getChildren().nextElement();
        XmlParser.checkName(root, "ROOT");
        ConfigNodeImpl depa = (ConfigNodeImpl) root.getChildren().nextElement();

        for (Enumeration e = depa.getChildren(); e.hasMoreElements(); ) {
            ConfigNodeImpl node = (ConfigNodeImpl) e.nextElement();
            String tag = node.getName();
            if (!"J".equals(tag)) {
                throw new RestoreIoException(new StringBuffer("[RestoreListCmd.addlist] Tag='").append(tag)
                    .append("' encountered.").toString());
            }
            list.addPath(node.getProperty("N"));
        }
        return list;
    }

    /**
     * Static method to get a list of backup dates of a certain backup job.
     *
     * @param projectInfo  ProjectInfo instance.
     * @param backupSetID  The backup set ID.
     * @return JobList, the backup job list.
     * @throws RestoreCancelException
     * @throws RestoreIoException
     * @throws IOException
     */
    public static PathList3 listBackupJobDates(ProjectInfo projectInfo, String backupSetID)
        throws RestoreCancelException, RestoreIoException, IOException {
        RestoreListCmd cmd = new RestoreListCmd(projectInfo);
        String serverURL = ProjectInfo.getConstant().getServerUrl() + "listBackupJobDate.do";
        HashMap map = new HashMap();
        String login = projectInfo.getProfile().getLoginName();
        String pwd = projectInfo.getProfile().getPassword();

        map.put("LOGIN", login);
        map.put("PWD", pwd);
        map.put("BSET", backupSetID);

        InputStream in = cmd.doPost(serverURL, map);

        try {
            in = new TolerantGzipInputStream(in);

            return parseJobDateList(in);
        } finally {
            in.close();
        }
    }

    /**
     * private method, parsing the return stream.
     *
     * @param in InputStream instance.
     * @return JobList, the backup job list.
     * @throws RestoreCancelException
     * @throws RestoreIoException
     */
    private static PathList3 parseJobDateList(InputStream in)
        throws RestoreCancelException, RestoreIoException{
       // Same layout as the job list, but the container may hold only D children, and each entry's
       // V attribute is added.
       PathList3 list = new PathList3(100, 100);

        new XmlParser();
        ConfigNodeImpl doc = XmlParser.parse(in);

        ConfigNodeImpl root = (ConfigNodeImpl) doc.getChildren().nextElement();
        XmlParser.checkName(root, "ROOT");
        ConfigNodeImpl depa = (ConfigNodeImpl) root.getChildren().nextElement();

        for (Enumeration e = depa.getChildren(); e.hasMoreElements(); ) {
            ConfigNodeImpl node = (ConfigNodeImpl) e.nextElement();
            String tag = node.getName();
            if (!"D".equals(tag)) {
                throw new RestoreIoException(new StringBuffer("[RestoreListCmd.addlist] Tag='").append(tag)
                    .append("' encountered.").toString());
            }
            list.addPath(node.getProperty("V"));
        }
        return list;
    }

    /**
     * Static method to get the restore complete time point list of a certain backup job and a certain date.
     *
     * @param projectInfo  ProjectInfo instance.
     * @param backupSetID  The backup set ID.
     * @param YMD          which date do we want to get the time list for
     * @param skipZeroTime whether to skip the 24-00-00 time point.
     * @return JobTimeList, the time list.
     * @throws RestoreCancelException
     * @throws RestoreIoException
     * @throws IOException
     */
    public static StringPairList listBackupJobTimes(ProjectInfo projectInfo, String backupSetID,
                                       String YMD, boolean skipZeroTime)
        throws RestoreCancelException, RestoreIoException, IOException {
        RestoreListCmd cmd = new RestoreListCmd(projectInfo);
        String serverURL = ProjectInfo.getConstant().getServerUrl() + "listBackupJobTime.do";
        HashMap map = new HashMap();
        String login = projectInfo.getProfile().getLoginName();
        String pwd = projectInfo.getProfile().getPassword();

        map.put("LOGIN", login);
        map.put("PWD", pwd);
        map.put("BSET", backupSetID);
        map.put("YEARMONTHDAY", YMD);

        InputStream in = cmd.doPost(serverURL, map);
        try {
            in = new TolerantGzipInputStream(in);

            // The skipZeroTime argument decides whether 24-00-00 entries are dropped.
            return parseTimeList(in, YMD, skipZeroTime);
        } finally {
            in.close();
        }
    }

    /**
     * private method, parsing the return stream.
     *
     * @param in           InputStream instance.
     * @param YMD          which date do we want to get the time list for
     * @param skipZeroTime whether to skip the 24-00-00 time point.
     * @return JobTimeList, the time list.
     * @throws RestoreCancelException
     * @throws RestoreIoException
     */
    private static StringPairList parseTimeList(InputStream in, String YMD, boolean skipZeroTime)
        throws RestoreCancelException, RestoreIoException {
        StringPairList list = new StringPairList(100, 100);

        new XmlParser();
        ConfigNodeImpl doc = XmlParser.parse(in);

        ConfigNodeImpl root = (ConfigNodeImpl) doc.getChildren().nextElement();
        XmlParser.checkName(root, "ROOT");
        ConfigNodeImpl depa = (ConfigNodeImpl) root.getChildren().nextElement();

        for (Enumeration e = depa.getChildren(); e.hasMoreElements(); ) {
            ConfigNodeImpl node = (ConfigNodeImpl) e.nextElement();
            String tag = node.getName();
            if (!"T".equals(tag)) {
                throw new RestoreIoException(new StringBuffer("[RestoreListCmd.addlist] Tag='").append(tag)
                    .append("' encountered.").toString());
            }
            String time = node.getProperty("V");
            if (skipZeroTime && "24-00-00".equals(time)) {
                continue;
            }
            // Each key is YMD joined to the time by a dash, e.g. "2020-01-31" plus "10-15-00"
            // gives "2020-01-31-10-15-00"; it is stored with the node's L attribute.
            list.addPair(new StringBuffer().append(YMD).append("-").append(time).toString(), node.getProperty("L"));
        }
        return list;
    }

    /**
     * Static method to list the files of a backup set.
     *
     * @param projectInfo  ProjectInfo instance.
     * @param accBset      the path listed when no data path is given.
     * @param dataPath     the directory in backup set to be listed.
     * @param backupSetID  The backup set ID.
     * @param backupJob    the backup job to be restored from, leave it blank for to restore from all backup jobs
     * @param viewType     the view type
     * @return Collection        the remote files.
     * @throws RestoreCancelException
     * @throws RestoreIoException
     * @throws IOException
     */
    public static Collection<RestoreFile> listBackupFiles(ProjectInfo projectInfo, String accBset,
                                                          String dataPath, String backupSetID, String backupJob, String viewType)
        throws RestoreCancelException, RestoreIoException, IOException {

        List<RestoreFile> list = new Vector<RestoreFile>(10, 100);
        RestoreListCmd cmd = new RestoreListCmd(projectInfo);
        // Page 0 and row count -1 ask for no paging, so the whole directory is returned in one
        // response.
        cmd.requestFileList(projectInfo, list, accBset, dataPath, backupSetID, backupJob, 0, -1, "ALL", null, viewType);

        return list;
    }

    /**
     * Send request to server to list backup files.
     *
     * @param projectInfo  ProjectInfo instance.
     * @param list         the List instance that store the server retrieved data. It would never be null.
     * @param accBackupSet the path listed when dataPath is empty
     * @param dataPath     the data path to be listed
     * @param backupSetID  the backup set ID to be used.
     * @param backupJob    the backup job in backup set to be used listing. "" for all backup jobs.
     * @param startPage    The list start at page number. 0 to bypass.
     * @param rowPerPage   number of rows per page. -1 to bypass.
     * @param listType     the list type
     * @param matchInfo    matching information, may be null
     * @param viewType     the view type
     * @return int...how many items from server.
     * @exception RestoreIoException
     * @exception IOException
     */
    private int requestFileList(ProjectInfo projectInfo,
                                List<RestoreFile> list, String accBackupSet, String dataPath,
                                String backupSetID, String backupJob,
                                int startPage, int rowPerPage,
                                String listType, SimpleUserProfile matchInfo, String viewType)
        throws RestoreCancelException, RestoreIoException, IOException {
        String serverURL = ProjectInfo.getConstant().getServerUrl() + "listBackupFile.do";
        HashMap map = new HashMap();

        String login = projectInfo.getProfile().getLoginName();
        String pwd = projectInfo.getProfile().getPassword();

        map.put("LOGIN", login);
        map.put("PWD", pwd);
        map.put("BSET", backupSetID);
        map.put("BJOB", backupJob);
        //if dataPath is not specified, then set the value for 'accBackupSet' as 'DIR'
        map.put("DIR", (dataPath == null || "".equals(dataPath)) ? accBackupSet : dataPath);
        map.put("START_PAGE", new Integer(startPage));
        map.put("ROWS_PER_PAGE", new Integer(rowPerPage));
        map.put("VIEW", viewType);
        // START_PT is a zero-based row offset, e.g. page 3 with 50 rows gives (3-1)*50 = 100; page
        // 0 or below gives 0.
        map.put("START_PT", new Integer((startPage > 0) ? ((startPage - 1) * rowPerPage) : 0));
        map.put("LIST_AMT", new Integer(rowPerPage));
        map.put("LIST_TYPE", listType);
        map.put("ver", "9.2.22");

        if (matchInfo != null) {
            // The flag is sent as "F" even though matching details follow; the server decides how
            // to read the pattern fields.
            map.put("useMatching", "F");
            map.put("matchPattern", matchInfo.getPattern());
            map.put("matchType", matchInfo.getMatchMode());
            map.put("matchTarget", matchInfo.getTarget());
        }

        InputStream in = doPost(serverURL, map);
        in = new TolerantGzipInputStream(in);

        if (internalDebug) {
            BackupSetActions.writeMapFile(serverURL, map, new File(".", "GuiListing-RequestDump.log").getAbsolutePath());
            File listing = new File(".", "GuiListing-RestoreList.xml");
            System.out.println("Spool Stream to file: " + listing.getAbsolutePath());
            in = BackupSetActions.copyToFileAndReopen(in, listing.getAbsolutePath());
        }

        try {
            int itemCount = parseFileList(in, list);

            // When a data path was requested, each full path has its dataPath prefix swapped for
            // accBackupSet, and the server's path is kept as the virtual path. This rewrites every
            // entry in list, including ones already there before this call.
            if (itemCount > 0 && dataPath != null && !"".equals(dataPath)) {
                for (RestoreFile rf : list) {
                    String compareStr = rf.getFullPath();
                    rf.setFullPath(StringUtil.replaceDirPrefix(compareStr, dataPath, accBackupSet, 1));
                    rf.setVirtualPath(compareStr);
                }
            }

            return itemCount;
        } finally {
            in.close();
        }
    }

    /**
     * Parsing the input stream to be a list format.
     *
     * @param in InputStream instance.
     * @param list the List instance that store the retrieved data.
     * @return int..the item count to be listed, or -1 if there is no count returned from server.
     * @exception RestoreCancelException if restore is canceled
     * @exception RestoreIoException if there is restore io exception
     * @exception IOException if there is IOException
     */
    private static int parseFileList(InputStream in, List<RestoreFile> list) throws RestoreCancelException,
        RestoreIoException, IOException {
        // Stays -1 if the server sends no ITEM_COUNT node, or if its COUNT cannot be parsed as an
        // integer.
        int itemCount = -1;

        new XmlParser();
        ConfigNodeImpl doc = XmlParser.parse(in);
        ConfigNodeImpl root = (ConfigNodeImpl) doc.getChildren().nextElement();
        XmlParser.checkName(root, "ROOT");
        for (Enumeration e = root.getChildren(); e.hasMoreElements(); ) {
            ConfigNodeImpl node = (ConfigNodeImpl) e.nextElement();
            if ("ITEM_COUNT".equals(node.getName())) {
                try {
                    itemCount = Integer.parseInt(node.getProperty("COUNT"));
                } catch (Exception ex) {
                    itemCount = -1;
                }
            } else if (list.indexOf(node) != 0) {
                add(list, node);
            }
        }
        return itemCount;
    }

    /**
     * Adds the tag information to the List.
     * It is only to accept file tag.
     *
     * @param node ConfigNodeImpl instance.
     * @param list the List instance that store the retrieved data.
     * @throws RestoreCancelException
     * @throws RestoreIoException
     * @throws IOException
     * @see RestoreFile
     * @see BackupFileClusterResource
     */
    private static void add(Collection<RestoreFile> list, ConfigNodeImpl node)
        throws RestoreCancelException, RestoreIoException, IOException {
        String tag = node.getName();
        Enumeration children;
        // an error node carries the server's message as its first child
        if ("Err".equals(tag) && !node.isLeaf() && (children = node.getChildren()).hasMoreElements()) {
            String msg = ((ConfigNode) children.nextElement()).getValue();
            throw new IOException(msg);
        }
        if (!"F".equals(tag)) {
            throw new RestoreIoException(new StringBuffer("[RestoreListCmd.add] Tag='").append(tag)
                .append("' encountered.").toString());
        }
        boolean enc = "Y".equals(node.getProperty("ENCRYPT"));
        boolean mEncSub = "Y".equals(node.getProperty("EMSUB"));
        boolean mEncTo = "Y".equals(node.getProperty("EMTO"));
        boolean mEncFrom = "Y".equals(node.getProperty("EMFROM"));
        boolean sltd = "Y".equals(node.getProperty("ESLTAR"));
        boolean sltd_c = "Y".equals(node.getProperty("ESLTARC"));
        node.getProperty("E");
        String job = node.getProperty("J");
        String name = node.getProperty("N");
        String size = node.getProperty("S");
        String time = node.getProperty("T");
        String downFlag = node.getProperty("C");
        String eType = node.getProperty("Y");
        String csum = node.getProperty("O");
        boolean delete = "Y".equals(node.getProperty("D"));
        String inJob = node.getProperty("B");
        String fullCrypto = node.getProperty("R");
        String fullSize = node.getProperty("Z");
        // A missing Z attribute means size 0, but a non-numeric value throws
        // NumberFormatException; S and O are parsed the same way further down with no null guard.
        long bset_full_size = (fullSize == null) ? 0 : Long.parseLong(fullSize);
        String fullType = node.getProperty("FT");
        // Falls back to the default timestamp pattern when the node has no DJOB format of its own.
        String serverTimeFormat = (node.getProperty("DJOB") == null) ? "yyyy-MM-dd-HH-mm-ss" : node.getProperty("DJOB");

        String mId = node.getProperty("MID");
        String mFrom = node.getProperty("MFROM");
        String mTo = node.getProperty("MTO");
        String mSub = node.getProperty("MSUB");
        String mRecDate = node.getProperty("MRDATE");
        String mSendDate = node.getProperty("MSDATE");
        String fileProp = node.getProperty("FPMIT");
        String inDateType = node.getProperty("ETYPE");
        String aoSizeStr = node.getProperty("AOSIZE");
        long aoSize = (aoSizeStr == null || "".equals(aoSizeStr)) ? 0 : Long.parseLong(aoSizeStr);

        String fileObjectTypeStr = node.getProperty("FILE_SYSTEM_OBJECT_TYPE");
        String linkTargetFullPath = node.getProperty("FILE_SYSTEM_OBJECT_TARGET_PATH");
        String linkTargetType = node.getProperty("FILE_SYSTEM_OBJECT_TARGET_TYPE");
        String linkTargetFullPathCanonical = node.getProperty("FILE_SYSTEM_OBJECT_TARGET_CANONICAL_PATH");

        // Each Y flag marks the paired attribute as encoded, and it is decoded to UTF-8 before
        // use. If a flag is set but its attribute is absent, decode receives null.
        if (enc) {
            name = new String(LineCommandUtil.decode(name), "UTF8");
        }
        if (mEncFrom) {
            mFrom = new String(LineCommandUtil.decode(mFrom), "UTF8");
        }
        if (mEncTo) {
            mTo = new String(LineCommandUtil.decode(mTo), "UTF8");
        }
        if (mEncSub) {
            mSub = new String(LineCommandUtil.decode(mSub), "UTF8");
        }

        if (sltd) {
            linkTargetFullPath = new String(LineCommandUtil.decode(linkTargetFullPath), "UTF8");
        }
        if (sltd_c) {
            linkTargetFullPathCanonical = new String(LineCommandUtil.decode(linkTargetFullPathCanonical), "UTF8");
        }

        String encName = (node.getProperty("EDN") == null) ? "" : node.getProperty("EDN");
        // EDN is always decoded; an absent EDN is treated as an empty string.
        String dName = new String(LineCommandUtil.decode(encName), "UTF8");

        // For VM folder nodes the display name comes from the vmName entry in the FPMIT metadata.
        // A parse failure is ignored and the EDN name is kept, but a missing key makes it null.
        if ("VMFOLDER_NODE".equals(inDateType)) {
            try {
                Map m = VmDiskLocator.parseMeta(fileProp);
                dName = (String)m.get("vmName");
            } catch (Exception e) {}
        }


        RestoreFile rf = new RestoreFile(eType, serverTimeFormat, name, time, 0,
                downFlag, true, "",
                Long.parseLong(size), Long.parseLong(csum),
                job, 0,
                0,
                inJob, mId, mFrom, mTo, mSub, mRecDate, mSendDate, fileProp, inDateType,
                Long.toString(aoSize), "", System.currentTimeMillis(), 0, -1, false, -1, dName);

        // -1 means no type was sent, and the restore file's own type code is used instead.
        byte fileObjectType = (fileObjectTypeStr != null && !"".equals(fileObjectTypeStr))
            ? Byte.parseByte(fileObjectTypeStr) : (byte) -1;
        if (fileObjectType == -1) {
            // fall back to the type of the restore file
            fileObjectType = rf.getTypeCode();
        }
        byte fileObjectTargetType;
        // When there is no target path, or the target type is an empty string, the target is
        // treated as existing (1). A null type with a non-null path reaches Byte.parseByte and
        // throws.
        if (linkTargetFullPath == null || "".equals(linkTargetType)) {
            // assume this is target exists
            fileObjectTargetType = 0x1;
        } else {
            fileObjectTargetType = Byte.parseByte(linkTargetType);
        }
        // A D flag of Y marks the entry as deleted, so it is not the latest version.
        rf.setLatest(!delete);
        rf.setFullBackupFileSize(bset_full_size);
        rf.setFullCrypto(fullCrypto);
        rf.setFullType(fullType);
        rf.setFileSystemObjectType(fileObjectType);
        rf.setFileSystemObjectTargetPath(linkTargetFullPath);
        rf.setFileSystemObjectTargetType(fileObjectTargetType);
        rf.setFileSystemObjectTargetCanonicalPath(linkTargetFullPathCanonical);

        // Cluster resource entries are wrapped so callers can treat them differently from plain
        // files.
        if (MSClusterManager.isClusterResource(inDateType)) {
            list.add(new BackupFileClusterResource(rf));
        } else {
            list.add(rf);
        }
    }

    /**
     * Send request to server to start the restore.
     *
     * @param rjr              RestoreJobRuntime instance.
     * @param match            matching information, may be null
     * @param mergeDelta       request the server to merge delta files.
     * @param followLink       to follow link or not for the restore
     * @param serverTimeFormat the server set backup time format
     * @param xmlHandler       RestoreXmlHandler, use to set the customized parsing for the xml stream
     * @throws RestoreException
     * @throws IOException
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public final void startRestore(RestoreOption rjr, SimpleUserProfile match,
                                   boolean mergeDelta, boolean followLink,
                                   String serverTimeFormat, DownloadFileSetTree xmlHandler)
        throws RestoreException, IOException, ParserConfigurationException,
        SAXException {

        String login = projectInfo.getProfile().getLoginName();
        String pwd = projectInfo.getProfile().getPassword();

        String serverURL = ProjectInfo.getConstant().getServerUrl() + "startRestore.do";
        String inJob = restoreSet.getBackupJob();
        ArrayList selected = restoreSet.getSelectedSrc();
        ArrayList deselected = restoreSet.getDeselectedSrc();

        HashMap map = new HashMap();
        map.put("LOGIN", login);
        map.put("PWD", pwd);
        map.put("BSET", restoreSet.getBackupSetID());
        map.put("BJOB", inJob);
        map.put("RJOB", rjr.optionName);
        map.put("ver", "9.2.22");

        for (int i = 0; i < selected.size(); i++) {
            RestoreFile rf = (RestoreFile) selected.get(i);
            // Each selector is the path, job, in-job and type joined together. The full backup job
            // is appended only when no particular job is chosen (empty inJob). Keys are numbered
            // from 1: S1, S2 and so on, and D1, D2 for deselected files.
            String file = new StringBuffer().append(rf.getFullPath()).append(rf.getBackupJob()).
                append(rf.getInBackupJob()).append(rf.getType()).append(
                (inJob.equals("")) ? rf.getFullBackupJob() : "").toString();
            map.put("S" + (i + 1), file);
        }
        for (int i = 0; i < deselected.size(); i++) {
            RestoreFile rf = (RestoreFile) deselected.get(i);
            String file = new StringBuffer().append(rf.getFullPath()).append(rf.getBackupJob()).
                append(rf.getInBackupJob()).append(rf.getType()).append(
                (inJob.equals("")) ? rf.getFullBackupJob() : "").toString();
            map.put("D" + (i + 1), file);
        }

        if (match != null) {
            map.put("useMatching", "F");
            map.put("matchPattern", match.getPattern());
            map.put("matchType", match.getMatchMode());
            map.put("matchTarget", match.getTarget());
        }

        // Merge-delta is not requested when any selection restores ALL jobs or the same path
        // appears twice.
        if (mergeDelta && !hasAllOrDuplicatePath(selected)) {
            map.put("MERGE_DELTA", "Y");
        }

        if (followLink) {
            map.put("FOLLOW_LINK", "Y");
        }

        RestoreJob.isLoggingEnabled();

        RetryingRequestSender requestSender = new RetryingRequestSender(this, serverURL, map);
        InputStream in = requestSender.sendWithRetry(rjr);

        try {
            in = new TolerantGzipInputStream(in);
            if (debug) {
                String dir = restoreSet.getWorkingDir();
                File dirFile = new File(dir);
                if (!dirFile.exists()) {
                    FileUtil.makeDirectories(dirFile, true);
                }

                BackupSetActions.writeMapFile(serverURL, map, new File(restoreSet.getWorkingDir(), "RequestDump.log").getAbsolutePath());
                
                File tempFile = new File(restoreSet.getWorkingDir(), "RestoreList.xml");
                System.out.println(new StringBuffer("Spool Stream to file: ").append(tempFile.getAbsolutePath()).toString());
                in = BackupSetActions.copyToFileAndReopen(in, tempFile.getAbsolutePath());

                // In debug mode, if this file exists, it replaces the server response that was
                // just spooled to disk.
                File listFile = new File(restoreSet.getWorkingDir(), "RestoreList-cheat.xml");
                if (listFile.exists()) {
                    in.close();
                    in = new FileInputStream(listFile);
                }
            }//end of 'if(debug)'

            RestoreJob.isLoggingEnabled();
            try {
                xmlHandler.parseXml(in);
            } finally {
                in.close();
            }
        } catch (SocketException e) {
            // reset the handler and send the request again
            if (xmlHandler != null) {
                xmlHandler.deleteAll();
            }
            // A socket failure clears whatever the handler has parsed so far and resends the whole
            // request. There is no limit on retries, so repeated failures keep recursing.
            startRestore(rjr, match, mergeDelta, followLink, serverTimeFormat, xmlHandler);
        } catch (SAXException se) {
            // A cancellation arrives as a SAXException carrying the user-interrupted text and is
            // turned into a RestoreException; any other parse error is rethrown as it is.
            if (userInterruptedMsg.equals(se.getMessage())) {
                throw new RestoreException(se.getMessage());
            } else {
                throw se;
            }
        }
    }

    public final String getStubURI() {
        return null;
    }

    /**
     * Check if duplicate Path or All restore type
     *
     * @param selected List of files selected for restore
     * @return boolean
     */
    private static boolean hasAllOrDuplicatePath(ArrayList<RestoreFile> selected) {
        // Paths are compared with equals against every earlier path, so this is quadratic in the
        // number of selected files.
        ArrayList<String> fullPathList = new ArrayList<String>();
        String fullPath = null;
        for (RestoreFile rf : selected) {
            if (rf.getInBackupJob().equals("ALL")) {
                return true;
            }
            fullPath = rf.getFullPath();
            if (fullPathList.contains(fullPath)) {
                return true;
            }
            fullPathList.add(fullPath);
        }
        return false;
    }
}
