/*
 * Builds a backup set's file tree with two threads. DecryptFileSetTreeWorker writes the tree as
 * UTF-8 XML into a BlockBuffer, while downloadFileList parses the buffer's input stream on the
 * calling thread. The worker publishes its FileSetTreeBuilder through setWalker, so
 * DecryptFileSetTreeListener can stop it. It reports writer failures through setFailure.
 * downloadFileList checks for that failure only after parsing and cleanup end, then commits the
 * tree and reports completion.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.BackupSetBasic;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.UserRestoreSelection;
import com.ixdaria.afc.io.BlockBuffer;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.SimpleUserProfile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Locale;

/**
 * Builds the file tree of a backup set from the file list written by a
 * background worker.
 */
public final class DecryptFileSetTree extends DownloadFileSetTree
{
    /**
     * Read once when the class loads; the property value "true" in any letter case turns it on.
     */
    private static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.DecryptFileSetTree.debug"));

    /**
     * Registered with the status listener only while downloadFileList runs, so stop requests reach
     * the walker during parsing.
     */
    private EventListener listener = new DecryptFileSetTreeListener(this);

    private FileSetTreeBuilder walker;

    /**
     * Written by the worker thread and read here after parsing; a non-null value makes
     * downloadFileList throw instead of committing.
     */
    private Throwable failure = null;

    public DecryptFileSetTree(RestoreOption context, String name)
    {
        super(context, name);
    }

    /**
     * Downloads the file list and parses it into this tree.
     */
    public void downloadFileList()
    {
        try
        {
            String msg = this.context.resource.getMessage("DECRYPT_CMD_DOWNLOADING_FILELIST_MSG");

            this.context.statusListener.fireFileStarted(msg);

            this.context.statusListener.fireMessage(msg, "", -1);

            boolean ok = false;

            String username = this.context.restoreSet.getUserHome();
            String backupSetID = this.context.restoreSet.getBackupSetID();
            String backupSetName = this.context.restoreSet.getName();
            String backupJob = this.context.restoreSet.getBackupJob();
            String storeType = this.context.restoreSet.getType();

            UserRestoreSelection selection = this.buildSelection();

            NameFilter handler;

            // Without a profile the filter uses its no-argument constructor; otherwise it takes
            // the profile's pattern, match mode and target, plus the default locale and store
            // type.
            if (this.context.profile == null)
            {
                handler = new NameFilter();
            }
            else
            {
                SimpleUserProfile up = this.context.profile;

                handler = new NameFilter(true, up.getPattern(), up.getMatchMode(), up.getTarget(), Locale.getDefault(), storeType);
            }

            boolean excludeSystemState = this.context.finished;
            // True only when the restore set type equals this exact string.
            boolean includeRawFormat = "Microsoft Exchange Server".equals(this.context.restoreSet.getType());

            File tempDir = this.context.restoreSet.getTempWorkingDir();

            // Opened read-write; the outer finally releases it whether parsing succeeds or fails.
            BackupSetBasic bsb = ProjectInfo.fileStore.getBFS(username, backupSetID, backupSetName, "rw", this.context.statusListener);

            try
            {
                this.context.statusListener.addListener(this.listener);

                List streams = null;

                if(debug)
                {
                    streams = new ArrayList(4);
                }

                try
                {
                    BlockBuffer buffer = new BlockBuffer();

                    try
                    {
                        // The two true arguments fill includeAttributes and includeLinks;
                        // excludeSystemState and includeRawFormat fill the worker's dirPass and
                        // dirPass2.
                        Runnable worker = new DecryptFileSetTreeWorker(this, buffer, bsb, username,
                                backupSetID, backupJob, storeType, true, true, excludeSystemState, includeRawFormat, tempDir, selection);

                        (new Thread(worker, "DecryptFileSetTree")).start();

                        InputStream in = buffer.getInputStream();

                        try
                        {
                            // Runs on the calling thread while the worker fills the buffer, so
                            // writing and parsing the tree happen at the same time.
                            this.parseXml(in);
                        }
                        finally
                        {
                            in.close();
                        }
                    }
                    finally
                    {
                        buffer.close();

                        if (streams != null)
                        {
                            // Closes debug streams newest first and removes each one, so none is
                            // closed twice.
                            for (int i = streams.size() - 1; i >= 0; i--)
                            {
                                OutputStream stream = (OutputStream) streams.remove(i);

                                stream.close();
                            }
                        }
                    }
                }
                finally
                {
                    this.context.statusListener.removeListener(this.listener);
                }

                // Checked only after the buffer is closed and the listener removed, so a worker
                // failure discards the parsed tree instead of committing it.
                if (this.failure != null)
                {
                    IOException ioex = new IOException();
                    ioex.initCause(this.failure);
                    throw ioex;
                }

                this.commit();
                ok = true;
            }
            finally
            {
                ProjectInfo.fileStore.releaseBFS(bsb);

                // The completion message goes out only after commit succeeded; on failure only the
                // BFS release runs.
                if (ok)
                {
                    msg = this.context.resource.getMessage("BS_GENERAL_MSG", msg, this.context.resource.getMessage("BS_COMPLETE"));

                    this.context.statusListener.fireFileStarted(msg);

                    this.context.statusListener.fireMessage(msg, "", -1);
                }
            }
        }
        catch (Throwable t)
        {
            // Rethrows the original Throwable unchanged, so checked IOExceptions reach callers
            // even though the method declares none.
            throw sneakyThrow(t);
        }
    }

    FileSetTreeBuilder getWalker()
    {
        return this.walker;
    }

    void setWalker(FileSetTreeBuilder walker)
    {
        this.walker = walker;
    }

    void setFailure(Throwable failure)
    {
        this.failure = failure;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        throw (T) t;
    }
}
