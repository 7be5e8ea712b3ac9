/*
 * Holds one restore selection for a backup set and destination: lists of explicitly selected and
 * deselected RestoreFile entries, plus filters. The constructor finds the BackupSet in the project
 * profile and opens a cloud file index with a listing helper; destroyCloudRemoteBDB releases them.
 * doUserSelect toggles an entry by editing the two lists, guided by isSelected and isPartial, and
 * selectAll and deselectAll repeat that toggle until the wanted state is reached. isSelected and
 * isPathSelected resolve a file's state from filter status first, then from the nearest selected
 * or deselected ancestor. getRootSources turns selections and filter top directories into a
 * deduplicated list of root paths.
 */
package com.ixdaria.obc.core.profile;

import com.ixdaria.afc.bfs.BfsException;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.event.BackupSetEvent;
import com.ixdaria.afc.io.CryptoConfig;
import com.ixdaria.afc.io.lfs.LfsException;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.rset.file.SetDescriptor;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.Filter;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.CloudRestoreListUtil;
import com.alrero.backup.Environment;
import com.alrero.backup.EnvironmentFlags;
import com.alrero.backup.NamePair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class RestoreSet {
    /**
     * Read once when the class loads; when it is set and non-empty, enforcedTempDir replaces the
     * base directory in getTempWorkingDir.
     */
    private static String debugEnforceTempDir = System.getProperty("com.ixdaria.obc.core.profile.RestoreSet.DEBUG_ENFORCE_TEMPDIR");
    
    /**
     * Null when the property is unset or empty, so getTempWorkingDir then keeps the directory
     * chosen by getTempDir.
     */
    private static String enforcedTempDir = (debugEnforceTempDir != null && !"".equals(debugEnforceTempDir)) ? debugEnforceTempDir.trim() : null;
    private static final String systemTempDir = System.getProperty("java.io.tmpdir");

    // Orders by full path, then by backup job in reverse order ("Current" counts as "ALL")
    private Comparator<RestoreFile> restoreFileComparator = new Comparator<RestoreFile>() {
        // Entries with equal paths are ordered by job name in descending string order, so
        // "Current" and "ALL" sort together. "ALL" sorts ahead of job names that begin with a
        // digit, because 'A' comes after every digit.
        public final int compare(RestoreFile first, RestoreFile second) {
            // A null entry compares equal to any other entry.
            if (first == null || second == null) {
                return 0;
            }
            String path1 = first.getFullPath();
            String path2 = second.getFullPath();
            String job1 = first.getBackupJob();
            String job2 = second.getBackupJob();
            if (job1.equals("Current")) {
                job1 = "ALL";
            }
            if (job2.equals("Current")) {
                job2 = "ALL";
            }
            int result;
            // On Windows both path and job comparisons ignore case.
            if (Environment.isWindows) {
                result = path1.compareToIgnoreCase(path2);
            } else {
                result = path1.compareTo(path2);
            }
            if (result != 0) {
                return result;
            }
            if (Environment.isWindows) {
                return job2.compareToIgnoreCase(job1);
            }
            return job2.compareTo(job1);
        }
    };

    private ProjectInfo projectInfo;
    
    private String restoreID;

    private ArrayList<RestoreFile> selectedSources; // Contains RestoreFile - source file path that user selected for restore
    private ArrayList<RestoreFile> deselectedSources; // Contains RestoreFile - source file path that user de-selected from restore

    private ArrayList<Filter> filters; // Contains Filter - filters to exclude some files
    private SetDescriptor backupSetInfo;
    
    private String destinationID;

    private String workingDir;

    private boolean restorePermission = true;
    /**
     * Job used by loadChildren; it starts as "Current" until setBackupJob changes it.
     */
    protected String backupJob = "Current";
    
    /**
     * Filled lazily by getCrypto and then reused.
     */
    private CryptoConfig crypto = null;
    
    /**
     * Opened in the constructor and cleared by destroyCloudRemoteBDB. clone shares the same
     * instance, so shutting it down through one set affects the other.
     */
    private CloudFileIndex cloudRemoteBDB;
    private CloudRestoreListUtil cloudRestoreListUtil;
    


    /**
     * Used only by clone, which fills every field itself and skips the validation and index
     * opening done by the public constructors.
     */
    private RestoreSet() {}

    /**
     * Passes a null working directory and then fills it from the backup set. getBackupSet cannot
     * be null here, because the four-argument constructor throws in that case.
     */
    public RestoreSet(ProjectInfo projectInfo, SetDescriptor backupSetInfo, String destinationId) {
        this(projectInfo, backupSetInfo, destinationId, null);
        BackupSet backupSet = getBackupSet();
        this.workingDir = backupSet != null ? backupSet.getWorkingDir() : null;
    }

    public RestoreSet(ProjectInfo projectInfo, SetDescriptor backupSetInfo, String destinationId, String workingDir) {
        if (projectInfo == null) {
            throw new IllegalArgumentException("[RestoreSet] ProjectInfo cannot be null.");
        }

        if (backupSetInfo == null) {
            throw new IllegalArgumentException("[RestoreSet] BackupSetList.Info cannot be null.");
        }

        if (destinationId == null) {
            throw new IllegalArgumentException("[RestoreSet] Destination ID cannot be null.");
        }

        this.projectInfo = projectInfo;
        this.backupSetInfo = backupSetInfo;
        this.destinationID = destinationId;
        this.workingDir = workingDir;        
        // The id is the creation time in milliseconds, so two sets created in the same millisecond
        // share it until setRestoreID replaces it.
        this.restoreID = Long.toString(System.currentTimeMillis());
        this.selectedSources = new ArrayList<RestoreFile>();
        this.deselectedSources = new ArrayList<RestoreFile>();
        this.filters = new ArrayList<Filter>();
        
        // The backup set is looked up in the project profile by backupSetInfo's id, and it must
        // exist before the index can be opened.
        BackupSet backupSet = getBackupSet();
        if (backupSet == null) {
            throw new RuntimeException("[RestoreSet.createRemoteBDB] BackupSet cannot be null.");
        }
                
        ProjectInfo backupProject = backupSet.getProjectInfo();
        if (backupProject == null) {
            throw new RuntimeException("[RestoreSet.createRemoteBDB] ProjectInfo cannot be null.");
        }
        // The destination ID must name one of the backup set's configured destinations; otherwise
        // construction fails.
        AbstractDestination settings = backupSet.getDestinationSettings().findDestinationById(destinationID);
        if (settings == null) {
            throw new RuntimeException("[RestoreSet.createRemoteBDB] Cannot find the destination specified. ID: " + destinationID);
        }
        // Opens the file index for this backup set and destination. The listing helper built next
        // wraps it, and loadChildren needs that helper to list anything.
        cloudRemoteBDB = backupProject.getRemoteBDB(backupSet, "", "", new BackupSetEvent(), settings);
    
        cloudRestoreListUtil = new CloudRestoreListUtil(cloudRemoteBDB);                
    }

    public void destroyCloudRemoteBDB() {
        destroyCloudRemoteBDB(false);
    }

    /**
     * The finally block clears both fields even when shutdown throws. After that, loadChildren
     * returns without listing, and doUserSelect sees no children.
     */
    public void destroyCloudRemoteBDB(boolean deleteDBEnv) {
        try {
            if (cloudRemoteBDB != null)
                cloudRemoteBDB.shutdown(deleteDBEnv);
        } finally {
            cloudRemoteBDB = null;
            cloudRestoreListUtil = null;
        }
    }

    public CloudFileIndex getCloudRemoteBDB() { return cloudRemoteBDB; }
    public CloudRestoreListUtil getCloudRestoreListUtil() { return cloudRestoreListUtil; }
    
    public String getDestinationID() {
        return destinationID;
    }

    public void setRestoreID(String id) {
        restoreID = id;
    }

    public String getRestoreID() {
        return restoreID;
    }

    /**
     * Stores the caller's list as given, so later selection changes modify that same list.
     */
    public void setSelectedSrc(ArrayList<RestoreFile> selectedSrc) {
        this.selectedSources = selectedSrc;
    }

    /**
     * Sorts the stored list in place before returning it, so calling this getter also changes the
     * internal order.
     */
    public ArrayList<RestoreFile> getSelectedSrc() {
        Collections.sort(selectedSources, restoreFileComparator);
        return selectedSources;
    }

    public void setDeselectedSrc(ArrayList<RestoreFile> deselectedSrc) {
        this.deselectedSources = deselectedSrc;
    }

    public ArrayList<RestoreFile> getDeselectedSrc() {
        Collections.sort(deselectedSources, restoreFileComparator);
        return deselectedSources;
    }

    public void setFilter(ArrayList<Filter> filter) {
        this.filters = filter;
    }

    public ArrayList<Filter> getFilter() {
        return filters;
    }



    /**
     * Returns a raw list of path strings. It holds a single "" entry when a file system root is
     * selected in a set whose type is not "FILE".
     */
    public ArrayList getRootSources() {
        final ArrayList roots = new ArrayList(128);

        // 1. Parents of the selected files/folders
        for (RestoreFile rf: selectedSources) {
        	RestoreFile restoreFile = rf;

            File f;
            String path = restoreFile.getFullPath();
            // A path with no parent, such as "/" or "C:\", means the whole set. Every type but
            // "FILE" returns at once, while "FILE" sets just skip that entry.
            if ( (f = new File(path)).getParent() == null ) {  // file system root, then select all
                if (!"FILE".equals(getType()))  {
                    roots.clear();  // clear whatever the user explicitly selected
                    roots.add("");
                    return roots;
                }
                continue;

            } else {

                // For Windows sets that are neither Exchange Server nor VMware, the parent is
                // canonicalised. If that throws, the error is printed and the raw parent is used.
                if (!"Microsoft Exchange Server".equals(backupSetInfo.getType()) &&
                    !"VMware Virtualization".equals(backupSetInfo.getType()) &&
                    Environment.isWindows ) {   // neither Exchange Server nor VMware
                    try {
                        path =  new File(f.getParent()).getCanonicalPath();
                    } catch (IOException e) {
                        System.out.println(e.getMessage() + " : " + f.getParent());
                        path = f.getParent();
                    }

                } else
                    path = f.getParent();
            }

            // Duplicates and nested paths added here are removed by removeDuplicate at the end.
            roots.add(path);  //might duplicate!
        }

        // 2. Top directories of the filters, skipping network and file system roots
        for (Filter asf: filters) {
            Filter absoluteFilter = asf;
            String temp = absoluteFilter.getTopDir();

            // Strips one trailing separator unless the path is a root, so "C:\Data\" becomes
            // "C:\Data" while "C:\" stays unchanged.
            File tmp;
            if ( (tmp = new File(temp).getParentFile()) != null
                 && temp.endsWith(File.separator) )
                temp = temp.substring(0, temp.length() -  File.separator.length());

            // Skips filters whose top directory is "/" or "\\\\" itself, or a direct child of
            // either, for example "/home" whose parent is "/".
            if ( (temp.startsWith("\\\\") || temp.startsWith("/")) &&
                  ("\\\\".equals(temp) || "/".equals(temp) || new File(temp).getParent().equals("\\\\") || new File(temp).getParent().equals("/"))) {
                continue; //ignore it!!
            }

            File f = new File(temp);
            // Filter paths are canonicalised only on Windows, and the absolute path is used when
            // that fails.
            if (Environment.isWindows) {
                try {
                    temp = f.getCanonicalPath();
                } catch (Exception e) {
                    temp = f.getAbsolutePath();
                }
            }
            roots.add(temp);
        }
        // Reduces the list to unique, non-nested roots; see removeDuplicate.
        removeDuplicate(roots);
        return roots;
    }

    /**
     * Compares every pair of strings and, after each removal, recurses and returns, so the scan
     * restarts from the start of the shorter list. Equal File objects remove the earlier entry.
     * When one path lies inside the other, the deeper one is removed unless both have the same
     * parent. Example: ["/a/b", "/a"] has "/a/b" inside "/a", and their parents "/a" and "/"
     * differ, so index 0 is removed, leaving ["/a"]. Every element must be a String, because each
     * one is cast.
     */
    public void removeDuplicate(List l) {
        for (int i=0; i<l.size(); i++)
            for (int j=i+1; j<l.size(); j++) {
                String a = (String) l.get(i);
                String b = (String) l.get(j);
                File fa = new File(a);
                File fb = new File(b);
                if ( fa.equals(fb) ) {
                    l.remove(i);
                    removeDuplicate(l);
                    return;

                } else if ( startsWithPath(a, b) ) {
                    if (fb.getParentFile() != null
                          && fa.getParentFile() != null
                          && fa.getParentFile().equals(fb.getParentFile())) {
                        continue; //common parent
                    }

                    // Here a lies inside b, so a is dropped and the ancestor b stays.
                    l.remove(i);
                    removeDuplicate(l);
                    return;

                } else if ( startsWithPath(b, a) ) {

                    if (fb.getParentFile() != null
                          && fa.getParentFile() != null
                          && fa.getParentFile().equals(fb.getParentFile())) {
                        continue; //common parent
                    }

                    // Here b lies inside a, so b is dropped and the ancestor a stays.
                    l.remove(j);
                    removeDuplicate(l);
                    return;

                }
            }
    }

    /**
     * Matches case-insensitively on Windows and case-sensitively elsewhere.
     */
    public boolean isFiltered(File backupFile) {
        return isFiltered(backupFile, Environment.isWindows);
    }

    /**
     * Check if the given file is filtered out from backup files.
     *
     * @return <ul>
     * <li>true if excluded from backup</li>
     * <li>false if has been included for backup</li>
     * </ul>
     */
    public boolean isFiltered(File backupFile, boolean ignoredCase) {
        // Returns true at the first filter reporting status 0 or 1 and ignores other status
        // values. A null or nonexistent file is never reported as filtered.
        Iterator i = filters.iterator();
        while (i.hasNext()) {
            Filter f = (Filter) i.next();
            if (backupFile != null && FileUtil.exists(backupFile)) {
                int status = f.getStatus(backupFile, ignoredCase);
                if (status == 0
                    || status == 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the list holds an entry whose path lies strictly below dir, and whose
     * chain of getParentRestoreFile links reaches an entry matching dir by isSameBackupFile.
     * Example: with dir "/a" and an entry "/a/b" whose parent link is that same "/a" entry, the
     * result is true. A path match alone is not enough; the parent link must exist.
     */
    private boolean hasSelectedAncestor(RestoreFile dir, ArrayList<RestoreFile> list) {
        String dirPath = dir.getFullPath();
        Iterator i = list.iterator();
        while (i.hasNext()) {
            RestoreFile f = (RestoreFile) i.next();

            String p = f.getFullPath();
            if (startsWithPath(p, dirPath)) {
                if (p.length() <= dirPath.length()) {
                    continue;
                }

                RestoreFile ancestor = f;
                while (ancestor != null) {
                    if (isSameBackupFile(ancestor, dir)) {
                        return true;
                    }
                    ancestor = ancestor.getParentRestoreFile();
                }
            }
        }
        return false;
    }

    /**
     * True when either list holds such an entry below b, meaning b has mixed selection state
     * beneath it.
     */
    public boolean isPartial(RestoreFile b) {
        if (hasSelectedAncestor(b, selectedSources) ||
            hasSelectedAncestor(b, deselectedSources)) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * All five of full path, backup job, in-backup job, full backup job and type must match
     * exactly; the path alone is not enough.
     */
    public static boolean isSameBackupFile(RestoreFile b1, RestoreFile b2) {
        if (b1.getFullPath().equals(b2.getFullPath()) &&
            b1.getBackupJob().equals(b2.getBackupJob()) &&
            b1.getInBackupJob().equals(b2.getInBackupJob()) &&
            b1.getFullBackupJob().equals(b2.getFullBackupJob()) &&
            b1.getType().equals(b2.getType())) {

            return true;
        }
        return false;
    }

    /**
     * Resolution order: filter status decides first, then the longest selected path covering bf,
     * then a deselected entry on bf's parent chain. When both exist, the longer path wins, and a
     * tie goes to deselected. Example: selected "/a" and deselected "/a/b" make "/a/b/c"
     * unselected, because 4 > 2.
     */
    public boolean isSelected(RestoreFile bf) {
        String path = bf.getFullPath();

        File f = new File(path);

        int status = Filter.getStatus(filters, f);
        // Status 0 forces selection and status 1 forces exclusion, whatever the two lists hold.
        if (status == 0) return true;
        else if (status == 1) return false;

        RestoreFile selectedAncestor = getSelectedBy(bf);
        if (selectedAncestor == null) return false; // no selected ancestor

        RestoreFile deselectedAncestor = findDeselectedAncestor(bf);
        if (deselectedAncestor == null) return true; // no de-selected ancestor

        // Has both. The one having the longest path is the correct.
        if (selectedAncestor.getFullPath().length() > deselectedAncestor.getFullPath().length()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Works only through doUserSelect toggles. A partial selected entry gets three toggles, a
     * partial unselected entry gets two, a non-partial unselected entry gets one, and a fully
     * selected entry is left alone.
     */
    public void selectAll(RestoreFile bf) throws BfsException, LfsException, UnsupportedEncodingException, InterruptedException {

        boolean isSelected = isSelected(bf);
        boolean isPartial = isPartial(bf);

        if (isPartial) {
            if (isSelected) { // select -> deselect all -> select all
                doUserSelect(bf);
                doUserSelect(bf);

            } else { // partial -> select all -> select
                doUserSelect(bf);
            }
        } else {
            if (isSelected) { // already selected, ignore
                return;
            }
        }

        doUserSelect(bf);

        return;
    }

    /**
     * Mirrors selectAll: a non-partial unselected entry is left alone, a partial unselected entry
     * gets one toggle, and a fully selected entry gets one toggle.
     */
    public void deselectAll(RestoreFile bf) throws BfsException, LfsException, UnsupportedEncodingException, InterruptedException {

        boolean isSelected = isSelected(bf);
        boolean isPartial = isPartial(bf);

        if (isPartial) {
            if (!isSelected) { // partial -> deselect all -> deselect
                doUserSelect(bf);
                return;

            } else { // partial -> unselect all -> unselect all
                // After one toggle the state is read again, and a second toggle is done only if
                // the entry is still partial and unselected.
                doUserSelect(bf);

                isSelected = isSelected(bf);
                isPartial = isPartial(bf);
                if (isPartial && !isSelected) { // back to deselected
                    doUserSelect(bf);
                    return;
                }
                return;
            }
        } else {
            if (!isSelected) { // already unselected, ignore
                return;
            }
        }

        // Fully selected, but not partial -> unselect all
        doUserSelect(bf);

        return;

    }

    /**
     * Builds a RestoreFile from the given path, job, in-job name and type. The full backup job and
     * parent link are not set, and isSameBackupFile compares the full backup job.
     */
    public void doUserSelect(String filePath, String setPath, String setName, String setType) throws BfsException, LfsException, UnsupportedEncodingException, InterruptedException {
        RestoreFile bf = new RestoreFile();
        bf.setFullPath(filePath);
        bf.setBackupJob(setPath);
        bf.setInBackupJob(setName);
        bf.setType(setType);
        doUserSelect(bf);
    }

    private void addDeselected(RestoreFile bf) {
        deselectedSources.add(bf);
    }

    private void addSelected(RestoreFile bf) {
        selectedSources.add(bf);
    }

    /**
     * Removes every entry at or below bf's path whose own identity or any parent link matches bf.
     * The i-- before the shared i++ keeps the index on the element that shifted into the removed
     * slot.
     */
    private void removeMatching(RestoreFile bf, ArrayList<RestoreFile> list) {
        if (bf == null || list == null) return;

        int i = 0;
        while (i < list.size()) {
            RestoreFile existing = (RestoreFile) list.get(i);

            String p = existing.getFullPath();
            if (startsWithPath(p, bf.getFullPath())) {
                while (existing != null) {
                    if (isSameBackupFile(bf, existing)) {
                        list.remove(i);
                        // Compensates for the removal so the element that moved into position i is
                        // not skipped.
                        i--;
                        break;
                    }
                    existing = existing.getParentRestoreFile();
                }
            }
            i++;
        }
    }

    private void removeDeselected(RestoreFile bf) {
        removeMatching(bf, deselectedSources);
        return;
    }

    /**
     * Removes only the first exact isSameBackupFile match and reports whether one was found;
     * descendants are left in place.
     */
    private static boolean removeFirstMatch(RestoreFile bf, ArrayList<RestoreFile> list) {
        if (bf == null || list == null)
            return false;

        int i = 0;
        while (i < list.size()) {
            RestoreFile existing = (RestoreFile) list.get(i);

            if (isSameBackupFile(bf, existing)) {
                list.remove(i);
                return true;
            }
            i++;
        }
        return false;
    }

    private boolean removeSelected(RestoreFile bf) {
        return removeFirstMatch(bf, selectedSources);
    }

    /**
     * Toggle logic. A plain unselected entry loses its explicit deselection if it has one;
     * otherwise it is added as selected. A plain selected entry loses its explicit selection if it
     * has one; otherwise it is deselected. Partial entries take one of the two branches below.
     */
    public void doUserSelect(RestoreFile bf) throws BfsException, LfsException, UnsupportedEncodingException, InterruptedException {

        if (bf == null) return;

        boolean isSelected = isSelected(bf);
        boolean isPartial = isPartial(bf);

        if (!isPartial && !isSelected) {
            if (removeFirstMatch(bf, deselectedSources))
                return;
            addSelected(bf);
            return;

        } else if (!isPartial && isSelected) {
            // When bf is selected only through an ancestor, no entry can be removed, so an
            // explicit deselection is added instead.
            if (removeSelected(bf))
                return;

            addDeselected(bf);
            return;
        }

        // A partial unselected entry has all selections and deselections beneath it cleared. If an
        // ancestor still selects it, it falls through and gets an explicit deselection; otherwise
        // it returns. Either way it ends fully unselected.
        if (!isSelected) {
            removeMatching(bf, selectedSources);
            removeDeselected(bf);

            isSelected = isSelected(bf); // isSelected is recalled after removing from deselected list

            if (isSelected) {
                // still selected, partially by ancestor.
            } else {
                return;

            }

        } else { // from selected -> remove all, add children -> remove root
            // A partial selected entry has its current children listed, and each child that is
            // selected right now is recorded as an explicit selection. Deselections under bf are
            // then dropped, and bf itself is removed if it was explicitly selected; otherwise it
            // is deselected.
            RestoreFile root = bf;

            ArrayList<RestoreFile> list = new ArrayList<RestoreFile>();
            // Lists under the "ALL" job. If the listing helper was destroyed, the list stays empty
            // and no children are recorded.
            loadChildren(list, root, "ALL");

            for (Iterator i = list.iterator(); i.hasNext();) {
                RestoreFile child = (RestoreFile) i.next();
                // The parent links are needed because hasSelectedAncestor, removeMatching and
                // findDeselectedAncestor walk getParentRestoreFile rather than comparing paths.
                child.setParentRestoreFile(root);
            }

            // isSelected runs before removeDeselected, so children that are currently deselected
            // are not promoted to selections.
            for (Iterator i = list.iterator(); i.hasNext();) {
                RestoreFile sel = (RestoreFile) i.next();
                if (isSelected(sel)) {
                    addSelected(sel);
                }
            }

            removeDeselected(bf);

            // The explicit entry for bf is removed only if it is the deepest selection covering
            // bf; a covering ancestor alone leads to a deselection instead.
            RestoreFile selectedAncestor = getSelectedBy(bf);
            if (selectedAncestor != null && isSameBackupFile(selectedAncestor, bf)) {
                removeSelected(selectedAncestor);
                return;
            }
        }

        addDeselected(bf);
    }

    /**
     * Returns the selected entry with the longest path that contains bf's path. An entry with
     * exactly bf's path counts only when the jobs are compatible: either side is "ALL" or the
     * fixed job string below, or both are equal. Returns null when nothing covers bf.
     */
    public RestoreFile getSelectedBy(RestoreFile bf) {

        ArrayList selectedSrc = selectedSources;
        RestoreFile ancestor = null;
        if (bf != null && selectedSrc != null) {
        	
            String child = bf.getFullPath();
            File fChild = new File(child);
            String longest = "";
    
            for (Iterator i = selectedSrc.iterator(); i.hasNext();) {
                RestoreFile parent = (RestoreFile) i.next();
        
                String parentPath = parent.getFullPath();
                if (startsWithPath(child, parentPath) &&
                    longest.length() < parentPath.length()) { // Find the one with the longest path length.                	
                	File fSel = new File(parentPath);

                	if (fChild.equals(fSel)) {
                        String jobA = bf.getBackupJob();
                        String jobB = parent.getBackupJob();
                        // When the jobs are incompatible, the same-path entry is skipped. The
                        // continue below keeps it from becoming the match through the sibling
                        // branch.
                        if (("ALL".equals(jobA) || "ALL".equals(jobB)) ||
                             ("1970-01-01-00-00-00".equals(jobA) || "1970-01-01-00-00-00".equals(jobB)) ||
                             jobA.equals(jobB)) {
                            longest = parentPath;
                            ancestor = parent;
                        }

                        continue;

                    } else if (fChild.getParentFile() == null || fSel.getParentFile() == null ||
                               !fChild.getParentFile().equals(fSel.getParentFile())) {
                       // A different path is accepted unless it shares bf's parent; the
                       // startsWithPath check above has already required it to contain bf's path.
                       longest = parentPath;
                       ancestor = parent;
                    }
                }
            }
        }
        return ancestor;

    }


    /**
     * Unlike getSelectedBy, this matches by identity along bf's chain of parent links, not by
     * path. An entry with no parent links therefore only finds its own deselection.
     */
    private RestoreFile findDeselectedAncestor(RestoreFile bf) {
        RestoreFile ancestor = bf;

        while (ancestor != null) {
            Iterator i = deselectedSources.iterator();
            while (i.hasNext()) {
                RestoreFile rf = (RestoreFile) i.next();
                if (isSameBackupFile(ancestor, rf)) {
                    return rf;
                }
            }
            ancestor = ancestor.getParentRestoreFile();
        }

        return null;
    }

    public String toString() {
        return backupSetInfo.getName();
    }

    /**
     * Check whether path1 starts with path2.
     */
    private final boolean startsWithPath(String path1, String path2) {
    	// Compares characters up to path2's length. On Windows, ASCII letters match across case,
    	// because 'A' + 32 == 'a'. isParentPath then checks the match ends at a path boundary.
    	// Example: "/ab" against "/a" passes the character loop, but "/ab"'s only parent is "/",
    	// so the result is false.
    	if(path1 == null || path2 == null || path2.length() > path1.length())
    		return false;
    	
    	char[] path1Char = path1.toCharArray();
    	char[] path2Char = path2.toCharArray();
    	int path1Length = path1.length();
    	int path2Length = path2.length();
    	char p1;
    	char p2;
    	
		for(int i = 0; i < path1Length && i < path2Length; i++){
			p1 = path1Char[i];
			p2 = path2Char[i];
			if( p1 != p2 )
				if (!Environment.isWindows)
					return false;
				else
					if( p1 + 32 == p2 && 'A' <= p1 && p1 <= 'Z' && 'a' <= p2 && p2 <= 'z' )
						continue;
					else
						if( p2 + 32 == p1 && 'A' <= p2 && p2 <= 'Z' && 'a' <= p1 && p1 <= 'z')
							continue;
						else
							return false;
		}
        
		return isParentPath(path1, path2);        
    }
    
    /**
     * Loads the children of the given file into the list.
     * Callers must call setParentRestoreFile(RestoreFile) on them to set the parent.
     */
    protected void loadChildren(List<RestoreFile> list, RestoreFile bf, String setName) throws BfsException, LfsException, UnsupportedEncodingException, InterruptedException  {

      // Does nothing once destroyCloudRemoteBDB has run, or in a clone, which never gets a listing
      // helper.
      if(cloudRestoreListUtil == null)
        return;

      cloudRestoreListUtil.listChildren(this, list, bf.getFullPath(), bf.getVirtualPath(), 0, -1, setName, null, "", backupJob.equals("") ? "ALL": "");
    }


    /**
     * An exact identity match makes bf selectable at once. Otherwise an entry with the same path
     * but a different job or type blocks it when either entry is a directory. The first deciding
     * entry in list order wins.
     */
    public boolean isSelectable(RestoreFile bf, ArrayList<RestoreFile> list) {
        String child = bf.getFullPath();

        Iterator i = list.iterator();
        while (i.hasNext()) {
            RestoreFile parent = (RestoreFile) i.next();
            if (isSameBackupFile(parent, bf)) {
                return true;
            }

            String parentPath = parent.getFullPath();
            if (parentPath.equals(child)) {
                if (bf.isDir() || parent.isDir()) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isSelectable(RestoreFile bf) {
        if (bf == null || !isSelectable(bf, selectedSources)) {
            return false;
        }
        return true;
    }
    
    /**
     * Looks the set up by id in the current profile, and may return null if the profile no longer
     * has it.
     */
    public final com.ixdaria.obc.core.profile.BackupSet getBackupSet(){
            return projectInfo.getProfile().getBackupSetById( getBackupSetID() );
    }

   	public String getName() {
   		return backupSetInfo.getName(); 
   	}

    public final String getBackupSetID() {
   		return backupSetInfo.getId();
   	}

   	public final void setBackupJob(String s) {
   		backupJob = s;
   	}

   	public final String getBackupJob() {
   		return backupJob;
   	}

   	public String getType(){
        return backupSetInfo.getType();
   	}

    /**
     * Exchange Mail (MAPI), VMware and Windows virtualization sets always report permission. Other
     * types follow the restorePermission flag, which starts as true.
     */
    public boolean isRestorePermission() {
        boolean isExchangeMailMAPIOrVMVirtual = false;
        String type = backupSetInfo.getType();
        isExchangeMailMAPIOrVMVirtual = ("Microsoft Exchange Mail (MAPI)".equals(type) ||
                                        "VMware Virtualization".equals(type) ||
                                        "Microsoft Windows Virtualization".equals(type) ) ? true : false;


        if (isExchangeMailMAPIOrVMVirtual == false && !restorePermission)
            return false;

        return true;
    }

    public void setRestorePermission(boolean isRestorePermission) {
        this.restorePermission = isRestorePermission;
    }

    public SetDescriptor getBackupSetInfo() {
   		return backupSetInfo;
   	}
    	
	/**
	 * Equal strings count as a match. Otherwise the parent chain of grandParent is walked with
	 * File.equals. Example: "/a/b/c" with "/a" checks "/a/b" and then "/a", so the result is true.
	 */
	public boolean isParentPath(String grandParent, String parent) {
        if (grandParent.equals(parent)) { // equal paths count as parent
            return true;
        }

        File fileLevel1 = new File(grandParent);
        File fileParent = fileLevel1.getParentFile();
        fileLevel1 = new File(parent);

        while (fileParent != null) {
            if (fileParent.equals(fileLevel1)) {
                return true;
            }

            fileParent = fileParent.getParentFile();
        }
        return false;
    }

	/**
	 * The shared index instance takes part in equality, so sets with separately opened indexes
	 * differ only if that index's equals tells them apart.
	 */
	public boolean equals(Object other) {

        if (other == null || !( other instanceof RestoreSet ))
            return false;

        RestoreSet oth = (RestoreSet)other;

        return
           (projectInfo == null? oth.projectInfo == null : projectInfo.equals(oth.projectInfo)) &&
           StringUtil.isEqual(restoreID, oth.restoreID) &&
           BackupSetActions.areListsEqual(selectedSources, oth.selectedSources) &&
           BackupSetActions.areListsEqual(deselectedSources, oth.deselectedSources) &&
           BackupSetActions.areListsEqual(filters, oth.filters) &&
           (backupSetInfo == null? oth.backupSetInfo == null : backupSetInfo.equals(oth.backupSetInfo)) &&
           StringUtil.isEqual(destinationID, oth.destinationID) &&
           StringUtil.isEqual(workingDir, oth.workingDir) &&
           (cloudRemoteBDB == null ? oth.cloudRemoteBDB == null : cloudRemoteBDB.equals(oth.cloudRemoteBDB)) &&
           StringUtil.isEqual(backupJob, oth.backupJob) &&
           restorePermission == oth.restorePermission && 
           (crypto == null? oth.crypto == null : crypto.equals(oth.crypto));
    }

    /**
     * Copies the selection lists, filters, descriptor and crypto config, but shares projectInfo
     * and the index. The listing helper is left null, so the clone's loadChildren never lists
     * children.
     */
    public Object clone() {
        RestoreSet clone = new RestoreSet();
        clone.projectInfo = this.projectInfo;
        clone.restoreID = this.restoreID;
        clone.selectedSources = cloneList(this.selectedSources);
        clone.deselectedSources = cloneList(this.deselectedSources);
        ArrayList<Filter> filterCopies = new ArrayList<Filter>();
        for (Filter filter : this.filters) {
            filterCopies.add(filter.duplicate());
        }
        clone.filters = filterCopies;
        clone.backupSetInfo = (SetDescriptor)this.backupSetInfo.clone();
        clone.destinationID = this.destinationID;
        clone.workingDir = this.workingDir;
        // Shared reference: destroyCloudRemoteBDB on either set shuts the other's index down too.
        clone.cloudRemoteBDB = this.cloudRemoteBDB;
        clone.backupJob = this.backupJob;
        clone.restorePermission = this.restorePermission;
        clone.crypto = this.crypto != null? (CryptoConfig)this.crypto.clone() : null;
        return clone;
    }

    /**
     * Each RestoreFile is cloned on its own. Parent links inside the copies are whatever
     * RestoreFile.clone leaves them.
     */
    private static ArrayList<RestoreFile> cloneList(ArrayList<RestoreFile> in) {
        ArrayList<RestoreFile> out = new ArrayList<RestoreFile>();
        Iterator<RestoreFile> iterator = in.iterator();
        while (iterator.hasNext()) {
            out.add((RestoreFile)((RestoreFile)iterator.next()).clone());
        }
        return out;
    }

    /**
     * Returns null in this class; getUserHome and getRoot both go through it.
     */
    protected String getRootPath(){ return null; };

    public String getUserHome() {
        return FileUtil.getUserHome(getRootPath());
    }

    public boolean isPathSelected(String fullPath) {
    	return isPathSelected(fullPath, false);
    }
    
    // Returns "selected" if a longer matching source path than the one in sourcePathPair is found, otherwise "result"
    private boolean checkSelectedPaths(String toBeCheckedPath, ArrayList<RestoreFile> list, boolean selected, NamePair sourcePathPair, boolean result){
        // The NamePair carries the longest matching source path between the two calls from
        // isPathSelected. Only an entry longer than that path can change the result.
        Iterator selectedSrcListItor = list.iterator();
        while (selectedSrcListItor.hasNext()) {
            final RestoreFile source = (RestoreFile)selectedSrcListItor.next();
            String sourcePath = source.getFullPath();

            if (!startsWithPath(toBeCheckedPath, sourcePath)) continue;

            // Besides passing the prefix test, the source must be the checked path itself or one
            // of its File parents before it replaces the current best match.
            if (toBeCheckedPath.length() >= sourcePath.length())  //parent path..
                if (sourcePathPair.getName().length() < sourcePath.length()) {  //overridden!!
                    File f = new File(sourcePath);
                    File toBeChecked = new File(toBeCheckedPath);
                    while (toBeChecked != null){
                        if (toBeChecked.equals(f)){
                            sourcePathPair.setName(sourcePath); //overridden!!
                            result = selected;
                            break;
                        }
                        toBeChecked = toBeChecked.getParentFile();
                    }
                }
        }

        return result;
    }

	/**
	 * Resolution order: with isMustIncluded and no selections, every path counts as selected.
	 * Otherwise filter status 0 or 1 decides first, then the deepest selected or deselected source
	 * wins. Example: selected "/a" and deselected "/a/b" make "/a/b/c" unselected. The same path
	 * in both lists stays selected, because a deselection must be strictly longer.
	 */
	public boolean isPathSelected(String fullPath, boolean isMustIncluded) {
        // A constant false, so !excluded means selected and excluded means not selected.
        final boolean excluded = false;

        if (isMustIncluded && selectedSources.size() == 0) {
            return !excluded;
        }

        File toBeChecked = new File(fullPath);
        int status = Filter.getStatus(filters, toBeChecked);
        if (status == 0) {
            return !excluded;
        }
        if (status == 1) {
            return excluded;
        }

        // Starts with an empty best path, so the first covering source always takes over.
        NamePair sourcePathPair = new NamePair("");

        boolean result = checkSelectedPaths(fullPath, selectedSources, !excluded, sourcePathPair, excluded);
        // Runs after the selected pass, so a deselection overrides only when its path is longer
        // than the best selection.
        result = checkSelectedPaths(fullPath, deselectedSources, excluded, sourcePathPair, result);

		return result;
	}

	/**
	 * True when the list holds an entry strictly below toBeCheckedPath; the walk up its File
	 * parents confirms the relationship.
	 */
	private boolean hasSelectedChild(String toBeCheckedPath, ArrayList<RestoreFile> list) {

        File toBeChecked = new File(toBeCheckedPath);

        Iterator selectedSrcListItor = list.iterator();
        while (selectedSrcListItor.hasNext()) {
            final RestoreFile source = (RestoreFile)selectedSrcListItor.next();
            String sourcePath = source.getFullPath();

            if (!startsWithPath(sourcePath, toBeCheckedPath))
                continue;

            if (sourcePath.length() <= toBeCheckedPath.length())
                continue;

            File f = new File(sourcePath);
            while (f != null){
                if (f.equals(toBeChecked)){ //found a child..
                    return true;
                }
                f = f.getParentFile();
            }
        }

        return false;
        
    }

    /**
     * A path is partial when either list has an entry below it. Entries at the path itself do not
     * count.
     */
    public boolean isPathPartial(String fullPath) {

        if (!hasSelectedChild(fullPath, selectedSources) &&
            !hasSelectedChild(fullPath, deselectedSources))
            return false;
        return true;
    }
    
    public String getWorkingDir() {
        return workingDir;
    }

    public String getRoot(){
        return getRootPath();
    }

    public String getVersion() {
        return backupSetInfo.getApplicationVersion();
    }
    
    ///////////////////////////////////////////////////////////////////////
    //// Temporary working directories
    ///////////////////////////////////////////////////////////////////////
    
    public File getTempDir() {
        // The system temp directory is used when the flag is set, or when the backup set or its
        // working directory cannot be found on disk.
        if (EnvironmentFlags.useSystemTempDir) {
            return new File(systemTempDir);
        } else {
            BackupSet backupSet = null;
            UserProfile profile = projectInfo.getProfile();
            backupSet =  profile != null? profile.getBackupSetById(backupSetInfo.getId())
            		: null;
            File backupSetDir = null;
            if (backupSet != null) {
                backupSetDir = new File(backupSet.getWorkingDir());
            }
            if (backupSetDir != null && FileUtil.exists(backupSetDir)) {
                return backupSetDir;
            } else {
                return new File(systemTempDir);
            }
        }
    }

    public File getTempWorkingDir() { return getTempWorkingDir("RestoreSet"); }
    /**
     * Builds base/category/backupSetId, for example <tmp>/RestoreSet/<id>. The enforced directory
     * replaces the base, and the directory is not created here.
     */
    public File getTempWorkingDir(String category) {
        File tempDir = getTempDir();
        if (enforcedTempDir != null) {
            tempDir = new File(enforcedTempDir);
        }
        tempDir = new File(tempDir, category);
        return new File(tempDir, backupSetInfo.getId());
    }

    public ProjectInfo getProjectInfo()
    {
    	return projectInfo;
    }
    
    /**
     * Get the backup set's crypto config
     */
    public CryptoConfig getCrypto()
    {
    	// Once a value is cached it is returned, even if the backup set's crypto config changes
    	// later.
    	if(crypto != null)
    		return crypto;
    			
    	// A missing projectInfo is possible only through clone; the public constructors reject it.
    	// The empty config is cached.
    	if(projectInfo == null)
    	{
    		crypto = CryptoConfig.empty();
    		return crypto;
    	}
    	
    	BackupSet bs = null;
    	UserProfile profile = projectInfo.getProfile();
    	
    	// If the profile lacks the backup set, an empty config is returned without caching, so the
    	// next call looks the set up again.
    	bs =  profile != null? profile.getBackupSetById(getBackupSetID())
    		: null;
    	
    	if(bs != null)
    	{
    		crypto = bs.getCrypto();
    		return crypto;
    		
    	}
    	else
    		return  CryptoConfig.empty();
    }
    
    //file path checking
    public boolean isDirExist(File dir){
        // A missing directory is created. Any exception during creation results in false, and
        // success is confirmed by checking again.
        if ( !FileUtil.exists(dir) ) {
            try {
                FileUtil.makeDirectory(dir);
                return FileUtil.exists(dir);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }
    

    /**
     * Checks a directory can be written by writing one byte to "Test.tmp" and deleting it. An
     * existing file with that name is overwritten and then deleted. Any IOException, including one
     * from close, gives false.
     */
    public boolean checkWritable(File dir){
        if(!isDirExist(dir))
            return false;

        File f = new File(dir, "Test.tmp");
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                out.write(1);
            } finally {
                out.close();
                // Runs in finally, so the test file is also deleted after a failed write.
                f.delete();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

}
