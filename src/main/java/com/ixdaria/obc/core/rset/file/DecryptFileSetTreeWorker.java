/*
 * Runs on its own thread for DecryptFileSetTree. It wraps the shared BlockBuffer in a UTF-8
 * buffered writer, builds a FileSetTreeBuilder over it, hands the builder to the owner so stop
 * requests can reach it, and writes the tree. The writer is always closed afterwards, and closing
 * it also closes the buffer through the wrapped streams.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.BackupFileStore;
import com.ixdaria.afc.bfs.UserRestoreSelection;
import com.ixdaria.afc.io.BlockBuffer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.OutputStreamWriter;
import java.io.Writer;

final class DecryptFileSetTreeWorker implements Runnable
{
    private final DecryptFileSetTree owner;

    private final BlockBuffer buffer;

    private final BackupFileStore store;

    private final String userHome;

    private final String backupSetId;

    private final String backupJob;

    private final String type;

    private final boolean includeAttributes;

    private final boolean includeLinks;

    private final boolean dirPass;

    /**
     * Forwarded to the builder in its dirPass position.
     */
    private final boolean dirPass2;

    private final File tempDir;

    private final UserRestoreSelection selection;

    DecryptFileSetTreeWorker(final DecryptFileSetTree owner, final BlockBuffer buffer,
            final BackupFileStore store, final String userHome,
            final String backupSetId, final String backupJob, final String type,
            final boolean includeAttributes, final boolean includeLinks,
            final boolean dirPass, final boolean dirPass2,  final File tempDir, final UserRestoreSelection selection)
    {
        this.owner = owner;
        this.buffer = buffer;
        this.store = store;
        this.userHome = userHome;
        this.backupSetId = backupSetId;
        this.backupJob = backupJob;

        this.type = type;
        this.includeAttributes = includeAttributes;
        this.includeLinks = includeLinks;
        this.dirPass = dirPass;
        this.dirPass2 = dirPass2;
        this.tempDir = tempDir;

        this.selection = selection;
    }

    public void run()
    {
        try
        {
            Writer writer = new BufferedWriter(new OutputStreamWriter(this.buffer, "UTF-8"));

            try
            {
                // setWalker must come before writeRoot, so a stop request that arrives during
                // writing can reach this builder.
                this.owner.setWalker(new FileSetTreeBuilder(this.owner, this.store,
                        this.userHome, this.backupSetId, this.backupJob,
                        this.type, writer, this.includeAttributes, this.includeLinks, this.dirPass2, this.tempDir, this.selection));
                this.owner.getWalker().writeRoot();
            }
            catch (Throwable t)
            {
                // Errors while building or writing are only printed; they do not reach setFailure.
                t.printStackTrace();
            }
            finally
            {
                writer.close();
            }
        }
        catch (Throwable t)
        {
            // Reached only when creating or closing the writer throws; the owner rethrows this
            // once parsing ends.
            this.owner.setFailure(t);
        }
    }
}
