/*
 * Backs a backup set's file queries by combining per-job iterators. list, search, queryFiles and
 * queryFilesBefore each take the job names from listNames, sort them, open one iterator per chosen
 * job through listFiles or findFilesByFilter, and merge them with BackupFileMergeIterator; the
 * paging methods then cut one page out with collectPage. When a query finds nothing, it may retry
 * with a path rebuilt by resolveLinkPath, which follows stored links to directories level by
 * level. Opening the set also drains the queue of pending buffered-file closes and deletes.
 */
package com.ixdaria.afc.bfs;

import com.ixdaria.afc.bfs.rps.RpsContext;
import com.ixdaria.afc.event.ExceptionMessage;
import com.ixdaria.afc.event.GeneralEvent;
import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.io.lfs.LfsException;
import com.alrero.backup.KeyPath;
import com.alrero.backup.LinkedQueue;
import com.alrero.backup.PathTree;
import com.alrero.backup.Queue;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BackupSetBasic extends BackupSetFileSystem implements BackupFileStore, BfsConfig
{
	private static final String DEBUG = System.getProperty("com.ixdaria.afc.bfs.BackupSetBasic.debug");
	static 
	{
		"true".equalsIgnoreCase(DEBUG);
	}

    /**
     * Holds pending BufferedRandomAccessFile entries; processQueue empties it, and onOpen runs
     * that after the superclass has opened the set.
     */
    private Queue brafQueue = new LinkedQueue();

    public BackupSetBasic(String id, String user, String rootPath,
                          boolean isNewFileFormat, RpsContext rpsContext,
                          String shortBSetPath, GeneralEvent listener)
    {
        super(id, user, rootPath, isNewFileFormat, rpsContext, shortBSetPath, listener, null);
    }

    public final void onInit()
    {
    }

    public final Iterator list(String sReverseLatestJob, String path, NameFilter ff)
        throws BfsException, LfsException
    {
        Collection jobNames = listNames();
        // With the names in descending order, the loop stops at the first job that is neither
        // Current nor greater than sReverseLatestJob.
        Collections.sort((List) jobNames, reverseCaseInsensitiveComparator);
        ArrayList itrList = new ArrayList();
        for (Iterator itr = jobNames.iterator(); itr.hasNext();) {
            String jobName = (String) itr.next();
            if (jobName.equals("Current") || jobName.compareTo(sReverseLatestJob) > 0)
                itrList.add(listFiles(jobName, path, ff));
            else
                break;
        }

        return new BackupFileMergeIterator(itrList, this, sReverseLatestJob,
                                           "ALL", true);
    }

    public final Iterator search(String pattern, NameFilter nf,
                                 String addColumns, String regKey)
        throws BfsException, LfsException
    {
        Collection jobNames = listNames();
        // Every job is searched, in natural string order, with the pattern used directly as the
        // path.
        Collections.sort((List) jobNames, naturalStringComparator);
        String path = pattern;
        StringBuffer bestPath = new StringBuffer();
        ArrayList itrList = new ArrayList();
        for (Iterator itr = jobNames.iterator(); itr.hasNext();) {
            String jobName = (String) itr.next();
            itrList.add(findFilesByFilter(jobName, path, nf, addColumns));
        }

        Iterator bfItr = new BackupFileMergeIterator(itrList, this, "", "ALL", false);
        // Only an empty first result leads to a retry; regKey then stands as the cut-off in
        // resolveLinkPath, and a blank or unchanged path returns the empty iterator as it is.
        if (!bfItr.hasNext()) {
            path = "";
            if (regKey.length() > 0) {
                ArrayList tempList = new ArrayList(jobNames);
                path = resolveLinkPath(pattern, regKey, tempList, new ArrayList());
                if (path.length() == 0 || path.equals(pattern))
                    return bfItr;
            } else {
                if (bestPath.length() == 0)
                    return bfItr;
                if (bestPath.toString().equals(pattern)) {
                    return bfItr;
                }
            }
            if (path.length() == 0) {
                path = bestPath.toString();
            }

            // Iterators for the resolved path are appended to the same list and merged afresh.
            for (Iterator itr = jobNames.iterator(); itr.hasNext();) {
                String jobName = (String) itr.next();
                itrList.add(findFilesByFilter(jobName, path, nf, addColumns));
            }

            bfItr = new BackupFileMergeIterator(itrList, this, "", "ALL", false);
        }

        return bfItr;
    }

    public final FileListing queryFiles(String path, NameFilter nf, long start,
                                        long limit, String bJob, String cloudType,
                                        String cutoffDate, String regKey, String fileVer)
        throws BfsException, LfsException
    {
        return queryFiles(path, nf, start, limit, bJob, cloudType, cutoffDate, regKey, fileVer, false);
    }

    /**
     * Collects one page of matches for path across every job up to cutoffDate. With a registry
     * key, a path that is missing or is a link to a directory is replaced by its link-resolved
     * form before the search, and a hit in job fileVer that is not a directory link also rules out
     * the retry; otherwise an empty page triggers one retry with the resolved path.
     */
    private FileListing queryFiles(String path, NameFilter nf, long start,
                                   long limit, String bJob, String cloudType,
                                   String cutoffDate, String regKey, String fileVer,
                                   boolean isDirectIndexSearch)
        throws BfsException, LfsException
    {
        Collection jobNames = listNames();
        Collections.sort((List) jobNames, caseInsensitiveComparator);
        ArrayList itrList = new ArrayList();
        ArrayList tempList = new ArrayList();
        // set once the path was already resolved through the registry key
        boolean fMethodDelegate = false; 
        StringBuffer bestPath = new StringBuffer();
        if (regKey.length() > 0) {
            BackupFile bk;
            // Without a file version, the Current entry counts only if its backup job equals
            // regKey.
            if (fileVer.length() == 0) {
                bk = getBackupFile("Current", path, "T", regKey);
                if (bk != null && !bk.getBackupJob().equals(regKey))
                    bk = null;
            } else {
                bk = getBackupFile(fileVer, path, "T", regKey);
                if (bk != null && !bk.isFileSystemObjectToDir()) {
                    fMethodDelegate = true;
                }
            }

            // Falls back to the job named by regKey itself.
            if (bk == null)
                bk = getBackupFile(regKey, path, "T", regKey);

            if (bk == null || bk.isFileSystemObjectToDir()) {
                path = resolveLinkPath(path, regKey, new ArrayList(jobNames), new ArrayList());
                fMethodDelegate = true;
            }
        }

        for (Iterator itr = jobNames.iterator(); itr.hasNext();) {
            String jobName = (String) itr.next();
            // When a cut-off is given, jobs comparing greater than it are skipped, but Current is
            // always kept.
            if (cutoffDate.length() > 0 && !"Current".equals(jobName)
                && jobName.compareTo(cutoffDate) > 0)
                continue;
            tempList.add(jobName);
            BackupFileIterator bItr = findFilesByFilter(jobName, path, nf, bJob);
            if (bItr != null)
                itrList.add(bItr);
        }

        // cloudType goes both to the merge and to collectPage, where the value DIR ends the page
        // at the first non-directory.
        BackupFileMergeIterator bfItr = new BackupFileMergeIterator(itrList, this, cutoffDate, cloudType, false, isDirectIndexSearch);
        FileListing afl = collectPage(bfItr, start, limit, cloudType);
        // A total of zero means no entry reached collectPage; a negative total marks a count
        // stopped early and does not lead to a retry.
        if (afl.getTotalSize() == 0L && path.length() > 0 && fMethodDelegate == false) {
            String newPath;
            if (regKey.length() > 0) {
                String linkPath = resolveLinkPath(path, regKey, new ArrayList(jobNames), new ArrayList());
                if (linkPath.length() == 0 || linkPath.equals(path))
                    return afl;
                newPath = linkPath;
            } else {
                if (bestPath.length() == 0 || bestPath.toString().equals(path))
                    return afl;
                newPath = bestPath.toString();
            }

            // The retry appends iterators for newPath to itrList, which still holds the first
            // round's iterators.
            for (Iterator itr = jobNames.iterator(); itr.hasNext();) {
                String jobName = (String) itr.next();
                if (cutoffDate.length() > 0 && !"Current".equals(jobName)
                    && jobName.compareTo(cutoffDate) > 0)
                    continue;
                tempList.add(jobName);
                BackupFileIterator bItr = findFilesByFilter(jobName, newPath, nf, bJob);
                if (bItr != null)
                    itrList.add(bItr);
            }

            bfItr = new BackupFileMergeIterator(itrList, this, cutoffDate, cloudType, false, isDirectIndexSearch);
            afl = collectPage(bfItr, start, limit, cloudType);
        }
        return afl;
    }

    @Override
    protected final void onOpen()
    {
        // Runs after the superclass's onOpen, so each opening of the set drains the queue.
        super.onOpen();
        processQueue();
    }

    /**
     * Drains brafQueue until dequeue returns null. Type 1 flushes the cache and then closes, and
     * type 0 closes and then deletes the file; type is set to 0 here, so the delete branch is the
     * one taken. A failure is wrapped in a BfsException and fired as a system error event naming
     * this backup set.
     */
    public final void processQueue()
    {
        BrafQueueEntry brafQueueEntry;
        while ((brafQueueEntry = (BrafQueueEntry) brafQueue.dequeue()) != null) {
            BrafQueueEntry bqe = (BrafQueueEntry) brafQueueEntry;
            // 1 = close, 0 = delete
            int type = 0;
            BufferedRandomAccessFile braf = null;
            try {
                if (type == 1) {
                    if (anyBfsDebug) {
                        String m = MessageFormat.format("[BackupSetBasic.processQueue] Closing braf={0} ...",
                                                        new Object[] { braf.getFile().getPath() });
                        event.fireDebugEvent(m);
                    }
                    braf.flushCache(true);
                    braf.closeAndFlush(false);
                } else if (type == 0) {
                    if (anyBfsDebug) {
                        String m = MessageFormat.format("[BackupSetBasic.processQueue] Deleting braf={0} ...",
                                                        new Object[] { braf.getFile().getPath() });
                        event.fireDebugEvent(m);
                    }
                    braf.closeAndFlush(false);
                    braf.getFile().delete();
                }
            } catch (Throwable t) {
                String m = "";
                if (type == 1) {
                    m = "[BackupSetBasic.processQueue] Unable to close braf=" + braf.getFile().getPath();
                } else if (type == 0) {
                    m = "[BackupSetBasic.processQueue] Unable to delete braf=" + braf.getFile().getPath();
                }
                event.fireSystemErrorEvent(new ExceptionMessage(new BfsException(m, t), getBackupSetName()));
            }
        }
    }

    /**
     * Rebuilds rootPath one level at a time, replacing directory links by their targets. Each
     * level's name is joined to every path resolved for the level above and looked up in jobs from
     * cutoffDate on. On a hit to a directory link, the link target takes its place, and
     * searchedPaths records targets already followed so that chained links do not recurse forever.
     * Returns the first path resolved for the last level, or rootPath when none is.
     */
    private String resolveLinkPath(String rootPath, String cutoffDate, List jobNames, Collection searchedPaths)
        throws BfsIoException
    {
        // An empty path has no levels to resolve and comes back unchanged.
        if (rootPath.length() == 0) {
            return rootPath;
        }
        
        Collections.sort(jobNames, caseInsensitiveComparator);
        List reverseJobNames = null;
        ArrayList sortedKeyPath = new ArrayList();
        // split the path into its levels, starting from root
        if (rootPath != null && !rootPath.equals("")) {
            KeyPath tree = new PathTree();
            tree.add(rootPath);
            
            String parent = BackupFile.getParent(rootPath);
            while (parent != null) {
                tree.add(parent);
                parent = BackupFile.getParent(parent);
            }
            
            String key = null;
            int pos = 0;
            // Each polled key extends the previous one, and pos skips the part already seen plus
            // its separator. If the keys poll as C:\, C:\a and C:\a\b, pos goes 0, 3, 5 and the
            // levels are C:\, a and b.
            while ((key = (String) tree.poll()) != null) {
                String str = key.substring(pos);
                sortedKeyPath.add(str);
                pos = key.length();
                if (!key.endsWith("/") && !key.endsWith("\\"))
                    pos++;
            }
        }
        
        // The separator used to join levels comes from FileUtil.getSeparator applied to rootPath.
        String dirDel = com.ixdaria.afc.util.FileUtil.getSeparator(rootPath) + "";
        ArrayList resolvedPaths = new ArrayList();
        
        // for all levels, starting from root
        for (int i = 0; i < sortedKeyPath.size(); i++) {
            String node = (String) sortedKeyPath.get(i);
            // if no path resolved yet, use root for now
            boolean isAddChildPath = false;
            // A level with nothing resolved above it, the first level or one after a level that
            // resolved nothing, restarts from its own name alone.
            if (resolvedPaths.isEmpty()) {
                resolvedPaths.add(node);
                isAddChildPath = true;  // skip combining path for next loop
            }
            
            String checkedPath = null;
            ArrayList resolvedPathsOfNextLevel = new ArrayList();
            
            // for each path resolved so far, check if it is a dir
            for (Iterator itr = resolvedPaths.iterator(); itr.hasNext();) {
                String path = (String) itr.next();
                checkedPath = path;
                String parentPath = path;
                // for level 2 and subsequent, only checked path has 
                // been resolved; use combined path for check-key as well
                if (!isAddChildPath) {
                    if (!checkedPath.endsWith(dirDel) && checkedPath.length() > 0)
                        checkedPath = checkedPath + dirDel;
                    checkedPath = checkedPath + node;
                }
                
                BackupFile bf;
                BackupFile returnMatchDir = null;
                BackupFile returnMatch = null;
                Iterator itrJobNames = jobNames.iterator();
                // Scans jobs in ascending order from the cut-off on. Plain entries are kept as a
                // match and the scan goes on; the first directory link stops it, and a link from a
                // job after the cut-off stops it without being kept unless the cut-off is Current.
                while (itrJobNames.hasNext() && returnMatchDir == null) {
                    String jobName = (String) itrJobNames.next();
                    // don't consider job before cut-off date
                    if (jobName.compareTo(cutoffDate) < 0)
                        continue;
                    if ((bf = getBackupFile(jobName, checkedPath, "T", "")) != null) {
                        if (!bf.isFileSystemObjectToDir()) {
                            returnMatch = bf;
                            continue;
                        }
                        if (!"Current".equals(cutoffDate) && bf.getBackupJob().compareTo(cutoffDate) > 0){
                            break;
                        } else {
                            returnMatchDir = bf;
                        }
                    } else {
                        continue;
                    }
                }
                
                // set return as returnMatchDir if the path hits link directory
                if (returnMatchDir != null)
                    returnMatch = returnMatchDir;
                
                String targetPath;
                // if hit a link to a directory, follow its target
                if (returnMatch != null && returnMatch.isFileSystemObjectToDir()) {
                    if ((targetPath = returnMatch.getFileSystemObjectTargetCanonicalPath()) != null && targetPath.length() > 0) {
                        // save checked path as parentPath for resolveLinkPath
                        parentPath = checkedPath;
                        checkedPath = targetPath;
                        
                        BackupFile returnMatchDir2 = null;
                        if (reverseJobNames == null) {
                            reverseJobNames = new ArrayList(jobNames);
                            Collections.sort(reverseJobNames, reverseCaseInsensitiveComparator);
                        }
                        
                        // search for latest backed file in last jobs
                        Iterator itrJobNames2 = reverseJobNames.iterator();
                        // Newest jobs first, only Current or jobs up to the cut-off: if the target
                        // is itself a directory link not yet followed, it is recorded in
                        // searchedPaths and its own target is resolved recursively, which keeps
                        // chains of links from looping.
                        while (itrJobNames2.hasNext() && returnMatchDir2 == null) {
                            String jobName = (String) itrJobNames2.next();
                            // don't consider job after cut-off date
                            if ("Current".equals(jobName) || jobName.compareTo(cutoffDate) <= 0) {
                                if ((returnMatchDir2 = getBackupFile(jobName, checkedPath, "T", "")) != null) {
                                    if (returnMatchDir2.isFileSystemObjectToDir()
                                            && !searchedPaths.contains(returnMatchDir2.getFullPath())) {
                                        returnMatch = returnMatchDir2;
                                        searchedPaths.add(returnMatchDir2.getFullPath());
                                        // set the target path as the default path (resolved) for next keyPath loop
                                        checkedPath = resolveLinkPath(returnMatchDir2.getFileSystemObjectTargetCanonicalPath(), cutoffDate, jobNames, searchedPaths);
                                        break;
                                    }
                                }
                            }
                            continue;
                        }
                    }
                }
                
                // for self-healing case: 
                // check if path exists in its parents entry so that it can still path matching
                if (returnMatch == null) {
                    boolean found = false;
                    Iterator itrParentJobNames = jobNames.iterator();
                    while (itrParentJobNames.hasNext()) {
                        String jobName = (String) itrParentJobNames.next();
                        // don't consider job from cut-off date on
                        if (jobName.compareTo(cutoffDate) >= 0)
                            break;
                        bf = getBackupFile(jobName, parentPath, "T", "");
                        if (bf != null) {
                            String parentTargetPath;
                            if (bf.isFileSystemObjectToDir()) {
                                parentTargetPath = bf.getFileSystemObjectTargetCanonicalPath();
                            } else {
                                parentTargetPath = bf.getFullPath();
                            }
                            // A parent resolving to itself gives no new location, so that job is
                            // passed over.
                            if (parentTargetPath.equals(parentPath))
                                continue;

                            if (!parentTargetPath.endsWith(dirDel))
                                parentTargetPath = parentTargetPath + dirDel;
                            
                            String childPath = parentTargetPath + node;
                            Iterator itrJobNames2 = jobNames.iterator();
                            while (itrJobNames2.hasNext() && (!found)) {
                                String jobName2 = (String) itrJobNames2.next();
                                // don't consider job before cut-off date
                                if (jobName2.compareTo(cutoffDate) < 0)
                                    continue;
                                bf = getBackupFile(jobName2, childPath, "T", "");
                                if (bf != null) {
                                    found = true;
                                    // set the child path as the default path for next keyPath loop
                                    if (!resolvedPathsOfNextLevel.contains(childPath))
                                        resolvedPathsOfNextLevel.add(childPath);
                                    break;
                                }
                            }
                        }
                    }
                } else {
                    // Any match, plain or link, carries its checked path forward.
                    resolvedPathsOfNextLevel.add(checkedPath);
                }
            }
            
            // set the paths as the default paths for next keyPath loop
            resolvedPaths = resolvedPathsOfNextLevel;
        }
        
        // Several paths can survive a level; only the first is returned.
        if (resolvedPaths.size() > 0) {
            return (String) resolvedPaths.get(0);
        }
        return rootPath;
    }

    /**
     * Walks the iterator counting matches and keeps one page of them. pageSize -1 keeps every
     * entry from startOffset on with a full count. startOffset -1 keeps only the last, possibly
     * partial, page: pageSize 10 over 25 matches keeps matches 21 to 25. A startOffset below -1
     * counts without collecting. Otherwise it keeps pageSize entries from startOffset and stops
     * counting at startOffset plus ten pages, then returns the count negated.
     */
    private static FileListing collectPage(Iterator itr, long startOffset, long pageSize, String bJob)
    {
        long matchCount = 0L;
        ArrayList bfList;
        if (pageSize > 0L)
            bfList = new ArrayList((int) pageSize);
        else
            bfList = new ArrayList();

        boolean doCollect = (pageSize != 0L && 0L < startOffset + pageSize);
        boolean doForcePageSize = startOffset == -1L;
        boolean doBrowse = false;

        boolean doNoCount = pageSize == -1L;
        boolean fInvalidStartOffset = false;

        if (doNoCount)
            doCollect = true;
        else if (startOffset < -1L) {
            fInvalidStartOffset = true;
            startOffset = 0L;
        }

        while (itr.hasNext() && !doBrowse) {
            BackupFile bf = (BackupFile) itr.next();
            // With DIR as the type, the walk ends at the first entry that is not a directory.
            if ("DIR".equals(bJob) && bf.isDir() == false)
                break;
            // In last-page mode a full list is emptied before the next entry goes in, so only the
            // final chunk remains.
            if (doNoCount == false && doCollect && doForcePageSize && bfList.size() >= pageSize)
                bfList.clear();

            if (matchCount >= startOffset || doForcePageSize) {
                if (doCollect && !fInvalidStartOffset) {
                    bfList.add(bf);
                }
            }

            matchCount++;
            if (doForcePageSize == false && pageSize >= 0L) {
                // With startOffset 40 and pageSize 20, the 41st to 60th matches are kept and the
                // walk stops once 240 are counted, so the total is returned as -240.
                if (matchCount >= startOffset + pageSize * 10L)
                    doBrowse = true;
                doCollect = matchCount < startOffset + pageSize;
            }
        }
        if (pageSize > 0L && doBrowse) {
            matchCount = -matchCount;
        }
        return new FileListing(bfList, matchCount);
    }

    /**
     * Pages through Current and the jobs greater than sLatestJob for entries matching key. When
     * that page is empty and key is set, key is rebuilt through resolveLinkPath over the same jobs
     * and the query runs once more; an unchanged key returns the empty page.
     */
    public final FileListing queryFilesBefore(String sLatestJob, String key, NameFilter nf, long start, long limit, String fVer, String fObject)
        throws BfsException, LfsException
    {
        Collection jobNames = listNames();
        Collections.sort((List) jobNames, reverseCaseInsensitiveComparator);
        ArrayList tempList = new ArrayList();
        ArrayList itrList = new ArrayList();
        String latestJob = sLatestJob;
        for (Iterator itr = jobNames.iterator(); itr.hasNext();) {
            String jobName = (String) itr.next();
            if (jobName.equals("Current") || jobName.compareTo(sLatestJob) > 0) {
                tempList.add(jobName);
                BackupFileIterator bItr = findFilesByFilter(jobName, key, nf, fVer);
                if (bItr != null)
                    itrList.add(bItr);
            } else {
                // For a bound ending in 24-00-00, the link cut-off becomes the largest job name
                // not above it.
                if (sLatestJob.endsWith("24-00-00"))
                    latestJob = jobName;
                break;
            }
        }
        
        BackupFileMergeIterator bfItr = new BackupFileMergeIterator(itrList, this, sLatestJob, fObject, true);
        FileListing afl = collectPage(bfItr, start, limit, fObject);
        // Cleared so that the retry merges only iterators for the rebuilt path.
        itrList.clear();
        if (afl.getTotalSize() == 0L && key.length() > 0) {
            String best = resolveLinkPath(key, latestJob, new ArrayList(tempList), new ArrayList());
            if (best.equals(key))
                return afl;
            for (Iterator itr = tempList.iterator(); itr.hasNext();) {
                String jobName = (String) itr.next();
                BackupFileIterator bItr = findFilesByFilter(jobName, best, nf, fVer);
                if (bItr != null)
                    itrList.add(bItr);
            }

            bfItr = new BackupFileMergeIterator(itrList, this, sLatestJob, fObject, true);
            afl = collectPage(bfItr, start, limit, fObject);
        }
        return afl;
    }
}
