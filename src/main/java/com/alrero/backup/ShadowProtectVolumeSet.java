/*
 * Plans one ShadowProtect image of a single drive, starting from the .spf/.spi volume files
 * already in a directory for that drive. prepare decides whether the requested type ("DATABASE"
 * full, "DIFFERENTIAL" or "LOG" incremental) must be raised to a forced full or a forced
 * differential. It then deletes the files the new image replaces and snapshots what remains.
 * buildCommand turns that state into the sbrun.exe argument array returned by getCommand, so the
 * order must be constructor, then prepare, then buildCommand. File ranking is shared with
 * IncrementComparator through incrementOf, and each forced decision is logged through the
 * BackupSetEvent.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.BackupLogEvent;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.FileNameParser;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.ShadowCopy;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public final class ShadowProtectVolumeSet
{
    private ObcRes  resource = ProjectInfo.getResource();

    private BackupSet      backupSet;
    private String              type;
    private String             drive;
    private String          baseName;
    private File             destFile;
    private BackupSetEvent     event;
    private String         fullPrefix;
    private String         diffPrefix;
    private String[]        fileNames;
    private int                  mode = -1;    // 3: always generate a full backup
    private int             forcedType = -1;   // 1: force full, 3: force differential
    /**
     * Set by keepIncrementFiles when the increment numbering has a gap; buildCommand reads it only
     * to log where the chain restarts.
     */
    private boolean       brokenChain = false;
    private List        volumeFiles;
    private String            workDir;
    private String[]         command;
    private ShadowCopy    shadowCopy;

    private FileNameParser  pathHelper = new FileNameParser();

    private boolean contiguous = false;
    private boolean hasFullSpf = false;
    private Map     volumeIndexes = new LinkedHashMap();  // name -> Integer

    private boolean     hasDiff = false;
    /**
     * The digit that follows "-d00" in the first differential file name, or -1 until prepare finds
     * one. isIncrementFile builds its match pattern from it, so file ranks depend on it.
     */
    private int      diffNumber = -1;
    private boolean hasIncrementMax = false;
    private boolean   diffFirst = false;
    private List     filesToDelete = new LinkedList();
    private boolean   missingDiff = false;
    /**
     * The highest increment rank, which is the raw number plus 2. computeMaxIncrement leaves it at
     * -100 when no increment file exists.
     */
    private int      maxIncrement = -1;
    private int     nextIncrement = -1;

    //=========================================================
    // method ShadowProtectVolumeSet
    //=========================================================
    public ShadowProtectVolumeSet(BackupSet      bset,
                                  String       type,
                                  String      drive,
                                  File          dir,
                                  File     destFile,
                                  BackupSetEvent e,
                                  ShadowCopy    shadowCopy,
                                  int       openMode)
    {
        super();

        backupSet = bset;
        this.type = type;
        this.drive = drive;
        // Drops a trailing colon, so "C:" gives the base name "C" used in every file-name pattern.
        baseName = drive.endsWith(":")
                   ? drive.substring(0, drive.length() - 1) : drive;

        this.destFile = destFile;

        this.event = e;
        brokenChain = false;
        forcedType = -1;
        mode = openMode;

        workDir = null;
        command = null;

        // With base name "C" these become "C_Vol-b001" (full image) and "C_Vol-b001-d00"
        // (differential prefix).
        fullPrefix = baseName + "_Vol-b001";
        diffPrefix = baseName + "_Vol-b001-d00";
        this.shadowCopy = shadowCopy;
        // This sort runs while diffNumber is still -1, so no name matches isIncrementFile and
        // increment files rank 2, like differentials. prepare sorts again once diffNumber is
        // known.
        volumeFiles = listVolumeFiles(dir, baseName);
    }

    //=========================================================
    // method replaceVolumeName
    //=========================================================
    private String replaceVolumeName(String seq, String name)
    {
        // When FileNameParser.match accepts the name, the parser's base name is kept in path and
        // the rest is held in suffix, to be reattached after the insert. Example: with base name
        // "C", seq "_Vol-b001" and a path ending in "\C.spf" whose rest the parser leaves alone,
        // the result ends in "\C_Vol-b001.spf".
        String path = name;
        String suffix = "";

        if (FileNameParser.match(path) != null)
        {
            path = pathHelper.parse(path).getBaseName();
            suffix = name.substring(path.length());
        }

        int ndx;

        // The last occurrence is used, so an earlier "C" in a directory name is left alone.
        if ((ndx = path.lastIndexOf(baseName)) >= 0)
        {
            path = path.substring(0, ndx) + baseName + seq +
                   path.substring(ndx + baseName.length()) + suffix;
        }

        return path;
    }

    //=========================================================
    // method prepare
    //=========================================================
    public final void prepare()
    {
        // Only the requested type is known here; forcedType below may override it.
        boolean isFull = "DATABASE".equals(type),
                    isDiff = "DIFFERENTIAL".equals(type),
                    isIncr = "LOG".equals(type);

        // Check that all differential files share the same identifier
        String           firstDiffIdentifier = null;

        // Stays true unless two differential-named files disagree on their identifier character.
        contiguous = true;

        for (int v = 0; v < volumeFiles.size(); v++)
        {
            String fileName = (String) volumeFiles.get(v);

            int ndx;

            // 13 is the length of "_Vol-b001-d00", so the substring is the single character right
            // after it. The loop stops at the first mismatch, and a mismatch forces a full below.
            if ((ndx = fileName.indexOf("_Vol-b001-d00")) >= 0)
            {
                // the character right after "_Vol-b001-d00"
                String currDiffIdentifier = fileName.substring(ndx + 13,
                                                              ndx + 1 + 13);

                if (firstDiffIdentifier == null)
                {
                    firstDiffIdentifier = currDiffIdentifier;
                }
                else
                {
                    if (!currDiffIdentifier.equals(firstDiffIdentifier))
                    {
                        contiguous = false;
                        break;
                    }
                }
            }
        }

        // find out the diff number
        int ndx;

        // indexOfFile returns the first file containing the prefix, so the diff number comes from
        // that one file.
        if ((ndx = indexOfFile(volumeFiles, diffPrefix)) == -1)
        {
            hasDiff    = false;
            diffNumber = -1;
        }
        else
        {
            hasDiff = true;

            String diffFile = (String) volumeFiles.get(ndx);

            ndx = diffFile.indexOf(diffPrefix);

            // Takes the two zeros ending the prefix plus the next character:
            // "C_Vol-b001-d001-i002.spi" gives "001", which parses to 1.
            String num = diffFile.substring(ndx + diffPrefix.length() - 2,
                                            ndx + diffPrefix.length() + 1);

            diffNumber = Integer.parseInt(num);
        }

        // Re-sorts with diffNumber now set, so increment files rank by their own numbers instead
        // of all ranking 2.
        Collections.sort(volumeFiles, new IncrementComparator(this));

        hasFullSpf = indexOfFile(volumeFiles, fullPrefix + ".spf") >= 0;
        // An increment numbered 999 means no further increment name fits the three-digit field.
        hasIncrementMax = indexOfFile(volumeFiles, "-i999") >= 0;

        if (hasDiff)
        {
            // True only when the differential's number is 1.
            diffFirst = diffNumber == 1;
        }
        else
        {
            diffFirst = false;
        }

        // Must run after diffFirst is set, because the result depends on it.
        updateMissingDiff();

        forcedType = -1;

        // The checks run in priority order: open mode 3, then mixed differential identifiers, then
        // an increment numbered 999, then a DIFFERENTIAL or LOG request with no full .spf. The
        // first one that holds forces a full (forcedType 1).
        if (mode != -1 && mode == 3)
        {
            forcedType = 1;
        }
        else
        {
            if (!contiguous)
            {
                // we can't allow it
                forcedType = 1;
            }
            else
            {
                if (hasIncrementMax)  // increment number has reach max
                {
                    forcedType = 1;

                    logMessage(resource.getMessage("BS_SHADOW_PROTECT_INCFILE_REACH_MAX"));
                }
                else
                {
                    // Differential and incremental backups need the full image file.
                    // We need to force a full.
                    if (!hasFullSpf &&
                        (isIncr || isDiff))
                    {
                        forcedType = 1;
                        logMessage(resource.getMessage("BS_SHADOW_PROTECT_MISSING_FULLFILE",
                                               getFullVolumePath(destFile)));
                    }
                }
            }
        }

        // This comes after the full-backup checks and applies only when no full backup was forced,
        // so an incremental that needs a differential first becomes a differential.
        if (forcedType != 1 && isIncr && diffFirst && !missingDiff)
        {
            // We need to force a diff.
            forcedType = 3;

            logMessage(resource.getMessage("BS_SHADOW_PROTECT_MISSING_DIFFFILE",
                                           getDiffIndexPath(destFile)));
        }

        // Records each file's rank before the deletions below, so it also covers files about to be
        // removed.
        indexVolumes();

        // A forced or requested full deletes every listed file. A differential deletes all
        // differential-named files and keeps the full. An incremental deletes only from the first
        // gap in the increment numbering.
        if (forcedType == 1)
        {
            keepAllFiles();
            deleteFiles(filesToDelete);

            logMessage(resource.getMessage("BS_SHADOW_PROTECT_ENFORCE_GENFULL"));
        }
        else
        if (forcedType == 3)
        {
            keepDiffFiles();
            deleteFiles(filesToDelete);

            logMessage(resource.getMessage("BS_SHADOW_PROTECT_ENFORCE_DIFF"));
        }
        else
        {
            if (isFull)
            {
                keepAllFiles();
                deleteFiles(filesToDelete);
            }
            else if (isDiff)
            {
                keepDiffFiles();
                deleteFiles(filesToDelete);
            }
            else if (isIncr)
            {
                keepIncrementFiles();
                deleteFiles(filesToDelete);
                // Must follow keepIncrementFiles and deleteFiles, so files cut off at a gap no
                // longer count toward the maximum.
                computeMaxIncrement();

                if (maxIncrement < 0)
                {
                    nextIncrement = 1;
                }
                else
                {
                    // Raw numbers i001 and i002 rank 3 and 4, so maxIncrement is 4 and
                    // nextIncrement is (4 + 1) - 2 = 3, the raw number that follows.
                    nextIncrement = (maxIncrement + 1) - 2;
                }
            }
        }

        // Holds the files left after deletion; buildCommand lists them after "sbset".
        fileNames = new String[volumeFiles.size()];
        for (int f = 0; f < fileNames.length; f++)
        {
            fileNames[f] = (String) volumeFiles.get(f);
        }
    }

    /**
     * missingDiff ends true when diffFirst is false, or when a file containing
     * "_Vol-b001-d001-i000" exists. It stays false only when diffFirst holds and no such file
     * exists, which is the one case where prepare forces a differential for a LOG request.
     */
    private void updateMissingDiff()
    {
        missingDiff = false;

        if (diffFirst)
        {
            for (int i = 0; i < volumeFiles.size(); i++)
            {
                String fileName = (String) volumeFiles.get(i);
                int ix;

                if ((ix = fileName.indexOf("_Vol-b001-d001-i000")) >= 0)
                {
                    missingDiff = true;
                    break;
                }
            }
        }
        else
        {
            missingDiff = true;
        }
    }

    /**
     * Copies every listed volume file into the delete list, so the full image is removed as well.
     */
    private void keepAllFiles()
    {
        filesToDelete = new LinkedList(volumeFiles);
    }

    /**
     * Selects every name containing "_Vol-b001-d00", which covers the differentials and their
     * increments; the full .spf is not matched.
     */
    private void keepDiffFiles()
    {
        filesToDelete = new LinkedList();

        for (int v = 0; v < volumeFiles.size(); v++)
        {
            String fileName = (String) volumeFiles.get(v);
            int ndx;

            if ((ndx = fileName.indexOf("_Vol-b001-d00")) >= 0)
            {
                filesToDelete.add(fileName);
            }
        }
    }

    /**
     * In sorted order the increments must rank 3, 4, 5 and so on (raw i001, i002, ...). With i001,
     * i002 and i004, the third ranks 6 where 5 is expected. That file and every later entry in the
     * list are then marked, and brokenChain is set.
     */
    private void keepIncrementFiles()
    {
        filesToDelete = new LinkedList();

        int k = 3;

        for (int v = 0; v < volumeFiles.size(); v++)
        {
            String fileName = (String) volumeFiles.get(v);

            if (isIncrementFile(fileName))
            {
                int num = getIncrementNumber(fileName);

                if (num != k++)
                {
                    // delete these unused files
                    for (int d = v; d < volumeFiles.size(); d++)
                    {
                        filesToDelete.add(volumeFiles.get(d));
                    }

                    brokenChain = true;

                    return;
                }
            }
        }

        brokenChain = false;
    }

    /**
     * volumeIndexes is keyed by full path, so a duplicate path keeps one entry.
     */
    private void indexVolumes()
    {
        for (int v = 0; v < volumeFiles.size(); v++)
        {
            String fileName = (String) volumeFiles.get(v);

            volumeIndexes.put(fileName, new Integer(getIncrementNumber(fileName)));
        }
    }

    /**
     * With diffNumber 1, "C_Vol-b001-d001-i002.spi" matches. An "-i000" name returns false because
     * it is the differential's own index, not an increment.
     */
    private boolean isIncrementFile(String name)
    {
        if (name.indexOf("_Vol-b001-d00" + diffNumber + "-i") >= 0)
        {
            int ndx = name.lastIndexOf("-i");
            String k = name.substring(ndx+2, ndx+2+3);

            if (k.equals("000"))
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Ranks a name: increments get their number plus 2 ("-i002" gives 4), other differential names
     * get 2, the full image gets 1, and anything else gets -1. The rank therefore depends on the
     * current diffNumber.
     */
    private int getIncrementNumber(String name)
    {
        if (isIncrementFile(name))
        {
            int ndx = name.lastIndexOf("-i");
            String k = name.substring(ndx + 2, ndx + 2 + 3);

            while (k.startsWith("0"))
            {
                k = k.substring(1);
            }

            return Integer.parseInt(k) + 2;
        }
        else
        if (name.indexOf("_Vol-b001-d00") >= 0)
        {
            return 2;
        }
        else
        if (name.indexOf("_Vol-b001") >= 0)
        {
            return 1;
        }

        return -1;
    }

    private void computeMaxIncrement()
    {
        // -100 stays as the result when no increment file exists, and prepare treats any negative
        // result as "start at 1".
        int max = -100;

        for (int v = 0; v < volumeFiles.size(); v++)
        {
            String fileName = (String) volumeFiles.get(v);

            if (isIncrementFile(fileName))
            {
                int n = getIncrementNumber(fileName);

                if (n > max)
                {
                    max = n;
                }
            }
        }

        maxIncrement = max;
    }

    /**
     * Inserts "_Vol-b001" after the base name in the destination path, which gives the full-image
     * path reported when it is missing.
     */
    private String getFullVolumePath(File dir)
    {
        String fileName = replaceVolumeName("_Vol-b001", dir.getAbsolutePath());

        return fileName;
    }

    private String getDiffIndexPath(File dir)
    {
        String indexName = replaceVolumeName("_Vol-b001-d001-i000",
                                             dir.getAbsolutePath());
        // Swaps the first ".spf" for ".spi", since the "-i000" file is an index file.
        indexName = indexName.replaceFirst(".spf", ".spi");

        return indexName;
    }

    public final void buildCommand()
    {
        String dest;
        // A snapshot source is used only when a ShadowCopy exists and reports that its snapshot
        // was created.
        boolean isUsingSnapShot = shadowCopy != null && shadowCopy.IsSnapShotCreated();

        if (isUsingSnapShot)
        {
            dest = shadowCopy.VolumeToShadowPath(toDrivePath(this.drive));

            if (dest.endsWith(File.separator))
            {
                dest = dest.substring(0, dest.length() - 1);
            }
        }
        else
        {
            // The Java literal "\\\\.\\" is the Windows device prefix \\.\, so drive "C" becomes
            // \\.\C: once the colon is appended.
            dest = "\\\\.\\" + this.drive;

            if (dest.endsWith(File.separator))
            {
                dest = dest.substring(0, dest.length() - 1);
            }

            if (!dest.endsWith(":"))
            {
                dest+= ":";
            }
        }

        // A forced type from prepare replaces the requested type, so a LOG request forced to full
        // builds the full command.
        String realType = type;

        if (forcedType == 1)
        {
            realType = "DATABASE";
        }
        else if (forcedType == 3)
        {
            realType = "DIFFERENTIAL";
        }

        boolean isFull = "DATABASE".equals(realType),
                    isDiff = "DIFFERENTIAL".equals(realType),
                    isIncr = "LOG".equals(realType);

        // The full command has no "sbset" list because it does not build on existing files.
        if (isFull)
        {
            workDir = getFullVolumePath(destFile);

            if (isUsingSnapShot)
            {
                command = new String[] {
                    backupSet.getShadowProtectInstallLocation() + File.separator + "sbrun.exe",
                    "-mdn",
                    "(",
                        "sbvol", "-fs", dest, shadowCopy.getOriginalName(toDrivePath(this.drive)),
                        ":",
                        "sbcrypt", "-50",
                        ":",
                        "sbfile", "-wd", workDir,
                    ")"
                };
            }
            else
            {
                command = new String[] {
                    backupSet.getShadowProtectInstallLocation() + File.separator + "sbrun.exe",
                    "-mdn",
                    "(",
                        "sbvol", "-f", dest,
                        ":",
                        "sbcrypt", "-50",
                        ":",
                        "sbfile", "-wd", workDir,
                    ")"
                };
            }
        }
        else
        if (isDiff)
        {
            workDir = getDiffIndexPath(destFile);

            // Sixteen fixed entries (sbrun.exe, -mdn, "(", sbvol, the flag, dest, ":", sbset, ":",
            // sbcrypt, -50, ":", sbfile, -wd, workDir, ")") plus one for the snapshot's original
            // name plus one per existing file. The array is filled exactly, ending at ")".
            command = new String[(isUsingSnapShot ? 17 : 16) + fileNames.length];

            int i = 0;

            command[i++] = backupSet.getShadowProtectInstallLocation() + File.separator + "sbrun.exe";
            command[i++] = "-mdn";
            command[i++] = "(";
            command[i++] = "sbvol";
            command[i++] = isUsingSnapShot ? "-fs" : "-f";
            command[i++] = dest;

            if (isUsingSnapShot)
            {
                command[i++] = shadowCopy.getOriginalName(toDrivePath(this.drive));
            }

            command[i++] = ":";
            command[i++] = "sbset";

            for (int k = 0; k < fileNames.length; k++)
            {
                command[i++] = fileNames[k];
            }

            command[i++] = ":";
            command[i++] = "sbcrypt";
            command[i++] = "-50";
            command[i++] = ":";
            command[i++] = "sbfile";
            command[i++] = "-wd";
            command[i++] = workDir;
            command[i] = ")";
        }
        else
        if (isIncr)
        {
            // Pads to three digits: nextIncrement 3 becomes "003".
            String seqNum = Integer.toString(nextIncrement);

            while (seqNum.length() < 3)
            {
                seqNum = "0" + seqNum;
            }

            if (hasDiff)
            {
                // With diffNumber 1 and seqNum "003", the base name "C" in the destination path
                // becomes "C_Vol-b001-d001-i003".
                workDir= replaceVolumeName("_Vol-b001-d00" + diffNumber +
                                           "-i" + seqNum, destFile.getAbsolutePath());
            }
            else
            {
                workDir = replaceVolumeName("_Vol-b001-d000" +
                                            "-i" + seqNum, destFile.getAbsolutePath());
            }

            workDir = workDir.replaceFirst(".spf", ".spi");

            if (brokenChain)
            {
                logMessage(resource.getMessage("BS_SHADOW_PROTECT_INCREMENTAL_BROKEN_RESTART_AT",
                                               workDir));
            }

            // Same layout and size as the differential command, except that workDir names the new
            // increment file.
            command = new String[(isUsingSnapShot ? 17 : 16) + fileNames.length];

            int i = 0;

            command[i++] = backupSet.getShadowProtectInstallLocation() + File.separator + "sbrun.exe";
            command[i++] = "-mdn";
            command[i++] = "(";
            command[i++] = "sbvol";
            command[i++] = isUsingSnapShot ? "-fs" : "-f";
            command[i++] = dest;

            if (isUsingSnapShot)
            {
                command[i++] = shadowCopy.getOriginalName(toDrivePath(this.drive));
            }

            command[i++] = ":";
            command[i++] = "sbset";

            for (int k = 0; k < fileNames.length; k++)
            {
                command[i++] = fileNames[k];
            }

            command[i++] = ":";
            command[i++] = "sbcrypt";
            command[i++] = "-50";
            command[i++] = ":";
            command[i++] = "sbfile";
            command[i++] = "-wd";
            command[i++] = workDir;
            command[i] = ")";
        }
    }

    /**
     * Turns a drive name into a root path by changing '_' to a backslash and ensuring a trailing
     * separator, so "C:" becomes "C:\" on Windows.
     */
    private static String toDrivePath(String spDrive)
    {
        String osDrive = spDrive.replace('_', '\\');

        if (!osDrive.endsWith(File.separator))
        {
            osDrive += File.separator;
        }

        return osDrive;
    }

    /**
     * dir must be an existing, readable directory, because a null from listFiles would fail at
     * files.length. Only volume files whose base name equals the drive's base name are kept, as
     * absolute paths.
     */
    private List listVolumeFiles(File dir, String baseName)
    {
        List allFiles = new LinkedList();

        File[] files = dir.listFiles();

        for (int i = 0; i < files.length; i++)
        {
            File file = files[i];

            if (VolumeFile.isVolumeFile(file))
            {
                if (baseName.equals(
                    VolumeFile.getVolumeBaseName(file)))
                {
                    allFiles.add(file.getAbsolutePath());
                }
            }
        }

        Collections.sort(allFiles, new IncrementComparator(this));

        return allFiles;
    }

    /**
     * Returns the index of the first name containing the fragment anywhere, or -1. The result
     * therefore depends on the list order.
     */
    private static int indexOfFile(List allFiles, String vset)
    {
        int ndx;

        for (int i = 0; i < allFiles.size(); i++)
        {
            String fileName = (String) allFiles.get(i);

            if ((ndx = fileName.lastIndexOf(vset)) >= 0)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * A failed File.delete is not reported, and the name is dropped from volumeFiles either way.
     * Removal is by equal string, so these must be the same absolute paths that listVolumeFiles
     * stored.
     */
    private void deleteFiles(List filesToDelete)
    {
        for (int i = 0; i < filesToDelete.size(); i++)
        {
            String fileName = (String) filesToDelete.get(i);

            volumeFiles.remove(fileName);

            File file = new File(fileName);

            file.delete();
        }
    }

    /**
     * Sends the same text to four log channels on the event, plus a BackupLogEvent with empty
     * detail and code -1.
     */
    private void logMessage(String arg)
    {
        event.fireLogInfoEvent(arg);
        BackupLogEvent evt = new BackupLogEvent();

        evt.message = arg;
        evt.detail = "";
        evt.code = -1;
        event.fireLogBackupEvent(evt);
        event.fireLogServerInfoEvent(arg);
        event.fireLogLocalInfoEvent(arg);
    }

    public final String[] getCommand()
    {
        return command;
    }

    // for IncrementComparator
    static int incrementOf(ShadowProtectVolumeSet sp, String name)
    {
        // The sp argument decides whose diffNumber drives the ranking.
        return sp.getIncrementNumber(name);
    }
}
