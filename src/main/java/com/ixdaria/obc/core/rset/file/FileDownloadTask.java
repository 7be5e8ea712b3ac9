package com.ixdaria.obc.core.rset.file;

import com.alrero.backup.TarEventAdapter;
import com.alrero.backup.TarEventDispatcher;
import com.alrero.backup.TarExtractor;

import java.io.File;
import java.io.InputStream;

/**
 * <b>TarExtractor</b> that reports the progress of each extracted file to the restore status.
 * 
 */
public final class FileDownloadTask extends TarExtractor
{
    private final RestoreOption owner;
    private TarEventAdapter progressListener = new ProgressListener(this);

    /**
     * Construct this object.
     * @param in Input stream for the tar.
     * @param folder The destination folder.
     * @param owner The restore option owner.
     */
    public FileDownloadTask(InputStream in, File folder, RestoreOption owner)
    {
        // The dispatcher given here is reached through the inherited listener field. The progress
        // listener is only attached between onStart and onFinish.
        super(in, folder, new TarEventDispatcher());
        this.owner = owner;
    }

    /**
     * Registers the progress listener.
     */
    protected final void onStart()
    {
        if (m_tAEB != null)
        {
            m_tAEB.addListener(progressListener);
        }
    }

    /**
     * Unregisters the progress listener.
     */
    protected final void onFinish()
    {        
        if (m_tAEB != null)
        {
            m_tAEB.removeListener(progressListener);
        }
    }

    /**
     * Lets ProgressListener reach the owner's status listener and resources.
     */
    static RestoreOption getOwner(FileDownloadTask task)
    {
        return task.owner;
    }
}
