/*
 * Walks the cloud entries under a local path in the "Current" area and processes each one in turn.
 * For each entry it may log a delete line, calls retainFile, fires local-process and delete-local
 * events and may record statistics with a delete upload type. run lists the direct entries, and
 * deleteDir recurses depth-first so a directory's contents are handled before the directory
 * itself. cleanup wakes a thread waiting on the CDP queue monitor.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.cloud.CbfsException;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.event.ErrorDetail;
import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.util.CleanableTask;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.FileUploadType;
import com.alrero.backup.SequenceCounter;

import java.io.IOException;

public final class LocalDeleteTask extends DeleteLocalFileTask implements CleanableTask
{
    /**
     * Set by cancel. deleteFile checks it to skip the log line and statistics, while deleteDir
     * checks the inherited cancelled flag.
     */
    private boolean cancelled2 = false;
    private CdpQueue monitor;

    public LocalDeleteTask( RequestGenerator requestGenerator, BackupFileLocal localFile, CloudBackupFileOps fileOps, SequenceCounter sequenceCounter, RemoteBDB remoteBdb, CdpQueue monitor )
    {
        // Passes null where MapiLocalTask passes its message backup manager and VM host.
        super( requestGenerator, localFile, fileOps, null, sequenceCounter, null );
        this.monitor = monitor;
    }
    
    /**
     * The argument is ignored, so any call sets cancelled2.
     */
    public final void cancel( boolean cancelled )
    {
        cancelled2 = true;
    }

    public final void run()
    {
        String fullPath = localFile.getFullPath();

        // An IOException ends the whole walk and is reported once, with the top-level path and the
        // text from FileException.getTraceString.
        try
        {
            // Holds the previous entry's path, so a file listed twice in a row is handled once;
            // directories are recursed even when repeated.
            String lastPath = "";

            BackupFileIterator backupFileIterator = cloudFileOps.listDirectFiles( "Current", fullPath );

            while ( backupFileIterator.hasNext() )
            {
                BackupFile localFile = backupFileIterator.nextFile();

                if ( localFile.isDir() )
                {
                    deleteDir( localFile );
                }
                else if ( !lastPath.equals( localFile.getFullPath() ) )
                {
                    deleteFile( localFile );
                }
                lastPath = localFile.getFullPath();
            }
        }
        catch ( IOException ioe )
        {
            String message = resource.getMessage( "BS_EXTRA_LOCAL_PROCESS_DELETED_FILE_ERROR", fullPath, FileException.getTraceString( ioe ) );
            event.fireLogErrorEvent( message );
        }
    }

    public final void cleanup()
    {
        if ( monitor != null )
        {
            // notify needs the monitor's lock, hence the synchronized block, or it throws
            // IllegalMonitorStateException. Only one waiting thread is woken.
            synchronized ( monitor )
            {
                monitor.notify();
            }
        }
    }

    /**
     * Lists the directory, recurses into subdirectories, handles files, and only then handles the
     * directory's own entry. Cancellation before or after the children skips that final step.
     */
    private void deleteDir( BackupFile localFile ) throws CbfsException
    {
        if ( cancelled ) return;

        String fullPath = localFile.getFullPath();
        String lastPath = "";

        BackupFileIterator backupFileIterator = cloudFileOps.listDirectory( "Current", fullPath );

        while ( backupFileIterator.hasNext() )
        {
            BackupFile childFile = backupFileIterator.nextFile();

            if ( childFile.isDir() )
            {
                deleteDir( childFile );
            }
            else
            {
                // Temporary files are removed outright first, and the normal handling below still
                // runs for them.
                if ( childFile.isTmpFile() )
                {
                    cloudFileOps.removeFile( childFile, cloudTransferOptions );
                }
                if ( !lastPath.equals( childFile.getFullPath() ) )
                {
                    deleteFile( childFile );
                }
            }
            lastPath = childFile.getFullPath();
        }

        if ( cancelled ) return;

        deleteFile( localFile );
    }

    /**
     * The retain call and both events always run; only the log line and the statistics record are
     * skipped once cancel has been called.
     */
    private void deleteFile( BackupFile localFile ) throws CbfsException
    {
        // Log the deletion
        if ( !cancelled2 )
        {
            String event = resource.getMessage( "DELETE" );
            String filename = localFile.getFullPath();
            String desc = null;

            // The link test comes first, so a file-system object is labelled LINK even if it is a
            // directory; type -1 excludes entries with no object type.
            if ( -1 != localFile.getFileSystemObjectType() && localFile.isFileSystemObject() )
            {
                desc = resource.getMessage( "BS_GENERAL_MSG", event, resource.getMessage( "LINK" ) );
            }
            else if ( localFile.isDir() )
            {
                desc = resource.getMessage( "BS_GENERAL_MSG", event, resource.getMessage( "DIRECTORY" ) );
            }
            else
            {
                desc = resource.getMessage( "BS_GENERAL_MSG", event, resource.getMessage( "FILE" ) );
            }

            ErrorDetail errorDetail = new ErrorDetail( "del", "[" + desc + "]", filename, "", -1 );
            this.event.fireLogUploadEvent( errorDetail );
        }

        cloudFileOps.retainFile( localFile, cloudTransferOptions, sourcePath, "" );

        EventMarker marker = new EventMarker();
        event.fireSetLocalProcessEvent( marker );

        event.fireDeleteLocalEvent( localFile );

        if ( !cancelled2 )
        {
            // Record the deletion with its upload type
            BackupFileLocal backupFileLocal = new BackupFileLocal( localFile );

            // The order gives the most specific type: directory links before other links, and
            // links before plain directories and files.
            if ( localFile.isFileSystemObjectToDir() )
            {
                backupFileLocal.setUploadType( FileUploadType.DELETE_LINK_DIRECTORY );
            }
            else if ( localFile.isFileSystemObject() )
            {
                backupFileLocal.setUploadType( FileUploadType.DELETE_LINK_FILE );
            }
            else if ( localFile.isDir() )
            {
                backupFileLocal.setUploadType( FileUploadType.DELETE_DIRECTORY );
            }
            else
            {
                backupFileLocal.setUploadType( FileUploadType.DELETE_FILE );
            }

            stats.countFile( backupFileLocal, true );
        }
    }
}
