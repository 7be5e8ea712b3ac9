/*
 * Base backup set that writes through a CloudBackupFileOps session. Its constructors forward to
 * RequestGenerator with either a VM host, a MAPI manager or a delta context version number, then
 * keep the storage session for subclasses. Overridable factory methods turn one change item into a
 * specific BackupFileTask, each built from this set, the storage, the inherited MAPI manager, the
 * delta context and the file handler. requestChecksumStream finds a stored checksum file for a
 * base version and opens it as a gzip stream. getRollingUnit returns 256 or -1 depending on the
 * backup set type and the file extension.
 */
package com.ixdaria.obc.core.bset.file;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.cloud.BackupIndex;
import com.ixdaria.afc.bfs.cloud.CloudBackupFileOps;
import com.ixdaria.afc.bfs.cloud.ListPosition;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.io.TolerantGzipInputStream;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.microsoft.MAPIExMessageBackupManager;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.Queue;
import com.alrero.backup.SystemStateBackupHandler;
import com.alrero.backup.VMHostBase;

import java.io.InputStream;

public class CloudFileBackupSet extends RequestGenerator implements BackupIndex
{
    /**
     * Protected so that subclasses can pass the same session into their own task classes.
     */
    protected CloudBackupFileOps cloudStorage;

    public CloudFileBackupSet(BackupSetEvent event, BackupSet backupSet, String destinationInfo,
        Queue queue, ProjectInfo projectInfo,
        String backupSetId, CloudBackupFileOps cloudStorage, String backupType)
    {
        // The cast makes null select the MAPIExMessageBackupManager constructor; a bare null would
        // be ambiguous with the VMHostBase overload, which has the same parameter count.
        this(event, backupSet, destinationInfo, queue, projectInfo, backupSetId, cloudStorage,
             (MAPIExMessageBackupManager) null, backupType);
    }

    public CloudFileBackupSet(BackupSetEvent event, BackupSet backupSet, String destinationInfo,
        Queue queue, ProjectInfo projectInfo, String backupSetId,
        CloudBackupFileOps cloudStorage, String backupType, int deltaContextVersionNo)
    {
        // The only ten-argument constructor is the private one, so this null needs no cast.
        this(event, backupSet, destinationInfo, queue, projectInfo, backupSetId, cloudStorage,
             null, backupType, deltaContextVersionNo);
    }

    public CloudFileBackupSet(BackupSetEvent event, BackupSet backupSet, String destinationInfo,
        Queue queue, ProjectInfo projectInfo,
        String backupSetId, CloudBackupFileOps cloudStorage, VMHostBase host, String backupType)
    {
        super(event, backupSet, destinationInfo, queue, projectInfo, backupSetId, false, host,
              backupType);
        this.cloudStorage = cloudStorage;
    }

    public CloudFileBackupSet(BackupSetEvent event, BackupSet backupSet, String destinationInfo,
        Queue queue, ProjectInfo projectInfo,
        String backupSetId, CloudBackupFileOps cloudStorage,
        MAPIExMessageBackupManager mapiManager, String backupType)
    {
        super(event, backupSet, destinationInfo, queue, projectInfo, backupSetId, false,
              mapiManager, backupType);
        this.cloudStorage = cloudStorage;
    }

    private CloudFileBackupSet(BackupSetEvent event, BackupSet backupSet, String destinationInfo,
        Queue queue, ProjectInfo projectInfo, String backupSetId,
        CloudBackupFileOps cloudStorage, MAPIExMessageBackupManager manager, String backupType,
        int deltaContextVersionNo)
    {
        super(event, backupSet, destinationInfo, queue, projectInfo, backupSetId, false, null,
              backupType, deltaContextVersionNo);
        this.cloudStorage = cloudStorage;
    }

    public final CloudBackupFileOps getCloudSession()
    {
        return cloudStorage;
    }

    protected BackupFileTask newFileTask(BackupFileLocal currentItem)
    {
        return new BaseFileTask(this, currentItem, cloudStorage, mapiManager, deltaContext, fileHandler);
    }

    protected BackupFileTask updateFileTask(BackupFileLocal currentItem, String previousVersionNo)
    {
        return new CloudUpdateFileTaskWithState(this, currentItem, previousVersionNo, cloudStorage,
                                                mapiManager, deltaContext, fileHandler);
    }

    protected BackupFileTask deleteFileTask(BackupFileLocal currentItem)
    {
        return new DeleteLocalFileTask(this, currentItem, cloudStorage, mapiManager, deltaContext, fileHandler);
    }

    protected BackupFileTask moveFileTask(BackupFileLocal currentItem)
    {
        return new CloudPermissionTask(this, currentItem, cloudStorage, mapiManager, deltaContext, fileHandler);
    }

    protected final BackupFileTask copyFileTask(BackupFileLocal currentItem)
    {
        return new CopyFileLocalTask(this, currentItem, cloudStorage, mapiManager, deltaContext,
                                     fileHandler);
    }

    protected BackupFileTask updatePermissionTask(BackupFileLocal currentItem) throws QuotaException
    {
        return new UpdatePermissionTask(this, currentItem, cloudStorage, mapiManager, deltaContext,
                                        fileHandler);
    }

    protected final BackupFileTask finishBackupTask(BackupFileLocal currentItem)
    {
        // The finish task gets only this set, the item and the delta context, with no storage or
        // handler.
        return new FinishFileTaskWithCompletion(this, currentItem, deltaContext);
    }

    protected BackupFileTask updateHeaderTask(BackupFileLocal currentItem) throws QuotaException
    {
        return new CloudUpdateHeaderTask(this, currentItem, cloudStorage, mapiManager, deltaContext,
                                         fileHandler);
    }

    protected final BackupFileTask generateDeltaTask(BackupFileLocal backupFileLocal)
    {
        // Declared final only to stop subclasses from overriding it; the result comes unchanged
        // from the parent.
        return super.generateDeltaTask(backupFileLocal);
    }

    protected final InputStream requestChecksumStream(String baseVersionNo, String period,
        String vFilename)
    {
        try
        {
            // Period "I" reads the last matching entry; any other period, including null, reads
            // the first, because "I".equals(null) is false.
            ListPosition position = ListPosition.FIRST;
            if ("I".equals(period))
            {
                position = ListPosition.LAST;
            }

            BackupFile rb = null;
            InputStream checksumInputStream = null;

            // The lookup uses the "Current" mode; when nothing matches, null is returned and
            // callers must handle it.
            rb = cloudStorage.findFileByMode("Current", baseVersionNo, position, vFilename);
            if (rb == null)
            {
                return null;
            }

            // A link checksum entry is followed to its target only once; the target is opened
            // without checking whether it is itself a link.
            if (rb.isLinkChecksumFile())
            {
                rb = cloudStorage.getBackupFile(rb.getTarget());
            }

            checksumInputStream = cloudStorage.getInputStream(rb);
            // The caller owns the returned gzip stream and must close it.
            return new TolerantGzipInputStream(checksumInputStream);
        }
        catch (Throwable t)
        {
            // Every Throwable, checked exceptions included, is rethrown unchanged, so this method
            // declares no exceptions; the throw statement satisfies the compiler's need for a
            // return.
            throw sneakyThrow(t);
        }
    }

    /**
     * Example: for "Lotus Notes" with a non-database extension, the inner test fails, no later
     * branch runs, and the method returns -1; "Oracle Database Server" returns 256 whatever the
     * file name.
     */
    protected final int getRollingUnit(String vFilename)
    {
        String backupSetType = backupSet.getType();

        if ("Lotus Domino".equals(backupSetType))
        {
            String extension = getFileExtension(vFilename);
            if (LotusBackupManager.isDatabase(extension))
            {
                return 256;
            }
        }
        else if ("Lotus Notes".equals(backupSetType))
        {
            String extension = getFileExtension(vFilename);
            if (LotusBackupManager.isDatabase(extension))
            {
                return 256;
            }
        }
        else if ("Oracle Database Server".equals(backupSetType))
        {
            return 256;
        }
        else if ("System State".equals(backupSetType))
        {
            if (SystemStateBackupHandler.isRollingUnitSupported())
            {
                return 256;
            }
        }
        else if ("Microsoft Windows System Backup".equals(backupSetType))
        {
            return 256;
        }
        else if ("ShadowProtect Bare Metal".equals(backupSetType))
        {
            return 256;
        }
        else if ("VMware Virtualization".equals(backupSetType))
        {
            return 256;
        }
        else if ("Microsoft Exchange Server".equals(backupSetType))
        {
            return 256;
        }
        else if ("Microsoft Windows Virtualization".equals(backupSetType))
        {
            return 256;
        }
        else if ("Microsoft SQL Server".equals(backupSetType))
        {
            return 256;
        }
        // Unknown types also reach this line, and so does a null type, since every string
        // comparison is written as a literal's equals.
        return -1;
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // Generic erasure makes this cast unchecked, so the original throwable escapes; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(t)".
        throw (T) thrown;
    }

}
