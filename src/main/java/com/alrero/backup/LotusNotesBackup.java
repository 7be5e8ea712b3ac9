/*
 * Walks a Lotus Notes data directory and copies each selected database and file into backupDir
 * under timestamped paths, recording what was backed up in a caller-supplied map and list.
 * collectBackupFiles registers a listener whose callbacks set the static cancelled flag, and each
 * recursive step checks that flag to stop early. The ini file copy and the directory walk run only
 * for a differential-base run, while afterBackup, an empty hook, runs either way. Databases go
 * through the backup manager's backupDB; other files and links go through copyFileAbsolute or
 * copyDataFile, and a failed copy deletes its partial output before throwing.
 */
package com.alrero.backup;

import com.ixdaria.afc.event.DetailedListener;
import com.ixdaria.afc.event.EventAdapter;
import com.ixdaria.afc.event.FiredEvent;
import com.ixdaria.afc.lotus.LotusBackupManager;
import com.ixdaria.afc.lotus.LotusExpt;
import com.ixdaria.afc.lotus.LotusFile;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.DebugLog;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.Filter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class LotusNotesBackup extends LotusBackupBase
{
    /**
     * Each of the four callbacks sets cancelled to true, which makes the walk return at its next
     * check.
     */
    private DetailedListener listener = new EventAdapter() {
        public void onPause(FiredEvent event) {cancelled = true;}

        public void onResume(FiredEvent event)
        {
            cancelled = true;
        }

        public void onFinished() {
            cancelled = true;
        }

        public void onReset()
        {
            cancelled = true;
        }
    };
    /**
     * Static, so it is shared by every instance; collectBackupFiles resets it at the start of each
     * run.
     */
    protected static boolean cancelled = false;
    private static NamePair[] backupTypes = { new NamePair("DATABASE", resource.getMessage("BTYPE_LOTUS_NOTES_DB")) };

    /**
     * The manager gets the ini path stored in the backup set.
     */
    protected LotusBackupManager newBackupManager(LotusBackupManager.RuntimeLibControl rtc, String backupDir, BackupSet bs, boolean ifUseProgram)
    {
        return LotusBackupManager.getNotesManager(rtc, backupDir, getNotesIniPath3(bs), ifUseProgram);
    }

    public final void collectBackupFiles(BackupSet bset, boolean isDifferentialBase, Map<String, LotusFile> mBackupLotusFile, ArrayList<LotusFile> alBackupLinkFile)
            throws LotusExpt
    {
        // Both collections are checked before the listener is registered, so an invalid call
        // leaves no listener behind.
        if (mBackupLotusFile == null) {
            throw new RuntimeException("[" + getClass().getSimpleName() + ".backup] mBackupLotusFile cannot be null");
        }

        if (alBackupLinkFile == null) {
            throw new RuntimeException("[" + getClass().getSimpleName() + ".backup] alBackupLinkFile cannot be null");
        }
        // Reset before registering, so a flag left over from an earlier run does not stop this
        // one.
        cancelled = false;
        backupSetEvent.addListener(this.listener);
        // The finally block removes the listener even when a LotusExpt escapes.
        try {
            DebugLog.debugFiltered(getClass().getSimpleName(), "backup", "Lotus Backup Start");

            if (isDifferentialBase == true) {
                String backupNotesIniPath1 = getNotesIniPath2();
                // The ini copy is skipped when cancelled or when no ini path is known.
                if ((!cancelled) && (backupNotesIniPath1 != null) && (!"".equals(backupNotesIniPath1))) {
                    String notesIniPath2 = resolveBackupPath(backupNotesIniPath1);
                    logBackupEvents(resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_INI_START"), notesIniPath2), false, true);
                    try {
                        File notesIniFile2 = new File(notesIniPath2);
                        File parentDir = notesIniFile2.getParentFile();
                        if (!FileUtil.exists(parentDir)) {
                            createDirectory(parentDir.getAbsolutePath());
                        }
                        DebugLog.debugFiltered(getClass().getSimpleName(), "backupNotesIni", "backup ini file \"" + backupNotesIniPath1 + "\"");
                        // Copied from its original location to the resolved path with the run's
                        // timestamp applied.
                        FileUtil.copy(backupNotesIniPath1, this.fileUtil.toTimeStampedPath(notesIniPath2, this.timeStamp));
                        logBackupEvents(resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_INI_END")), false, true);
                    } catch (Exception e) {
                        String exMsg = resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), notesIniPath2, e.getMessage());
                        throw new LotusExpt(exMsg);
                    }

                }

                logBackupEvents(resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_UPDATED_START"), this.backupDir), false, true);
                // The walk starts at the data-file directory and fills both collections.
                backupDirectory(bset, getDataFileDir(), mBackupLotusFile, alBackupLinkFile);
                logBackupEvents(resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_UPDATED_END")), false, true);
            }
            afterBackup(isDifferentialBase);
        } finally {
            this.backupSetEvent.removeListener(listener);
        }
    }


    /**
     * Recursively visits ndiParent. It returns without doing anything when cancelled, when the
     * directory is the temporary log directory, or when the path is neither selected, partially
     * selected nor included by the filter list. Subdirectories recurse, databases and note files
     * go to backupNoteDB, and other files go to backupFile.
     */
    private void backupDirectory(BackupSet bs, LotusFile ndiParent, Map<String, LotusFile> mBackupNoteDBFile, ArrayList<LotusFile> alBackupLinkFile)
            throws LotusExpt
    {
        if (cancelled) {
            return;
        }

        if (ndiParent == null) {
            return;
        }

        String currentPath = ndiParent.getRelativeFilePath();
        // The temporary log directory is compared as a File under the data directory and left out
        // of the backup.
        if ((currentPath != null) && (new File(getDataDir2(), currentPath).equals(new File(getLotusTempLogPath())))) {
            return;
        }

        String virtualCurrentPath = ndiParent.getVirtualPath();

        boolean included = Filter.isIncluded(bs.getEffectiveFilterList(), virtualCurrentPath);
        // True only when nothing under this path can be wanted, so the whole subtree is pruned.
        boolean partial = (!bs.isSelected(virtualCurrentPath)) && (!bs.isPartial(virtualCurrentPath)) && (!included);

        if (partial) {
            return;
        }

        LotusFile[] fullNdis = getBackupManager().listFiles(ndiParent);

        if (fullNdis == null) {
            return;
        }

        for (int i = 0; i < fullNdis.length; ++i)
        {
            if (cancelled) {
                return;
            }

            // A directory link is copied as a link entry and also descended into.
            if (fullNdis[i].isDir()) {
                if (fullNdis[i].isDirLink()) {
                    backupFile(bs, fullNdis[i], alBackupLinkFile);
                }
                backupDirectory(bs, fullNdis[i], mBackupNoteDBFile, alBackupLinkFile);
            } else if ((LotusBackupManager.isDatabase(fullNdis[i])) || (fullNdis[i].isNoteFile())) {
                if (fullNdis[i].isDBLink()) {
                    backupFile(bs, fullNdis[i], alBackupLinkFile);
                }

                backupNoteDB(bs, fullNdis[i], mBackupNoteDBFile);
            }
            else if ((!fullNdis[i].isNoteFile()) && (!fullNdis[i].getBackupPath().equals(getNotesIniPath2()))) {
                backupFile(bs, fullNdis[i], alBackupLinkFile);
            }
        }
    }

    /**
     * Backs up one selected note database. The link target path is used for linked databases, and
     * the map prevents backing up the same database twice. A "not logged" result is logged and
     * accepted; any other failure deletes the partial timestamped file and throws.
     */
    private void backupNoteDB(BackupSet bs, LotusFile ndi, Map<String, LotusFile> mBackupNoteDBFile) throws LotusExpt
    {
        if (cancelled || (ndi == null) || !ndi.isNoteFile() || !bs.isSelected(ndi.getVirtualPath())) {
            return;
        }

        // Linked databases are backed up from their link target
        String dbPath = ndi.isDBLink() ? ndi.getLinkTargetPath() : ndi.getBackupPath();
        // The map is keyed by the resolved database path, so a link and its target are processed
        // once.
        if (mBackupNoteDBFile.containsKey(dbPath)) {
            return;
        }

        String resolvedDbPath = resolveBackupPath(dbPath);
        File parentDir = new File(resolvedDbPath).getParentFile();
        if (!FileUtil.exists(parentDir)) {
            try {
                createDirectory(parentDir.getAbsolutePath());
            } catch (Exception e) {
                String exMsg = resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), parentDir.getAbsolutePath(), e.getMessage());
                throw new LotusExpt(exMsg);
            }
        }

        String stampedDbPath = this.fileUtil.toTimeStampedPath(resolvedDbPath, this.timeStamp);
        logBackupEvents(resource.getMessage(translate("BS_LOTUS_NOTES_START_BACKUP_DB"), dbPath), false, true);
        DebugLog.debugFiltered(getClass().getSimpleName(), "backupDB", "backup database file \"" + dbPath + "\"");
        try {
            // The entry is added to the map once setDatabaseInfo succeeds, before backupDB runs,
            // so it stays recorded even if the copy later fails.
            setDatabaseInfo(ndi);
            mBackupNoteDBFile.put(dbPath, ndi);
        } catch (LotusExpt e) {
            String exMsg = resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), dbPath, e.getMessage());
            throw new LotusExpt(exMsg);
        }

        String rtn = getBackupManager().backupDB(dbPath, stampedDbPath, this.timeStamp);
        if ("AFC_LOTUS_SUCCESS".equals(rtn)) {
            logBackupEvents(resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_DB_SUCCESS"), dbPath, this.backupDir), true, true);
        }
        else
        {
            // Only the "not logged" status is tolerated; every other non-success status is an
            // error.
            if (!"AFC_LOTUS_ERR_DB_NOT_LOGGED".equals(rtn)) {
                String exMsg = resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), dbPath, translateMessageKey(rtn));

                File f = new File(stampedDbPath);

                if (FileUtil.exists(f)) {
                    FileUtil.delete(f);
                }

                throw new LotusExpt(exMsg);
            }
            logBackupEvents(resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_DB_NOT_LOGGED"), dbPath, this.backupDir), true, true);
        }
    }

    /**
     * Copies one file or link into the backup area when it is selected, or when it is a directory
     * link that is partially selected. Links use an absolute copy and other files a data-file copy
     * that takes the last-modified time. Successfully copied links are added to alBackupLinkFile
     * once.
     */
    private void backupFile(BackupSet bs, LotusFile ndi, ArrayList<LotusFile> alBackupLinkFile) throws LotusExpt
    {
        if (cancelled) {
            return;
        }

        // Ordinary directories are never copied here; only directory links get past this check.
        if ((ndi == null) || ((ndi.isDir()) && (!ndi.isDirLink()))) {
            return;
        }
        String virtualPath = ndi.getVirtualPath();
        if ((bs.isSelected(virtualPath)) || ((ndi.isDirLink()) && (bs.isPartial(virtualPath))))
        {
            String targetFilePath = ndi.getBackupPath();
            String resolvedTargetFilePath = resolveBackupPath(targetFilePath);

            long lastModifiedTime = ndi.getLastModified();

            File resolvedTargetDir = new File(resolvedTargetFilePath).getParentFile();
            if (!FileUtil.exists(resolvedTargetDir)) {
                DebugLog.debug(getClass().getSimpleName() + ".backupFile", "mkdirs " + resolvedTargetDir.getAbsolutePath());
                try {
                    createDirectory(resolvedTargetDir.getAbsolutePath());
                } catch (Exception e) {
                    String exMsg = resource.getMessage(translate("BS_LOTUS_NOTES_BACKUP_DB_UNKNOWN_ERROR"), resolvedTargetDir.getAbsolutePath(), e.getMessage());
                    throw new LotusExpt(exMsg);
                }
            }

            String stampedTargetPath = this.fileUtil.toTimeStampedPath(resolvedTargetFilePath, this.timeStamp);

            LotusBackupManager lbm = getBackupManager();

            DebugLog.debugFiltered(getClass().getSimpleName(), "backupFile", "backup file \"" + targetFilePath + "\"");
            logBackupEvents(resource.getMessage(translate("BS_LOTUS_NOTES_START_BACKUP_DB"), targetFilePath), false, true);
            String rtn;
            // Links are copied by absolute path; other files by their path relative to the data
            // directory.
            if ((ndi.isLinkedFile()) || (ndi.isLink())) {
                rtn = lbm.copyFileAbsolute(targetFilePath, stampedTargetPath);
            } else {
                rtn = lbm.copyDataFile(ndi.getRelativeFilePath(), stampedTargetPath, lastModifiedTime);
            }
            if ("AFC_LOTUS_SUCCESS".equals(rtn)) {
                logBackupEvents(resource.getMessage(translate("BS_LOTUS_NOTES_COPY_FILE_SUCCESS"), targetFilePath, this.backupDir), false, true);

                if (ndi.isLink()) {
                    boolean exist = false;

                    // Linear scan on relative path keeps each link at most once in the list.
                    for (LotusFile ndi2 : alBackupLinkFile)
                    {
                        if (ndi2.getRelativeFilePath().equals(ndi.getRelativeFilePath())) {
                            exist = true;
                            break;
                        }

                    }

                    if (!exist) {
                        alBackupLinkFile.add(ndi);
                    }
                }
            }
            else
            {
                String exMsg = resource.getMessage(translate("BS_LOTUS_NOTES_COPY_FILE_UNKNOWN_ERROR"), targetFilePath, this.backupDir, translateMessageKey(rtn));

                // Removes any partial copy so a failed file is not left under the timestamped
                // path.
                File f = new File(stampedTargetPath);

                if (FileUtil.exists(f)) {
                    FileUtil.delete(f);
                }

                throw new LotusExpt(exMsg);
            }
        }
    }

    protected void afterBackup(boolean isDifferentialBase) throws LotusExpt
    {
    }

    public boolean isApplicable(BackupSet bset)
    {
        // Applies only to "Lotus Notes" sets whose stored ini path equals this client's;
        // getNotesIniPath3 gives "" for a null set.
        if (("Lotus Notes".equals(bset.getType())) && (getNotesIniPath2().equals(getNotesIniPath3(bset))))
        {
            return true;
        }

        return false;
    }

    public static NamePair[] getBackupTypes() {
        return backupTypes;
    }

    public final Collection<String> listPaths(String aFilePath)
    {
        return null;
    }

    protected String getNotesIniPath3(BackupSet backupSet)
    {
        if (backupSet != null) {
            return backupSet.getLotusNotesNotesIniPath();
        }

        return "";
    }

    /**
     * Returns the key unchanged; overriding it changes which message keys are looked up.
     */
    public String translate(String key)
    {
        return key;
    }
}
