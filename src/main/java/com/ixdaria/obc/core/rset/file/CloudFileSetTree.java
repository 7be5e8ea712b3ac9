/*
 * Builds the tree of restorable files for a cloud backup set. A background thread writes the tree
 * as UTF-8 XML into a BlockBuffer, while the calling thread parses the buffer's input stream
 * through parseXml and then commits the result. A stop event from the status listener is sent to
 * the running writer. Failures recorded by the writer thread in a shared field are raised after
 * parsing ends. With the debug property set, the XML is first saved to DecryptList.xml in the
 * working directory and a second writer thread builds the tree again for parsing.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.UserRestoreSelection;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.io.BlockBuffer;
import com.ixdaria.afc.microsoft.MSExchangeBackupManager;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.EventAdapter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

public final class CloudFileSetTree extends DownloadFileSetTree
{

    /**
     * Read once when the class loads, so the system property must be set before the first use of
     * this class.
     */
    private static boolean debug = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.core.rset.file.CloudFileSetTree.debug"));

    public CloudFileSetTree(RestoreOption context, String name)
    {
        super(context, name);
    }

    /**
     * Runs in order: status message, collecting the set's identifiers and selection, streaming and
     * parsing the tree, commit, then a completion message. It blocks until the parse ends, and a
     * progress value of -1 is passed with both status messages.
     */
    public final void downloadFileList()
    {

        String id = context.resource.getMessage("DECRYPT_CMD_DOWNLOADING_FILELIST_MSG");
        context.statusListener.showMessage(id);
        context.statusListener.updateProgress(id, "", -1);

        String machineID = context.restoreSet.getUserHome();
        String bsetID = context.restoreSet.getBackupSetID();
        String bsetName = context.restoreSet.getName();
        String backupJob = context.restoreSet.getBackupJob();
        String bsetType = context.restoreSet.getType();
        UserRestoreSelection selection = buildSelection();
        // Whether the set's version counts as Exchange 2010 or later; the writer is told this
        // through its exchange flag.
        boolean isSis = MSExchangeBackupManager.isExchange2010orAboveType(context.restoreSet.getVersion());

        File workingDir = new File(context.restoreSet.getWorkingDir());
        CloudFileIndex bfs = context.restoreSet.getCloudRemoteBDB();
        CloudBackupFileOps blops = bfs.getCloudDb();

        streamTree(blops, machineID, bsetID, backupJob, bsetType, isSis, workingDir, selection);

        commit();

        id = context.resource.getMessage("BS_GENERAL_MSG", id, context.resource.getMessage("BS_COMPLETE"));
        context.statusListener.showMessage(id);
        context.statusListener.updateProgress(id, "", -1);

    }

    /**
     * Registered only while streamTree runs; on stop it halts whichever writer was last stored in
     * worker.
     */
    private EventListener listener = new EventAdapter()
    {

        public final void onStop()
        {
            // stop the running tree writer
            worker.stop();
        }

    };

    /**
     * Set from the writer threads and read by the calling thread after parsing, to pass their
     * errors back to the caller.
     */
    private Throwable failure = null;

    /**
     * Replaced by each writer thread, so in debug mode it ends up pointing at the second writer.
     */
    private FileSetTreeWriter worker;

    private void streamTree(
            final CloudBackupFileOps ops,
            final String userHome,
            final String backupSetID,
            final String backupJob,
            final String type,
            final boolean exchange2010orAboveType,
            final File file,
            final UserRestoreSelection selection)
    {
        try
        {
            // Removed again in the finally block below, so stop events reach the writer only
            // during streaming, even when streaming fails.
            context.statusListener.addListener(listener);
            List list = null;
            if(debug == true)
            {
                // Debug mode only: collects the extra buffers so the outer finally can close them.
                list = new ArrayList(4);
            }
            try
            {
                // Serves as the pipe between threads: the writer thread writes into it as an
                // output stream and parseXml reads from its input stream.
                BlockBuffer buffer = new BlockBuffer();
                try
                {
                    Thread t;
                    (t = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                // Closing this writer flushes the XML and closes the buffer it
                                // wraps, which the parser is reading from.
                                Writer writer = new BufferedWriter(new OutputStreamWriter(buffer, "UTF-8"));
                                try
                                {
                                    worker = new FileSetTreeWriter(CloudFileSetTree.this, ops, userHome, backupSetID, backupJob, type, writer, exchange2010orAboveType, file, selection);
                                    worker.writeRoot();
                                }
                                catch (Throwable e)
                                {
                                    // Errors from creating the tree writer or writing the tree are
                                    // printed here and do not set failure; only an error from
                                    // opening or closing the writer reaches the caller.
                                    e.printStackTrace();
                                }
                                finally
                                {
                                    writer.close();
                                }
                            }
                            catch (Throwable e)
                            {
                                // Checked by the calling thread after parsing, which then throws
                                // it wrapped in an IOException.
                                failure = e;
                            }
                        }
                    }, "CloudFileSetTree")).start();
                    InputStream in = buffer.getInputStream();
                    try
                    {
                        if(debug)
                        {
                            // Saves the whole first XML stream to a file, which drains that
                            // stream, so a second writer must produce the tree again for the
                            // parser.
                            File fileSetFile = new File(file, "DecryptList.xml");
                            System.out.println("Spool Stream to file: " + fileSetFile.getAbsolutePath());
                            BackupSetActions.copyStreamToFile(in, fileSetFile.getAbsolutePath());
                            in.close();
                            // Unlike the first thread, this one records any error from writeRoot
                            // in failure.
                            final BlockBuffer finalBuffer = new BlockBuffer();
                            list.add(finalBuffer);
                            
                            Thread myT;
                            (myT = new Thread(new Runnable()
                            {
                                public void run()
                                {
                                    try
                                    {
                                        Writer writer = new BufferedWriter(new OutputStreamWriter(finalBuffer, "UTF-8"));
                                        try
                                        {
                                            worker = new FileSetTreeWriter(CloudFileSetTree.this, ops, userHome, backupSetID, backupJob, type, writer, exchange2010orAboveType, file, selection);
                                            worker.writeRoot();
                                        }
                                        finally
                                        {
                                            writer.close();
                                        }
                                    }
                                    catch (Throwable e)
                                    {
                                        failure = e;
                                    }
                                }
                            }, "DecryptFileSetTree")).start();
                            in = finalBuffer.getInputStream();
                        }
                        // Runs on the calling thread and returns once the input stream reaches its
                        // end.
                        parseXml(in);
                    }
                    finally
                    {
                        in.close();
                    }
                }
                finally
                {
                    // Closed even when parsing throws. Debug buffers are then closed last-added
                    // first.
                    buffer.close();
                    
                    if(list != null)
                    {
                        for (int i = list.size() - 1; i >= 0; i--)
                        {
                            OutputStream out = (OutputStream) list.remove(i);
                            out.close();
                        }
                    }
                }
            }
            finally
            {
                context.statusListener.removeListener(listener);
            }
            // Checked only after parsing and cleanup have finished, so an error from a writer
            // thread surfaces here as the cause of an IOException.
            if (failure != null)
            {
                IOException e;
                (e = new IOException()).initCause(failure);
                throw e;
            }
        }
        catch (Throwable t)
        {
            // Any error, checked or not, leaves this method unchanged in type even though the
            // method declares no exceptions.
            throw sneakyThrow(t);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the throwable leaves this method as it is and the
        // returned value is never produced.
        throw (T) thrown;
    }

}
