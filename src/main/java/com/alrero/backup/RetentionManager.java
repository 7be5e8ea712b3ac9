/*
 * Applies retention rules to backup jobs stored on one or more cloud managers, which every cloud
 * loop reaches by calling getCldMgr with indexes 0, 1, 2 and so on until it throws
 * IndexOutOfBoundsException. deleteOldProfiles thins settings profiles; removeJobsByTime and
 * removeJobsByJob delete whole job folders past an age or count limit; removeJobsByCustomSetting
 * instead keeps files whose job range overlaps chosen retained days, recording those days in a
 * retention.xml mirrored between a local folder and the cloud. Deletions go through
 * CorruptFileCleaner and add to a FileSummaryCalculator, whose totals are added to one
 * RetentionResult that lives as long as the manager, so repeated calls accumulate. cancel() sets a
 * flag that checkCancelled turns into a CbfsFileNotFoundException, which propagates out of the
 * public methods.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.BackupFileIterator;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.cloud.CbfsFileNotFoundException;
import com.ixdaria.afc.bfs.cloud.Dest2Cloud;
import com.ixdaria.afc.bfs.cloud.CloudFileSystem;
import com.ixdaria.afc.bfs.cloud.FileSummaryCalculator;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudManager;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.util.LogUtil;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.User;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.SAXException;

public final class RetentionManager {
    /**
     * Source of job listings, job paths and file iterators, and the component that performs each
     * deletion and updates the summary.
     */
    private CorruptFileCleaner f_store;
    /**
     * Supplies the Dest2Cloud set whose cloud managers every loop walks.
     */
    private CloudFileIndex f_backupFiles;
    /**
     * Created once per manager; each removeJobs call adds its summary totals here and returns this
     * same object.
     */
    private RetentionResult f_result;
    /**
     * Set by cancel() and read by checkCancelled between file operations.
     */
    private boolean f_cancelled = false;
    private RemoverLogger f_logger;
    private BackupSet f_backupSet;
    private AbstractDestination f_dest;
    /**
     * Message catalog for all log and error text.
     */
    private static ObcRes c_rs = ProjectInfo.getResource();

    public RetentionManager(CorruptFileCleaner store,
                            CloudFileIndex backupFiles,
                            RemoverLogger logger,
                            BackupSet backupSet,
                            AbstractDestination dest) {
        this.f_store = store;
        this.f_backupFiles = backupFiles;
        this.f_logger = logger;
        this.f_result = new RetentionResult();
        this.f_backupSet = backupSet;
        this.f_dest = dest;
    }

    /**
     * Accepts a name only when it starts with prefix, ends in .xml.cgz and is at least 18
     * characters longer than prefix, which is room for a yyyy-MM-dd date plus the extension; null
     * on either side is rejected.
     */
    private static boolean isBackupFileName(String prefix, String name) {
        if (prefix == null || name == null) {
            return false;
        }
        if (!name.startsWith(prefix) || !name.endsWith(".xml.cgz")
                || name.length() < (prefix + "yyyy-MM-dd.xml.cgz").length()) {
            return false;
        }
        return true;
    }

    /**
     * Lists the settings folder of one cloud manager and returns the entries whose names pass
     * isBackupFileName. An empty prefix gives an empty list, as does a listing failure after an
     * error event; null entries and unnamed entries are logged and skipped.
     */
    private ArrayList<FileAttribute> listBackupFiles(String prefix, CloudManager topMgr) {
        ArrayList<FileAttribute> backupFiles = new ArrayList<>();
        if (prefix == null || "".equals(prefix)) {
            return backupFiles;
        }
        String extName2 = CloudFileSystem.getSettingsName();
        FolderIterator it = null;
        try {
            it = topMgr.listFiles(extName2);
        } catch (RuntimeException e) {
            f_logger.fireErrorEvent(c_rs.getMessage("SPACE3UP_LIST_SETTING_HOME_FAILED", extName2, e.getMessage()));
            return backupFiles;
        }

        while (it.hasNext()) {
            FileAttribute attrib = (FileAttribute) it.next();
            if (attrib == null) {
                f_logger.logInfo(c_rs.getMessage("SPACE3UP_FILE_ATTRIB_NULL", extName2));
                continue;
            }
            if (attrib.getName() == null || "".equals(attrib.getName())) {
                f_logger.logInfo(c_rs.getMessage("SPACE3UP_ATTRIB_NAME_NULL", extName2));
                continue;
            }
            if (isBackupFileName(prefix, attrib.getName())) {
                backupFiles.add(attrib);
            }
        }
        return backupFiles;
    }

    /**
     * Returns the text between the prefix plus one following character and the first .xml.cgz, or
     * an empty string when the name fails isBackupFileName; callers match the result by startsWith
     * against yyyy-MM or yyyy period strings.
     */
    private String extractDate(String prefix, String name) {
        String dateStr = "";
        if (name != null && prefix != null && isBackupFileName(prefix, name)) {
            int beginIdx = prefix.length() + 1;
            int endIdx = name.indexOf(".xml.cgz");
            dateStr = name.substring(beginIdx, endIdx);
        }
        return dateStr;
    }

    /**
     * Moves up to the first 14 entries of profiles, in their current order, into newDailyFiles and
     * removes them from profiles; with fewer than 14 it moves them all.
     */
    private static void moveFirstBatch(ArrayList<FileAttribute> newDailyFiles, ArrayList<FileAttribute> profiles) {
        Iterator<FileAttribute> itr = profiles.iterator();
        int cnt = 0;
        while (itr.hasNext() && cnt < 14) {
            newDailyFiles.add(itr.next());
            itr.remove();
            cnt++;
        }
    }

    /**
     * Walks back periodCount periods from the calendar's current time, stepping calField by -1 (2
     * is Calendar.MONTH, 1 is Calendar.YEAR). A period is missing when no kept file's date starts
     * with its formatted string; for each missing period the first remaining profile with a
     * matching date moves into the kept list. Example: with 12 months and kept files covering only
     * the current month, up to 11 more profiles move over, one per month that has a candidate.
     */
    private void collectMissingPeriods(int periodCount,
                                        String dateFormat, int calField, String prefix,
                                        ArrayList<FileAttribute> newDailyFiles, ArrayList<FileAttribute> profiles) {
        // A null list or no remaining candidates ends the call without changes.
        if (newDailyFiles == null || profiles == null || profiles.isEmpty()) {
            return;
        }
        ArrayList<String> missingPeriods = new ArrayList<>();
        Calendar cal = LogUtil.getCalendar();
        for (int i = 0; i < periodCount; i++) {
            String periodStr = LogUtil.formatDate(cal.getTime(), dateFormat);
            boolean missing = true;
            for (FileAttribute attrib : newDailyFiles) {
                String date = extractDate(prefix, attrib.getName());
                if (date.startsWith(periodStr)) {
                    missing = false;
                    break;
                }
            }
            if (missing) {
                missingPeriods.add(periodStr);
            }
            // Stepping after formatting makes the first period checked the current one.
            cal.add(calField, -1);
        }
        for (String p : missingPeriods) {
            Iterator<FileAttribute> itr4 = profiles.iterator();
            while (itr4.hasNext()) {
                FileAttribute attrib = (FileAttribute) itr4.next();
                String date = extractDate(prefix, attrib.getName());
                // Since profiles was sorted before this runs, the first match is the first for
                // that period in sorted order.
                if (date.startsWith(p)) {
                    newDailyFiles.add(attrib);
                    itr4.remove();
                    break;
                }
            }
        }
    }

    /**
     * For each cloud manager, keeps settings profiles by the rule below and deletes the rest from
     * the settings folder, logging each outcome. A failed delete is logged and the loop goes on,
     * while cancellation propagates.
     */
    public final void deleteOldProfiles() throws CbfsFileNotFoundException {
        Dest2Cloud cfs = f_backupFiles.getCloudSet();
        for (int csi = 0;; csi++) {
            CloudManager topMgr;
            try {
                topMgr = cfs.getCldMgr(csi);
            } catch (IndexOutOfBoundsException e) {
                break;
            }
            String timeZone = User.getProfileFileName();
            // The prefix is the profile file name with its last 15 characters cut off, so
            // listBackupFiles matches every name with that same stem.
            String prefix = timeZone.substring(0, timeZone.length() - 15);
            ArrayList<FileAttribute> profiles = listBackupFiles(prefix, topMgr);
            // With 14 or fewer profiles there is nothing to thin for this manager.
            if (profiles.isEmpty() || profiles.size() <= 14) {
                continue;
            }
            // keep the first 14 profiles, then one per month for 12 months and one per year for 10 years
            Collections.sort(profiles, BackupComparators.attributeNameDescComparator);
            ArrayList<FileAttribute> newDailyFiles = new ArrayList<>();
            moveFirstBatch(newDailyFiles, profiles);
            // The month pass runs before the year pass, so a profile kept for a month also counts
            // as present when the year pass checks that year.
            collectMissingPeriods(12, "yyyy-MM", 2, prefix, newDailyFiles, profiles);
            collectMissingPeriods(10, "yyyy", 1, prefix, newDailyFiles, profiles);
            // Whatever remains in profiles after the three keep steps is deleted.
            for (FileAttribute attribs : profiles) {
                checkCancelled(null);
                String name = attribs.getName();
                boolean removeSuccess = false;
                try {
                    // A false return and a RuntimeException both end in the failure log line
                    // below.
                    removeSuccess = topMgr.deleteFile(CloudFileSystem.getSettingsName() + "/" + name);
                } catch (RuntimeException e) {
                    f_logger.logInfo(c_rs.getMessage("SPACE3UP_DELETE_PROFILE_FAILED_DETAIL", name, e.getMessage()));
                }
                if (removeSuccess) {
                    f_logger.logInfo(c_rs.getMessage("SPACE3UP_DELETE_PROFILE", name));
                } else {
                    f_logger.logInfo(c_rs.getMessage("SPACE3UP_DELETE_PROFILE_FAILED", name));
                }
            }
        }
    }

    /**
     * Deletes jobs whose date is at least keepNumDays old on each cloud manager, then adds the
     * summary totals to f_result; a null summary is replaced by a fresh one. Jobs are visited in
     * sorted name order, and the Current job and names that do not parse as yyyy-MM-dd in
     * srcTimeZone are skipped, the latter with a warning.
     */
    public final RetentionResult removeJobsByTime(TimeZone srcTimeZone,
                                              int keepNumDays,
                                              FileSummaryCalculator summary) throws CbfsFileNotFoundException {
        if (summary == null) {
            summary = new FileSummaryCalculator();
        }
        // Read once, so every job is judged against the same instant.
        long currentTime = System.currentTimeMillis();

        Dest2Cloud cfs = f_backupFiles.getCloudSet();
        for (int csi = 0;; csi++) {
            CloudManager topMgr;
            try {
                topMgr = cfs.getCldMgr(csi);
            } catch (IndexOutOfBoundsException e) {
                break;
            }
            ArrayList<String> dateList = new ArrayList<>(128);
            f_store.collectJobs(topMgr, dateList);
            Collections.sort(dateList);
            String removableJob = "";
            for (String dateName : dateList) {
                if ("Current".equals(dateName)) {
                    continue;
                }
                Date d = LogUtil.parseDate(dateName, "yyyy-MM-dd", Locale.US, srcTimeZone);
                if (d == null) {
                    f_logger.logWarning("[PolicyExecutor.removeJobsByTime] ",
                            c_rs.getMessage("SPACE3UP_DATE_FORMAT_INCORRECT", dateName, "yyyy-MM-dd"));
                    continue;
                }
                long dateMillis = d.getTime();
                // A job stays while its date plus keepNumDays whole days, normalized by LogUtil,
                // is still later than now. Example: keepNumDays 7 adds 7 × 86400000 = 604800000
                // ms; keepNumDays 0 makes every job dated in the past eligible.
                long futureMillis = LogUtil.normalizeTime(dateMillis + (86400000L * keepNumDays));
                if (futureMillis > currentTime) {
                    continue;
                }
                // An eligible job first becomes pending; when a later eligible job arrives, the
                // pending one goes to removeJob, which deletes its files and then its folder tree,
                // and the newer job takes its place.
                try {
                    if (removableJob.length() == 0) {
                        removableJob = dateName;
                    } else if (dateName.compareTo(removableJob) > 0) {
                        removeJob(removableJob, summary);
                        removableJob = dateName;
                    }
                } catch (CbfsFileNotFoundException cfne) {
                    throw new CbfsFileNotFoundException("");
                } catch (Throwable t) {
                    String s = "[PolicyExecutor.removeJobsByTime]" +
                            c_rs.getMessage("SPACE3UP_REMOVE_JOB_FAILED", f_store.getBackupRoot(), t.getMessage());
                    f_logger.fireErrorEvent(s);
                }
                // The pending job is also passed to removeJobData with removeAll true, which
                // iterates its files and deletes the entries directly under its folder; this runs
                // on every eligible pass, not only at the end.
                if (removableJob.length() > 0) {
                    removeJobData(removableJob, summary, true);
                }
            }
        }
        // These read the summary's fields directly, while the other two removeJobs methods take
        // them from calculateStats().
        f_result.addBytesTotal(summary.bytesTotal);
        f_result.addBytesSkipped(summary.bytesSkipped);
        f_result.addBytesCopied(summary.bytesCopied);
        f_result.addAccumulatedBytes(summary.accumulatedBytes);
        f_result.addFilesSkipped(summary.filesSkipped);
        f_result.addFilesCopied(summary.filesCopied);
        return f_result;
    }

    /**
     * Keeps the last keepNumJob jobs in sorted name order on each cloud manager and deletes the
     * earlier ones, then adds the summary totals to f_result. Example: with 10 jobs and keepNumJob
     * 3, indexes 0 to 6 are candidates; 0 to 5 go to removeJob as each later candidate arrives,
     * and 6, left pending, goes through removeJobData with removeAll true. When keepNumJob is at
     * least the job count, nothing is removed.
     */
    public final RetentionResult removeJobsByJob(int keepNumJob,
                                             FileSummaryCalculator summary) throws CbfsFileNotFoundException {
        if (summary == null) {
            summary = new FileSummaryCalculator();
        }

        Dest2Cloud cfs = f_backupFiles.getCloudSet();
        for (int csi = 0;; csi++) {
            CloudManager topMgr;
            try {
                topMgr = cfs.getCldMgr(csi);
            } catch (IndexOutOfBoundsException e) {
                break;
            }
            ArrayList<String> jobList = new ArrayList<>(128);
            f_store.collectJobs(topMgr, jobList);
            Collections.sort(jobList);

            String removableJob = "";
            for (int i = 0; i < jobList.size() - keepNumJob; i++) {
                String job = (String) jobList.get(i);
                // Current is skipped even inside the window, yet it still counts toward the list
                // size.
                if ("Current".equals(job)) {
                    continue;
                }
                try {
                    if (removableJob.length() == 0) {
                        removableJob = job;
                        continue;
                    }
                    if (job.compareTo(removableJob) > 0) {
                        removeJob(removableJob, summary);
                        removableJob = job;
                    }
                } catch (CbfsFileNotFoundException cfne) {
                    throw new CbfsFileNotFoundException("");
                } catch (Throwable t) {
                    f_logger.logWarning("[PolicyExecutor.removeJobsByJob]",
                            c_rs.getMessage("SPACE3UP_REMOVE_JOB_FAILED", f_store.getBackupRoot(), t.getMessage()));
                }
            }
            // Only the last pending job gets this removeAll pass, once per cloud manager.
            if (removableJob.length() > 0) {
                removeJobData(removableJob, summary, true);
            }
        }

        f_result.addBytesTotal(summary.calculateStats().bytesTotal);
        f_result.addBytesSkipped(summary.calculateStats().bytesSkipped);
        f_result.addBytesCopied(summary.calculateStats().bytesCopied);
        f_result.addAccumulatedBytes(summary.calculateStats().accumulatedBytes);
        f_result.addFilesSkipped(summary.calculateStats().filesSkipped);
        f_result.addFilesCopied(summary.calculateStats().filesCopied);
        return f_result;
    }

    /**
     * For each dated job, checks the retained dates recorded in its retention.xml; when they need
     * updating, it rewrites the record, uploads the job folder and deletes files that overlap
     * neither a retained date nor the date from BackupDateUtil. The listing from f_store must be a
     * List, since it is sorted through a cast.
     */
    public final RetentionResult removeJobsByCustomSetting(TimeZone srcTimeZone,
                                                       ArrayList<String> retainJobDates,
                                                       FileSummaryCalculator summary) throws IOException {
        Collection<String> jobList = f_store.listBackupJobs();
        Collections.sort((List<String>) jobList);
        for (String dateName : jobList) {
            if ("Current".equals(dateName)) {
                continue;
            }
            Date d = LogUtil.parseDate(dateName, "yyyy-MM-dd", Locale.US, srcTimeZone);
            if (d == null) {
                f_logger.logWarning("[PolicyExecutor.removeJobsByCustomSetting]",
                        c_rs.getMessage("SPACE3UP_DATE_FORMAT_INCORRECT", dateName, "yyyy-MM-dd"));
                continue;
            }
            ArrayList<String> relatedJobs = loadRetainedJobs(dateName);
            // A job with no recorded dates, or one recording a date not in retainJobDates, is
            // processed again; a job whose recorded dates are all still retained is left alone.
            if (relatedJobs.size() == 0 || !retainJobDates.containsAll(relatedJobs)) {
                // With no retained dates at all the method returns at once, before any file is
                // touched and without adding the summary totals to f_result.
                if (retainJobDates.size() <= 0) {
                    return f_result;
                }
                File baseDir = getBaseFolder();
                File destFolder = new File(baseDir, dateName);
                File destSettings = new File(destFolder, "retention.xml");
                // The record is written locally first, and uploadJobFolder then mirrors the job
                // folder to each cloud manager, where a later loadRetainedJobs pulls it back.
                RunRecord record = buildRetention(dateName, retainJobDates);
                RunRecordSetting.writeRunRecord(destSettings, record);
                uploadJobFolder(dateName);
                removeExpiredFiles(dateName, retainJobDates, f_store.iterateFiles(dateName), summary);
            }
        }

        f_result.addBytesTotal(summary.calculateStats().bytesTotal);
        f_result.addBytesSkipped(summary.calculateStats().bytesSkipped);
        f_result.addBytesCopied(summary.calculateStats().bytesCopied);
        f_result.addAccumulatedBytes(summary.calculateStats().accumulatedBytes);
        f_result.addFilesSkipped(summary.calculateStats().filesSkipped);
        f_result.addFilesCopied(summary.calculateStats().filesCopied);
        return f_result;
    }

    /**
     * Walks one job's files depth-first, deleting each file whose job range overlaps none of the
     * retained dates and not the BackupDateUtil date. A directory is handled after its contents
     * and deleted only when a fresh listing shows it empty. Per-file failures are logged as
     * warnings and skipped, but checkCancelled sits outside the try, so cancellation ends the
     * walk.
     */
    private void removeExpiredFiles(String beforeJob,
                                    ArrayList<String> retainJobDates,
                                    BackupFileIterator<BackupFile> it,
                                    FileSummaryCalculator summary) throws CbfsFileNotFoundException {
        while (it.hasNext()) {
            BackupFile file = (BackupFile) it.nextFile();
            String message = c_rs.getMessage("RETENTION_PROCESS_FILE", file.getFullPath());
            f_logger.logDetail(message);
            checkCancelled(null);
            if (file.isDir()) {
                String path = file.getFullPath();
                removeExpiredFiles(
                        beforeJob, retainJobDates,
                        f_store.listDirectory(beforeJob, path),
                        summary);
                // Listed again after the recursion because the deletions there change its
                // contents.
                BackupFileIterator<BackupFile> children = f_store.listDirectory(beforeJob, path);
                if (children.hasNext()) {
                    continue;
                }
            }
            try {
                // a file is kept while its backup job range overlaps a retained day
                boolean removable = false;
                // Birth and death job names are compared as strings, so they and the appended
                // -00-00-00 and -23-59-59 suffixes must sort in time order. The three tests catch
                // a range that covers the day's start, covers its end, or lies wholly inside the
                // day; a range spanning the whole day is caught by the first.
                String birthJob = file.getBackupJob();
                String deathJob = file.getInBackupJob();
                for (String retainDate : retainJobDates) {
                    String retainEndJob = retainDate + "-23-59-59";
                    String retainStartJob = retainDate + "-00-00-00";
                    if (birthJob.compareTo(retainStartJob) <= 0 && retainStartJob.compareTo(deathJob) <= 0
                            || birthJob.compareTo(retainEndJob) <= 0 && retainEndJob.compareTo(deathJob) <= 0
                            || retainStartJob.compareTo(birthJob) <= 0 && deathJob.compareTo(retainEndJob) <= 0) {
                        removable = true;
                        break;
                    }
                }
                // Here a true flag means an overlap was found, so the file is kept.
                if (removable) {
                    continue;
                }
                // A file overlapping the BackupDateUtil date is kept the same way; only files
                // failing both checks reach delete.
                String beforeDate = BackupDateUtil.getDateString();
                String beforeStartJob = beforeDate + "-00-00-00";
                String beforeEndJob = beforeDate + "-23-59-59";
                if (birthJob.compareTo(beforeStartJob) <= 0 && beforeStartJob.compareTo(deathJob) <= 0
                        || birthJob.compareTo(beforeEndJob) <= 0 && beforeEndJob.compareTo(deathJob) <= 0
                        || beforeStartJob.compareTo(birthJob) <= 0 && deathJob.compareTo(beforeEndJob) <= 0) {
                    removable = true;
                }
                if (!removable) {
                    message = c_rs.getMessage("RETENTION_REMOVE_FILE", file.getName());
                    f_logger.logDetail(message);
                    f_store.delete(file, summary);
                }
            } catch (Exception e) {
                f_logger.logWarning("[PolicyExecutor.removeJobsByCustomSetting]",
                        c_rs.getMessage("SPACE3UP_REMOVE_BACKUP_FILE_FAILED", file.getFullPath(), e.getMessage()));
                continue;
            }
        }
    }

    /**
     * Removes a job's files and then its whole folder tree through deleteTreeDefault.
     */
    private void removeJob(String beforeJob, FileSummaryCalculator summary) throws CbfsFileNotFoundException {
        removeJobData(beforeJob, summary, false);
    }

    /**
     * Deletes every file of the job through removeBackupFile, then clears its folder at the backup
     * root plus /files/ plus the job name on each cloud manager; removeAll chooses how
     * deleteJobFolder clears it.
     */
    private void removeJobData(String beforeJob,
                               FileSummaryCalculator summary,
                               boolean removeAll) throws CbfsFileNotFoundException {
        f_logger.logInfo(c_rs.getMessage("SPACE3UP_REMOVE_JOB", f_store.getBackupRoot(), beforeJob));
        String message = c_rs.getMessage("RETENTION_REMOVE_BEFORE_JOB", beforeJob);
        f_logger.logDetail(message);

        BackupFileIterator<BackupFile> it = f_store.iterateFiles(beforeJob);
        while (it.hasNext()) {
            BackupFile file = (BackupFile) it.nextFile();
            f_logger.logInfo(c_rs.getMessage("SPACE3UP_REMOVE_BACKUP_FILE", file.getFullPath()));
            removeBackupFile(beforeJob, file, summary);
        }
        String path = f_store.getBackupRoot() + "/files" + "/" + beforeJob;
        deleteJobFolder(path, removeAll);
    }

    /**
     * Deletes depth-first: a directory's children are removed, with a cancellation check before
     * each, before the directory itself. A null file is ignored.
     */
    private void removeBackupFile(String beforeJob,
                                  BackupFile file,
                                  FileSummaryCalculator summary) throws CbfsFileNotFoundException {
        if (file == null) {
            return;
        }
        String path = file.getFullPath();
        String message = c_rs.getMessage("RETENTION_PROCESS_FILE", path);
        f_logger.logDetail(message);
        if (file.isDir()) {
            BackupFileIterator<BackupFile> itr = f_store.listDirectory(beforeJob, path);
            while (itr.hasNext()) {
                checkCancelled(null);
                removeBackupFile(beforeJob, (BackupFile) itr.nextFile(), summary);
            }
        }
        f_store.delete(file, summary);
    }

    private void checkCancelled(RetentionResult result) throws CbfsFileNotFoundException {
        // Turns a prior cancel() into a CbfsFileNotFoundException with an empty message.
        if (f_cancelled) {
            throw new CbfsFileNotFoundException("");
        }
    }

    /**
     * Only sets the flag; work stops at the next checkCancelled call, not at once.
     */
    public final void cancel() {
        f_cancelled = true;
    }

    /**
     * With removeAll, deletes each entry listed directly under jobPath on every cloud manager,
     * passing folder and name separately; otherwise calls deleteTreeDefault on jobPath for each
     * manager. Both branches end when getCldMgr runs out of managers.
     */
    private void deleteJobFolder(String jobPath, boolean removeAll) {
        if (removeAll) {
            Dest2Cloud cfs = f_backupFiles.getCloudSet();
            for (int csi = 0;; csi++) {
                CloudManager topMgr;
                try {
                    topMgr = cfs.getCldMgr(csi);
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
                FileAttribute attrib = null;
                for (FolderIterator it = topMgr.listFiles(jobPath); it.hasNext();) {
                    attrib = (FileAttribute) it.next();
                    topMgr.deleteFile(jobPath, attrib.getName());
                }
            }
        } else {
            Dest2Cloud cfs = f_backupFiles.getCloudSet();
            for (int csi = 0;; csi++) {
                CloudManager topMgr;
                try {
                    topMgr = cfs.getCldMgr(csi);
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
                topMgr.deleteTreeDefault(jobPath);
            }
        }
    }

    /**
     * Pulls the job folder from the cloud into a local copy and returns the job ids stored in its
     * retention.xml. A missing file or an IOException while reading gives an empty list, which
     * removeJobsByCustomSetting treats as a job to process again.
     */
    private ArrayList<String> loadRetainedJobs(String beforeJob) throws IOException {
        File localJobDir = getOrCreateJobFolder(beforeJob);
        File settingFile = new File(localJobDir, "retention.xml");
        if (!settingFile.exists()) {
            return new ArrayList<>();
        }
        RunRecord retention = null;
        try {
            retention = RunRecordSetting.readRunRecord(settingFile);
        } catch (IOException e) {
            return new ArrayList<>();
        }
        return toJobIds(retention);
    }

    /**
     * Creates the local job folder under the base folder if needed and mirrors the job's cloud
     * path into it from each cloud manager. Any exception is reported as an error event, not
     * thrown; if it occurs before the local folder is chosen, null is returned.
     */
    private File getOrCreateJobFolder(String beforeJob) {
        File localJobDir = null;
        try {
            String jobPath = f_store.getJobPath(beforeJob);

            File localDir = getBaseFolder();
            localJobDir = new File(localDir, beforeJob);
            if (!localJobDir.exists()) {
                localJobDir.mkdirs();
            }

            Dest2Cloud cfs = f_backupFiles.getCloudSet();
            for (int csi = 0;; csi++) {
                CloudManager topMgr;
                try {
                    topMgr = cfs.getCldMgr(csi);
                } catch (IndexOutOfBoundsException e) {
                    return localJobDir;
                }
                String localPath = localJobDir.getCanonicalPath();
                topMgr.mirrorDirDefault(jobPath, true, false, localPath, false);
            }
        } catch (Exception e) {
            f_logger.fireErrorEvent(e.getMessage());
        }
        return localJobDir;
    }

    /**
     * Local staging root for this backup set and destination; job folders sit directly under it.
     */
    private File getBaseFolder() {
        return CloudFileManager.getLocalFolder(f_backupSet, f_dest);
    }

    /**
     * Works in the reverse direction to getOrCreateJobFolder, pushing the local job folder to the
     * job path on each cloud manager. A missing local folder means nothing is uploaded; errors are
     * reported as error events, not thrown.
     */
    private void uploadJobFolder(String beforeJob) {
        try {
            File localDir = CloudFileManager.getLocalFolder(f_backupSet, f_dest);
            File localJobDir = new File(localDir, beforeJob);
            if (!localJobDir.exists()) {
                return;
            }
            String jobPath = f_store.getJobPath(beforeJob);

            Dest2Cloud cfs = f_backupFiles.getCloudSet();
            for (int csi = 0;; csi++) {
                CloudManager topMgr;
                try {
                    topMgr = cfs.getCldMgr(csi);
                } catch (IndexOutOfBoundsException e) {
                    return;
                }
                String localPath = localJobDir.getCanonicalPath();
                topMgr.mirrorDir(localPath, jobPath, true, false, false);
            }
        } catch (Exception e) {
            f_logger.fireErrorEvent(e.getMessage());
        }
    }

    /**
     * Collects the job id of each RetainJobKey in the record, in record order.
     */
    private static ArrayList<String> toJobIds(RunRecord record) {
        ArrayList<String> jobIDs = new ArrayList<>();
        for (RetainJobKey info : record.getRetainJobs()) {
            jobIDs.add(info.getJobId());
        }
        return jobIDs;
    }

    /**
     * Builds the record kept in a job's retention.xml: its run time is the job name, and its keys
     * are the retained dates not later than the job's date, taken from the first 10 characters of
     * the name. When that date is today's, it is added first and not added again from
     * retainJobDates. A name shorter than 10 characters gives an empty key list. Example: with
     * retained dates A and C and a job dated B, where A < B < C, only A is recorded.
     */
    private static RunRecord buildRetention(String beforeJob, ArrayList<String> retainJobDates) {
        RunRecord retention = new RunRecord();
        String currentDate = LogUtil.formatDate(new Date(System.currentTimeMillis()), "yyyy-MM-dd");
        ArrayList<RetainJobKey> infoJobs = new ArrayList<>();
        if (beforeJob.length() >= 10) {
            if (currentDate.equals(beforeJob.substring(0, 10))) {
                infoJobs.add(new RetainJobKey(beforeJob.substring(0, 10)));
            }
            for (String date : retainJobDates) {
                String retainDate = date;
                if (retainDate.compareTo(beforeJob.substring(0, 10)) <= 0) {
                    if (!retainDate.equals(beforeJob.substring(0, 10)) || !currentDate.equals(beforeJob.substring(0, 10))) {
                        infoJobs.add(new RetainJobKey(retainDate));
                    }
                }
            }
        }
        retention.setRunTime(beforeJob);
        retention.setRetainJobs(infoJobs);
        return retention;
    }
}
