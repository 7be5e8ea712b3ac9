/*
 * Searches backup jobs for files and directories whose names match a filter, and records hits in
 * dirDB and fileDB keyed by CloudFileSearcher$SearchFileKey. search chooses jobs from searchScope
 * and hands each listing to searchIn. searchIn filters entries, groups consecutive matches of one
 * name, stores each group once the name changes, and recurses into every directory, following
 * links to directories. The path separator is detected once and cached, visitedPaths remembers
 * link targets already walked, and reset signals stopFlag so a running search stops at its next
 * check.
 */
package com.ixdaria.afc.bfs.cloud;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.BfsConfig;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.microsoft.MAPINodes;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupFileList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class CloudFileSearcher implements BfsConfig
{
    /**
     * Setting this system property to true makes a rejected duplicate directory insert print its
     * key and every key rebuilt from dirDB's beans.
     */
    private static final String debugInfo = System.getProperty("com.ixdaria.afc.bfs.BackupFileSearcher.info");

    private static final boolean debugEnabled = "true".equalsIgnoreCase(debugInfo);

    /**
     * The separator character that toMAPIPath turns into a backslash.
     */
    private static final String unitSeparator = new Character((char) 0x1F).toString();

    private String startDir;
    private String timezone;

    // 1: up to the given backup job, 2: all backup jobs, 3: within the start directory
    private int searchScope = 1;
    private String targetType;
    private String pattern;
    private String matchMode;
    private String backupJob;
    private String applicationType = "";

    private ArrayList pathList;

    private BlockDB dirDB; // to save hit dir evidence
    private BlockDB fileDB; // to save hit file evidence

    private CloudBackupFileOps fileSource;

    private static char unusedSeparator = 0;

    /**
     * Link target paths already walked; the list lives as long as the searcher and is never
     * cleared, so a target reached in one job is skipped in later jobs too.
     */
    private ArrayList visitedPaths;

    /**
     * The defaults given to matchMode and targetType are replaced at once by the filter's values;
     * stopFlag and visitedPaths start fresh for each searcher.
     */
    public CloudFileSearcher(CloudBackupFileOps fileSource, String systemHomePath, String destinationName, String startDir, String timezone, NameFilter filter, int searchScope,
            String backupJob, ArrayList pathList, BlockDB fileDB, BlockDB dirDB, String destInfo)
    {
        this.matchMode = "contains";
        this.targetType = "toFileDir";
        this.pathSeparator = 0;
        this.stopFlag = new SignalGate();
        this.fileSource = fileSource;
        this.startDir = startDir;
        this.timezone = timezone;
        this.pattern = filter.getPattern();
        this.matchMode = filter.getMatchMode();
        this.targetType = filter.getTarget();
        this.searchScope = searchScope;
        this.backupJob = backupJob;
        this.pathList = pathList;
        this.fileDB = fileDB;
        this.dirDB = dirDB;
        this.applicationType = filter.getApplication();
        this.visitedPaths = new ArrayList();
    }

    /**
     * Modes without MatchCase lower-case both sides with the given locale, and an unknown mode
     * matches nothing. An empty pattern matches every name in the contains, startWith and endWith
     * modes, and only an empty name in the exact modes.
     */
    private static boolean matchName(String name, String pattern, String matchMode, Locale locale)
    {
        if ("exact".equals(matchMode))
        {
            if (name.toLowerCase(locale).equals(pattern.toLowerCase(locale)))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if ("exactMatchCase".equals(matchMode))
        {
            if (name.equals(pattern))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if ("contains".equals(matchMode))
        {
            if (name.toLowerCase(locale).indexOf(pattern.toLowerCase(locale)) >= 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if ("containsMatchCase".equals(matchMode))
        {
            if (name.indexOf(pattern) >= 0)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if ("startWith".equals(matchMode))
        {
            if (name.toLowerCase(locale).startsWith(pattern.toLowerCase(locale)))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if ("startWithMatchCase".equals(matchMode))
        {
            if (name.startsWith(pattern))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if ("endWith".equals(matchMode))
        {
            if (name.toLowerCase(locale).endsWith(pattern.toLowerCase(locale)))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else if ("endWithMatchCase".equals(matchMode))
        {
            if (name.endsWith(pattern))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    public final boolean search(Locale locale)
    {
        String pathName = "";
        String searchPattern = "";

        // the name of the last entry of the path list
        if (pathList.size() == 0)
        {
            pathName = "";
        }
        else
        {
            ArrayList pathListOrder = new ArrayList(pathList);
            // Only the last NameHolder matters; its name becomes the start path that searchIn uses
            // to restrict hits to one directory.
            NameHolder nh = (NameHolder) (pathListOrder.get(pathListOrder.size() - 1));
            pathName = nh.getName();
        }
        // searchIn's pattern parameter shadows the field, so matching uses this stripped text.
        searchPattern = modifyPattern(pattern, matchMode);

        if (searchScope == 1)
        {
            String currentJob = backupJob;
            // An empty backupJob is treated as the job named Current.
            if ("".equals(currentJob))
            {
                currentJob = "Current";
            }

            Collection listJob = fileSource.listNames();

            // Jobs are walked in the order that reverseCaseInsensitiveComparator gives them.
            Collections.sort((List) listJob, reverseCaseInsensitiveComparator);
            for (Iterator i = listJob.iterator(); i.hasNext();)
            {
                String thisJob = i.next().toString();

                if (!"Current".equals(thisJob))
                {
                    // The first job other than Current whose name is not greater than currentJob
                    // ends the whole search, so that job and all after it go unsearched. With
                    // currentJob J3 and jobs listed as Current, J5, J3, J1, Current and J5 are
                    // searched and the method returns on reaching J3.
                    if (thisJob.compareTo(currentJob) <= 0)
                    {
                        return true;
                    }
                }
                // Passing currentJob makes searchIn keep one version per name: the first one in
                // list order whose job is not after currentJob, or is Current.
                searchIn(fileSource.listJobFiles(thisJob), searchPattern, currentJob, thisJob, locale, pathName, "");
            }
        }
        else if (searchScope == 3)
        {
            // Scope 3 needs a start directory; without one, nothing is searched. startDir serves
            // as both the listing key and the job name, and currentJob stays empty, so all
            // versions are kept.
            if (startDir == null || startDir.length() == 0)
                return true;

            searchIn(fileSource.listJobFiles(startDir), searchPattern, "", startDir, locale, pathName, "");
        }
        else if (searchScope == 2)
        {
            // Scope 2 searches every job with an empty currentJob, so every version of a matching
            // name is stored. Any scope other than 1, 2 or 3 searches nothing, and the method
            // returns true in every case.
            Collection listJob = fileSource.listNames();
            Collections.sort((List) listJob, reverseCaseInsensitiveComparator);

            for (Iterator i = listJob.iterator(); i.hasNext();)
            {
                String thisJob = i.next().toString();
                searchIn(fileSource.listJobFiles(thisJob), searchPattern, "", thisJob, locale, pathName, "");
            }
        }

        return true;
    }

    /**
     * Walks one directory listing. Matches of one display name that arrive one after another are
     * collected in backupFileList. When a different name matches, the collected versions are
     * written out and the list restarts with the new match; the last group is written after the
     * loop. linkTarget is non-empty while walking below a link to a directory, and it holds the
     * display path given to hits found there.
     */
    private void searchIn(BackupFileIterator currentVFDir, String pattern, String currentJob, String jobName, Locale locale, String startPath, String linkTarget)
    {
        if (currentVFDir == null)
            return;

        BackupFileList backupFileList = new BackupFileList(backupFileComparator);
        BackupFile currentBackupFile;
        String matchingName = "";
        String prevDirName = "";
        boolean accept = false;
        boolean isLastVersion;
        boolean needSearch = false;
        String diffJob = null;

        while (currentVFDir.hasNext())
        {
            if (this.stopFlag.isSignalled())
                break;

            // needSearch controls only name matching; directories are still recursed into below
            // even when it is false.
            needSearch = true;
            if ((currentBackupFile = currentVFDir.nextFile()) != null)
            {
                accept = false;
                // In toFile mode directories are not matched but are still walked; in toDir mode
                // files are dropped entirely.
                if ("toFile".equals(targetType) && currentBackupFile.isDir())
                    needSearch = false;
                if ("toDir".equals(targetType) && currentBackupFile.isFile())
                    continue;

                // Checksum companions, incomplete entries and entries that shouldBeListed rejects
                // are neither matched nor walked.
                if (currentBackupFile.isChecksumPairFile() || currentBackupFile.isLinkChecksumFile())
                    continue;

                if (!currentBackupFile.isCompleted())
                    continue;

                if (!currentBackupFile.shouldBeListed())
                    continue;

                // check is within starting directory
                if (!"".equals(startPath))
                {
                    // checkStartDir gets a trailing separator so that start /a/b does not accept a
                    // sibling such as /a/bc.
                    char startSeparator = detectSeparator(startPath);
                    String checkStartDir = startPath;

                    if (startPath.length() != 0 && checkStartDir.charAt(checkStartDir.length() - 1) != startSeparator)
                    {
                        checkStartDir += startSeparator;
                    }

                    char currentSeparator = detectSeparator(currentBackupFile.getFullPath());
                    if (currentBackupFile.getFullPath().indexOf(currentSeparator) < 0)
                        currentSeparator = startSeparator;

                    String currentPath = currentBackupFile.getFullPath();
                    // Below a link, the link's display path is tested instead of the stored path,
                    // so hits inside a linked directory are judged by where the link sits.
                    if (linkTarget.length() > 0)
                        currentPath = linkTarget;

                    if (currentPath.length() == 0 || currentPath.charAt(currentPath.length() - 1) != currentSeparator)
                    {
                        currentPath += currentSeparator;
                    }

                    // Backslash paths are compared case-insensitively by lower-casing both sides.
                    if (currentSeparator == '\\')
                    {
                        currentPath = currentPath.toLowerCase();
                        checkStartDir = checkStartDir.toLowerCase();
                    }

                    // Example with start /a/b, so checkStartDir is /a/b/. Directory /a becomes
                    // /a/, which is not longer than the start path, so it is not matched but is
                    // kept for walking because /a/b/ contains it. /x becomes /x/ and is dropped.
                    // /a/b becomes /a/b/, is longer and contains the start, so it is kept. File
                    // /a/b/c.txt becomes /a/b/c.txt/ and passes. The tests use containment, not
                    // prefix.
                    if (currentBackupFile.isDir())
                    {
                        if (currentPath.length() <= startPath.length())
                        {
                            needSearch = false;

                            if (checkStartDir.indexOf(currentPath) == -1)
                                continue;
                        }
                        else
                        {
                            if (currentPath.indexOf(checkStartDir) == -1)
                            {
                                continue;
                            }
                        }
                    }
                    else
                    {
                        if (currentPath.indexOf(checkStartDir) == -1)
                            continue;
                    }
                }

                if (needSearch)
                {
                    if ("toFile".equals(targetType))
                    {
                        if (currentBackupFile.isFile())
                        {
                            accept = matchName(currentBackupFile.getName(), pattern, matchMode, locale);
                        }
                    }
                    else if ("toDir".equals(targetType))
                    {
                        if (currentBackupFile.isDir())
                        {
                            // The start directory itself is never a hit.
                            if (!startPath.equals(currentBackupFile.getFullPath()))
                                accept = matchName(currentBackupFile.getName(), pattern, matchMode, locale);
                        }
                    }
                    else if ("toFileDir".equals(targetType))
                    {
                        if (currentBackupFile.isFile())
                        {
                            accept = matchName(currentBackupFile.getName(), pattern, matchMode, locale);
                        }
                        if (currentBackupFile.isDir())
                        {
                            if (startPath.equals(currentBackupFile.getFullPath()))
                            {
                                accept = false;
                            }
                            else
                            {
                                accept = matchName(currentBackupFile.getName(), pattern, matchMode, locale);
                            }
                        }
                    }

                    if (accept)
                    {
                        matchingName = currentBackupFile.getName();

                        // For MAPI directories the group name is the display path, and an empty
                        // name falls back to the full path, so nameless entries group by path.
                        if (currentBackupFile.isDir() && "Microsoft Exchange Mail (MAPI)".equals(applicationType))
                        {
                            matchingName = toMAPIPath(currentBackupFile);
                        }
                        if (matchingName == null || matchingName.length() == 0)
                            matchingName = currentBackupFile.getFullPath();

                        // a new name: save the versions collected for the previous name
                        if (!matchingName.equals(prevDirName))
                        {
                            // The first entry in list order gets isLastVersion false; each later
                            // one is stored as logically deleted.
                            boolean last = true;
                            BackupFile myLastVersionFile;
                            for (Iterator i = backupFileList.iterator(); i.hasNext();)
                            {
                                myLastVersionFile = new BackupFile((BackupFile) i.next());

                                isLastVersion = false;
                                if (last)
                                {
                                    last = false;
                                    isLastVersion = false;
                                }
                                else
                                {
                                    isLastVersion = true;
                                }

                                boolean dateNeverEnd = false;
                                String diffPattern = currentJob;
                                // With a currentJob, versions from jobs after it are skipped
                                // unless they come from Current. The break below stops after the
                                // first version not skipped, so one version per name is kept.
                                if (diffPattern.length() > 0)
                                {
                                    dateNeverEnd = true;
                                    diffJob = myLastVersionFile.getBackupJob();
                                }

                                if (dateNeverEnd && diffJob.compareTo(diffPattern) > 0 && !diffJob.equals("Current"))
                                {
                                    continue;
                                }

                                if (myLastVersionFile.isDir())
                                {
                                    if (dirDB != null)
                                    {
                                        CloudFileSearcher$SearchDirBean bean = new CloudFileSearcher$SearchDirBean(myLastVersionFile, appendPath(myLastVersionFile, linkTarget, myLastVersionFile.getFullPath()));
                                        bean.setLogicallyDeleted(isLastVersion);

                                        CloudFileSearcher$SearchFileKey dirDBkey = new CloudFileSearcher$SearchFileKey(myLastVersionFile, applicationType);
                                        // A directory key is stored only once, and plain
                                        // directories share one key across jobs, so the first
                                        // version inserted is the one kept. Later attempts only
                                        // print diagnostics when debugEnabled is set.
                                        if (dirDB.containsKey(dirDBkey) == false)
                                        {
                                            dirDB.insert(dirDBkey, bean);
                                        }
                                        else
                                        {
                                            if (debugEnabled)
                                            {
                                                System.out.println("To add backup file: key = " + dirDBkey.getKey() + ", in job = " + myLastVersionFile.getInBackupJob() + ", backup by job = "
                                                        + myLastVersionFile.getBackupJob() + ", full path = " + myLastVersionFile.getFullPath());

                                                CloudFileSearcher$SearchDirBean sdb;
                                                CloudFileSearcher$SearchFileKey sfk;
                                                BackupFile dbFile;
                                                for (Iterator it = dirDB.iterator(); it.hasNext();)
                                                {
                                                    sdb = (CloudFileSearcher$SearchDirBean) it.next();
                                                    dbFile = sdb.getBackupFile();
                                                    sfk = new CloudFileSearcher$SearchFileKey(dbFile, applicationType);
                                                    System.out.println("Search File Key :" + sfk.getKey());
                                                }
                                            }
                                        }
                                    }
                                }
                                else
                                {
                                    if (fileDB != null)
                                    {
                                        CloudFileSearcher$SearchFileBean bean = new CloudFileSearcher$SearchFileBean(locale, timezone, myLastVersionFile, appendPath(myLastVersionFile, linkTarget, myLastVersionFile
                                                .getFullPath()));
                                        bean.setLogicallyDeleted(isLastVersion);
                                        // Files are inserted without a containsKey check; their
                                        // keys carry the backup job, so each kept version gets its
                                        // own key.
                                        fileDB.insert(new CloudFileSearcher$SearchFileKey(myLastVersionFile, applicationType), bean);
                                    }
                                }

                                if (dateNeverEnd)
                                {
                                    break;
                                }
                            }

                            // After a flush, the list holds only the match that triggered it.
                            backupFileList.clear();

                            backupFileList.add(currentBackupFile);
                        }
                        else
                        {
                            backupFileList.add(currentBackupFile);
                        }

                        // prevDirName changes only on a hit, so non-matching entries between two
                        // hits of one name do not split the group.
                        prevDirName = matchingName;
                    }
                }

                // Every directory that passed the filters above is walked, whether or not it
                // matched.
                if (currentBackupFile.isDir())
                {
                    String currentFileName = currentBackupFile.getFullPath();

                    // Link targets already walked are skipped. Plain directory paths are never
                    // added, so one is skipped only when it equals a recorded target.
                    if (visitedPaths.contains(currentBackupFile.isFileSystemObjectToDir() ? currentBackupFile.getFileSystemObjectTargetPath() : currentFileName))
                    {
                        // Skip it as it has been visited to store search file information
                        continue;
                    }

                    String myLinkTarget = linkTarget;
                    // A link to a directory is walked at its target path, and the outermost link's
                    // own path becomes the display base; deeper links keep the existing base.
                    // Inside a link, plain directories extend the base by their name through
                    // appendPath.
                    if (currentBackupFile.isFileSystemObjectToDir())
                    {
                        currentFileName = currentBackupFile.getFileSystemObjectTargetPath();

                        visitedPaths.add(currentFileName);

                        if (myLinkTarget.length() == 0)
                        {
                            myLinkTarget = currentBackupFile.getFullPath();
                        }
                    }
                    else
                        myLinkTarget = appendPath(currentBackupFile, myLinkTarget, currentFileName);

                    // Recursion lists the same job through listAllFiles and passes currentJob and
                    // startPath unchanged.
                    searchIn(fileSource.listAllFiles(jobName, currentFileName), pattern, currentJob, jobName, locale, startPath, myLinkTarget);
                }
            }
        }

        // Writes out the group still open when the listing ends, with the same version rules as
        // the flush above, and stops early once reset has been called.
        BackupFile myLastVersionFile;
        boolean last = true;
        for (Iterator i = backupFileList.iterator(); i.hasNext();)
        {
            if (this.stopFlag.isSignalled())
                break;

            myLastVersionFile = (BackupFile) i.next();

            isLastVersion = false;
            if (last)
            {
                last = false;
                isLastVersion = false;
            }
            else
            {
                isLastVersion = true;

            }

            boolean dateNeverEnd = false;
            String diffPattern = currentJob;
            if (diffPattern.length() > 0)
            {
                dateNeverEnd = true;
                diffJob = myLastVersionFile.getBackupJob();
            }

            if (dateNeverEnd && diffJob.compareTo(diffPattern) > 0 && !diffJob.equals("Current"))
            {
                continue;
            }

            if (myLastVersionFile.isDir())
            {
                if (dirDB != null)
                {
                    CloudFileSearcher$SearchDirBean dirInfo = new CloudFileSearcher$SearchDirBean(myLastVersionFile, appendPath(myLastVersionFile, linkTarget, myLastVersionFile.getFullPath()));
                    dirInfo.setLogicallyDeleted(isLastVersion);

                    CloudFileSearcher$SearchFileKey dirDBkey = new CloudFileSearcher$SearchFileKey(myLastVersionFile, applicationType);
                    if (dirDB.containsKey(dirDBkey) == false)
                    {
                        dirDB.insert(dirDBkey, dirInfo);
                    }
                    else
                    {
                        if (debugEnabled)
                        {
                            System.out.println("To add backup file: key = " + dirDBkey.getKey() + ", in job = " + myLastVersionFile.getInBackupJob() + ", backup by job = "
                                    + myLastVersionFile.getBackupJob() + ", full path = " + myLastVersionFile.getFullPath());

                            CloudFileSearcher$SearchDirBean sdb;
                            CloudFileSearcher$SearchFileKey sfk;
                            BackupFile dbFile;
                            for (Iterator it = dirDB.iterator(); it.hasNext();)
                            {
                                sdb = (CloudFileSearcher$SearchDirBean) it.next();
                                dbFile = sdb.getBackupFile();
                                sfk = new CloudFileSearcher$SearchFileKey(dbFile, applicationType);
                                System.out.println("Search File Key :" + sfk.getKey());
                            }
                        }
                    }
                }
            }
            else
            {
                if (fileDB != null)
                {
                    CloudFileSearcher$SearchFileBean fileInfo = new CloudFileSearcher$SearchFileBean(locale, timezone, myLastVersionFile, appendPath(myLastVersionFile, linkTarget, myLastVersionFile.getFullPath()));
                    fileInfo.setLogicallyDeleted(isLastVersion);
                    fileDB.insert(new CloudFileSearcher$SearchFileKey(myLastVersionFile, applicationType), fileInfo);
                }
            }

            if (dateNeverEnd)
            {
                break;
            }
        }

        backupFileList.clear();


    }

    /**
     * For USER_TYPE entries, the display name replaces the stored path, or MAPINodes' display path
     * when the display name is empty. The result goes through FileUtil.decodePath, falling back to
     * the undecoded text when decoding yields nothing, and unit separators become backslashes.
     */
    static String toMAPIPath(BackupFile bf)
    {
        String path = bf.getFullPath();
        if ("USER_TYPE".equals(bf.getExtType()))
        {
            path = bf.getDisplayName();
            if (path == null || path.length() == 0)
                path = MAPINodes.getDisplayPath(bf.getFullPath());
        }
        String dataDirStrUTF8 = FileUtil.decodePath(path);
        if (dataDirStrUTF8 == null || "".equals(dataDirStrUTF8))
            dataDirStrUTF8 = path;

        return StringUtil.replace(dataDirStrUTF8, unitSeparator, "\\");
    }

    /**
     * Builds the display path of an entry below a link as target, separator and name. Outside a
     * link the target is empty and so is the result, so beans found there carry an empty link
     * path.
     */
    private String appendPath(BackupFile bf, String target, String fullPath)
    {
        if (target.length() > 0)
        {
            target += detectSeparator(fullPath) + bf.getName();
        }

        return target;
    }

    /**
     * The first call decides the separator for the whole searcher, and later calls ignore s. A
     * path that starts with '/', contains a backslash, has two characters or fewer, or has ':' as
     * its second character is left to FileUtil.getSeparator. Anything else, such as "data/x", gets
     * '/'. The length test runs before charAt(1), so short strings never reach it.
     */
    private char detectSeparator(String s)
    {
        if (pathSeparator == 0)
        {
            if (s.startsWith("/") || s.indexOf("\\") >= 0 || s.length() <= 2 || s.charAt(1) == ':')
            {
                pathSeparator = FileUtil.getSeparator(s);
            }
            else
                pathSeparator = '/'; // by default
        }
        return pathSeparator;
    }

    /**
     * Strips the '*' wildcard that the match mode already implies. In contains mode "*log*"
     * becomes "log", in endWith mode "*.txt" becomes ".txt", and in startWith mode "rep*" becomes
     * "rep". A lone "*" in contains mode becomes empty, and the length check guards the second
     * test against that. Exact modes are left as they are.
     */
    private String modifyPattern(String pattern, String matchMode)
    {
        String newPattern = pattern;
        if (pattern.length() <= 0)
        {
            newPattern = new String("");
        }
        else
        {
            if ("contains".equals(matchMode) || "containsMatchCase".equals(matchMode))
            {
                if (newPattern.charAt(0) == '*')
                    newPattern = newPattern.substring(1);
                if (newPattern.length() > 0 && newPattern.charAt(newPattern.length() - 1) == '*')
                    newPattern = newPattern.substring(0, newPattern.length() - 1);
            }
            else if ("endWith".equals(matchMode) || "endWithMatchCase".equals(matchMode))
            {
                if (newPattern.charAt(0) == '*')
                    newPattern = newPattern.substring(1);
            }
            else if ("startWith".equals(matchMode) || "startWithMatchCase".equals(matchMode))
            {
                if (newPattern.charAt(newPattern.length() - 1) == '*')
                    newPattern = newPattern.substring(0, newPattern.length() - 1);
            }
        }

        return newPattern;
    }

    /**
     * 0 means no separator has been detected yet.
     */
    private char pathSeparator = 0;

    private SignalGate stopFlag;

    /**
     * searchIn checks stopFlag before each entry and each version it writes out; whatever was
     * already inserted stays in the stores.
     */
    public final void reset()
    {
        this.stopFlag.signal();
    }

}
