/*
 * Deletes a selection of backed-up files from the destination described by a CloudFileIndex,
 * choosing deleteFilePit for option 0 and deleteFileAll for option 1; any other option fails. The
 * constructor takes the project info from the restore set, or from the index's backup set when
 * there is no restore set. It also builds an optional name filter from a user profile and creates
 * a temporary folder. run normalises VMware entries, creates the CloudFileManager, turns the
 * restore set's selected and deselected sources into lookup keys and dispatches the delete. The
 * finally block always removes the temporary folder and sends the cancel notice. interrupt
 * forwards to the manager only once run has created it.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.NameFilter;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.FileSummaryCalculator;
import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.afc.util.JobDescriptor;
import com.ixdaria.obc.core.ObcRes;
import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.bset.file.CloudFileIndex;
import com.ixdaria.obc.core.profile.BackupSet;
import com.ixdaria.obc.core.profile.RestoreSet;
import com.ixdaria.obc.core.profile.SimpleUserProfile;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public final class CloudDeleteRestoreTask implements JobDescriptor
{
  /**
   * Filled by splitManifestVirtual with one key per selected source; it stays empty when there is
   * no restore set.
   */
  private ArrayList selectedPaths = new ArrayList();
  private ArrayList deselectedPaths = new ArrayList();
  private NameFilter deleteFilter = null;
  private File tempDir;
  private CloudFileManager deleter;
  private RestoreSet restoreSet;
  private ProjectInfo projectInfo;
  private ReportManager reportManager;
  private ReportScheduler deleteOptions;
  private CloudEventSource listener;
  private FileSummaryCalculator cloudFileHelper;
  private boolean forceDelete = false;
  /**
   * Stays -1 unless the constructor sets it; only 0 and 1 reach a delete call in run.
   */
  private int deleteOption = -1;
  private CloudFileIndex remoteBdb;
  /**
   * An empty string means the last run recorded no failure.
   */
  private String errorMessage;
  private static final ObcRes resources = ProjectInfo.getResource();


  public CloudDeleteRestoreTask(RestoreSet paramRestoreSet, String paramString, int paramInt, SimpleUserProfile paramSimpleUserProfile, Locale paramLocale, boolean paramBoolean, CloudFileIndex paramCloudFileIndex, ReportScheduler paramReportScheduler)
  {
    this.errorMessage = "";

    if (paramCloudFileIndex == null) {
      // A null index is rejected because the backup set, destination and listener are all read
      // from it.
      throw new RuntimeException("[CloudDeleteAllFilesCmd] RemoteBDB.Cloud cannot be null.");
    }

    BackupSet localBackupSet = paramCloudFileIndex.getBackupSet();

    this.projectInfo = (paramRestoreSet == null ? localBackupSet.getProjectInfo() : paramRestoreSet.getProjectInfo());
    this.restoreSet = paramRestoreSet;
    this.deleteOption = paramInt;
    this.forceDelete = paramBoolean;
    this.reportManager = this.projectInfo.getReportManager();
    // The listener is the index's access info, used for the skip and cancel notices in run.
    this.listener = paramCloudFileIndex.getAccessInfo();

    // For example, a backup set with id 42 gets the folder "42-Delete" inside its working
    // directory.
    this.tempDir = new File(localBackupSet.getWorkingDir(), localBackupSet.getID() + "-Delete");
    FileUtil.makeDirectory(this.tempDir);

    // Without a profile the filter stays null and is passed as null to the delete call.
    if (paramSimpleUserProfile != null) {
      this.deleteFilter = new NameFilter(true, paramSimpleUserProfile.getPattern(), paramSimpleUserProfile.getMatchMode(), paramSimpleUserProfile.getTarget(), paramLocale, paramSimpleUserProfile.getApplication());
    }


    this.cloudFileHelper = new FileSummaryCalculator();

    this.remoteBdb = paramCloudFileIndex;
    this.deleteOptions = paramReportScheduler;
  }

  /**
   * Before run creates the deleter this does nothing, so an early interrupt is not remembered.
   */
  public final void interrupt() { if (this.deleter != null) {
      this.deleter.cancelDelete();
    }
  }

  // Entries without a target path use their trimmed virtual path as the full path
  private static void normalizeVirtualPaths(ArrayList<RestoreFile> paramArrayList)
  {
    // A null list is ignored.
    if (paramArrayList == null) return;
    int i = paramArrayList.size();
    for (int j = 0; j < i; j++)
    {
      RestoreFile localRestoreFile = (RestoreFile)paramArrayList.get(j);
      String str1 = localRestoreFile.getVirtualPath();
      String str2 = localRestoreFile.getFileSystemObjectTargetCanonicalPath();
      // Only applies when the target path is null or blank and the trimmed virtual path is not
      // blank; the trim inside the condition runs only after the earlier checks pass. For example,
      // virtual path " vm1/disk " with no target becomes full path "vm1/disk" and virtual path
      // null.
      if (((str2 == null) || ("".equals(str2.trim()))) && (str1 != null) && (!"".equals(str1 = str1.trim())))
      {
        localRestoreFile.setVirtualPath(null);
        localRestoreFile.setFullPath(str1);
      }
    }
  }

  public final String getDestinationName() { return this.remoteBdb.getDestination().getId(); }

  public final String getErrorMessage() {
    return this.errorMessage;
  }

  public final void run()
  {
    // Cleared at the start so an earlier failure does not carry into this run.
    this.errorMessage = "";

    try
    {
      // Normalising happens before splitManifestVirtual so the keys are built from the moved full
      // paths.
      if ((this.restoreSet != null) && ("VMware Virtualization".equals(this.restoreSet.getType()))) {
        normalizeVirtualPaths(this.restoreSet.getSelectedSrc());
        normalizeVirtualPaths(this.restoreSet.getDeselectedSrc());
      }

      // From here interrupt can reach the running delete.
      this.deleter = new CloudFileManager(this.remoteBdb);

      if (this.restoreSet != null) {
        splitManifestVirtual();
      }


      String str = this.projectInfo.getProfile().getLoginName();

      // A null restore set leaves the backup job null.
      String fullPath = (this.restoreSet == null ? null : this.restoreSet.getBackupJob());

      // Option 0 calls deleteFilePit and option 1 calls deleteFileAll, both with the same
      // arguments.
      switch (this.deleteOption)
      {
      case 0: 
        this.deleter.deleteFilePit(str, this.cloudFileHelper, fullPath, this.selectedPaths, this.deselectedPaths, this.deleteFilter, this.forceDelete, this.reportManager, this.deleteOptions);



        break;
      case 1: 
        this.deleter.deleteFileAll(str, this.cloudFileHelper, fullPath, this.selectedPaths, this.deselectedPaths, this.deleteFilter, this.forceDelete, this.reportManager, this.deleteOptions);



        break;
      default: 
        // An unknown option goes to the catch below and becomes the error message; the temporary
        // folder is still removed.
        throw new Exception(resources.getMessage("NO_SUCH_DELETE_OPTION"));
      }
    }
    catch (Exception localException) {
      // This is null when the exception carries no message.
      this.errorMessage = localException.getMessage();
      if (this.listener != null) {
        this.listener.fireFileSkip(this.errorMessage);
      }

    } finally {
      // The temporary folder is removed whether the delete succeeded, failed or was rejected.
      if (this.tempDir != null) {
        FileUtil.deleteDir(this.tempDir);
      }
      if (this.listener != null) {
        this.listener.fireFileCancel(this);
      }
    }
  }

  // Builds the lookup keys of the selected and deselected sources
  private void splitManifestVirtual() {
    // Each key joins the full path, backup job, in-backup-job value and type with no separator
    // between them.
    ArrayList selectedSrc = this.restoreSet.getSelectedSrc();
    ArrayList deselectedSrc = this.restoreSet.getDeselectedSrc();
    BackupFile localBackupFile1 = null;
    for (int i = 0; i < selectedSrc.size(); i++) {
      localBackupFile1 = (BackupFile)selectedSrc.get(i);


      this.selectedPaths.add(localBackupFile1.getFullPath() + localBackupFile1.getBackupJob() + localBackupFile1.getInBackupJob() + localBackupFile1.getType());
    }


    for (int i = 0; i < deselectedSrc.size(); i++) {
      localBackupFile1 = (BackupFile)deselectedSrc.get(i);


      this.deselectedPaths.add(localBackupFile1.getFullPath() + localBackupFile1.getBackupJob() + localBackupFile1.getInBackupJob() + localBackupFile1.getType());
    }
  }
}
