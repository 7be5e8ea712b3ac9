/*
 * Cross-checks a backup index against the files actually stored at each cloud destination, and
 * deletes whatever exists on only one side. runCheck first walks every destination with
 * collectFiles to gather block files into a list that it sorts. It then calls checkPath on each
 * top-level name; checkPath recurses through directories, matches each index entry against a
 * per-directory table of remote listings through matchChunks, optionally verifies CRC, and removes
 * unmatched index entries and remote files. Each visited entry is stamped with checkStartTime, so
 * runCheck can afterwards delete entries the walk never reached, and then block files that no
 * entry matched. checkCancelled is polled throughout and aborts by throwing.
 */
package com.ixdaria.obc.util.integritycheck;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.TimestampedCounter;
import com.ixdaria.afc.bfs.cloud.BackupIndex;
import com.ixdaria.afc.bfs.cloud.Dest2Cloud;
import com.ixdaria.afc.bfs.cloud.FileSummaryCalculator;
import com.ixdaria.afc.cloud.CloudType;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.db.bdb.IBptree$IntegerKey;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.alrero.backup.BytesBlocksList;
import com.alrero.backup.CorruptFileCleaner;
import com.alrero.backup.RemoverLogger;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

public final class IntegrityCheck
{
    /**
     * Accepts six hex digits, optionally followed by an underscore and six more hex digits, then
     * .bak, for example 00a1f3.bak or 00a1f3_00002c.bak. collectFiles relies on these fixed
     * positions when it takes substrings 0 to 6 and 7 to 13.
     */
    private static final Pattern BACKUP_FILE_NAME_PATTERN = Pattern.compile("[a-fA-F0-9]{6}(_[a-fA-F0-9]{6}){0,1}\\.bak");

    /**
     * Orders records by id string, then timestamp, flags and version. The sort in runCheck and the
     * binarySearch in matchChunks must both use this comparator, or the search can miss records
     * that are present.
     */
    private static final Comparator FILE_COMPARATOR = new Comparator()
    {
        public final int compare(Object o1, Object o2)
        {
            ChecksumRecord file1 = (ChecksumRecord)o1;
            ChecksumRecord file2 = (ChecksumRecord)o2;
            int nResult = ChecksumRecord.getId(file1).compareTo(ChecksumRecord.getId(file2));
            if (nResult != 0) return (nResult);
            else if (ChecksumRecord.getTimestamp(file1) < ChecksumRecord.getTimestamp(file2)) return -1;
            else if (ChecksumRecord.getTimestamp(file1) > ChecksumRecord.getTimestamp(file2)) return 1;

            else if (ChecksumRecord.getFlags(file1) < ChecksumRecord.getFlags(file2)) return -1;
            else if (ChecksumRecord.getFlags(file1) > ChecksumRecord.getFlags(file2)) return 1;

            else if (ChecksumRecord.getVersion(file1) < ChecksumRecord.getVersion(file2)) return -1;
            else if (ChecksumRecord.getVersion(file1) > ChecksumRecord.getVersion(file2)) return 1;
            else return (0);
        }
    };

    private static ObcRes resources = ProjectInfo.getResource();

    // block files found at the destinations
    private BytesBlocksList<ChecksumRecord> dest2CloudIdx = new BytesBlocksList<ChecksumRecord>(new ChecksumRecord());

    private CorruptFileCleaner backupSession;
    private File tmpDir;
    /**
     * Written into every index entry that checkPath visits. runCheck treats any entry carrying a
     * different stamp as unreached. The stamp is set once per instance, so repeated runCheck calls
     * on one object reuse it.
     */
    private long checkStartTime = System.currentTimeMillis();
    private boolean useRemoteIndex;
    private CloudFileIndex fileSystem;
    /**
     * Read by checkCancelled and by the loop condition in checkPath; only cancel sets it.
     */
    private boolean cancelled = false;
    private RemoverLogger logger;
    private NoOpCounter stats;
    /**
     * Shared by checkPath and removeFile, so the session is committed after every 1024 updates and
     * deletions taken together.
     */
    private int processedCount = 0;

    public IntegrityCheck(CorruptFileCleaner aBkupSession, File aTmpDir, boolean aUseRemoteIndex, CloudFileIndex aFileSystem, RemoverLogger aLogger)
    {
        backupSession = aBkupSession;
        // Temporary tables are created in a tmp subfolder of the given directory rather than in
        // the directory itself.
        tmpDir = new File(aTmpDir, "tmp");
        useRemoteIndex = aUseRemoteIndex;
        fileSystem = aFileSystem;
        logger = aLogger;
        stats = new NoOpCounter();
    }

    /**
     * Returns the counter filled during the run. The finally block commits the session whether the
     * run completes, is cancelled or fails part way.
     */
    public final NoOpCounter runCheck()
    {
        try
        {
            FileSummaryCalculator sum = new FileSummaryCalculator();

            String sAdminTempDir = backupSession.getRootPath();

            // collect the block files at every destination
            Dest2Cloud dest2cloud = fileSystem.getCloudSet();
            short dest2cloudIdx = 0;
            // Destinations are probed by position until getCldMgr throws
            // IndexOutOfBoundsException, which is the only end-of-list signal used here.
            // Cancellation is checked before each one.
            while (true)
            {
                checkCancelled();
                CloudManager cldmgr = null;
                try
                {
                    cldmgr = dest2cloud.getCldMgr(dest2cloudIdx);
                }
                catch (IndexOutOfBoundsException e)
                {
                    break;
                }

                // Every destination is scanned from the session's root path, and each record keeps
                // the position of the destination it was found at.
                collectFiles(sAdminTempDir, cldmgr, dest2cloudIdx);
                dest2cloudIdx++;
            }
            // sort the list
            dest2CloudIdx.sort(FILE_COMPARATOR);

            // check every backup job
            String sRoot = "";
            File tmpDir = this.tmpDir;
            boolean remoteIndex = useRemoteIndex;
            FileSummaryCalculator summary = sum;
            // The names are sorted with the index's name comparator, so jobs are checked in a
            // fixed order; the cast requires listNames to return a List.
            Collection subnetRoots = backupSession.listNames();
            Collections.sort((List)subnetRoots, BackupIndex.NAME_COMPARATOR);
            for (Iterator it = subnetRoots.iterator(); it.hasNext(); )
            {
                String subnetrootpath = (String)it.next();
                // Top-level calls pass an empty path and ask for a remote table, so every job
                // lists its own remote folder.
                checkPath(subnetrootpath, sRoot, tmpDir, remoteIndex, summary, true);
            }
            stats.addCurrentFiles(summary.bytesTotal);
            stats.addCurrentOriginalBytes(summary.bytesSkipped);
            stats.addCurrentBytes(summary.bytesCopied);
            stats.addFiles(summary.accumulatedBytes);
            stats.addOriginalBytes(summary.filesSkipped);
            stats.addBytes(summary.filesCopied);

            logger.logInfo(resources.getMessage("INT_CHECK_DANGLING_FILE_INDEX"));

            // check for dangling files in the index database
            BackupFileIterator fileIt = backupSession.getAllFiles();
            BackupFile file = null;
            while (fileIt.hasNext())
            {
                file = fileIt.nextFile();
                // Entries the walk from the top-level names never reached still carry an older
                // stamp and are removed here. For directories, removeFile removes the children
                // first.
                if (file.getLastIntegrityCheck() != checkStartTime)
                    removeFile(file, sum);
            }

            // remove all dangling files on the cloud
            dest2cloud = fileSystem.getCloudSet();
            Iterator itr = dest2CloudIdx.iterator();
            ChecksumRecord tmpFile = null;
            while (itr.hasNext())
            {
                tmpFile = (ChecksumRecord)itr.next();
                String fullFilePath;

                // A record whose CRC mark is still off was never matched by matchChunks to any
                // index entry, so its block file is treated as dangling.
                if (!ChecksumRecord.isCrcEnabled(tmpFile))
                {
                    fullFilePath = backupSession.getPhysicalFilePath(ChecksumRecord.getId(tmpFile), "", "F", ChecksumRecord.getId(tmpFile), ChecksumRecord.getFlags(tmpFile), ChecksumRecord.getTimestamp(tmpFile));
                    String sMsg = resources.getMessage("INT_CHECK_REMOVE_FILE_NOT_IN_INDEX", fullFilePath);
                    // The record's version selects the destination, which matches the position
                    // stored by collectFiles.
                    CloudManager cm = dest2cloud.getCldMgr(ChecksumRecord.getVersion(tmpFile));
                    logger.fireInfoEvent(sMsg);
                    logger.logInfo(sMsg);
                    if (cm.deleteFile(fullFilePath))
                    {
                        // The value from getCrc is reported as freed bytes, and only after the
                        // delete succeeds.
                        reportBytes(ChecksumRecord.getCrc(tmpFile));
                    }
                }
            }
            return (stats);
        } finally
        {
            backupSession.commit();
        }
    }

    /**
     * Checks one directory level. aDest is the directory's path inside job aAdminTempDir, empty at
     * the top. When aExportParentRemoterIndex is true, the remote folder is listed into a
     * temporary table, and each matched remote entry is deleted from it, so what remains
     * afterwards exists only remotely and is deleted from the cloud. Failed index entries are
     * collected in a second temporary table and removed only after the listing loop ends. Both
     * tables are deleted in finally blocks, and any throwable is rethrown unchanged through
     * sneakyThrow.
     */
    private void checkPath(String aAdminTempDir, String aDest, File aTmpDir, boolean aUseRemoteIndex, FileSummaryCalculator aSummary, boolean aExportParentRemoterIndex)
    {
        try
        {
            String separator = "/";

            // file db to store the local entries to be removed
            int lastIndex = 0;

            // The table name carries the path's hash code so that a nested call's table does not
            // reuse its parent's name; the top level, with an empty path, gives tmpLocalDel0.
            String tmpDirName = aDest == null ? "" : Integer.toString(aDest.hashCode());
            // Key and value classes are loaded by name on first use and cached in the static
            // fields.
            BlockDB localFileDb = openTable("tmpLocalDel" + tmpDirName, aTmpDir, integerKeyClass == null ? (integerKeyClass = loadClass("com.ixdaria.afc.db.bdb.IBptree$IntegerKey")) : integerKeyClass, backupFileClass == null ? (backupFileClass = loadClass("com.ixdaria.afc.bfs.BackupFile")) : backupFileClass);

            try
            {
                CorruptFileCleaner cfc = fileSystem.getCloudDb();

                // Physical folder of this directory at the destination; it is both the folder
                // listed into the remote table and the base path for deleting leftover remote
                // entries.
                String sAbsSource = cfc.getPhysicalFilePath(aAdminTempDir, aDest, "T", "-1", 0, -1);

                File tmpDir = aTmpDir;

                int lastFileKeyIndex = 0;
                // file db to store the cloud files hashtable
                BlockDB fileDb = null;

                // The remote table is built only when the parent level had one and this directory
                // matched. Otherwise fileDb stays null, and matchChunks then reports directories
                // and non-block files as unmatched.
                if (aExportParentRemoterIndex)
                {
                    // retrieve all the files in cloud destination
                    // store the result into a file DB
                    // delete the entry from the DB as it gets matched with localFileIt
                    fileDb = buildRemoteFileTable(sAbsSource, tmpDir);
                }

                try
                {
                    // iterate over the backup file index
                    BackupFileIterator localFileIt = backupSession.listDirectory(aAdminTempDir, aDest);
                    String sAbsSource2 = StringUtil.abbreviate(aDest, 3, 2);
                    logger.logInfo(resources.getMessage("INT_CHECK_PROCESSING_JOB", aAdminTempDir, sAbsSource2));
                    while (true)
                    {
                        try
                        {
                            // A set cancelled flag just ends the loop, and the checkCancelled
                            // right after the loop then throws. A failing hasNext is treated as
                            // index corruption and surfaces as IndexOpenException.
                            if (!(!cancelled && localFileIt.hasNext())) break;
                        }
                        catch (Exception e)
                        {
                            String errorMessage = "[IntegrityCheck.checkIntegrity]" + resources.getMessage("INT_CHECK_IDX_CORRUPTED");
                            throw new com.ixdaria.afc.bfs.cloud.IndexOpenException(errorMessage, e); // failed to iterate because of the index corruption
                        }

                        checkCancelled();
                        // iterate over the local snapshot file index
                        BackupFile localFile = localFileIt.nextFile();
                        // Stamping happens before any check, so even entries removed later count
                        // as reached and are not handled a second time by runCheck.
                        localFile.setLastIntegrityCheck(checkStartTime);
                        backupSession.updateFile(localFile);
                        // 0x3FF masks the low ten bits, so the commit runs whenever the shared
                        // count reaches a multiple of 1024.
                        if (((++processedCount) & 0x3FF) == 0)
                        {
                            backupSession.commit();
                        }

                        // Filled by matchChunks with the remote pieces that belong to this entry;
                        // the size check and the removals from the remote table both read it.
                        ArrayList filesInDest = new ArrayList(128);

                        // find the destination entries of the local file
                        boolean matched = matchChunks(localFile, fileDb, filesInDest);

                        // The child level is checked before this directory's own remote entries
                        // are removed from the current table. The child builds its own remote
                        // table only if this level had one and the directory was found.
                        if (localFile.isDir())
                        {
                            boolean exportRemoteFileIndex = aExportParentRemoterIndex && matched;
                            checkPath(aAdminTempDir, localFile.getFullPath(), tmpDir, aUseRemoteIndex, aSummary, exportRemoteFileIndex);
                            // remove the matched entries from the remote file table
                            if (matched && aExportParentRemoterIndex)
                            {
                                for (Iterator iterator = filesInDest.iterator(); iterator.hasNext(); )
                                {
                                    IntegrityCheck$FileBean fileSnapshot = (IntegrityCheck$FileBean)iterator.next();
                                    if (fileSnapshot.getKey() != null)
                                    {
                                        fileDb.delete(fileSnapshot.getKey());
                                        lastFileKeyIndex++;
                                        if ((lastFileKeyIndex & 0x3FF) == 0)
                                            fileDb.commit();
                                    }
                                }
                            }
                        }
                        else
                        {
                            // A link is queued for removal when validateLink returns false; a
                            // CbfsException counts the same as false.
                            if (localFile.isLink())
                            {
                                boolean toDelete = false;
                                try
                                {
                                    toDelete = backupSession.validateLink(localFile, true);
                                }
                                catch (com.ixdaria.afc.bfs.cloud.CbfsException e)
                                {
                                    toDelete = false;
                                }
                                if (!toDelete)
                                {
                                    localFileDb.insert(new IBptree$IntegerKey(lastIndex), (BackupFile)localFile.clone());
                                    lastIndex++;
                                    if ((lastIndex & 0x3FF) == 0)
                                        localFileDb.commit();
                                }
                            }
                            else if (localFile.isTmpFile())
                            {
                                // Temporary-file entries are queued for removal unconditionally.
                                localFileDb.insert(new IBptree$IntegerKey(lastIndex), (BackupFile)localFile.clone());
                                lastIndex++;
                                if ((lastIndex & 0x3FF) == 0)
                                    localFileDb.commit();
                            }
                            else
                            {
                                // Entries for which hasPhysicalFileCfs is false get no match, size
                                // or CRC check.
                                if (localFile.hasPhysicalFileCfs())
                                {
                                    if (!matched)
                                    {
                                        // A physical file that matchChunks could not match is
                                        // queued for removal.
                                        localFileDb.insert(new IBptree$IntegerKey(lastIndex), (BackupFile)localFile.clone());
                                        lastIndex++;
                                        if ((lastIndex & 0x3FF) == 0)
                                            localFileDb.commit();
                                    }
                                    else
                                    {
                                        if (localFile.isLinkTarget())
                                        {
                                            boolean toDelete = false;
                                            try
                                            {
                                                // As with links, a false result or a CbfsException
                                                // queues the target for removal, and continue skips
                                                // the size and CRC checks for it.
                                                toDelete = backupSession.validateLinkTarget(localFile, true);
                                            }
                                            catch (com.ixdaria.afc.bfs.cloud.CbfsException e)
                                            {
                                                toDelete = false;
                                            }
                                            if (!toDelete)
                                            {
                                                localFileDb.insert(new IBptree$IntegerKey(lastIndex), (BackupFile)localFile.clone());
                                                lastIndex++;
                                                if ((lastIndex & 0x3FF) == 0)
                                                    localFileDb.commit();
                                                continue;
                                            }
                                        }
                                        // The expected size is the sum of the matched remote
                                        // pieces. For example, chunks of 4096 and 1000 bytes pass
                                        // for an entry whose file size is 5096.
                                        long size = 0L;

                                        for (Iterator itr = filesInDest.iterator(); itr.hasNext(); )
                                        {
                                            IntegrityCheck$FileBean fb = (IntegrityCheck$FileBean)itr.next();
                                            size += fb.getSize();
                                        }
                                        boolean correctSize = (localFile.getFileSize() == size);

                                        // With the remote index in use, the content is read back
                                        // and checked by CRC, and the size result is only passed
                                        // along. Without it, only the size is compared.
                                        if (aUseRemoteIndex)
                                        {
                                            // check crc
                                            boolean crcOK = verifyCrc(localFile);
                                            // the adjustment is recorded for non-local destinations only
                                            if (fileSystem.getCloudType().equals(CloudType.Local.name()) == false)
                                            {
                                                // The matched remote size is recorded as an
                                                // adjustment for each CRC-checked entry, except when
                                                // the cloud type is Local.
                                                stats.addAdjustment(size);
                                            }
                                            if (crcOK == true)
                                            {
                                                updateStats(localFile);
                                                // remove in the remote file index
                                                if (aExportParentRemoterIndex)
                                                {
                                                    for (Iterator iterator = filesInDest.iterator(); iterator.hasNext(); )
                                                    {
                                                        IntegrityCheck$FileBean fso = (IntegrityCheck$FileBean)iterator.next();
                                                        if (fso.getKey() != null)
                                                        {
                                                            fileDb.delete(fso.getKey());
                                                            lastFileKeyIndex++;
                                                            if ((lastFileKeyIndex & 0x3FF) == 0)
                                                                fileDb.commit();
                                                        }
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // On a CRC mismatch the session's verifyFileCrc
                                                // handles the entry, receiving both the size result
                                                // and the CRC result.
                                                backupSession.verifyFileCrc(localFile, 0, true, localFile.getInBackupJob(), aSummary, System.currentTimeMillis(), backupSession.getPoolName(), logger, true, correctSize, crcOK);
                                            }
                                        }
                                        else
                                        {
                                            if (correctSize == false)
                                            {
                                                // A size mismatch goes to verifyFileCrc with the CRC
                                                // flag passed as true, since no CRC was computed on
                                                // this path.
                                                backupSession.verifyFileCrc(localFile, 0, true, localFile.getInBackupJob(), aSummary, System.currentTimeMillis(), backupSession.getPoolName(), logger, true, correctSize, true);
                                            }
                                            else
                                            {
                                                updateStats(localFile);
                                                // remove in the remote file index
                                                if (aExportParentRemoterIndex)
                                                {
                                                    for (Iterator iterator = filesInDest.iterator(); iterator.hasNext(); )
                                                    {
                                                        IntegrityCheck$FileBean fso = (IntegrityCheck$FileBean)iterator.next();
                                                        if (fso.getKey() != null)
                                                        {
                                                            fileDb.delete(fso.getKey());
                                                            lastFileKeyIndex++;
                                                            if ((lastFileKeyIndex & 0x3FF) == 0)
                                                                fileDb.commit();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // remove the local entries that failed the check
                    checkCancelled();
                    // The queued entries are clones taken during the loop, and removeFile also
                    // removes a directory's children.
                    Iterator localIt = localFileDb.iterator();
                    while (localIt.hasNext())
                    {
                        checkCancelled();
                        removeFile((BackupFile)localIt.next(), aSummary);
                    }

                    // remove the remote files that are not in the index
                    Dest2Cloud dest2cloud = fileSystem.getCloudSet();
                    // Whatever is still in the remote table matched no index entry at this level.
                    if (aExportParentRemoterIndex)
                    {
                        Iterator remoteIt = fileDb.iterator();
                        while (remoteIt.hasNext())
                        {
                            checkCancelled();
                            IntegrityCheck$FileBean bean = (IntegrityCheck$FileBean)remoteIt.next();
                            CloudManager cm = dest2cloud.getCldMgr(bean.getDest2CloudIdx());
                            // Remote names are joined to the physical folder with a forward slash.
                            String dest = sAbsSource + separator + bean.getName();
                            if (bean.isDir())
                            {
                                // Directories are deleted as whole trees, and the value returned
                                // by deleteTreeDefault is reported.
                                String sMsg = resources.getMessage("INT_CHECK_REMOVE_DIR_NOT_IN_INDEX", dest);
                                logger.fireInfoEvent(sMsg);
                                logger.logInfo(sMsg);
                                reportBytes(cm.deleteTreeDefault(dest));
                            }
                            else if (BackupIndex.RESERVED_PATH_PATTERN.matcher(dest).matches() == false)
                            {
                                // Files matching the index's reserved path pattern are kept. Other
                                // files are deleted, and their listed size is reported only if the
                                // delete succeeds.
                                String sMsg = resources.getMessage("INT_CHECK_REMOVE_FILE_NOT_IN_INDEX", dest);
                                logger.fireInfoEvent(sMsg);
                                logger.logInfo(sMsg);
                                if (cm.deleteFile(dest))
                                {
                                    reportBytes(bean.getSize());
                                }
                            }
                        }
                    }
                }
                finally
                {
                    // fileDb exists only when this flag is true, so it is deleted under the same
                    // condition.
                    if (aExportParentRemoterIndex == true)
                    {
                        fileDb.deleteTable();
                    }
                }
            }
            finally
            {
                localFileDb.deleteTable();
            }
        }
        catch (Throwable th)
        {
            // The original throwable is rethrown without wrapping, so callers receive checked
            // exceptions this method does not declare.
            throw sneakyThrow(th);
        }
    }

    /**
     * Decides whether aLocalFile is present at its destinations and adds the matching remote beans
     * to aRemoteFileList. There are three paths. Directories search aFileDB for a directory
     * listing of their name at any destination. Block-data entries binary-search the sorted block
     * records and mark each record found. Other files look up each chunk's name at its exact
     * destination ID in aFileDB.
     */
    private boolean matchChunks(BackupFile aLocalFile, BlockDB aFileDB, ArrayList aRemoteFileList)
    {
        CorruptFileCleaner cfc = fileSystem.getCloudDb();
        if (aLocalFile.isDir())
        {
            if (aFileDB == null) return (false);
            // The key range spans every destination ID for this one name; this works only because
            // FileKey sorts by name before ID.
            String full_path = FileUtil.getFileName(cfc.getChunkPath(aLocalFile, 0));
            IntegrityCheck$FileKey start = new IntegrityCheck$FileKey(Long.MIN_VALUE, full_path);
            IntegrityCheck$FileKey end = new IntegrityCheck$FileKey(Long.MAX_VALUE, full_path);
            boolean validDir = false;

            Iterator it = aFileDB.list(start, end, true);
            while (it.hasNext())
            {
                IntegrityCheck$FileBean file = (IntegrityCheck$FileBean)it.next();
                if (IntegrityCheck$FileBean.isDirEntry(file))
                {
                    validDir = true;
                    if (aRemoteFileList != null)
                        aRemoteFileList.add(file);
                }
            }
            return (validDir);
        }

        ArrayList chunkIDs = aLocalFile.getChunks();

        Dest2Cloud dest2cloud = fileSystem.getCloudSet();

        if (aLocalFile.isBlockData())
        {
            String backupJob = aLocalFile.getBackupJob();
            int seq = aLocalFile.getBlockSeq();
            // A block-data entry with no chunks counts as unmatched.
            if (chunkIDs.isEmpty() == true)
            {
                return (false);
            }
            for (int i = 0; i < chunkIDs.size(); i++)
            {
                TimestampedCounter chunkID = (TimestampedCounter)chunkIDs.get(i);
                long ts = chunkID.getTimestamp();
                int crc = chunkID.getCount(); // the length of the block if not shared
                short version = 0; // this is the dest2cloudIdx
                // With pre-pooling on, the chunk's timestamp holds a destination ID, and 0 means
                // the pre-poolable destination. The ID is turned into a cloud-set position by
                // scanning getDestID. For example, with IDs 11, 42 and 77 at positions 0 to 2, a
                // chunk holding 42 gets version 1. Running off the end makes the entry unmatched.
                if (dest2cloud.isNoPrePoolable() == false)
                {
                    // find the real version
                    if (ts == 0) // the default PrePoolable dest
                        ts = dest2cloud.getPrePoolableDestID();
                    for (int j = 0;; j++)
                    {
                        try
                        {
                            if (dest2cloud.getDestID(j) == ts)
                            {
                                version = (short)j;
                                break;
                            }
                        }
                        catch (IndexOutOfBoundsException e)
                        {
                            return (false);
                        }
                    }
                }
                ChecksumRecord searchKey = new ChecksumRecord(backupJob, seq, crc, version, i);
                // The list was sorted with FILE_COMPARATOR in runCheck before any checkPath call.
                // A negative position means no record has these fields, and the entry is
                // unmatched.
                int pos = dest2CloudIdx.binarySearch(searchKey, FILE_COMPARATOR);
                if (pos < 0) return (false);
                ChecksumRecord tmpFile = (ChecksumRecord)dest2CloudIdx.getItem(pos);
                // For shared blocks the stored value is compared as an end offset: a block covers
                // the entry when that value is at least start plus length. For example, start 100
                // and length 50 need at least 150. The method returns after the first chunk in
                // this case.
                if (aLocalFile.isSharedBlock()) // the crc is the ending offset in block data
                {
                    int offset = aLocalFile.getBlockStart();
                    int length = aLocalFile.getBlockLength();
                    if (ChecksumRecord.getCrc(tmpFile) >= offset + length)
                    {
                        // The mark is written back with setItem so that the list keeps it and
                        // runCheck does not delete this block file.
                        ChecksumRecord.enableCrc(tmpFile, true);
                        dest2CloudIdx.setItem(pos, tmpFile);
                        IntegrityCheck$FileBean fb = new IntegrityCheck$FileBean("", length, false, version);
                        aRemoteFileList.add(fb);
                        return (true);
                    }
                    return (false);
                }
                // For unshared blocks the stored value must equal the chunk's count exactly.
                if (ChecksumRecord.getCrc(tmpFile) != crc)
                {
                    return (false);
                }
                ChecksumRecord.enableCrc(tmpFile, true);
                dest2CloudIdx.setItem(pos, tmpFile);
                // The bean's size is the chunk's count, which the size check in checkPath then
                // sums.
                IntegrityCheck$FileBean fb = new IntegrityCheck$FileBean("", crc, false, version);
                aRemoteFileList.add(fb);
            }
            return (true);
        }
        else
        {
            // Without a remote table, no non-block file can be matched.
            if (aFileDB == null) return (false);
            boolean matched = true;

            if (chunkIDs == null || chunkIDs.size() == 0)
            {
                IntegrityCheck$FileKey key = null;

                // A file with no chunk list is looked up as chunk 0, at the first destination when
                // pre-pooling is off and otherwise at the pre-poolable destination.
                String full_path = FileUtil.getFileName(cfc.getChunkPath(aLocalFile, 0));
                // locate precise chunk destination
                long chunk_dest_id = dest2cloud.isNoPrePoolable() ? dest2cloud.getDestID(0) : dest2cloud.getPrePoolableDestID();
                key = new IntegrityCheck$FileKey(chunk_dest_id, full_path);
                IntegrityCheck$FileBean fso = (IntegrityCheck$FileBean)aFileDB.getFirst(key);
                matched = (fso == null) ? false : matched;
                if (fso != null)
                    aRemoteFileList.add(fso);
            }
            else
            {
                for (int i = 0; i < chunkIDs.size(); i++)
                {
                    IntegrityCheck$FileKey key = null;
                    IntegrityCheck$FileBean fso = null;
                    String full_path = FileUtil.getFileName(cfc.getChunkPath(aLocalFile, i));
                    TimestampedCounter chunkID = (TimestampedCounter)chunkIDs.get(i);

                    // locate precise chunk destination
                    long chunk_dest_id = dest2cloud.isNoPrePoolable() ? dest2cloud.getDestID(0) : chunkID.getTimestamp();
                    if (chunk_dest_id == 0) chunk_dest_id = dest2cloud.getPrePoolableDestID(); // prepoolable
                    key = new IntegrityCheck$FileKey(chunk_dest_id, full_path);

                    fso = (IntegrityCheck$FileBean)aFileDB.getFirst(key);
                    // The loop continues after a miss, so every found chunk is still listed, but a
                    // single miss makes the result false.
                    matched = (fso == null) ? false : matched;
                    if (fso != null)
                        aRemoteFileList.add(fso);
                }
            }
            return (matched);
        }
    }

    /**
     * Removes an index entry. For type T it first recurses through listDirectory, so children go
     * before their parent. Each removal is logged and counts toward the shared 1024-update commit
     * interval.
     */
    private void removeFile(BackupFile backupfile, FileSummaryCalculator sum)
    {
        String type = backupfile.getType();
        String backupJob = backupfile.getInBackupJob();
        String fullPath = backupfile.getFullPath();
        // remove the children of a directory first
        if ("T".equals(type) == true)
        {
            BackupFileIterator i2 = backupSession.listDirectory(backupJob, fullPath);
            while (i2.hasNext())
            {
                removeFile(i2.nextFile(), sum);
            }
        }

        String sMsg = resources.getMessage("INT_CHECK_REMOVE_FILE_NOT_IN_DEST", fullPath);
        logger.fireInfoEvent(sMsg);
        logger.logInfo(sMsg);
        backupSession.deleteFile(backupfile, sum, true);
        if (((++processedCount) & 0x3FF) == 0)
        {
            backupSession.commit();
        }
    }

    /**
     * Only sets the flag. Work stops at the next checkCancelled call, which throws, and the
     * finally blocks then delete the temporary tables and commit the session.
     */
    public final void cancel()
    {
        cancelled = true;
    }

    /**
     * Streams the stored content through CRC32 in 64 KiB reads and compares the result with the
     * checksum recorded in the index. Cancellation is checked between reads, and the stream is
     * closed in finally.
     */
    private boolean verifyCrc(BackupFile aFile)
    {
        try
        {
            String sFullPath = aFile.getFullPath();
            logger.logInfo(resources.getMessage("INT_CHECK_CRC", sFullPath));
            CRC32 checksum = new CRC32();
            InputStream in = fileSystem.getCloudDb().getInputStream(aFile);
            try
            {
                byte[] b = new byte[65536]; // 64k read buffer
                int len;
                while ((len = in.read(b)) != -1)
                {
                    checkCancelled();
                    checksum.update(b, 0, len);
                }
            }
            finally
            {
                in.close();
            }

            if (aFile.getCheckSum() == checksum.getValue()) return (true);
            else
                return (false);
        }
        catch (Throwable th)
        {
            throw sneakyThrow(th);
        }
    }

    private static BlockDB openTable(String aName, File aDir, Class aKeyClass, Class aValueClss)
    {
        try
        {
            // Every temporary table is opened with the same fixed settings in the given folder;
            // any failure is rethrown unchanged.
            return (new BlockDB(null, aDir, aName, aKeyClass, aValueClss, false, true, "rw", 1 << 7, 1 << 4, (short)(1 << 8), 12, (byte)7, 1 << 5, 1, 5000, 500));
        }
        catch (Throwable th)
        {
            throw sneakyThrow(th);
        }
    }

    /**
     * Recursively lists aDir at one destination and appends a record for each file whose name
     * matches BACKUP_FILE_NAME_PATTERN; other files are skipped. The first six hex digits become
     * an integer, and the size is stored cast to int. An underscore adds a second six-digit hex
     * value, otherwise that value is 0. For example, 00001f_00000a.bak gives 31 and 10.
     */
    private void collectFiles(String aDir, CloudManager aCm, short aDest2CloudIdx)
    {
        checkCancelled();
        // find the cloud path key
        String cloudPathForm = FileUtil.getParentPath(aDir);

        // The id string is taken from aDir's parent path, so all files listed in one folder share
        // it.
        String full_path = FileUtil.getFileName(cloudPathForm);
        FolderIterator it = aCm.listFiles(aDir);
        while (it.hasNext())
        {
            checkCancelled();
            FileAttribute fa = (FileAttribute)it.next();
            boolean isDir = (fa.getFileSystemObjectType() == FileType.DIRECTORY);
            if (isDir)
            {
                collectFiles(aDir + "/" + fa.getName(), aCm, aDest2CloudIdx);
            }
            else
            {
                // file case
                String fn = fa.getName();
                Matcher matcher = BACKUP_FILE_NAME_PATTERN.matcher(fn);
                if (matcher.matches() == false)
                {
                    continue;
                }
                int localHashtableIdx = Integer.parseInt(fn.substring(0, 6), 16);
                int crc = (int)fa.getSize();
                int ts = 0;
                if (fn.indexOf('_') != -1)
                {
                    // Offset 7 skips the underscore at offset 6, so digits 7 to 12 are read.
                    ts = Integer.parseInt(fn.substring(7, 13), 16);
                }
                // add to the list
                ChecksumRecord tmpFile = new ChecksumRecord(full_path, localHashtableIdx, crc, aDest2CloudIdx, ts);

                dest2CloudIdx.add(tmpFile);
            }
        }
    }

    /*
     * Stores the files found directly under the source folder at every
     * destination in a file DB.
     */
    private BlockDB buildRemoteFileTable(String aSource, File aTmpDir) throws com.ixdaria.afc.bfs.cloud.CbfsFileNotFoundException,
        com.ixdaria.afc.cloud.CloudException, com.ixdaria.afc.db.bdb.BdbException
    {
        // The name combines the current time with the source path's hash, which keeps tables from
        // nested directory levels apart.
        String sTable = "tmpRemoteFiles" + System.currentTimeMillis() + aSource.hashCode();
        BlockDB lDb = openTable(sTable, aTmpDir, fileKeyClass == null ? (fileKeyClass = loadClass("com.ixdaria.obc.util.integritycheck.IntegrityCheck$FileKey")) : fileKeyClass, fileBeanClass == null ? (fileBeanClass = loadClass("com.ixdaria.obc.util.integritycheck.IntegrityCheck$FileBean")) : fileBeanClass);
        try
        {
            // lets the handlers below compile: these are thrown without being declared
            if (false)
            {
                throw (com.ixdaria.afc.cloud.CloudException) null;
            }
            if (false)
            {
                throw (com.ixdaria.afc.bfs.cloud.CbfsFileNotFoundException) null;
            }
            if (false)
            {
                throw (com.ixdaria.afc.db.bdb.BdbException) null;
            }
            int lastFileKeyIndex = 0;
            Dest2Cloud dest2cloud = fileSystem.getCloudSet();
            short dest2cloudIdx = 0;
            while (true)
            {
                CloudManager cldmgr = null;
                try
                {
                    cldmgr = dest2cloud.getCldMgr(dest2cloudIdx);
                }
                catch (IndexOutOfBoundsException e)
                {
                    break;
                }
                // Entries are keyed by the destination's ID, which matchChunks searches for, while
                // the bean keeps the position that later selects the CloudManager for deletion.
                long destID = dest2cloud.getDestID(dest2cloudIdx);

                // sub-directories are not listed
                FolderIterator flIt = cldmgr.listFiles(aSource);
                while (flIt.hasNext())
                {
                    checkCancelled();
                    FileAttribute fa = (FileAttribute)flIt.next();
                    String name = fa.getName();
                    boolean isDir = (fa.getFileSystemObjectType() == FileType.DIRECTORY);

                    IntegrityCheck$FileBean fso = new IntegrityCheck$FileBean(name, fa.getSize(), isDir, dest2cloudIdx);
                    IntegrityCheck$FileKey fk = new IntegrityCheck$FileKey(destID, name);
                    lDb.insert(fk, fso);
                    lastFileKeyIndex++;
                    // Commits every 1024 insertions, and the final commit after the loop covers
                    // the remainder.
                    if ((lastFileKeyIndex & 0x3FF) == 0)
                    {
                        lDb.commit();
                    }
                }

                dest2cloudIdx++;
            }
            lDb.commit();
        }
        catch (com.ixdaria.afc.cloud.CloudException e)
        {
            // On any failure the partial table is deleted before the exception is rethrown, so the
            // caller never gets a half-built table. Any other throwable is wrapped in
            // RuntimeException.
            lDb.deleteTable();
            throw e;
        }
        catch (com.ixdaria.afc.bfs.cloud.CbfsFileNotFoundException e)
        {
            lDb.deleteTable();
            throw e;
        }
        catch (com.ixdaria.afc.db.bdb.BdbException e)
        {
            lDb.deleteTable();
            throw e;
        }
        catch (Throwable th)
        {
            lDb.deleteTable();
            throw new RuntimeException(th);
        }
        return (lDb);
    }

    private void updateStats(BackupFile aFile)
    {
        // Entries from the job named Current go to the current counters; every other job goes to
        // the general counters.
        if ("Current".equals(aFile.getInBackupJob()))
        {
            stats.addCurrentFiles(1L);
            stats.addCurrentBytes(aFile.getFileSize());
            stats.addCurrentOriginalBytes(aFile.getOriginalFileSize());
        }
        else
        {
            stats.addFiles(1L);
            stats.addBytes(aFile.getFileSize());
            stats.addOriginalBytes(aFile.getOriginalFileSize());
        }
    }

    private void reportBytes(long aBytes)
    {
        stats.reportBytes(aBytes);
    }

    /**
     * Cancellation is signalled by throwing a CbfsFileNotFoundException through sneakyThrow. This
     * unwinds out of runCheck, running each finally that deletes temporary tables and commits the
     * session.
     */
    private void checkCancelled()
    {
        try
        {
            if (cancelled)
            {
                throw new com.ixdaria.afc.bfs.cloud.CbfsFileNotFoundException("");
            }
        }
        catch (Throwable th)
        {
            throw sneakyThrow(th);
        }
    }

    /**
     * Filled on first use by the conditional expressions in checkPath and buildRemoteFileTable,
     * and reused by every later call.
     */
    private static Class integerKeyClass;
    private static Class backupFileClass;
    private static Class fileKeyClass;
    private static Class fileBeanClass;

    private static Class loadClass(String aName)
    {
        try
        {
            return (Class.forName(aName));
        }
        catch (ClassNotFoundException e)
        {
            // A missing class becomes a NoClassDefFoundError with the ClassNotFoundException
            // attached as its cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
        }
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable aThrown) throws T
    {
        // The cast to T is unchecked and erased, so the original throwable leaves as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T)aThrown;
    }
}
