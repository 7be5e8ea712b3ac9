package com.ixdaria.AlreRo.uicomponent.explorer;

import com.ixdaria.afc.bfs.BackupFile;
import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.bfs.cloud.CloudFileSearcher;
import com.ixdaria.afc.bfs.cloud.CloudFileSearcher$SearchDirBean;
import com.ixdaria.afc.bfs.cloud.CloudFileSearcher$SearchFileBean;
import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.obc.core.profile.BackupSet;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.CloudSearchFileListTask;

import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.SwingWorker;

/**
 * runs a restore file search in the background and
 * updates the progress of the search explorer.
 */
public final class RestoreSearchWorker extends SwingWorker {
  
  // the search job being executed by this worker
  private CloudSearchFileListTask searchJob;
  // used to pace the worker thread
  private SignalGate pacer;
  // the UI component that created and launched this worker
  private final JRestoreSearchExplorer explorer;
  
  RestoreSearchWorker(JRestoreSearchExplorer explorer) {
    super();
    this.explorer = explorer;
    String backupLocation = explorer.restoreContext.getBackupJob();
    BackupSet backupSet = BackupSetActions.getBackupSetById(explorer.restoreContext.getBackupSetID());
    String timeZone = backupSet.getTimeZone().getID();
    // The result of findDestination is not used.
    backupSet.getDestinationSettings().findDestinationById(explorer.restoreContext.getDestinationID());
    searchJob = new CloudSearchFileListTask(
      backupLocation, explorer.getSearchPath(),
      explorer.searchKeyword, explorer.searchDirResults, explorer.searchFileResults, timeZone,
      JRestoreSearchExplorer.getSearchOptions(explorer).getFilterType(), 
      explorer.getSearchFilter(), 
      explorer.getSearchScope(),
      explorer.restoreContext.getCloudRemoteBDB());
  }
  
  protected final void cancelSearch(boolean gracefully) {
    // Cancels the worker and also the search job running on its own thread.
    cancel(gracefully);
    if(searchJob != null)
      searchJob.cancel();
  }
  
  /**
   * Waits about one second in two 500 ms steps, adding 10% each step until the bar reaches 80;
   * returns false as soon as the explorer is cancelled.
   */
  private boolean advanceProgress() {
    int numUpdateAttempts = 0;
    while( true ) {
      if(explorer.cancelled) {
        return false;
      }
      numUpdateAttempts++;
      int currentPercent = 0;
      // The bar stops rising here at 80 or 90, leaving the rest for the finishing steps in
      // doInBackground.
      if( (currentPercent=JRestoreSearchExplorer.getProgressBar(explorer).getValue()) < 80 ) {
        JRestoreSearchExplorer.getProgressBar(explorer).setValue(currentPercent + 10);
      }
      pacer.await(500L);
      if( numUpdateAttempts >= 2 ) {
        break;
      }
    }
    return true;
  }
  
  private void collectResults() {
    // create the RestoreFiles
    ArrayList results = new ArrayList();
    if(explorer.searchDirResults != null && !explorer.searchDirResults.isEmpty()) {
      CloudFileSearcher$SearchDirBean dirBean;
      for(Iterator i = explorer.searchDirResults.iterator(); i.hasNext();) {
        // Beans without a backup file are skipped.
        if((dirBean = (CloudFileSearcher$SearchDirBean)i.next()).getBackupFile() != null) {
          // mark the directory as latest unless it is deleted
          BackupFile dirFile;
          (dirFile = dirBean.getBackupFile()).setLatest(!dirFile.isDeleted());
          // Each call builds a new list from all results so far and replaces the explorer's
          // results.
          results.add(new RestoreFile(dirFile));
        }
      }
    }
    if(explorer.searchFileResults != null && !explorer.searchFileResults.isEmpty()) {
      CloudFileSearcher$SearchFileBean fileBean;
      for(Iterator i = explorer.searchFileResults.iterator(); i.hasNext();) {
        if((fileBean = (CloudFileSearcher$SearchFileBean)i.next()).getBackupFile() != null) {
          BackupFile file;
          (file = fileBean.getBackupFile()).setLatest(!file.isDeleted());
          results.add(new RestoreFile(file));
        }
      }
    }
    explorer.setSearchResults(results);
  }
  
  public final void done() {
    // unless the search was cancelled and has failed
    if( !explorer.cancelled || !searchJob.isFailed() ) {
      JRestoreSearchExplorer.finishSearch(explorer);
    }
  }
  
  protected final Object doInBackground() {
    // The gate must exist before the loop, since advanceProgress waits on it.
    pacer = new SignalGate();
    // The search runs on its own thread while this worker polls its state.
    new Thread(searchJob).start();
    JRestoreSearchExplorer.getProgressBar(explorer).setValue(10);
    // permit application user to cancel this dialog
    JRestoreSearchExplorer.getCancelButton(explorer).setEnabled(true);
    // continuously update the progress bar until the search is
    // cancelled, succeeds or fails
    while( true ) {
      if( !advanceProgress() ) {
        break;
      }
      // Partial results are shown while the search is still running.
      collectResults();
      if( !( explorer.cancelled || searchJob.isSucceeded() || searchJob.isFailed() ) )
        continue;
      break;
    }
    if(searchJob.isSucceeded()) {
      // success, show the complete progress signal to the user for a little
      // and make sure that the progress bar is on 100%
      pacer.await(500L);
      // A success pauses at 95 and then 100 around a final collection, so results that arrive late
      // are included.
      JRestoreSearchExplorer.getProgressBar(explorer).setValue(95);
      // collect the results one last time
      collectResults();
      pacer.await(500L);
      JRestoreSearchExplorer.getProgressBar(explorer).setValue(100);
    }
    return null;
  }
  
}
