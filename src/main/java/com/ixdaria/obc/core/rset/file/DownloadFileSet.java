/*
 * Holds one restore entry's string metadata (path, timestamps, mail fields, permissions,
 * file-system object type and link target) together with the list of RestoreFile pieces to
 * download, and stores itself as a B+tree value. Instances are filled by the value constructor, by
 * set, by parseBytes from stored bytes, or by parse from an XML stream through
 * DownloadFileSetXmlHandler. write and parseBytes must keep exactly the same field order, because
 * the byte layout carries no tags. addFile keeps totalSize in step with the list, the copy
 * constructor deep-clones that list, and the static package helpers record the entry names that a
 * parse error reports.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.QuotaTarget;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.Closeable;
import com.alrero.backup.RestoreJob;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Extends the B+tree simple value type so the tree can store it through write and parseBytes;
 * clone and copy both return deep copies built by the copy constructor.
 */
public class DownloadFileSet extends IBptree$SimpleValue implements QuotaTarget, Closeable
{
    private String name;
    /**
     * Sum of getOriginalFileSize for entries added by addFile whose isFile() is true; directories
     * add nothing. parseBytes and the copy constructor restore it directly instead of recomputing
     * it from the list.
     */
    private long totalSize = 0;
    private ArrayList<RestoreFile> downloadList = new ArrayList<RestoreFile>();
    /**
     * Kept as text; getLastModified accepts either a yyyyMMddHHmmssSSS stamp or epoch
     * milliseconds.
     */
    private String lastModified;
    private String mailID;
    private String mailFrom;
    private String mailTo;
    private String mailSubject;
    private String mailReceivedDate;
    private String mailSentDate;
    private String filePermission;
    private String extType;
    private long actualSize;
    /**
     * Compared with 2 and 19 in isFile; protected, so it is visible to subclasses and this
     * package, unlike the other fields.
     */
    protected byte fileSystemObjectType = 0;
    private String fileSystemObjectTargetPath= "";
    private String fileSystemObjectTargetCanonicalPath = "";
    private byte fileSystemObjectTargetType = 0;
    private boolean mergeDelta;
    /**
     * Defaults to empty; set falls back to name when it is given an empty value.
     */
    private String canonicalPath = "";
    private String type;
    private String backupJob;
    /**
     * Starts true and has no setter here; it is written and read with the other serialized fields.
     */
    private boolean needToDownload = true;
    private String interruptedMessage = ProjectInfo.getResource().getMessage("USER_INTERRUPTED");
    /**
     * lastXmlDir and lastXmlFile are filled by setRootName and setLastName and appear in the
     * message of the SAXException that parse rethrows.
     */
    private String lastXmlDir;
    private String lastXmlFile = null;
    /**
     * False after the no-argument constructor until set, a value constructor or parseBytes assigns
     * it; the copy constructor always sets it true.
     */
    private boolean init = false;
    private boolean startDir;
    /**
     * Assigned only through setTarget; neither copied by the copy constructor nor serialized.
     */
    private DownloadFileSet target;
    private String displayName;
    /**
     * Shared by reference with copies; not serialized and not assigned by set, so getContext
     * returns whatever a constructor supplied.
     */
    private RestoreOption job;

    /**
     * Leaves every field at its default (init false, needToDownload true, empty list) for
     * parseBytes or set to fill.
     */
    public DownloadFileSet()
    {
        super();
    }

    /**
     * Copies the scalar fields and clones each RestoreFile in order so the two lists share no
     * entries; startDir, target and the XML progress names keep their defaults, while job is
     * shared.
     */
    public DownloadFileSet(DownloadFileSet obj)
    {
        super(obj);
        this.name = obj.name;
        this.needToDownload = obj.needToDownload;
        this.totalSize = obj.totalSize;
        this.lastModified = obj.lastModified;
        this.mailID = obj.mailID;
        this.mailFrom = obj.mailFrom;
        this.mailTo = obj.mailTo;
        this.mailSubject = obj.mailSubject;
        this.mailReceivedDate = obj.mailReceivedDate;
        this.mailSentDate = obj.mailSentDate;
        this.filePermission = obj.filePermission;
        this.extType = obj.extType;
        this.actualSize = obj.actualSize;
        this.type = obj.type;
        this.backupJob = obj.backupJob;
        this.fileSystemObjectType = obj.fileSystemObjectType;
        this.fileSystemObjectTargetPath = obj.fileSystemObjectTargetPath;
        this.fileSystemObjectTargetCanonicalPath = obj.fileSystemObjectTargetCanonicalPath;
        this.fileSystemObjectTargetType = obj.fileSystemObjectTargetType;
        this.mergeDelta = obj.mergeDelta;
        this.canonicalPath = obj.canonicalPath;
        for(int i=0;i<obj.downloadList.size();i++)
        {
            RestoreFile finfo = (RestoreFile)obj.downloadList.get(i);
            RestoreFile newFileInfo = (RestoreFile)finfo.clone();
            this.downloadList.add(i, newFileInfo);
        }
        // Marked initialised even when obj itself was not.
        this.init = true;
        this.displayName = obj.displayName;
        this.job = obj.job;
    }

    /**
     * Builds an initialised set with no files; unlike set, it stores canonicalPath as given, even
     * when empty.
     */
    public DownloadFileSet(String name,
                           String lastModified,
                           String mailId,
                           String mailFrom,
                           String mailTo,
                           String mailSubject,
                           String mailReceivedDate,
                           String mailSentDate,
                           String filePermission,
                           String extType,
                           long actualSize,
                           String type,
                           String backupJob,
                           byte fileSystemObjectType,
                           String fileSystemObjectTargetPath,
                           String fileSystemObjectTargetCanonicalPath,
                           byte fileSystemObjectTargetType,
                           boolean mergeDelta,
                           String canonicalPath,
                           String displayName,
                           RestoreOption job)
    {
        this.name = name;
        this.lastModified = lastModified;
        this.mailID = mailId;
        this.mailFrom = mailFrom;
        this.mailTo = mailTo;
        this.mailSubject = mailSubject;
        this.mailReceivedDate = mailReceivedDate;
        this.mailSentDate = mailSentDate;
        this.filePermission = filePermission;
        this.extType = extType;
        this.actualSize = actualSize;
        this.type = type;
        this.backupJob = backupJob;
        this.fileSystemObjectType = fileSystemObjectType;
        this.fileSystemObjectTargetPath = fileSystemObjectTargetPath;
        this.fileSystemObjectTargetCanonicalPath = fileSystemObjectTargetCanonicalPath;
        this.fileSystemObjectTargetType = fileSystemObjectTargetType;
        this.mergeDelta = mergeDelta;
        this.canonicalPath = canonicalPath;
        this.init = true;
        this.displayName = displayName;
        this.job = job;
    }


    /**
     * Copies a RestoreFile's metadata into this set: its full path becomes name, mergeDelta is
     * forced false, and the actual original size text is parsed as a long, giving 0 when null and
     * throwing NumberFormatException when not numeric. downloadList is not touched.
     */
    public void set(RestoreFile file)
    {
        this.set(file.getFullPath(),
        file.getLastModified(),
        file.getExMailId(),
        file.getExMailFrom(),
        file.getExMailTo(),
        file.getExMailSubject(),
        file.getExMailRecievedDate(),
        file.getExMailSentDate(),
        file.getFilePermission(),
        file.getExtType(),
        file.getActualOrgFileSize()==null?0l:Long.parseLong(file.getActualOrgFileSize()),
        file.getType(),
        file.getBackupJob(),
        file.getFileSystemObjectType(),
        file.getFileSystemObjectTargetPath(),
        file.getFileSystemObjectTargetCanonicalPath(),
        file.getFileSystemObjectTargetType(),
        false,
        file.getCanonicalPath(),
        file.getDisplayName());
    }

    /**
     * Overwrites the metadata fields but leaves downloadList, totalSize, needToDownload, startDir,
     * target and job unchanged.
     */
    public void set(String name,
                    String lastModified,
                    String mailId,
                    String mailFrom,
                    String mailTo,
                    String mailSubject,
                    String mailReceivedDate,
                    String mailSentDate,
                    String filePermission,
                    String extType,
                    long actualSize,
                    String type,
                    String backupJob,
                    byte fileSystemObjectType,
                    String fileSystemObjectTargetPath,
                    String fileSystemObjectTargetCanonicalPath,
                    byte fileSystemObjectTargetType,
                    boolean mergeDelta,
                    String canonicalPath,
                    String displayName)
    {
        this.name = name;
        this.lastModified = lastModified;
        this.mailID = mailId;
        this.mailFrom = mailFrom;
        this.mailTo = mailTo;
        this.mailSubject = mailSubject;
        this.mailReceivedDate = mailReceivedDate;
        this.mailSentDate = mailSentDate;
        this.filePermission = filePermission;
        this.extType = extType;
        this.actualSize = actualSize;
        this.type = type;
        this.backupJob = backupJob;
        this.fileSystemObjectType = fileSystemObjectType;
        this.fileSystemObjectTargetPath = fileSystemObjectTargetPath;
        this.fileSystemObjectTargetCanonicalPath = fileSystemObjectTargetCanonicalPath;
        this.fileSystemObjectTargetType = fileSystemObjectTargetType;
        this.mergeDelta = mergeDelta;
        // An empty canonical path falls back to name, so name "/a/b" with "" gives canonicalPath
        // "/a/b"; null is stored as null because "".equals(null) is false.
        this.canonicalPath = "".equals(canonicalPath)?name:canonicalPath;
        this.init = true;
        this.displayName = displayName;
    }

    /**
     * Every entry is appended, but only those whose isFile() is true grow totalSize.
     * getDownloadList returns the live list, so entries added through it skip this size
     * bookkeeping.
     */
    public void addFile(RestoreFile file)
    {
        downloadList.add(file);
        if (file.isFile())
        {
            long filesize = file.getOriginalFileSize();
            totalSize += filesize;
        }
    }

    /**
     * Builds a sibling file name carrying the backup job before the extension: with backupJob
     * "J1", "report.txt" becomes "report_J1.txt" and "data" becomes "data_J1", while
     * "report_J1.txt" is returned unchanged. Only the last dot counts, so "a.tar.gz" becomes
     * "a.tar_J1.gz".
     */
    public File appendByJob2File(File source)
    {
        // A bare name has no parent; File(null, child) then yields a relative path.
        File path = source.getParentFile();
        String fileName = source.getName();
        int i = fileName.lastIndexOf(".");
        String extn = (i < 0)?"":fileName.substring(i);
        if(fileName.endsWith(new StringBuffer("_").append(backupJob).append(extn).toString()))
        {
            return source;
        }
        else
        {
            String newFileName = (i < 0)?fileName:fileName.substring(0, i);
            newFileName = new StringBuffer().append(newFileName).append("_").toString();
            newFileName = new StringBuffer().append(newFileName).append(backupJob).toString();
            newFileName = new StringBuffer().append(newFileName).append(extn).toString();
            return new File(path, newFileName);
        }
    }

    public long getTotalSize()
    {
        return totalSize;
    }

    /**
     * Returns the live list, not a copy, so callers' changes are seen by write and getNoOfFiles.
     */
    public ArrayList<RestoreFile> getDownloadList()
    {
        return downloadList;
    }

    public String getName()
    {
        return name;
    }

    public int getNoOfFiles()
    {
        return downloadList.size();
    }

    /**
     * String.valueOf turns a null field into "null", which parseLong rejects with
     * NumberFormatException. Example: "1000" is below the threshold and yields new Date(1000).
     */
    public Date getLastModified()
    {
        String dateStr = String.valueOf(lastModified);
        long currentDate = Long.parseLong(dateStr);
        // values in yyyyMMddHHmmssSSS form are parsed as dates, others are epoch milliseconds
        if(currentDate>19700000000000000L)
        {
            return LogUtil.parseDate(dateStr,"yyyyMMddHHmmssSSS");
        }
        else
        {
            return new Date(currentDate);
        }
    }

    public void setLastModified(String lastModified)
    {
        this.lastModified = lastModified;
    }

    public String getMailID()
    {
        return mailID;
    }

    public String getMailFrom()
    {
        return mailFrom;
    }

    public String getMailTo()
    {
        return mailTo;
    }

    public String getMailSubject()
    {
        return mailSubject;
    }

    public String getMailReceivedDate()
    {
        return mailReceivedDate;
    }

    public String getFilePermission()
    {
        return filePermission;
    }

    public String getMailSentDate()
    {
        return mailSentDate;
    }

    public String getType()
    {
        return type;
    }

    public String getExtType()
    {
        return extType;
    }

    public long getActualSize()
    {
        return actualSize;
    }

    /**
     * A type of "T" marks a directory.
     */
    public boolean isDirectory()
    {
        return "T".equals(getType());
    }

    /**
     * True only when type is not "T" and fileSystemObjectType is 2 or 19, so an entry can be
     * neither a directory nor a file.
     */
    public boolean isFile()
    {
        if( (!"T".equals(getType()) && fileSystemObjectType==2)
          ||(!"T".equals(getType()) && fileSystemObjectType==19))
            return true;
        else
            return false;
    }

    public String getBackupJob()
    {
        return backupJob;
    }

    public boolean isNeedToDownload()
    {
        return needToDownload;
    }

    public byte getFileSystemObjectType()
    {
        return fileSystemObjectType;
    }

    public String getFileSystemObjectTargetPath()
    {
        return fileSystemObjectTargetPath;
    }

    public String getFileSystemObjectTargetCanonicalPath()
    {
        return fileSystemObjectTargetCanonicalPath;
    }

    public byte getFileSystemObjectTargetType()
    {
        return fileSystemObjectTargetType;
    }

    public boolean isMergeDelta()
    {
        return mergeDelta;
    }

    public String getCanonicalPath()
    {
        return canonicalPath;
    }

    public void setTarget(DownloadFileSet target)
    {
        this.target = target;
    }

    public DownloadFileSet getTarget()
    {
        return target;
    }

    public boolean isInit()
    {
        return init;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public boolean isStartDir()
    {
        return startDir;
    }

    public void setStartDir(boolean startDir)
    {
        this.startDir = startDir;
    }

    // Serialization ------------------------------------------------------------

    /**
     * Writes the fields of this set to the given writer and returns its length
     */
    public int write(BlockWriter bw)
        throws BdbException
    {
        // The order of these writes is the stored layout and must match parseBytes step for step;
        // inserting or reordering a field breaks reading of values already stored.
        bw.writeString(name);
        bw.writeBoolean(needToDownload);
        bw.writeLong(totalSize);
        bw.writeString(lastModified);
        bw.writeString(mailID);
        bw.writeString(mailFrom);
        bw.writeString(mailTo);
        bw.writeString(mailSubject);
        bw.writeString(mailReceivedDate);
        bw.writeString(mailSentDate);
        bw.writeString(filePermission);
        bw.writeString(extType);
        bw.writeLong(actualSize);
        bw.writeString(type);
        bw.writeString(backupJob);
        bw.writeByte(fileSystemObjectType);
        bw.writeString(fileSystemObjectTargetPath);
        bw.writeString(fileSystemObjectTargetCanonicalPath);
        bw.writeByte(fileSystemObjectTargetType);
        bw.writeBoolean(mergeDelta);
        bw.writeString(canonicalPath);
        // The entry count precedes the entries, and each RestoreFile is followed by its BSet path
        // string, which parseBytes reads back and sets separately.
        bw.writeInt(downloadList.size());
        for (int i = 0; i < downloadList.size(); i++)
        {
            RestoreFile downloadFile = downloadList.get(i);
            downloadFile.write(bw);
            bw.writeString(downloadFile.getBSetPath());
        }
        // init, startDir and displayName come after the list, so a reader reaches them only after
        // every entry has been parsed.
        bw.writeBoolean(init);
        bw.writeBoolean(startDir);
        bw.writeString(displayName);

        return bw.getLength();
    }

    /**
     * Reads the fields of this set from the buffer, starting at the given offset
     *
     * @throws BdbException
     *            when the buffer cannot be parsed
     */
    public int parseBytes(byte[] buffer, int offset, int length)
        throws BdbException
    {
        // One buffer is reused for every string read; each readString call yields the index just
        // past the string it read.
        StringBuffer sb = new StringBuffer(1024);
        int iIndex = offset;
        try
        {
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            name = sb.toString();
            needToDownload = NumberUtil.readBoolean(buffer, iIndex++);
            // Longs are read by value and the index is advanced by 8 by hand; ints advance 4, and
            // booleans and single bytes advance 1.
            totalSize = NumberUtil.readLong(buffer, iIndex, true);
            iIndex += 8;
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            lastModified = sb.toString();
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            mailID = sb.toString();
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            mailFrom = sb.toString();
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            mailTo = sb.toString();
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            mailSubject = sb.toString();
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            mailReceivedDate = sb.toString();
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            mailSentDate = sb.toString();
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            filePermission = sb.toString();
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            extType = sb.toString();
            actualSize = NumberUtil.readLong(buffer, iIndex, true);
            iIndex += 8;
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            type = sb.toString();
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            backupJob = sb.toString();
            fileSystemObjectType = buffer[iIndex++];
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            fileSystemObjectTargetPath = sb.toString();
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            fileSystemObjectTargetCanonicalPath = sb.toString();
            fileSystemObjectTargetType = buffer[iIndex++];
            mergeDelta = NumberUtil.readBoolean(buffer,iIndex++);
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            canonicalPath = sb.toString();
            // The count sizes the new list, replacing any previous one; the loop then rebuilds
            // each RestoreFile, passing length as its limit, and restores its BSet path.
            int downloadfilelistSize = NumberUtil.readInt(buffer, iIndex, true);
            iIndex += 4;
            downloadList = new ArrayList<RestoreFile>(downloadfilelistSize);
            for (int i = 0; i < downloadfilelistSize; i++)
            {
                RestoreFile downloadFile = new RestoreFile();
                iIndex = downloadFile.parseBytes(buffer, iIndex, length);
                iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
                downloadFile.setBSetPath(sb.toString());
                downloadList.add(i, downloadFile);
            }
            init = NumberUtil.readBoolean(buffer, iIndex++);
            startDir = NumberUtil.readBoolean(buffer, iIndex++);
            iIndex = StringUtil.readString(buffer, iIndex, true, "UTF8", sb);
            displayName = sb.toString();
            // The bound check runs only after everything is read; an overrun found here is caught
            // below and rewrapped like any other failure.
            if (iIndex > offset + length)
                throw new BdbException("[RestoreFile.parse] iIdx=" + iIndex + " > iLength+iOffset=" + (offset + length));
        }
        catch (Exception ex)
        {
            // Any failure, including reading past the buffer, surfaces as BdbException carrying
            // only the original message; fields already assigned keep their new values.
            throw new BdbException("[RestoreFile.parse] Error='" + ex.getMessage() + "'");
        }
        return iIndex;
    }

    /**
     * Both clone and copy go through the copy constructor, so the file list is deep-copied.
     */
    public Object clone()
    {
        return copy();
    }

    /**
     * Makes a copy of this set
     */
    public Object copy()
    {
        return new DownloadFileSet(this);
    }

    // Parsing methods ----------------------------------------------------------

    /**
    * Parses the file set XML from the given stream
    */
    public void parse(InputStream xmlFile)
        throws IOException, ParserConfigurationException, SAXException
    {
        try
        {
            RestoreJob.isLoggingEnabled();

            // The stream is decoded as UTF-8 and handed to DownloadFileSetXmlHandler, which is
            // given this set in both arguments.
            BufferedReader rd = new BufferedReader(new InputStreamReader(xmlFile, "UTF8"));
            InputSource inputSource = new InputSource(rd);
            DownloadFileSetXmlHandler parser = new DownloadFileSetXmlHandler(this, this);

            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setValidating(false);
            try
            {
                // XMLConstants is looked up by reflection and its secure-processing feature is set
                // to false; any failure, such as a missing class or an unsupported feature, is
                // ignored and the factory keeps its defaults.
                Class c = Class.forName("javax.xml.XMLConstants");
                if (c != null)
                {
                  Field field = c.getField("FEATURE_SECURE_PROCESSING");
                  // The argument to get is ignored because the field is static.
                  factory.setFeature((String)field.get(new String()), false);
                } 
            }
            catch (Exception ex) {}
            // do not resolve external entities or DTDs
            try
            {
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            }
            catch (Exception ex) {}
            SAXParser saxParser = factory.newSAXParser();
            RestoreJob.isLoggingEnabled();
            saxParser.parse(inputSource, parser);
        }
        catch (SAXException sax)
        {
            RestoreJob.isLoggingEnabled();
            // Rethrows with the last root and entry names recorded by setRootName and setLastName,
            // so the message shows where reading stopped.
            throw new SAXException(sax.getMessage() + " LastXMLDir='" + StringUtil.toDisplayString(lastXmlDir) + "' LastXMLFile='" + StringUtil.toDisplayString(lastXmlFile) + "'");
        }
    }

    /**
     * Records the root entry being read, so a parse error can tell where it stopped.
     */
    static String setRootName(DownloadFileSet set, String name) {
        set.lastXmlDir = name;
        // Returns the name unchanged so a caller can record and use it in one expression.
        return name;
    }

    /**
     * Returns the root name last recorded, or null before any was recorded.
     */
    static String getRootName(DownloadFileSet set) {
        return set.lastXmlDir;
    }

    /**
     * Records the last entry read below the root.
     */
    static String setLastName(DownloadFileSet set, String name) {
        set.lastXmlFile = name;
        return name;
    }

    /**
     * Gives package code the RestoreOption supplied at construction; null for sets built by the
     * no-argument constructor, since neither set nor parseBytes assigns it.
     */
    static RestoreOption getContext(DownloadFileSet set) {
        return set.job;
    }
}
