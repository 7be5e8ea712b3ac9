/*
 * Scans folders below the backup root, turns each readable entry into a BackupFileLocal, and
 * inserts the listing into a BlockDB as BackupFileKey "Current" records. Listings are cached by
 * key in the inherited preloadedFiles map: the first call for a key scans the folder and later
 * calls reuse the stored list. loadRoot2 starts at the backup root, keyed by its absolute path.
 * Volume files are split off into a separate list filed under a "<folder>/<volume>" key, and a
 * folder entry stands in for them in the scanned listing. Missing and unreadable entries only
 * produce warning events.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.BackupFileKey;
import com.ixdaria.afc.db.bdb.BlockDB;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.util.ScannedFile;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.profile.BackupFileLocal;
import com.ixdaria.obc.core.profile.BackupSet;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class CachedBackupFileCollector extends BackupFileCollector {

    public CachedBackupFileCollector(ObcRes res, BackupSet backupSet, BackupSetEvent backupSetEvent, long workingDriveSpace, boolean isEncrypted, String timestamp, File snapshotRoot) {
        super(res, backupSet, backupSetEvent, workingDriveSpace, isEncrypted, timestamp, snapshotRoot);
    }

    protected final ArrayList<String> loadRoot2(MailFileFilter mailFileFilter, BlockDB blockDB) {
        // The root's absolute path serves both as the folder scanned and as the cache key.
        String absolutePath = backupRoot.getAbsolutePath();
        return loadLocalFiles2(mailFileFilter, absolutePath, absolutePath, blockDB);
    }

    protected final ArrayList<String> loadLocalFiles2(MailFileFilter mailFileFilter, String filePath, String preloadedFilesKey, BlockDB blockDB) {
        ArrayList<BackupFileLocal> bfs;
        // The map is created on first use and shared by every later call on this collector.
        if (preloadedFiles == null) {
            preloadedFiles = new HashMap<String, ArrayList<BackupFileLocal>>();
        }
        // the listing of a folder is built once and reused for the same key
        if (preloadedFiles.containsKey(preloadedFilesKey)) {
            bfs = preloadedFiles.get(preloadedFilesKey);
        } else {
            bfs = new ArrayList<BackupFileLocal>();
            Iterator<?> files = fileUtil.listFiles(new File(filePath), modifiedSince).iterator();
            while (files.hasNext()) {
                // processedCount runs across calls; the database is committed whenever the count
                // reaches a multiple of 4096, for example at the 4096th and 8192nd entry.
                ++processedCount;
                if ((processedCount & 4095) == 0) {
                    blockDB.commit();
                }
                File file = new File(((ScannedFile) files.next()).getName());
                String filename = file.getAbsolutePath();
                if (!file.exists()) {
                    String message = messages.getMessage("BS_FILE_DOES_NOT_EXIST", filename);
                    backupSetEvent.fireLogWarnEvent(message);
                } else if (!file.canRead()) {
                    String message = messages.getMessage("BS_ACCESS_DENIED", filename);
                    backupSetEvent.fireLogWarnEvent(message);
                } else if (file.isFile()) {
                    BackupFileCollector bfc = this;
                    String fullPath = file.getAbsolutePath();
                    ScannedFile jufPath = bfc.fileUtil.toFilePath(fullPath);
                    String path = jufPath.getName();
                    if (!file.exists() || !file.isFile()) {
                        bfc.backupSetEvent.fireLogWarnEvent("File expected");
                    }
                    BackupFileLocal bf = null;
                    if (!file.canRead()) {
                        String message = bfc.messages.getMessage("BS_ACCESS_DENIED", path);
                        bfc.backupSetEvent.fireLogWarnEvent(message);
                    } else {
                        // Cuts off the root path and its separator: root "/data" with path
                        // "/data/a/f.txt" gives "a/f.txt". A leftover leading separator is dropped
                        // before decodeName.
                        String relaFilePath = path.substring(bfc.backupRoot.getAbsolutePath().length() + 1);
                        if (relaFilePath.startsWith(File.separator)) {
                            relaFilePath = relaFilePath.substring(1);
                        }
                        relaFilePath = bfc.decodeName(relaFilePath);
                        String volumeName = VolumeFile.getVolumeBaseName(file);
                        // For a volume file the volume name is inserted as an extra folder:
                        // relative path "a/f" with volume name "V" becomes "a/V/f", or "V/f" when
                        // there is no parent.
                        if (volumeName != null) {
                            File volumeFolder = new File(relaFilePath);
                            String volumeParent = volumeFolder.getParent();
                            relaFilePath = (volumeParent == null ? "" : volumeParent + File.separator) + volumeName + File.separator + volumeFolder.getName();
                        }
                        bf = bfc.convertToBackupFile(file, relaFilePath);
                    }
                    if (bf != null) {
                        // The folder entry, of type "T" with extType VolumeFile.VERSION, is added
                        // once per listing, which relies on BackupFileLocal equality in contains.
                        // The part itself goes into the list cached under that key, so a later
                        // call with that key returns the parts without scanning.
                        if (VolumeFile.isVolumeFile(file)) {
                            // volume files are grouped under a folder entry of their own
                            String volumeName = VolumeFile.getVolumeBaseName(file);
                            String folderName = file.getParentFile().getName();
                            String gapBackupTypeFolderKey = folderName + File.separator + volumeName;
                            BackupFileLocal volBfl = convertToBackupFile(new File(gapBackupTypeFolderKey), gapBackupTypeFolderKey);
                            volBfl.setType("T");
                            volBfl.setExtType(VolumeFile.VERSION);
                            if (!bfs.contains(volBfl)) {
                                bfs.add(volBfl);
                            }
                            ArrayList<BackupFileLocal> volBfs;
                            if (preloadedFiles.containsKey(gapBackupTypeFolderKey)) {
                                volBfs = preloadedFiles.get(gapBackupTypeFolderKey);
                            } else {
                                volBfs = new ArrayList<BackupFileLocal>();
                                preloadedFiles.put(gapBackupTypeFolderKey, volBfs);
                            }
                            volBfs.add(bf);
                        } else if (FileUtil.getReadableFile(file.getAbsolutePath()) != null) {
                            bfs.add(bf);
                        }
                    }
                } else {
                    // Folders and other non-file entries are listed too; one whose name equals the
                    // local host name is tagged "SHADOW_PROTECT_NODE_MACHINE".
                    String oriLoadedFilePath = getRelativePath(file.getAbsolutePath());
                    String loadedFilePath = decodeName(oriLoadedFilePath);
                    BackupFileLocal bf = convertToBackupFile(file, loadedFilePath);
                    if (FileUtil.getFileName(loadedFilePath).equals(SystemInfo.getLocalHostName())) {
                        bf.setExtType("SHADOW_PROTECT_NODE_MACHINE");
                    }
                    bfs.add(bf);
                }
            }
            preloadedFiles.put(preloadedFilesKey, bfs);
        }
        // Cached listings are inserted again on every call, not only when first scanned.
        for (BackupFileLocal bf : bfs) {
            BackupFileKey bfk = new BackupFileKey("Current", bf);
            blockDB.insert(bfk, bf);
        }
        // Always null; the results exist only in blockDB and in the cache.
        return null;
    }
}
