/*
 * Keeps the backup index of a cloud-stored backup set: it uploads file data into new index
 * entries, updates permissions and display names, moves and retains file chains between backup
 * jobs, checks links, and lists or searches entries as of a job. Most lookups list a job and path
 * with the inherited listDirectFiles or listAllFiles and then filter by type, backup job label and
 * the completed and in-index flags. Uploads that land in a shared block stream are pooled in
 * pooledStreams under this object's monitor and completed later by finishStream. The inherited
 * closed flag, set by cancel, makes writers and updaters return early. Listings across jobs sort
 * the job names, merge one iterator per job in SortedFileIterator, and try again with a path
 * rewritten by resolveLinkPath when the first pass finds nothing.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileComparator;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BfsException;
import com.ixdaria.afc.bfs.FileListing;
import com.ixdaria.afc.bfs.Link;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.event.CorruptedIndexEvent;
import com.ixdaria.afc.event.ErrorDetail;
import com.ixdaria.afc.event.EventMarker;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.event.SimpleMessage;
import com.ixdaria.afc.io.CheckedReader;
import com.ixdaria.afc.util.FileUtil;
import com.alrero.backup.BackupFileList;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.KeyPath;
import com.alrero.backup.PathTree;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Backup index operations of a backup set stored on the cloud file system.
 */
public class CloudBackupFileOps extends CloudFileSystem implements BackupIndex
{

    /**
     * All state, including the index, the closed flag and the stream pool, is set up by the
     * superclass constructor.
     */
    public CloudBackupFileOps(String bsName, String id, File root, String pw, GeneralEvent gm, Dest2Cloud providers, final CorruptedIndexEvent corruptedEvent) throws CbfsException
    {
        super(bsName, id, root, pw, gm, providers, corruptedEvent);
    }

    /**
     * Returns the backup file a link string points to.
     */
    public final BackupFile getBackupFile(String link)
    {
        return getTargetBackupFile(link);
    }

    /**
     * Name of the pool the files are kept in: the backup set.
     */
    public final String getPoolName()
    {
        return index.backupSetName;
    }

    /**
     * Static, so callers can read the pool type without an instance.
     */
    public static String getPoolType()
    {
        return "Cloud";
    }

    /**
     * The backup set folder of the pool.
     */
    public final String getPoolDescription()
    {
        return getBackupRoot();
    }

    /**
     * Counts a backup file of the pool in the summary.
     */
    public final boolean processBackupFile(BackupFile bf, FileSummaryCalculator summary)
    {
        // The file is always counted, so the return value is always true.
        summary.add(bf);
        return true;
    }

    /**
     * Walks the path's entries in listing order and returns the first full backup file or link to
     * a full backup. It returns null when there is none, and the callers below turn that into an
     * exception.
     */
    public final BackupFile findFullBackupFile(String inJob, String path)
    {
        BackupFileIterator files = listDirectFiles(inJob, path);

        BackupFile file;
        while (files.hasNext())
        {
            file = files.nextFile();

            if (file.isFullBackupFile() || file.isLink2Full())
            {
                return file;
            }
        }
        return null;
    }

    /**
     * Raises the delta counter of the path's full backup file by one and saves it, so a counter of
     * 2 becomes 3. It returns the job that holds that full backup. It throws when the path has no
     * full backup.
     */
    public final String incNumDeltaMade(String inJob, String path) throws CbfsException
    {
        BackupFile file = findFullBackupFile(inJob, path);
        if (file == null) {
            throw new CbfsException(
                "[CloudBasic.incNumDeltaMade] No full backup found for this path. InJob='" + inJob + "' Path='" + path + "' ");
        }
        file.setNumOfDeltaMade(file.getNumOfDeltaMade() + 1);
        updateFile(file);
        return file.getFullBackupJob();
    }

    /**
     * Same lookup as incNumDeltaMade, but the counter is set back to 0 before the entry is saved
     * again.
     */
    public final String resetNumDeltaMade(String inJob, String path) throws CbfsException
    {
        BackupFile file = findFullBackupFile(inJob, path);
        if (file == null) {
            throw new CbfsException(
                "[CloudBasic.resetNumDeltaMade] No full backup found for this path. InJob='" + inJob + "' Path='" + path + "' ");
        }
        file.setNumOfDeltaMade(0);
        updateFile(file);
        return file.getFullBackupJob();
    }

    /**
     * Creates the index entry for bf in job inJob at path, streams the reader's data into it,
     * reports progress through eventObj, and finally stores size, checksum and times. Files
     * written to a shared block stream are completed only later by finishStream. Files written to
     * any other stream are completed here. When the file system is closed, either before or during
     * the upload, the method returns without saving the entry.
     */
    public final void writeBackupData(String inJob, String path, BackupFile bf, CheckedReader reader, String cipherAlg, String mode, ErrorDetail eventObj, FileSummaryCalculator cfsInfo) throws IOException
    {
        // Once closed, no entry is created and nothing is deleted.
        if(closed) return;

        if (bf == null) {
            throw new CbfsAccessDeniedException("[CloudBasic.backupFile] bf cannot be null");
        }

        // The mode code picks the entry type; the same type and bf's backup job identify any
        // earlier entry to replace.
        BackupFileType type = BackupFileType.fromCode(mode);

        long startTime = System.currentTimeMillis();
        String job = bf.getBackupJob();

        // Any existing entry with the same job, path, type and backup job is deleted first, so a
        // repeated upload does not leave two entries for one version.
        BackupFile existingFile = getBackupFile(inJob, path, type, job);
        if (existingFile != null) {
            deleteFile(existingFile, cfsInfo, false);
        }

        // With no reader, only the entry is written, with no data, and progress code -1 is sent if
        // there is an event object.
        if (reader == null)
        {
            createFile(inJob, path, type, job, bf);

            if (eventObj != null) {
                eventObj.code = -1;
                generalEvent.fireSystemInfoEvent(eventObj);
            }
            return;
        }

        boolean useShared = false;

        // The entry is created as not completed, so an upload that stops part way leaves an
        // incomplete entry. bf's own flag is restored at once because the caller still holds bf.
        boolean completed = bf.isCompleted();
        bf.setCompleted(false);
        BackupFile newFile = createFile(inJob, path, type, job, bf);
        bf.setCompleted(completed);

        long fpSize = 0L;
        long blockSize;
        // Progress is measured against the size of the stored data: for delta types it is the
        // delta's file size, for the others the original file size.
        if (BackupFileType.DELTA_DIFF.matchesCode(bf.getType()) || BackupFileType.DELTA_INC.matchesCode(bf.getType())) {
            blockSize = bf.getFileSize();
        } else {
            blockSize = bf.getOriginalFileSize();
        }

        // A tenth of the data size. For 50 MB that is 5 MB, so progress is sent every 5 MB; for
        // 500 MB the 10 MB cap below applies first.
        long fpInterval = blockSize / 10L;
        byte[] buf = new byte[65536];
        int n = 0;
        int currentPercent = 0;

        // The expected size is passed so the file system can choose the stream kind; whether it is
        // shared decides how the file is completed below.
        OutputStream output = getOutputStream(newFile, blockSize);
        try {
            boolean finished = false;
            try {
                useShared = output instanceof SharedBlockOutputStream;

                while (!closed) {
                    n = reader.readAll(buf);
                    // readAll returns -1 at the end of the data, which compares equal to -1L here.
                    boolean eof = n == -1L;
                    // report progress at the end, every tenth of the data or at least every 10 MB
                    if (eof || fpSize >= fpInterval || fpSize >= 10485760L) {
                        // The byte counter restarts after each report.
                        fpSize = 0;

                        // A progress event is only sent when the percentage has changed since the
                        // last report.
                        int percent = reader.percentDone();
                        if (percent != currentPercent) {
                            if (eventObj != null) {
                                eventObj.code = percent;
                                generalEvent.fireSystemInfoEvent(eventObj);
                            }
                            currentPercent = percent;
                        }

                        // The reader is closed at the end before the marker event is sent, so its
                        // byte count and checksum are final when read below.
                        if (eof) reader.close();
                        generalEvent.fireSystemInfoEvent(new EventMarker());
                    }

                    if (eof) {
                        finished = true;
                        break;
                    }

                    // Only the n bytes just read are written; the buffer may hold stale bytes
                    // after them.
                    output.write(buf, 0, n);
                    fpSize += n;
                }
            } finally {
                // For block data the block length is recorded before the stream is closed. A
                // shared stream takes the file only when the upload finished or was cancelled, so
                // its files are the ones finishStream will complete.
                if (newFile.isBlockData()) {
                    if (useShared) {
                        SharedBlockOutputStream sharedOut = (SharedBlockOutputStream) output;
                        newFile.setBlockLength(sharedOut.getCurrentBlockLength());
                        // a file whose upload failed is not added, so finishStream does not complete it
                        if (finished || closed) sharedOut.addFile(newFile);
                    } else {
                        newFile.setBlockLength(newFile.getBlockLength());
                    }
                }

                // The stream is closed on every path, including an exception in the loop, before
                // the closed flag is checked.
                output.close();

                // On cancel, an entry written to its own stream is deleted. An entry in a shared
                // stream is kept, because it has already been added to that stream.
                if (closed) {
                    if (!useShared) deleteFile(newFile, cfsInfo, false);
                    return;
                }
            }

            // the loop was left before the end of the data
            if (!finished) return;

            // Size and checksum come from the reader, which has seen all the data by now.
            newFile.setFileSize(reader.bytesRead());
            newFile.setCheckSum(reader.checksum());
            newFile.setBackupStartTime(startTime);
            newFile.setLastCrcCheck(startTime);
            newFile.setExistAfter(inJob);
        } finally {
            // The outer finally also runs when the loop ended by closing or by an exception; the
            // closed check keeps a cancelled upload from being pooled or completed.
            if (closed)
                return;

            if (useShared) {
                SharedBlockOutputStream sharedOut = (SharedBlockOutputStream) output;
                // write out the shared stream once it holds enough data
                if (sharedOut.getTotalLength() >= VOLUME) {
                    finishStream(sharedOut);
                    bufferSize2 = sharedOut.getBufferSize();
                } else {
                    // pooledStreams is shared with flushPendingStreams and with the threads
                    // waiting on this monitor, so it is only changed while holding the lock.
                    synchronized (this) {
                        pooledStreams.add(sharedOut);
                        this.notify();
                    }
                }
            } else {
                // Not a shared stream: the file is complete now.
                newFile.setCompleted(true);

                // bufferSize2 keeps the buffer size of the last stream used, for both chunked and
                // shared streams.
                if (output instanceof ChunkedOutputStream) {
                    bufferSize2 = ((ChunkedOutputStream) output).getBufferSize();
                }
            }
        }
        // Reached only for a finished upload.
        updateFile(newFile);
    }

    /**
     * Stops the running uploads: the file system is marked closed, so writeBackupData ends at its
     * next block, and threads waiting for a shared stream are woken.
     */
    public final void cancel()
    {
        markClosed();
        synchronized (this) {
            // notifyAll rather than notify, so every thread waiting on this monitor wakes and sees
            // the closed flag.
            this.notifyAll();
        }
    }

    /**
     * Writes out every pooled shared stream, however little it holds, and then empties the pool.
     * The method holds the monitor throughout, so no writer can add a stream meanwhile. If
     * finishStream throws, the pool is not cleared and the remaining streams stay in it.
     */
    public final synchronized void flushPendingStreams() throws IOException
    {
        Iterator<SharedBlockOutputStream> streamIter = pooledStreams.iterator();
        SharedBlockOutputStream stream;
        while (streamIter.hasNext()) {
            stream = streamIter.next();
            finishStream(stream);
        }
        pooledStreams.clear();
    }

    /**
     * Completes one shared stream. It frees a writer slot and wakes one waiter, then writes the
     * stream, then marks each file in it completed and saves it, and last stores the stream's
     * block list on the block file. If closeStream throws, the files stay incomplete and the block
     * file keeps its old block list.
     */
    private void finishStream(SharedBlockOutputStream sharedOut) throws IOException
    {
        synchronized (this) {
            pendingWriters--;
            this.notify();
        }
        sharedOut.closeStream();
        bufferSize2 = sharedOut.getBufferSize();

        // set all files with blocks inside the shared stream to completed
        for (BackupFile bf : sharedOut.getFiles()){
            bf.setCompleted(true);
            super.updateFile(bf);
        }

        // Update the block information of the stream's backup file.
        BackupFile blockFile = getBlockFile(sharedOut.getBackupFile());
        // The block file is found from the stream's own backup file and gets the blocks of all the
        // files it carries.
        blockFile.setBackupBlockInfos(sharedOut.getBlocks());
        super.updateFile(blockFile);
    }
  
    /**
     * Sets a new permission and attribute on the latest entry of the path in inJob. First the
     * entry is copied into job: a directory through makeDirectory, a file chain as links through
     * processFileChains. The copy is made from the unchanged entry. The entry then gets the new
     * values and job as its existAfter. The old and new permission are reported to cfsInfo as
     * start and end. It throws when the entry is missing, and does nothing once closed.
     */
    public final void updatePermission(String inJob, String path, String type, String newPerm, String attr, String job, FileSummaryCalculator cfsInfo) throws CbfsException
    {
        if (closed) {
            return;
        }

        BackupFileType bft = BackupFileType.fromCode(type);
        BackupFile bf = getLatestFile(inJob, path, bft);
        if (bf == null) {
            throw new CbfsException(MessageFormat.format("[CloudBasic.updatePermission] Backup file not found, sInJob=''{0}'', sPath=''{1}'', bft=''{2}''", inJob, path, bft));
        }

        String oldPerm = bf.getFilePermission();
        if (bft == BackupFileType.DIR) {
            makeDirectory(job, path, bf.getBackupJob(), bf);
        } else {
            // Copying the file chain fails if job already has an entry at path, and that exception
            // ends the update before anything is changed.
            processFileChains(inJob, path, job, path, job, cfsInfo, false);
        }
        bf.setFilePermission(newPerm);
        bf.setExtType(attr);
        bf.setExistAfter(job);
        updateFile(bf);

        cfsInfo.onStart(oldPerm);
        cfsInfo.onEnd(newPerm);
    }
    
    /**
     * Same steps as updatePermission, but for the display name: the entry is copied into job
     * before it is renamed, and the old and new names are reported to cfsInfo.
     */
    public final void updateDisplayName(String inJob, String path, String type, String newDisplayName, String job, FileSummaryCalculator cfsInfo) throws CbfsException
    {
        if (closed) {
            return;
        }
        
        BackupFileType bft = BackupFileType.fromCode(type);
        BackupFile bf = getLatestFile(inJob, path, bft);
        if (bf == null) {
            throw new CbfsException(MessageFormat.format("[CloudBasic.updateDisplayName] Backup file not found, sInJob=''{0}'', sPath=''{1}'', bft=''{2}''", inJob, path, bft));
        }
        
        String oldDisplayName = bf.getDisplayName();
        if (bft == BackupFileType.DIR) {
            makeDirectory(job, path, bf.getBackupJob(), bf);
        } else {
            processFileChains(inJob, path, job, path, job, cfsInfo, false);
        }
        bf.setDisplayName(newDisplayName);
        bf.setExistAfter(job);
        updateFile(bf);
        
        cfsInfo.onStart(oldDisplayName);
        cfsInfo.onEnd(newDisplayName);
    }
    

    /**
     * Moves the file chain at sFromPath to sToPath within the "Current" job. The first
     * processFileChains call copies the chain as links into job sNewExistAfter at the old path.
     * The second call renames every entry of the chain to sToPath. The renamed entries are then
     * given their existAfter. It throws when "Current" has no file entry at sFromPath or sToPath
     * is taken.
     */
    public final void moveFile(String sFromPath, String sToPath, String sNewExistAfter, BackupFile sym, FileSummaryCalculator cfsInfo, boolean allowChksumLink) throws CbfsException
    {
        if (closed) {
            return;
        }

        String fromJob = "Current";
        String toJob = "Current";

        // Make sure there is a file to move in the latest backup job
        // "Current"
        BackupFile oldbf = getLatestFile(fromJob, sFromPath, BackupFileType.FILE);
        if (oldbf == null) {
            throw new CbfsException(MessageFormat.format("[CloudBasic.moveFile] Backup file not found, sFromInJob=''{0}'', sFromPath=''{1}''", fromJob, sFromPath));
        }

        // Copy the file chain of sFromPath into the job sNewExistAfter; a failure is ignored if allowChksumLink is set
        try {
            // When allowChksumLink is set, a failed copy, for example because sNewExistAfter
            // already has that path, does not stop the move.
            processFileChains(fromJob, sFromPath, sNewExistAfter, sFromPath, sNewExistAfter, cfsInfo, false);
        } catch (CbfsException ex) {
            if (!allowChksumLink) {
                throw ex;
            }
        }

        // With copyAsLink set to true, processFileChains renames the entries rather than linking
        // them, and its messages say "move".
        ArrayList<BackupFile> createdFiles = processFileChains(fromJob, sFromPath, toJob, sToPath, sNewExistAfter, cfsInfo, true);
        for (BackupFile nbf : createdFiles) {
            // Job labels compare as strings, so a created entry is at or after the moved file when
            // its backup job label is not smaller. With labels A < B and oldbf made in B, an entry
            // from B gets sNewExistAfter and sym's attributes, and an entry from A gets the
            // 9999-01-01-00-00-00 existAfter.
            boolean afterOld = nbf.getBackupJob().compareTo(oldbf.getBackupJob()) >= 0;
            // Entries that already carry the 9999-01-01-00-00-00 existAfter are left unchanged and
            // are not saved again.
            if (!"9999-01-01-00-00-00".equals(nbf.getExistAfter())) {
                if (afterOld) {
                    // Checksum entries keep their own attributes; only data and link entries take
                    // the attributes of sym.
                    if (sym != null && !BackupFileType.fromCode(nbf.getType()).isChecksum()) {
                        nbf.copyAttributes(sym);
                    }
                    nbf.setExistAfter(sNewExistAfter);
                } else {
                    nbf.setExistAfter("9999-01-01-00-00-00");
                }
                super.updateFile(nbf);
            }
        }
    }

    /**
     * Copies the chain of entries at sFromPath in sFromInJob to sToPath in sToInJob. With
     * copyAsLink false each entry becomes a link to its data; with true each entry is renamed. It
     * returns the entries created. Every argument must be non-null, and the target path must hold
     * no entry yet.
     */
    private ArrayList<BackupFile> processFileChains(
        String sFromInJob,
        String sFromPath,
        String sToInJob,
        String sToPath,
        String sNewExistAfter,
        FileSummaryCalculator cfsInfo,
        boolean copyAsLink)
    throws CbfsException
    {
        if (sFromInJob == null) {
            throw new CbfsAccessDeniedException("[CloudBasic.processFileChains] sFromInJob cannot be null");
        }

        if (sFromPath == null) {
            throw new CbfsAccessDeniedException("[CloudBasic.processFileChains] sFromPath cannot be null");
        }

        if (sToInJob == null) {
            throw new CbfsAccessDeniedException("[CloudBasic.processFileChains] sToInJob cannot be null");
        }

        if (sToPath == null) {
            throw new CbfsAccessDeniedException("[CloudBasic.processFileChains] sToPath cannot be null");
        }

        if (sNewExistAfter == null) {
            throw new CbfsAccessDeniedException("[CloudBasic.processFileChains] sNewExistAfter cannot be null");
        }

        if (cfsInfo == null) {
            throw new CbfsAccessDeniedException("[CloudBasic.processFileChains] cfiInfo cannot be null");
        }

        // Check the child sToPath to see that it is not taken;
        // if it is taken then fail
        BackupFileIterator files = listDirectFiles(sToInJob, sToPath);
        // Any entry already listed at the target makes the whole call fail, even when it has a
        // different type or backup job.
        if (files.hasNext()) {
            BackupFile bfChild = files.nextFile();
            throw new CbfsException(MessageFormat.format("[CloudBasic.processFileChains] Failed to {5} backup file sFromInJob=''{0}'' sFromPath=''{1}'' -> sToInJob=''{2}'' sToPath=''{3}'' because bfChild=''{4}'' exists already", sFromInJob, sFromPath, sToInJob, sToPath, bfChild.toString(this), (copyAsLink?"move":"copy")));
        }

        // Find the latest backup file in sFromInJob/sFromPath and
        // create the parent directories of sToPath in sToInJob
        ArrayList<BackupFile> createdFiles = new ArrayList<BackupFile>(128);
        BackupFile fromBackupFile = getLatestFile(sFromInJob, sFromPath, BackupFileType.FILE);
        // The parents of the target are created first, with sNewExistAfter as their existAfter and
        // sFromInJob as the job they come from.
        mkdirs(sToInJob, BackupFile.getParent(sToPath), sNewExistAfter, sFromInJob);
        // A directory is copied as one new directory entry rather than as a chain.
        if (fromBackupFile.isDir()) {
            try {
                createdFiles.add(createFile(sToInJob, sToPath, BackupFileType.DIR, fromBackupFile.getBackupJob(), fromBackupFile));
            } catch (DirectoryExistsException ex) {
                // the directory is there already
            }
            return createdFiles;
        }
        // Go through every backup file of sFromPath and create it in sToPath
        files = listDirectFiles(sFromInJob, sFromPath);
        while (files.hasNext()) {
            BackupFile child = files.nextFile();
            try {
                // If this is a symbolic file then use
                // the target of the symbolic file being copied
                BackupFile toBackupFile = child;
                if (child.isLink()) {
                    String sTarget = child.getTarget();
                    try {
                        // Note: get the link _target_ backup file
                        Link link = Link.parseLink(sTarget);
                        toBackupFile = getTargetBackupFile(link);
                    } catch (BfsException ex) {
                        throw new CbfsWriteException(MessageFormat.format("[CloudBasic.processFileChains] Failed to parse link target ''{0}'' from backup file ''{1}''", sTarget, child.toString(this)), ex);
                    }
                }
                if (copyAsLink) {
                    // Renaming moves the entry itself, so a link entry stays a link.
                    createdFiles.add(renameTo(child, sToInJob, sToPath, sNewExistAfter, cfsInfo));
                } else {
                    createdFiles.add(createLink(sToInJob, sToPath, toBackupFile, sNewExistAfter, cfsInfo, child));
                }
            } catch (CbfsIoException ex) {
                // Only CbfsIoException is caught; it is raised again with a message naming the
                // entry, and the rest of the chain is not processed.
                throw new CbfsIoException(MessageFormat.format("[CloudBasic.processFileChains] Failed to copy backup file ''{0}'' to Job=''{1}'' Path=''{2}''", child.toString(this), sToInJob, sToPath));
            }
        }
        return createdFiles;
    }

    /**
     * Keeps existFile alive by carrying it into the job named existBackupJobName. A file-system
     * object is created there and deleted from its old job. A directory is recreated there and
     * deleted from its old job, but only when it holds no completed entry. For any other entry the
     * path's chain is handled, and newBackupJobName decides which old versions move.
     */
    public final void retainFile(
        BackupFile existFile,
        FileSizeCounter fsAccess,
        String existBackupJobName,
        String newBackupJobName)
    throws CbfsException
    {
        BackupFileType existType = BackupFileType.fromCode(existFile.getType());
        
        // newJob and existBackupJobName hold the same value; both are used as the target job
        // below.
        String newJob   = existBackupJobName;
        String job      = existFile.getInBackupJob();
        String path     = existFile.getFullPath();
        String parent   = FileUtil.getParentPath(path);
        
        if (existFile.isFileSystemObject()) {
            mkdirs(newJob, parent, existBackupJobName, job);
            String existBackupJob = existFile.getBackupJob();
            createFile(existBackupJobName, path, existType, existBackupJob, existFile);
            delete(job, path, existBackupJob, existType, fsAccess);
            return;
        } else if (BackupFileType.DIR == existType) {
            // A directory that still holds a completed entry in the index cannot be moved, and the
            // error names one such entry.
            BackupFile child = findCompletedFile(job, path, fsAccess);
            if (child != null) {
                throw new CbfsException("[CloudBasic.retain] Failed to retain non-empty directory '" + existFile.toString(this) + "'. One of the existing files is '" + child.toString(this) + "'");
            }
            mkdirs(newJob, path, existBackupJobName, job);
            delete(job, path, "-1", BackupFileType.DIR, fsAccess);
            return;
        }
    	
        // If the target job already has entries at the path, the old versions are removed instead
        // of moved.
        boolean hasNew = false;
        BackupFileIterator i = listDirectFiles(newJob, path);
        if (i.hasNext()) {
            hasNew = true;
        }
        
        BackupFile oldFile = null;
        boolean parentCreated = false;
        i = listDirectFiles(job, path);
        while (i.hasNext()) {
            oldFile = i.nextFile();
            if (hasNew) {
                removeFile(oldFile, fsAccess);
            } else {
                String lastLabel = oldFile.getBackupJob();
                // Only versions made after newBackupJobName are moved, and only if they are
                // complete and not temporary. With newBackupJobName B, a version from C > B moves
                // and one from A < B stays.
                if ((lastLabel.compareTo(newBackupJobName) > 0) && !oldFile.isTmpFile() && oldFile.isCompleted()) {
                    BackupFileType oldType = BackupFileType.fromCode(oldFile.getType());
                    // Parent folders are created once, just before the first version is moved, so
                    // nothing is created when no version qualifies.
                    if (!parentCreated) {
                        mkdirs(newJob, parent, existBackupJobName, job);
                        parentCreated = true;
                    }
                    String existAfter = oldFile.getExistAfter();
                    // Each version is looked up again by job, path, type and label, so the rename
                    // acts on the indexed entry. It keeps its own existAfter.
                    renameTo(getBackupFile(job, path, oldType, lastLabel), newJob, path, existAfter, fsAccess);
                }
            }
        }
    }

    /**
     * Returns the last full checksum file, or with ListPosition.LAST the newest checksum file that
     * is either full or a delta paired with a delta file in the same job.
     */
    public final BackupFile findFileByMode(String inJob, String path, ListPosition mode, String job)
    {
        BackupFile fullChecksumFile = null;
        BackupFile lastChecksumFile = null;
        if (path == null) {
            return null;
        }
        // only a job name such as 2000-01-01-00-00-00 restricts the search to that job
        boolean matchJob = job != null && job.matches("\\d{4}(-\\d{2}){5}");
        BackupFileIterator files = listDirectFiles(inJob, path);
        while (files.hasNext()) {
            BackupFile bf = files.nextFile();
            String backupJob = bf.getBackupJob();
            // Entries out of the index, from another job when a job is given, or with checksum -2
            // are ignored.
            if (!bf.isInIndex() || (matchJob && !job.equals(backupJob)) || bf.getCheckSum() == -2L) {
                continue;
            }
            // A full checksum file or link to one becomes both results. Since later entries
            // replace earlier ones, the results depend on the listing order.
            if (bf.isFullChecksumFile() || bf.isLink2FullChecksum()) {
                fullChecksumFile = bf;
                lastChecksumFile = bf;
                continue;
            }
            if (!bf.isDeltaChecksumFile() && !bf.isLink2DeltaChecksum()) {
                continue;
            }
            // a delta checksum file only counts if its delta file is in the same job
            BackupFileIterator pairFiles = listDirectFiles(inJob, path);
            // For each delta checksum entry the path is listed again to find a delta file or delta
            // link with the same backup job and a checksum other than -2.
            while (pairFiles.hasNext()) {
                BackupFile pairFile = pairFiles.nextFile();
                if (backupJob.equals(pairFile.getBackupJob()) && pairFile.getCheckSum() != -2L
                    && (pairFile.isDeltaFile() || pairFile.isLink2Delta())) {
                    lastChecksumFile = bf;
                    break;
                }
            }
        }
        // Example: a full checksum from job A, then a delta checksum from job B with its delta in
        // B. LAST returns the B entry; any other mode returns the A entry.
        if (ListPosition.LAST == mode) {
            return lastChecksumFile;
        }
        return fullChecksumFile;
    }
    
    /**
     * Logs the removal as a system info event before deleting the entry. The event carries the
     * thread name, index path, backup job, the server-side file path (or the entry name when there
     * is no file) and the client path. No user name is given.
     */
    public final void removeFile(BackupFile f, FileSizeCounter fsAccess)
    {
        String fullPath = f.getFile() != null ? f.getFile().getPath() : f.getName();
        String message = MessageFormat.format("{0} Removing User=''{1}'' BackupSet=''{2}'' BackupJob=''{3}'' ServerPath=''{4}'' ClientPath=''{5}''", Thread.currentThread().getName(), "", getIndexPath(), f.getBackupJob(), fullPath, f.getFullPath());
        generalEvent.fireSystemInfoEvent(new SimpleMessage(message, ""));
        deleteFile(f, fsAccess, false);
    }

    /**
     * Looks up a completed entry that is still in the index, with the type given by its code
     * string.
     */
    public final BackupFile findFileByJob(
        String job,
        String filePath,
        String strType,
        String checkLabel)
    {
        return findFileByMode(job, filePath, BackupFileType.fromCode(strType), checkLabel, false, false);
    }

    /**
     * Same lookup with the type given directly; neither incomplete nor removed entries are
     * returned.
     */
    public final BackupFile findFileByJob(String job, String filePath, BackupFileType type, String checkLabel)
    {
        return findFileByMode(job, filePath, type, checkLabel, false, false);
    }

    /**
     * Returns the entry of the path with the given type in the job; a non-empty checkLabel asks for
     * the one made in that backup job. Entries not completed count only with includeIncomplete, and
     * entries taken out of the index only with includeRemoved.
     */
    public final BackupFile findFileByMode(String job, String path, BackupFileType type, String checkLabel, boolean includeIncomplete, boolean includeRemoved)
    {
        BackupFileIterator files = listDirectFiles(job, path);
        while (files.hasNext()) {
            BackupFile bf = files.nextFile();
            // The listing can hold entries of other paths, so both the full path and the type have
            // to match exactly.
            if (!path.equals(bf.getFullPath()) || BackupFileType.fromCode(bf.getType()) != type) {
                continue;
            }
            // A null or empty checkLabel accepts any backup job.
            if (checkLabel != null && checkLabel.length() > 0 && !checkLabel.equals(bf.getBackupJob())) {
                continue;
            }
            if ((!includeIncomplete && !bf.isCompleted()) || (!includeRemoved && !bf.isInIndex())) {
                continue;
            }
            return bf;
        }
        return null;
    }

    /**
     * Returns a completed entry of the index below the directory path in the job, or null when the
     * directory holds none.
     */
    private BackupFile findCompletedFile(String job, String path, FileSizeCounter counter)
    {
        BackupFileIterator files = listDirectFiles(job, path);
        while (files.hasNext()) {
            BackupFile bf = files.nextFile();
            if (!path.equals(bf.getFullPath()) && bf.isCompleted() && bf.isInIndex()) {
                return bf;
            }
        }
        return null;
    }
    
    /**
     * Finds the newest entry of path at or before job, skipping checksum entries. For "Current"
     * only that job is searched and its first such entry is returned. Otherwise jobs are walked in
     * JOB_SORT order. The walk stops at the first non-"Current" label not greater than job. In
     * each job before that, the first entry with a label at or before job is returned. It returns
     * null when nothing matches.
     */
    public final BackupFile findFileAtOrBefore(String job, String path)
    {
        ArrayList<String> backupJobs;
        if ("Current".equals(job)) {
            backupJobs = new ArrayList<String>(1);
            backupJobs.add("Current");
        }
        else {
            backupJobs = listNames();
            Collections.sort(backupJobs, JOB_SORT);
        }
        Iterator<String> iter = backupJobs.iterator();
        while (iter.hasNext()) {
            String backupJob = iter.next();
            if (!"Current".equals(backupJob) &&  backupJob.compareTo(job) <= 0) {
                break;
            }
            BackupFileIterator files = listDirectFiles(backupJob, path);
            while (files.hasNext()) {
                BackupFile bf = files.nextFile();
                if (bf.isChecksumPairFile() || bf.isLinkChecksumFile())
                    continue;

                if ("Current".equals(job)) {
                    return bf;
                } else {
                    String bfJob = bf.getBackupJob();
                    if (bfJob != null && bfJob.compareTo(job) <= 0) {
                        return bf;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the in-index entries whose full path is exactly path, sorted by the chosen
     * comparator. When deleted entries are asked for, the no-case comparator is used. Each entry
     * gets the files root as its backup set path.
     */
    public final BackupFileList open(String job, String path, String type, boolean includeDeleted)
    {
        BackupFileType bft = BackupFileType.fromCode(type);

        BackupFileComparator c = BackupFile.sharedHelperNoCase;
        if (!includeDeleted) {
            c = BackupFile.sharedHelper;
        }
        BackupFileList results = new BackupFileList(c);
        boolean bDir = (bft == BackupFileType.DIR);

        // A directory type lists directory entries and any other type lists file entries, as given
        // by the two flags.
        BackupFileIterator i = listFilesIn(job, path, null, false, bDir, !bDir);
        while (i.hasNext()) {
            BackupFile entry = i.nextFile();
            if (!entry.getFullPath().equals(path))
                continue;
            if (!entry.isInIndex())
            	continue;
            entry.setBSetPath(this.getFilesRoot());
            results.add(entry);
        }
        return results;
    }
    
    /**
     * Lists path as of job by merging the entries of "Current" and of every job the sort puts
     * before the first label at or below job. When the merge is empty, the path is rewritten
     * through directory links. The lookup is then repeated for the new path, and those iterators
     * are added to the same list.
     */
    @SuppressWarnings("unchecked")
    public final Iterator search(
        String job,
        String path,
        NameFilter filter)
    {
        ArrayList<String> backupJobs = listNames();
        Collections.sort(backupJobs, JOB_SORT);
        ArrayList<BackupFileIterator> list = new ArrayList<BackupFileIterator>();
        Iterator<String> iter = backupJobs.iterator();
        while (iter.hasNext()) {
            String backupJob = iter.next();
            if (!"Current".equals(backupJob) &&  backupJob.compareTo(job) <= 0) {
                break;
            }
            list.add(super.listAllFilesFiltered(backupJob, path, filter));
        }
        
        Iterator allFilesIter = new SortedFileIterator(list, this, job, "ALL", true);
        if (allFilesIter.hasNext()) {
            return allFilesIter;
        }

        // The job list is copied because resolveLinkPath sorts it in place, which would change the
        // order used by the second loop.
        String resolvedPath = resolveLinkPath(path, job, new ArrayList(backupJobs), new ArrayList());
        // An unchanged path means no directory link applies, so the empty result is returned as
        // is.
        if (resolvedPath.equals(path)) {
            return allFilesIter;
        }
        
        iter = backupJobs.iterator();
        while (iter.hasNext()) {
            String backupJob = iter.next();
            if (!"Current".equals(backupJob) &&  backupJob.compareTo(job) <= 0) {
                break;
            }
            BackupFileIterator files = listAllFilesFiltered(backupJob, resolvedPath, filter);
            if (files != null) {
                list.add(files);
            }
        }
        allFilesIter = new SortedFileIterator(list, this, job, "ALL", true);
        return allFilesIter;
    }
    
    /**
     * The includeSymlink flag is not passed on; the listing always covers all types.
     */
    public final FileListing listFilesPagedByType(String job, String sortByColumn, NameFilter filter, long offset, long limit, boolean includeSymlink)
    {
        return listFilesPagedByType(job, sortByColumn, filter, offset, limit, "ALL");
    }
    
    /**
     * Returns one page of entries for the path passed in sortByColumn, from "Current" and every
     * job with a label greater than job. Those jobs are kept in jobList for a second pass. When
     * the page is empty and the path is not empty, the path is resolved through directory links
     * and the same jobs are listed again.
     */
    public final FileListing listFilesPagedByType(String job, String sortByColumn,  NameFilter filter, long offset, long limit, String type)
    {
        ArrayList<String> backupJobs = listNames();
        Collections.sort(backupJobs, JOB_SORT);
        ArrayList<String> jobList = new ArrayList<String>();
        ArrayList<BackupFileIterator> list = new ArrayList<BackupFileIterator>();
        String fromJob = job;
        Iterator<String> iter = backupJobs.iterator();
        while (iter.hasNext()) {
            String backupJob = iter.next();
            if ("Current".equals(backupJob) || backupJob.compareTo(job) > 0) {
                jobList.add(backupJob);
                BackupFileIterator files = listAllFilesFiltered(backupJob, sortByColumn, filter);
                if (files != null) {
                    list.add(files);
                }
                continue;
            }
            // For a job ending in 24-00-00, links are resolved from the first job at or below it
            // rather than from job.
            if (job.endsWith("24-00-00")) {
                fromJob = backupJob;
            }
            break;
        }

        Iterator allFilesIter = new SortedFileIterator(list, this, job, type, true);
        FileListing files = paginateFiles(allFilesIter, offset, limit, type);
        // The first iterators are dropped, so the second pass lists only the resolved path.
        list.clear();

        if (files.getTotalSize() == 0 && sortByColumn.length() > 0) {
            String resolvedPath = resolveLinkPath(sortByColumn, fromJob, new ArrayList(jobList), new ArrayList());
            if (resolvedPath.equals(sortByColumn)) {
                return files;
            }
            
            sortByColumn = resolvedPath;
            iter = jobList.iterator();
            while (iter.hasNext()) {
                String backupJob = iter.next();
                BackupFileIterator bfiter = listAllFilesFiltered(backupJob, sortByColumn, filter);
                if (bfiter != null) {
                    list.add(bfiter);
                }
            }
            
            allFilesIter = new SortedFileIterator(list, this, job, type, true);
            files = paginateFiles(allFilesIter, offset, limit, type);
        }
        return files;
    }

    /**
     * Lists path as of job: the entries of the current files and of every job newer than job.
     */
    public final Iterator list(String job, String path, NameFilter filter)
    {
        return search(job, path, filter);
    }

    /**
     * Lists every version of path's entries, in all jobs.
     */
    public final Iterator search(String path, NameFilter filter, String addColumns, String regKey)
    {
        return list(path, filter, "", regKey);
    }

    /**
     * Lists every job's entries in LIST_JOB_SORT order, for targetPath when it is given and for
     * path otherwise. If nothing is found and job is not empty, path is resolved through directory
     * links. The second pass lists that linked path in all jobs, added to the same list. With an
     * empty job no link resolution happens and the empty result is returned.
     */
    public final Iterator list(String path, NameFilter filter, String targetPath, String job)
    {
        ArrayList<String> backupJobs = listNames();
        Collections.sort(backupJobs, LIST_JOB_SORT);
        StringBuffer resolvedPath = new StringBuffer();
        ArrayList<BackupFileIterator> list = new ArrayList<BackupFileIterator>();
        BackupFileIterator files;
        Iterator<String> iter = backupJobs.iterator();
        while (iter.hasNext()) {
            String backupJob = (String) iter.next();
            if (targetPath != null && targetPath.length() > 0) {
                files = listAllFilesFiltered(backupJob, targetPath, filter);
            } else {
                files = listAllFilesFiltered(backupJob, path, filter);
            }
            list.add(files);
        }

        Iterator allFilesIter = new SortedFileIterator(list, this, "", "ALL", false);
        if (allFilesIter.hasNext())
            return allFilesIter;
        String linkParent = "";
        if (job.length() > 0 ) {
            linkParent = resolveLinkPath(path, job, new ArrayList(backupJobs), new ArrayList());
            // An empty or unchanged resolved path means there is no link to follow.
            if (linkParent.length() == 0 || linkParent.equals(path))
                return allFilesIter;
        } else if (resolvedPath.length() == 0 || resolvedPath.toString().equals(path)) {
            return allFilesIter;
        }
        
        iter = backupJobs.iterator();
        while (iter.hasNext()) {
            String backupJob = iter.next();
            list.add(listAllFilesFiltered(backupJob, linkParent, filter));
        }
        allFilesIter = new SortedFileIterator(list, this, "", "ALL", false);
        return allFilesIter;
    }

    /**
     * backupJob is passed as the path argument. In list mode only directory entries are paged,
     * through the "DIR" type; otherwise all types are.
     */
    public final FileListing listFilesInRange(String backupJob, NameFilter filter, long offset, long limit, String type, boolean listMode, String toBackupJob, String fromBackupJob, boolean includeDeleted)
    {
        if (listMode) {
            return listFilesWithFilters(backupJob, filter, offset, limit, "DIR", toBackupJob, fromBackupJob, "", includeDeleted);
        } else {
            return listFilesWithFilters(backupJob, filter, offset, limit, "ALL", toBackupJob, fromBackupJob, "", includeDeleted);
        }
    }

    /**
     * Tells whether the stored data of bf is no longer needed by other entries of its path. It
     * returns true for null and deleted entries, and a directory returns its deleted flag. A full
     * file with deltas made is checked in every job down to its own label; any other entry only in
     * its own job. Checksum and delta entries of the same path are collected for the decision.
     */
    public final boolean deletePhysicalFiles(BackupFile bf) {
        if (bf == null) {
            return true;
        }
        if (bf.isDir()) {
            return bf.isDeleted();
        }
        if (bf.isDeleted()) {
            return true;
        }
        ArrayList<BackupFile> checksumList = new ArrayList<BackupFile>(10);
        ArrayList<BackupFile> deltaList = new ArrayList<BackupFile>(10);

        String job = bf.getInBackupJob();
        String path = bf.getFullPath();
        String parentPath = FileUtil.getParentPath(path);

        if(bf.isFullBackupFile() && bf.getNumOfDeltaMade() > 0) {
            ArrayList<String> jobList = listNames();
            Collections.sort(jobList, JOB_SORT);
            Iterator<String> iter = jobList.iterator();
            String backupJob;
            while (iter.hasNext()) {
                backupJob = iter.next();
                // The scan ends at the first job label smaller than bf's backup job, so older jobs
                // are never examined.
                if (backupJob.compareTo(bf.getBackupJob()) < 0) {
                    break;
                } else {
                    BackupFileIterator files = listAllFiles(backupJob, parentPath);
                    if (collectMatchingFiles(files, path, bf, checksumList, deltaList)) {
                        return true;
                    }
                }
            }
        } else {
            BackupFileIterator files = listAllFiles(job, parentPath);
            if (collectMatchingFiles(files, path, bf, checksumList, deltaList)) {
                return true;
            }
        }
        // For type "F" the result is true when any delta of the path was found, and false
        // otherwise.
        if ("F".equals(bf.getType())) {
            if (deltaList.size() > 0) {
                return true;
            }
            return false;
        }

        // After sorting with FILE_SORT, only the first checksum or delta entry is compared with
        // bf.
        Collections.sort(checksumList, FILE_SORT);
        Collections.sort(deltaList, FILE_SORT);
        if (bf.isChecksumPairFile()) {
            BackupFile chksumFile;
            if (checksumList.size() > 0) {
                chksumFile = checksumList.get(0);
                // A checksum pair file gives true when its label is smaller than that of the first
                // checksum entry, or when there is none. A delta file is judged the same way
                // against the first delta. Every other entry gives true.
                if (bf.getBackupJob().compareTo(chksumFile.getBackupJob()) < 0) {
                    return true;
                }
                return false;
            } else {
                return true;
            }
        } else if (bf.isDeltaFile()) {
            BackupFile nextDeltaFile;
            if (deltaList.size() > 0) {
                nextDeltaFile = deltaList.get(0);
                if (bf.getBackupJob().compareTo(nextDeltaFile.getBackupJob()) < 0) {
                    return true;
                }
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    /**
     * Sorts the listed entries of path into checksum pair files and delta files, skipping
     * directories. It returns true at once when bf is of type "F" and a delta is met. In that case
     * the lists may be incomplete, which does not matter to the caller.
     */
    private static boolean collectMatchingFiles(Iterator files, String path, BackupFile bf, ArrayList<BackupFile> checksumList, ArrayList<BackupFile> deltaList) {
        while (files.hasNext()) {
            BackupFile entry = (BackupFile) files.next();
            if (entry.isDir()) {
                continue;
            }
            if (!path.equals(entry.getFullPath())) {
                continue;
            }
            if (entry.isChecksumPairFile()) {
                checksumList.add(entry);
            } else if (entry.isDeltaFile()) {
                if ("F".equals(bf.getType())) {
                    return true;
                }
                deltaList.add(entry);
            }
        }
        return false;
    }

    /**
     * Pages the entries of path over "Current" and every job not newer than toBackupJob. When
     * fromBackupJob is given, a type "T" entry is looked up first. If it is missing or is a link
     * to a directory, path is replaced by its link-resolved form. After an empty first page the
     * resolved path is listed too, unless a link was already followed or the path is empty.
     */
    private FileListing listFilesWithFilters(
        String path,
        NameFilter filter,
        long offset,
        long limit,
        String type,
        String toBackupJob,
        String fromBackupJob,
        String linkParent,
        boolean includeDeleted)
    {
        ArrayList<String> backupJobs = listNames();

        Collections.sort(backupJobs, SCAN_JOB_SORT);
        ArrayList<BackupFileIterator> list = new ArrayList<BackupFileIterator>();
        ArrayList<String> jobList = new ArrayList<String>();    

        boolean isLink = false;

        BackupFile linkBF;
        StringBuffer resolvedPath  = new StringBuffer();
        if (fromBackupJob.length() > 0) {
            if (linkParent.length() == 0) {
                // Without linkParent the entry is taken from "Current" and must carry
                // fromBackupJob as its label.
                linkBF = findFileByJob("Current", path, "T", fromBackupJob);
                if (linkBF == null || !linkBF.getBackupJob().equals(fromBackupJob)) {
                    linkBF = null;
                }
            } else {
                linkBF = findFileByJob(linkParent, path, "T", fromBackupJob);
                // Inside linkParent, a found entry that is not a link to a directory marks the
                // path as already reached through a link, so no second pass is made.
                if (linkBF != null && !linkBF.isFileSystemObjectToDir()) {
                    isLink = true;
                }
            }
            
            if (linkBF == null) {
                linkBF = findFileByJob(fromBackupJob, path, "T", fromBackupJob);
            }
            
            // A missing entry or a directory link means path must be followed through links, and
            // the first pass uses the resolved path.
            if (linkBF == null || linkBF.isFileSystemObjectToDir()) {
                path = resolveLinkPath(path, fromBackupJob, new ArrayList(backupJobs), new ArrayList());
                isLink = true;
            }
        }
        Iterator<String> iter = backupJobs.iterator();
        while (iter.hasNext()) {
            String backupJob = (String) iter.next();

            // An empty toBackupJob keeps every job; otherwise only "Current" and labels up to
            // toBackupJob are listed.
            if (toBackupJob.length() > 0 && !"Current".equals(backupJob) && (backupJob.compareTo(toBackupJob) > 0)) {
                continue;
            }

            jobList.add(backupJob);
            BackupFileIterator files = listFilesIn(backupJob, path, filter, true, true, true);
            if (files != null) {
                list.add(files);
            }
        }

        Iterator allFilesIter = new SortedFileIterator(list, this, toBackupJob, type, false, includeDeleted);
        FileListing files = paginateFiles(allFilesIter, offset, limit, type);
        if (files.getTotalSize() != 0 || path.length() <= 0 || isLink) {
            return files;
        }
        // With no fromBackupJob there is nothing to resolve from, and resolvedPath is still empty,
        // so the empty page is returned.
        if (fromBackupJob.length() > 0)
        {
            resolvedPath = new StringBuffer(resolveLinkPath(path, fromBackupJob, new ArrayList(backupJobs), new ArrayList()));
            if (resolvedPath.length() == 0 || resolvedPath.toString().equals(path))
                return files;
        }
        else if (resolvedPath.length() == 0 || resolvedPath.toString().equals(path)) {
            return files;
        }

        iter = backupJobs.iterator();
        while (iter.hasNext()) {
            String backupJob = (String) iter.next();

            if (toBackupJob.length() > 0 && !"Current".equals(backupJob) && (backupJob.compareTo(toBackupJob) > 0)) {
                continue;
            }

            jobList.add(backupJob);
            // The second pass adds iterators to the same list, so the new SortedFileIterator
            // merges both passes.
            BackupFileIterator bfIter = listAllFilesFiltered(backupJob, resolvedPath.toString(), filter);
            if (bfIter != null) {
                list.add(bfIter);
            }
        }
        
        allFilesIter = new SortedFileIterator(list, this, toBackupJob, type, false, includeDeleted);
        files = paginateFiles(allFilesIter, offset, limit, type);
        return files;
    }

    /**
     * Walks the merged entries, keeping the page from index offset of up to limit entries and
     * counting entries as it goes. Limit -1 lists everything. Offset -1 keeps a rolling window of
     * the last page. An offset below -1 only counts. Counting stops at offset + 10 x limit, and a
     * capped count is returned negated. The "DIR" type ends the walk at the first entry that is
     * not a directory.
     */
    private static FileListing paginateFiles(Iterator allFilesIter, long offset, long limit, String type) {
        BackupFile entry;
        long numFiles = 0;
        ArrayList<BackupFile> pageFiles;
        if( limit > 0) {
            pageFiles = new ArrayList<BackupFile >((int)limit);
        }
        else {
            pageFiles = new ArrayList<BackupFile >();
        }

        // Entries are only added while limit is not 0 and the page end lies above 0; limit 0
        // therefore yields an empty page.
        boolean addEntry =  (limit != 0 && 0 < offset+limit);
        boolean greaterThanOffset = (offset == -1);
        boolean greaterThanLimit = false;
        boolean skipAddFiles = false;

        boolean listAll = (limit == -1);

        if (listAll) {
            addEntry = true;
        } else if (offset < -1) {
            offset = 0;
            skipAddFiles = true;
        }

        while (allFilesIter.hasNext() && !greaterThanLimit) {
            entry = (BackupFile) allFilesIter.next();
            if ("DIR".equals(type) && !entry.isDir()) {
                break;
            }

            // With offset -1 the page is emptied each time it fills. For limit 10 and 25 entries
            // it is cleared after entries 10 and 20, leaving the last 5.
            if (!listAll && addEntry && greaterThanOffset) {
                if (pageFiles.size() >= limit) {
                    pageFiles.clear();
                }
            }
            // numFiles is the entry's index before counting it, so offset 20 with limit 10 adds
            // indexes 20 to 29.
            if ((numFiles >= offset || greaterThanOffset) && addEntry && !skipAddFiles) {
                pageFiles.add(entry);
            }
            numFiles++;
            // Force it to list all if limit is -1
            if (!greaterThanOffset && limit >= 0) {
                // For offset 20 and limit 10 the walk stops once 120 entries are counted, and the
                // page stops after index 29.
                greaterThanLimit = (numFiles >= (offset + limit*10L));
                addEntry = (numFiles < (offset + limit));
            }
        }
        // A negative count tells the caller that the total was capped at offset + 10 x limit
        // rather than counted in full.
        if (limit > 0 && greaterThanLimit) {
            numFiles = -numFiles;
        }
        FileListing files = new FileListing( pageFiles, numFiles );
        return files;
    }

    /**
     * Follows the directory links along the parts of the given path and
     * returns the first resolved path, or the path itself if none is found.
     */
    private String resolveLinkPath(String path, String jobToCheck, List<String> jobList, Collection<String> linkPaths)
    {
        if (path.length() == 0) {
            return path;
        }

        // jobList is sorted in place; callers pass a copy for this reason.
        Collections.sort(jobList, SCAN_JOB_SORT);

        List<String> linkParents = null;
        String sPath = path;
        ArrayList<String> pathList = new ArrayList<String>();
        if (sPath != null && !sPath.equals("")) {
            // The path and all its parents go into a PathTree. Each polled branch gives the part
            // after the previous branch, skipping one separator unless the branch ends in one. If
            // the branches come shortest first, "/a/b" yields the pieces "/", "a" and "b".
            KeyPath kp = new PathTree();
            kp.add(sPath);
            String parent = BackupFile.getParent(sPath);
            while (parent != null) {
                kp.add(parent);
                parent = BackupFile.getParent(parent);
            }

            int idx = 0;
            String branch;
            while ((branch = (String) kp.poll()) != null) {
                pathList.add(branch.substring(idx));
                idx = branch.length();
                if(!(branch.endsWith("/") || branch.endsWith("\\"))) {
                    idx++;
                }
            }
        }
        // The separator is taken from the path itself, so candidates are joined with the same
        // separator the path uses.
        String sep = new StringBuilder().append(FileUtil.getSeparator(path)).toString();

        ArrayList<String> pathCandidates = pathList;
        int length = pathCandidates.size();
        ArrayList<String> refinedPathCandidates = new ArrayList<String>();

        // Each piece extends every candidate kept so far. A candidate whose prefix is a directory
        // link is rewritten to the link's target, and a candidate for which nothing is found is
        // dropped.
        for (int i = 0; i < length; i++) {
            boolean firstPath = false;
            String pathPiece = (String) pathCandidates.get(i);
            if (refinedPathCandidates.isEmpty()) {
                // The first piece is taken as it is, without a separator.
                firstPath = true;
                refinedPathCandidates.add(pathPiece);
            }

            ArrayList<String> refinedPathCandidates2 = new ArrayList<String>();
            Iterator<String> iter = refinedPathCandidates.iterator();
            while (iter.hasNext()) {
                String linkPath;
                linkPath = iter.next();
                String trim = linkPath;

                if (!firstPath) {
                    if (!linkPath.endsWith(sep) && linkPath.length() > 0) {
                        linkPath = linkPath + sep;
                    }
                    linkPath = linkPath + pathPiece;
                }

                BackupFile linkFile = null;
                BackupFile lastBF = null;
                BackupFile trimLinkFile = null;
                String backupJob;
                Iterator<String> iterator = jobList.iterator();
                // Jobs from jobToCheck on are searched in scan order for a type "T" entry at the
                // candidate path. The first directory link ends the search. Other entries are
                // remembered in lastBF and the search goes on.
                while (iterator.hasNext() && linkFile == null) {
                    backupJob = iterator.next();
                    if (backupJob.compareTo(jobToCheck) < 0) {
                        continue;
                    }
                    linkFile = findFileByJob(backupJob, linkPath, "T", "");
                    if (linkFile == null) {
                        continue;
                    }
                    if (!linkFile.isFileSystemObjectToDir()) {
                        lastBF = linkFile;
                        linkFile = null;
                        continue;
                    }
                    // A directory link made after jobToCheck is not used unless "Current" is asked
                    // for, and the search stops there.
                    if (!"Current".equals(jobToCheck) && linkFile.getBackupJob().compareTo(jobToCheck) > 0) {
                        break;
                    }
                    trimLinkFile = linkFile;
                }

                if (trimLinkFile != null) {
                    linkFile = trimLinkFile;
                } else {
                    linkFile = lastBF;
                }

                if (linkFile != null && linkFile.isFileSystemObjectToDir()) {
                    String linkTarget = linkFile.getFileSystemObjectTargetCanonicalPath();
                    if (linkTarget != null && linkTarget.length() > 0) {
                        trim = linkPath;
                        linkPath = linkTarget;
                        BackupFile targetFile = null;
                        if (linkParents == null) {
                            linkParents = new ArrayList<String>(jobList);
                            Collections.sort(linkParents, JOB_SORT);
                        }

                        iterator = linkParents.iterator();
                        while (iterator.hasNext() && targetFile == null) {
                            backupJob = (String) iterator.next();
                            // The link target is looked up in "Current" and in jobs up to
                            // jobToCheck. If it is itself a directory link not seen yet, its own
                            // target is resolved recursively. linkPaths records every target
                            // followed, so a cycle of links ends.
                            if (("Current".equals(backupJob) || backupJob.compareTo(jobToCheck) <= 0)
                                && (targetFile = findFileByJob(backupJob, linkPath, "T", "")) != null
                                && targetFile.isFileSystemObjectToDir()
                                && !linkPaths.contains(targetFile.getFullPath())) {
                                linkFile = targetFile;
                                linkPaths.add(targetFile.getFullPath());
                                linkPath = resolveLinkPath(targetFile.getFileSystemObjectTargetCanonicalPath(),
                                                           jobToCheck, jobList, linkPaths);
                                break;
                            }
                        }
                    }
                }
                
                // When no link entry is found, older jobs are searched for an entry at the parent
                // candidate. Its target, or its own path, plus the current piece gives an
                // alternative candidate. That candidate is kept only if an entry exists for it in
                // a job from jobToCheck on.
                if (linkFile == null) {
                    iterator = jobList.iterator();
                    while (iterator.hasNext()) {
                        backupJob = iterator.next();
                        if(backupJob.compareTo(jobToCheck) >= 0) break;
                        BackupFile parentFile = findFileByJob(backupJob, trim, "T", "");
                        if(parentFile == null) continue;
                        String prefix;
                        if(parentFile.isFileSystemObjectToDir()) {
                            prefix = parentFile.getFileSystemObjectTargetCanonicalPath();
                        } else {
                            prefix = parentFile.getFullPath();
                        }
                        // A parent that resolves to itself gives no new candidate.
                        if(prefix.equals(trim)) continue;
                        if(!prefix.endsWith(sep)) {
                            prefix = prefix + sep;
                        }
                        String symlinkPath = prefix + pathPiece;
                        
                        Iterator iterator2 = jobList.iterator();
                        while (iterator2.hasNext() && linkFile == null) {
                            String symlinkJob = (String) iterator2.next();
                            if (symlinkJob.compareTo(jobToCheck) >= 0
                                && (linkFile = findFileByJob(symlinkJob, symlinkPath, "T", "")) != null) {
                                if(!refinedPathCandidates2.contains(symlinkPath)) {
                                    refinedPathCandidates2.add(symlinkPath);
                                }
                                break;
                            }
                        }
                    }
                } else {
                    refinedPathCandidates2.add(linkPath);
                }
            }
            refinedPathCandidates = refinedPathCandidates2;
        }

        // The first remaining candidate wins. If none remains, the path is returned unchanged.
        if(refinedPathCandidates.size() > 0) {
            path = refinedPathCandidates.get(0);
        }

        return path;
    }

    /**
     * Returns the last matching entry in listing order, or null. A "DIR" request matches only
     * directory entries. Any other request matches file, incremental delta, differential delta and
     * link entries.
     */
    public final BackupFile findFileOfType(String job, String path, String type)
    {
        BackupFile bf = null;
        BackupFileIterator files = listDirectFilesFiltered(job, path, new NameFilter());
        while (files.hasNext()) {
            BackupFile backupFile = (BackupFile)files.nextFile();
            BackupFileType bft = BackupFileType.fromCode(backupFile.getType());
            if (BackupFileType.DIR.equals(BackupFileType.fromCode(type))) {
                if (!bft.equals(BackupFileType.DIR))
                    continue;
            } else if (!bft.equals(BackupFileType.FILE) && !bft.equals(BackupFileType.DELTA_INC)
                && !bft.equals(BackupFileType.DELTA_DIFF) && !bft.equals(BackupFileType.LINK)) {
                continue;
            }
            bf = backupFile;
        }
        return bf;
    }
  
    public final boolean hasNewerDelta(BackupFile original)
    {
		// Only full backup files and links to them can have deltas, so any other entry gives
		// false.
		if(!(original.isFullBackupFile() || original.isLink2Full())) return false;

		// The path is listed in the full backup's own job; an entry found there counts when it is
		// a delta or delta link of the same path, from the same or a later job, whose full backup
		// job is this file's backup job.
		BackupFileIterator files = listFilesIn(original.getBackupJob(), original.getFullPath(), new NameFilter(), false, false, true);
		BackupFile file;

		boolean newerDelta = false;
		while (files.hasNext()) {
			file = files.nextFile();
			if (!file.getFullPath().equals(original.getFullPath())) continue;
			if (file.isFullBackupFile()) continue;
			if (file.isChecksumPairFile() || file.isLinkChecksumFile()) continue;
			if (file.getBackupJob().compareTo(original.getBackupJob()) < 0) continue;

			if (!(file.isDeltaFile() || file.isLink2Delta())) continue;
			
			if (!file.getFullBackupJob().equals(original.getBackupJob())) continue;

			newerDelta = true;

			break;
		}

		return newerDelta;
    }
    
    /**
     * Final override that only delegates, so calls here and the super.updateFile calls above do
     * the same thing.
     */
    @Override
    public final void updateFile(BackupFile bf) throws IndexException
    {
        super.updateFile(bf);
    }

    /**
     * Makes sure the target of a link entry lists that link among its reverse links. The target's
     * reverse links are matched on job, path, backup job label and type. A missing reverse link is
     * added and the target entry is saved. A link string or reverse link list that cannot be
     * parsed, or an add that fails, is raised as CbfsWriteException.
     */
    public final boolean validateLink(BackupFile sourceFile, boolean immediate) throws IndexException, CbfsWriteException
    {
        boolean valid = true;
        String job = sourceFile.getInBackupJob();
        String path = sourceFile.getFullPath();
        String lastLabel = sourceFile.getBackupJob();
        String type = sourceFile.getType();
        String linkString = sourceFile.getTarget();
        
        BackupFile destinationFile = null;
        try {
            Link l = Link.parseLink(linkString);
            destinationFile = getTargetBackupFile(l);
        } catch (Exception ex) {
            throw new CbfsWriteException("[CloudBasic.isLinkValid] Failed to obtain link target backup file '" + linkString + "'", ex);
        }
        
        String reverseLinksString = destinationFile.getReverseLink();
        ArrayList<Link> destRevLinks = null;
        try {
            destRevLinks = BackupSetActions.parseBackupFileEntries(reverseLinksString);
        } catch (BfsException ex) {
            throw new CbfsWriteException("[CloudBasic.isLinkValid] Failed to parse reverse link '" + reverseLinksString + "'", ex);
        }
        
        // Check the reverse links
        boolean linkFound = false;
        for (Link entry : destRevLinks) {
            String entryJob  = entry.getSetName();
            String entryPath = entry.getKey();
            String entryLastLabel = entry.getSourcePath();
            String entryType = entry.getTargetPath();
            
            // The four fields of a reverse link are compared as job, path, backup job label and
            // type, in that order.
            boolean matchesEntry = job.equals(entryJob) &&
                path.equals(entryPath) &&
                lastLabel.equals(entryLastLabel) &&
                type.equals(entryType);
                
            if (matchesEntry) {
                linkFound = true;
                break;
            }
        }
        
        if (linkFound) {
            return true;
        }
        
        // If it is not found, then add it as a new link
        Link newDestLink = new Link(job, lastLabel, path, type, true);

        try {
            destinationFile.addReverseLink(newDestLink);
        } catch (BfsException bfse) {
            throw new CbfsWriteException("[CloudBasic.isLinkValid] Failed to add reverse link '" + newDestLink + "' to backup file '" + destinationFile.toString(this) + "'", bfse);
        }
        index.updateBackupFile(destinationFile.getInBackupJob(), destinationFile);
        
        return valid;
    }

    /**
     * Drops every reverse link of destinationFile whose source entry cannot be found or whose link
     * no longer points at this entry by job, path, label and type. The entry is saved only when at
     * least one reverse link was dropped. A reverse link list that cannot be parsed is raised as
     * CbfsWriteException.
     */
    public final boolean validateLinkTarget(BackupFile destinationFile, boolean updateMissing) throws IndexException, CbfsWriteException
    {
        boolean valid = true;
        String destReverseLinksString = destinationFile.getReverseLink();
        ArrayList<Link> destRevLinks = null;
        try {
            destRevLinks = BackupSetActions.parseBackupFileEntries(destReverseLinksString);
        } catch (BfsException bfe) {
            throw new CbfsWriteException("[CloudBasic.isLinkTargetValid] Failed to parse reverse link '" + destReverseLinksString + "' in link target backup file", bfe);
        }
        
        String destJob      = destinationFile.getInBackupJob();
        String destFullPath = destinationFile.getFullPath();
        String destLastLabel= destinationFile.getBackupJob();
        BackupFileType destType = BackupFileType.fromCode(destinationFile.getType());

        for (Iterator iter = destRevLinks.iterator(); iter.hasNext();) {
            Link destRevLink = (Link) iter.next();
            String linkString = "";
            try {
                BackupFile linkBF = getTargetBackupFile(destRevLink);
                linkString = linkBF.getTarget();
                Link parsedLink;
                try {
                    parsedLink = Link.parseLink(linkString);
                } catch (BfsException bfe) {
                    throw new CbfsWriteException("[CloudBasic.isLinkTargetValid] Failed to parse link '" + linkString + "' in reverse link backup file", bfe);
                }
                boolean linkExist = destJob.equals(parsedLink.getSetName()) &&
                    parsedLink.getKey().equals(destFullPath) &&
                    parsedLink.getSourcePath().equals(destLastLabel) &&
                    BackupFileType.fromCode(parsedLink.getTargetPath()) == destType;
                if (linkExist) continue;
            } catch (CbfsException ex) { }
            // Delete if it does not exist
            valid = false;
            // Removal goes through the iterator, so the list is changed in place while being
            // walked and then stored back on the entry.
            iter.remove();
        }

        if (!valid) {
            destinationFile.setReverseLink(destRevLinks);
            index.updateBackupFile(destinationFile.getInBackupJob(), destinationFile);
        }

        valid = true;
        return valid;
    }

    /**
     * Lists the entries of a path in a job; fails when the index holds no such job.
     */
    public final BackupFileIterator<BackupFile> listChildren(String inJob, String path) throws FileNotFoundException
    {
        // The job must be one of the index's job names; otherwise FileNotFoundException is thrown
        // instead of an empty listing.
        if (!listNames().contains(inJob)) {
            throw new FileNotFoundException("[CloudBasic.listChildren] No backup job '" + inJob + "' in the index, Path='" + path + "'");
        }
        return listDirectFiles(inJob, path);
    }

    /**
     * Lists the entries directly under a folder of a job, or the top entries for an empty path.
     */
    public final BackupFileIterator<BackupFile> listDirectory(String inJob, String path)
    {
        ArrayList<BackupFile> children = new ArrayList<BackupFile>();
        // a job listing by path has no range for the top entries, so those come from the whole index
        BackupFileIterator<BackupFile> files = path.length() == 0 ? getFileIndex() : listAllFiles(inJob, path);
        while (files.hasNext()) {
            BackupFile bf = files.nextFile();
            // The whole index spans all jobs, so entries of other jobs are dropped here.
            if (!inJob.equals(bf.getInBackupJob())) {
                continue;
            }
            String parent = FileUtil.getParentPath(bf.getFullPath());
            // A top entry has a null parent, which is compared as the empty path.
            if (path.equals(parent == null ? "" : parent)) {
                children.add(bf);
            }
        }
        return new BackupFileIterator<BackupFile>(children.iterator(), null);
    }
}
