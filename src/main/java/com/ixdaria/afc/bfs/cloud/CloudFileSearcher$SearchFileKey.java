/*
 * Orders search hits in the B+tree by a text key "<0 for directories, 1 otherwise>+<full
 * path>+<Long.MAX_VALUE minus backup job>". Directories therefore come before files, and for one
 * path a larger backup job gets a smaller inverted number. A key can be built from a BackupFile or
 * parsed back from a string or bytes; parsing restores the directory flag, path, file name and
 * job. The link-to-directory flag is not part of the key.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.db.bdb.IBptree;
import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.db.bdb.IBptree$SimpleKey;
import com.ixdaria.afc.util.FileUtil;

public class CloudFileSearcher$SearchFileKey extends IBptree$SimpleKey<CloudFileSearcher$SearchFileKey>
{
    private String fileName;
    private long backupByJob;
    private boolean isDir = false;
    private boolean isFileSystemObjectToDir = false;
    private String fullPath;

    public CloudFileSearcher$SearchFileKey()
    {
    }

    public CloudFileSearcher$SearchFileKey(CloudFileSearcher$SearchFileKey sourceCopy)
    {
        super(sourceCopy);
        isDir = false;
        isFileSystemObjectToDir = false;
        fileName = sourceCopy.fileName;
        backupByJob = sourceCopy.backupByJob;
        isDir = sourceCopy.isDir;
        isFileSystemObjectToDir = sourceCopy.isFileSystemObjectToDir;
        fullPath = sourceCopy.fullPath;
    }

    public CloudFileSearcher$SearchFileKey(BackupFile fileBean, String applicationType)
    {
        isDir = false;
        isFileSystemObjectToDir = false;
        fullPath = fileBean.getFullPath();

        // Entries without a name use their full path as the name.
        if (fileBean.getName() == null || fileBean.getName().length() == 0)
        {
            fileName = fileBean.getFullPath();
        }
        else
        {
            fileName = fileBean.getName();

            // For MAPI directories, both the name and the path placed in the key become the
            // display path from toMAPIPath.
            if (fileBean.isDir() && "Microsoft Exchange Mail (MAPI)".equals(applicationType))
            {
                // MAPI folder
                fileName = CloudFileSearcher.toMAPIPath(fileBean);
                fullPath = CloudFileSearcher.toMAPIPath(fileBean);
            }
        }

        backupByJob = fileBean.getLongBackupJob();

        isDir = fileBean.isDir();
        isFileSystemObjectToDir = fileBean.isFileSystemObjectToDir();
        // Plain directories get Long.MAX_VALUE as their job, so the inverted number is 0 and every
        // version of one directory path yields the same key. Links to directories keep their job.
        // For example, a file at /a/b.txt in job 5 gets the key "1+/a/b.txt+9223372036854775802".
        if (isDir && !isFileSystemObjectToDir)
        {
            backupByJob = Long.MAX_VALUE;
        }
        setKey((isDir ? "0" : "1") + '+' + fullPath + '+' + new Long(Long.MAX_VALUE - backupByJob).toString());
    }

    public CloudFileSearcher$SearchFileKey(String s)
    {
        super(s);
        isDir = false;
        isFileSystemObjectToDir = false;
        parseKey(s);
    }

    public String getFileName()
    {
        return fileName;
    }

    public long getBackupByJob()
    {
        return backupByJob;
    }

    public boolean getIsDir()
    {
        return isDir;
    }

    public boolean getIsFileSystemObjectToDir()
    {
        return isFileSystemObjectToDir;
    }

    public String getFullPath()
    {
        return fullPath;
    }

    @Override
    public int parseBytes(byte[] bytes, int offset, int length)
    {
        // After the base class reads the raw key, the fields are rebuilt from it so that compareTo
        // sees the parsed path and job.
        int result = super.parseBytes(bytes, offset, length);
        parseKey(super.getKey());
        return result;
    }

    @Override
    public int compareTo(CloudFileSearcher$SearchFileKey obj)
    {
        // Equal keys compare as 0. Otherwise paths compare as strings, and for the same path the
        // larger backup job sorts first. Keys that differ only in the directory flag but share
        // path and job also compare as 0.
        int ret = getKey().compareTo(obj.getKey());
        if (ret == 0)
            return ret;

        ret = fullPath.compareTo(obj.getFullPath());
        if (ret == 0)
        {
            if (obj.getBackupByJob() > backupByJob)
                return 1;

            if (obj.getBackupByJob() == backupByJob)
                return 0;
            else
                return -1;
        }

        return ret;
    }

    @Override
    public CloudFileSearcher$SearchFileKey clone()
    {
        return copy();
    }

    @Override
    public CloudFileSearcher$SearchFileKey copy()
    {
        return new CloudFileSearcher$SearchFileKey(this);
    }

    private void parseKey(String s)
    {
        // The first and last '+' are used, so a path that itself contains '+' stays whole; the job
        // text must be a number or parseLong throws.
        int i = s.indexOf('+');
        int j = s.lastIndexOf('+');
        isDir = s.substring(0, i).equals("0");
        fullPath = s.substring(i + 1, j);
        fileName = FileUtil.getFileName(fullPath);
        backupByJob = Long.MAX_VALUE - Long.parseLong(s.substring(j + 1));
    }
}
