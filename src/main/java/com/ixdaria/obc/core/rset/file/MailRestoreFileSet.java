/*
 * Restores mail items through a MAPIExMessageBackupManager instead of the local filesystem. The
 * constructor fixes restorePath once, either from the original location or by mapping the source
 * path under a chosen destination. Every later step works on that path: folder checks, folder
 * creation, the last-modified comparison and the post-restore task. restoreFile runs the inherited
 * delta restore only when restoreByType says the mail should be written. Manager errors are
 * rethrown unchecked, wrapped in IOException unless they are user-not-found or server-not-found
 * errors.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.microsoft.MSExMessageExpt;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.RestoreException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public final class MailRestoreFileSet extends FileRestoreSet
{
    private MAPIExMessageBackupManager mapiManager;

    private String restorePath;

    public MailRestoreFileSet(RestoreOption context, DownloadFileSet fileSet, File localFile, String name, MAPIExMessageBackupManager mapiManager)
    {
        super(context, fileSet, localFile, name);
        this.mapiManager = mapiManager;

        int cnt;

        RestoreLocation restoreTo = context.getRestoreLocation();

        if (restoreTo.isOriginal())
        {
            restorePath = this.mapiManager.getRestorePath(this.fileSet.getName(), this.fileSet.getExtType());
        }
        else
        {
            // Source and destination are split on backslashes, and the loop appends the source
            // segments that lie deeper than the destination. For example, with four source
            // segments and two destination segments, segments 2 and 3 are appended to the
            // destination name, each after a backslash.
            String[] fromPath = StringUtil.split(this.resolveDisplayPath(this.fileSet.getName()), "\\");
            String destPath = restoreTo.getName();

            String[] toPath = StringUtil.split(destPath, "\\");

            // append the source path segments below the destination's depth
            for (cnt = toPath.length; cnt < fromPath.length; cnt++)
            {
                destPath = destPath + "\\";
                destPath = destPath + fromPath[cnt];
            }

            restorePath = this.mapiManager.getRestorePath(destPath, this.fileSet.getExtType());
        }
    }

    protected void createDir(RestoreFile file)
    {
        try
        {

            // Store, server and user level items get no folder created.
            if (fileSet.getExtType().equals("PRIVATE_STORE_TYPE") || fileSet.getExtType().equals("PUBLIC_STORE_TYPE") || fileSet.getExtType().equals("SERVER_TYPE") || fileSet.getExtType().equals("USER_TYPE"))
                return;

            String destPath = restorePath;
            mapiManager.mkdirs(destPath, fileSet.getExtType());
        }
        catch (Throwable t)
        {
            IOException ioex = new IOException("[DecryptMAPISet.mkdir] Unexpected error");
            ioex.initCause(t);

            throw sneakyThrow(ioex);
        }
    }

    protected boolean restoreByType()
    {
        try
        {
            // restorePath must contain File.separator; with none, lastIndexOf gives -1 and
            // substring throws.
            String parentPath = restorePath.substring(0, restorePath.lastIndexOf(File.separator));

            long lm =  mapiManager.getLastModified(parentPath, fileSet.getMailID());

            // A result of 0 restores the mail without comparing times or asking the user.
            if(lm == 0) return true;

            // compare mail last modified with id if same send a msg for same mail

            Date fsLatestModified = fileSet.getLastModified();

            // Equal times skip the mail with a notice; any other time asks the user through
            // confirmOverwrite.
            if(fsLatestModified.getTime() == lm)
            {
                String msg = option.resource.getMessage("MAIL_SAME_MAIL_MSG", this.getLocalPath());
                option.statusListener.fireFileStarted(msg);
                option.statusListener.fireMessage(msg, "", -1);

                return false;
            }

            return confirmOverwrite(this.getLocalPath());
        }
        catch (MSExMessageExpt s)
        {
            // Only these two error kinds propagate unwrapped; every other manager error is wrapped
            // in an IOException that names the check.
            if (!(s instanceof MSExMessageExpt.UserNotFoundExpt) && !(s instanceof MSExMessageExpt.ServerNotFoundExpt))
            {
                IOException ioex = new IOException("[DecryptMAPISet.isFileExist] " + s.getMessage());
                ioex.initCause(s);
                throw sneakyThrow(ioex);
            }

            throw sneakyThrow(s);
        }
    }

    protected boolean dirExists(RestoreFile rf)
    {
        try
        {
            // Checks restorePath itself; the rf argument is not consulted.
            return (mapiManager.isFolderExist(restorePath) ? true : false);
        }
        catch (MSExMessageExpt s)
        {
            if (!(s instanceof MSExMessageExpt.UserNotFoundExpt) && !(s instanceof MSExMessageExpt.ServerNotFoundExpt))
            {
                IOException ioex = new IOException("[DecryptMAPISet.isFolderExist] " + s.getMessage());
                ioex.initCause(s);
                throw sneakyThrow(ioex);
            }

            throw sneakyThrow(s);
        }
    }

    public String getSourceName()
    {
        return this.getLocalPath();
    }

    public String getLocalPath()
    {
        return resolveDisplayPath(restorePath);
    }

    private String resolveDisplayPath(String restorePath)
    {
        // An empty target path uses the MAPI display path of the given path; a non-empty target
        // path is returned as is, whatever the input.
        if ("".equals(fileSet.getFileSystemObjectTargetPath()))
        {
            // A path of exactly "T" uses the overload without a mail subject.
            if ("T".equals(restorePath))
            {
                return MAPINodes.getDisplayPath(restorePath, option.restoreSet.getVersion(), mapiManager);
            }
            else
            {
                return MAPINodes.getDisplayPath(restorePath, fileSet.getMailSubject(), option.restoreSet.getVersion(), mapiManager);
            }
        }
        else
        {
            return (fileSet.getFileSystemObjectTargetPath());
        }
    }

    protected void restoreFile() throws RestoreException, InterruptedException
    {
        // The inherited restoreDeltas runs only when restoreByType returns true.
        if (restoreByType())
            restoreDeltas();
    }

    protected void postRestore()
    {
        try
        {
            // Queued rather than run here; errors while creating or queuing the task are wrapped
            // in IOException and rethrown unchecked.
            PostRestoreMailTask task = new PostRestoreMailTask(option, fileSet, name, this.localFile, mapiManager, restorePath);
            option.taskQueue.submit(task, "[PostRestoreMailTask] " + name);
        }
        catch (Throwable t)
        {
            IOException ioex;
            ioex = new IOException("[DecryptMAPISet.postRestore] Unexpected error. " + t.getMessage());
            ioex.initCause(t);
            throw sneakyThrow(ioex);
        }
    }

    protected void restoreDirs() throws RestoreException
    {
        // Only the start directory creates folders; every other file set returns at once.
        if (!this.fileSet.isStartDir())
            return;

        ArrayList downloadList = fileSet.getDownloadList();

        for (Iterator i = downloadList.iterator(); i.hasNext();)
        {
            if (this.option.isStopRequested())
            {
                throw new RestoreException(this.option.resource.getMessage("USER_INTERRUPTED"));
            }

            RestoreFile rf = (RestoreFile) i.next();

            // dirExists and createDir both act on restorePath, so each entry checks and creates
            // the same folder; the message appears only while that folder is missing.
            if (!this.dirExists(rf))
            {
                String msg = this.option.resource.getMessage("RESTORE_MGR_CREATE_DIR", this.getLocalPath());
                this.option.statusListener.fireFileStarted(msg);
                this.option.statusListener.fireMessage(msg, "", -1);
            }

            this.createDir(rf);
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
