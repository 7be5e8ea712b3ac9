/*
 * Holds one file version found by a search as a value for the file BlockDB, together with the
 * locale and time zone needed to render it. Getters turn the wrapped BackupFile's raw fields into
 * display text: sizes through NumberUtil.formatSizeShort, dates through LogUtil, a compression
 * percentage, and the mail fields of Exchange items. The name and data size are copied out at
 * construction, while the other getters read the BackupFile on each call. write and parseBytes fix
 * the stored order, and locale and dataSize are not part of it.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.db.bdb.BdbException;
import com.ixdaria.afc.db.bdb.IBptree$SimpleValue;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;
import com.alrero.backup.InventoryType;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CloudFileSearcher$SearchFileBean extends IBptree$SimpleValue
{
    private String name;
    private BackupFile backupFile;
    private boolean selected;
    private String timezone;
    private long dataSize;
    private Locale locale;
    private boolean logicallyDeleted;
    private String linkPath;

    public CloudFileSearcher$SearchFileBean()
    {
        linkPath = "";
    }

    /**
     * Copies all fields; the BackupFile and Locale are shared by reference.
     */
    public CloudFileSearcher$SearchFileBean(CloudFileSearcher$SearchFileBean sourceCopy)
    {
        super(sourceCopy);
        linkPath = "";
        timezone = sourceCopy.timezone;
        backupFile = sourceCopy.backupFile;
        selected = sourceCopy.selected;
        name = sourceCopy.name;
        dataSize = sourceCopy.dataSize;
        logicallyDeleted = sourceCopy.logicallyDeleted;
        locale = sourceCopy.locale;
        linkPath = sourceCopy.linkPath;
    }

    public CloudFileSearcher$SearchFileBean(Locale locale, String timezone, BackupFile backupFile)
    {
        this(locale, timezone, backupFile, "");
    }

    /**
     * selected starts false, and logicallyDeleted keeps its default false until the searcher calls
     * setLogicallyDeleted.
     */
    public CloudFileSearcher$SearchFileBean(Locale locale, String timezone, BackupFile backupFile, String linkPath)
    {
        this.linkPath = "";
        this.locale = locale;
        this.timezone = timezone;
        this.backupFile = backupFile;
        selected = false;
        name = backupFile.getName();
        dataSize = backupFile.getDataSize();
        this.linkPath = linkPath;
    }

    public void setBackupFile(BackupFile backupFile)
    {
        this.backupFile = backupFile;
    }

    public BackupFile getBackupFile()
    {
        return backupFile;
    }

    public String getName()
    {
        return name;
    }

    public String getFullPath()
    {
        return backupFile.getFullPath();
    }

    public String getType()
    {
        return backupFile.getType();
    }

    /**
     * A file counts as deleted when its own flag says so, or when its type is "F" and
     * getNumOfDeltaMade() is above zero.
     */
    public boolean isBFDeleted()
    {
        boolean isDeleted = backupFile.isDeleted();
        boolean hasDeltaDeleted = backupFile.getType().equals("F") && backupFile.getNumOfDeltaMade() > 0;

        return isDeleted || hasDeltaDeleted;
    }

    /**
     * Adds the searcher's logical flag, which is set on every version of a name except the first
     * in list order.
     */
    public boolean isDeleted()
    {
        return isBFDeleted() || logicallyDeleted;
    }

    public void setLogicallyDeleted(boolean deleted)
    {
        logicallyDeleted = deleted;
    }

    public String getTimezone()
    {
        return timezone;
    }

    public String getBackupByJob()
    {
        return backupFile.getBackupJob();
    }

    public String getInBackupJob()
    {
        return backupFile.getInBackupJob();
    }

    public String getInBackupJobAlias()
    {
        String inBackupJob = backupFile.getInBackupJob();

        StringBuffer buf = new StringBuffer(inBackupJob);

        // Names shorter than 18 characters come back unchanged. Otherwise the first 10 characters
        // stay, then a space and '(', characters 11 and 12, ':', characters 14 and 15, and ')'.
        // Characters 10, 13 and 16 are replaced and everything from 17 on is cut, giving exactly
        // 18 characters.
        if (inBackupJob.length() < 18)
            return inBackupJob;

        // reformat the job name into a readable date and time
        buf.insert(10, ' ');
        buf.setCharAt(11, '(');
        buf.setCharAt(14, ':');
        buf.setCharAt(17, ')');

        return buf.substring(0, 18);
    }

    public String getFullBackupJob()
    {
        return backupFile.getFullBackupJob();
    }

    /**
     * Returns the size cached at construction, while getSize reads the BackupFile's data size on
     * each call.
     */
    public long getRawSize()
    {
        return dataSize;
    }

    public String getSize()
    {
        return NumberUtil.formatSizeShort(backupFile.getDataSize());
    }

    public long getRawOriginalSize()
    {
        return backupFile.getOriginalFileSize();
    }

    /**
     * An original size of -1 is shown as "-".
     */
    public String getOriginalSize()
    {
        if (backupFile.getOriginalFileSize() == -1)
            return "-";
        else
            return NumberUtil.formatSizeShort(backupFile.getOriginalFileSize());
    }

    public Date getDateLastModified()
    {
        return new Date(Long.parseLong(backupFile.getLastModified()));
    }

    /**
     * Formats in the bean's time zone. If anything in the try fails, it formats again without a
     * zone argument and appends the zone name. A lastModified string that is not a number fails in
     * the fallback too, and that exception escapes.
     */
    public String getLastModified()
    {
        try
        {
            TimeZone tz = LogUtil.getTimeZone(timezone);
            return LogUtil.formatDate(new Date(Long.parseLong(backupFile.getLastModified())), "yyyy/MM/dd HH:mm", Locale.US, tz);
        }
        catch (Exception e0)
        {
            return LogUtil.formatDate(new Date(Long.parseLong(backupFile.getLastModified())), "yyyy/MM/dd HH:mm (z)", Locale.US);
        }
    }

    /**
     * Percentage saved by compression, truncated toward zero: data 30 and original 120 give 100 -
     * 100 * 30 / 120 = 75, so "75%". An original size of -1 shows "-", and 0 shows "0%" so there
     * is no division. Data larger than the original would give a negative value, which is clamped
     * to "0%".
     */
    public String getZipRatio()
    {
        if (backupFile.getOriginalFileSize() == -1)
            return "-";
        else if (backupFile.getOriginalFileSize() == 0)
            return "0%";
        else
        {
            float ratio = 100 - 100 * ((float) backupFile.getDataSize()) / ((float) backupFile.getOriginalFileSize());
            if (ratio < 0)
                return "0%";
            else
                return Integer.toString((int) ratio) + "%";
        }
    }

    /**
     * Combines the formatted data size with the ratio in brackets, such as "<size> [75%]", or "[ -
     * ]" when the original size is -1.
     */
    public String getZipInfo()
    {
        String size = getSize();

        if (backupFile.getOriginalFileSize() == -1)
            return size + " [ - ]";
        else
        {
            String ratio = getZipRatio();

            return size + " [" + ratio + "]";
        }
    }

    /**
     * Mail dates are stored as millisecond strings; if formatting fails for any reason, the raw
     * stored string is returned as it is.
     */
    public String getSentDate()
    {
        try
        {
            TimeZone tz = LogUtil.getTimeZone(timezone);
            return LogUtil.formatDate(new Date(Long.parseLong(backupFile.getExMailSentDate())), "yyyy-MM-dd (HH:mm:ss)", locale, tz);
        }
        catch (Exception e0)
        {
            return backupFile.getExMailSentDate();
        }
    }

    /**
     * Same handling as getSentDate, for the received date.
     */
    public String getReceivedDate()
    {
        try
        {
            TimeZone tz = LogUtil.getTimeZone(timezone);
            return LogUtil.formatDate(new Date(Long.parseLong(backupFile.getExMailRecievedDate())), "yyyy-MM-dd (HH:mm:ss)", locale, tz);
        }
        catch (Exception e0)
        {
            return backupFile.getExMailRecievedDate();
        }
    }

    public String getSubject()
    {
        return backupFile.getExMailSubject();
    }

    public String getFrom()
    {
        return backupFile.getExMailFrom();
    }

    public String getTo()
    {
        return backupFile.getExMailTo();
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected(boolean selected)
    {
        this.selected = selected;
    }

    public String getDisplayType()
    {
        if (!(backupFile.isLinkFile() || backupFile.isLinkChecksumFile()))
            return getType();

        String target = backupFile.getTarget();
        return target.substring(target.length() - 1);
    }

    public long getRawActOriginalFileSize()
    {
        return Long.parseLong(backupFile.getActualOrgFileSize());
    }

    /**
     * The actual original size is stored as a decimal string; "0" shows as "-", and anything else
     * is parsed and formatted.
     */
    public String getActOriginalFileSize()
    {
        if ("0".equals(backupFile.getActualOrgFileSize()))
            return "-";
        else
            return NumberUtil.formatSizeShort(Long.parseLong(backupFile.getActualOrgFileSize()));
    }

    public String getTargetPath()
    {
        if (backupFile.isFileSystemObject())
            return backupFile.getFileSystemObjectTargetCanonicalPath();

        return "";
    }

    public String getLinkPath()
    {
        return linkPath;
    }

    /**
     * Writes timezone, selected, name, linkPath and logicallyDeleted, then the BackupFile;
     * parseBytes reads the same order.
     */
    @Override
    public int write(BlockWriter bw) throws BdbException
    {
        bw.writeString(timezone);
        bw.writeBoolean(selected);
        bw.writeString(name);
        bw.writeString(linkPath);
        bw.writeBoolean(logicallyDeleted);

        backupFile.write(bw);

        return bw.length();
    }

    @Override
    public int parseBytes(byte[] bytes, int offset, int length) throws BdbException
    {
        StringBuffer stringbuffer = new StringBuffer(512);

        try
        {
            // Each read returns the index just past the bytes it consumed, and that index feeds
            // the next read.
            int i = StringUtil.readString(bytes, offset, true, "UTF8", stringbuffer);
            timezone = stringbuffer.toString();
            selected = NumberUtil.readBoolean(bytes, i++);
            i = StringUtil.readString(bytes, i, true, "UTF8", stringbuffer);
            name = stringbuffer.toString();
            i = StringUtil.readString(bytes, i, true, "UTF8", stringbuffer);
            linkPath = stringbuffer.toString();
            logicallyDeleted = NumberUtil.readBoolean(bytes, i++);

            backupFile = new BackupFile();
            // The BackupFile is limited to the bytes still left in the record: length minus what
            // the header used.
            i = backupFile.parseBytes(bytes, i, length - (i - offset));

            // Fails when parsing ended beyond offset + length.
            if (i > length + offset)
            {
                throw new BdbException("[SearchFileBean.parseBytes] iIdx=" + i + " > iLength+iOffset=" + (length + offset));
            }

            return i;
        }
        catch (UnsupportedEncodingException e0)
        {
            throw new BdbException("[SearchFileBean.write] Unexpected UnsupportedEncodingException", e0);
        }
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    @Override
    public Object copy()
    {
        return new CloudFileSearcher$SearchFileBean(this);
    }

    /**
     * True only for the File inventory type.
     */
    public boolean isVMFileType()
    {
        if (InventoryType.File.toString().equals(backupFile.getExtType()))
            return true;

        return false;
    }
}
