/*
 * Persists the state of a retention run as a settings key: a version, a run time and a list of
 * retain-job sub keys. preWrite copies the fields into key values and sub keys before a write.
 * postRead rebuilds the fields from them after a read, keeping one job per job id. copy and clone
 * give a separate record with its own job keys.
 */
package com.alrero.backup;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.SettingException;
import com.ixdaria.afc.cxp.SettingRuntimeException;
import com.ixdaria.afc.util.StringUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public final class RunRecord extends Key {
  private String version;

	private String runTime;

  /**
   * postRead builds this list with at most one job per job id; setRetainJobs stores the given list
   * as it is.
   */
  private ArrayList<RetainJobKey> retainJobs;

  public RunRecord() {
    this("", "", new ArrayList());
  }

  private RunRecord(String version, String runTime, ArrayList<RetainJobKey> retainJobs) {
    super("com.ixdaria.obc.util.retention.RunRecord");
    setAllowMultiple(false);
    this.version = version;
    this.runTime = runTime;
    this.retainJobs = retainJobs;
  }

  public final void setRunTime(String runTime) {
    this.runTime = runTime;
  }

  /**
   * A linear search that returns the index of the first job with this id, or -1 for a null or
   * empty list or a null id.
   */
  private static int indexOfJob(ArrayList<RetainJobKey> retainJobList, String jobId) {
    if ((retainJobList != null) && (!retainJobList.isEmpty()) && (jobId != null)) {
      for (int i = 0; i < retainJobList.size(); i++) {
        RetainJobKey job = (RetainJobKey)retainJobList.get(i);
        if (jobId.equals(job.getJobId())) return i;
      }
    }
    return -1;
  }

  /**
   * A job whose id is already present takes the old job's place, so order is kept: [A, B] plus a
   * new B gives [A, new B]. Otherwise the job is appended.
   */
  private static void addOrReplaceJob(ArrayList<RetainJobKey> retainJobList, RetainJobKey job)
  {
    if ((retainJobList == null) || (job == null)) return;
    int index = indexOfJob(retainJobList, job.getJobId());
    if (index != -1) {
      retainJobList.remove(index);
      retainJobList.add(index, job);
      return;
    }
    retainJobList.add(job);
  }

  public final ArrayList<RetainJobKey> getRetainJobs()
  {
    return retainJobs;
  }

  public final void setRetainJobs(ArrayList<RetainJobKey> retainJobs) {
    this.retainJobs = retainJobs;
  }

  protected final void preWrite() {
    // Clearing first means values and sub keys from an earlier write do not pile up with the
    // current ones.
    clear();
    updateValue("version", version);
    updateValue("run-time", runTime);
    if (retainJobs != null)
      for (Iterator it = retainJobs.iterator(); it.hasNext(); )
        addSubKey((RetainJobKey)it.next());
  }

  protected final void postRead()
  throws SettingException.InvalidValueTypeExpt
  {
    version = getStringValue("version");
    runTime = getStringValue("run-time");
    // The existing list object is emptied rather than replaced, so a list handed in through
    // setRetainJobs is refilled in place.
    if (retainJobs != null)
      retainJobs.clear();
    else {
      retainJobs = new ArrayList();
    }
    Collection collection;
    try {
      collection = getSubKeys("com.ixdaria.obc.util.retention.RetainJob");
    } catch (SettingRuntimeException.ElementNotFoundExpt ex) {
      // With no RetainJob sub keys, the record keeps an empty job list.
      return;
    }
    if (collection == null) return;

    for (Iterator it = collection.iterator(); it.hasNext(); ) {
      Key obj = (Key)it.next();
      // Other sub key types are skipped, and each job is stored as a copy rather than as the key
      // read from the file.
      if ((obj instanceof RetainJobKey)) {
        RetainJobKey job = ((RetainJobKey)obj).copy();
        if (retainJobs == null) {
          retainJobs = new ArrayList();
        }
        addOrReplaceJob(retainJobs, job);
      }
    }
  }

  public final void validate() throws SettingException {
    String ns = getKeyName();
    if (!ns.equals("com.ixdaria.obc.util.retention.RunRecord")) {
      throw new SettingException("Namespace must be com.ixdaria.obc.util.retention.RunRecord");
    }
  }

  public final boolean equals(Object obj) {
    if ((obj == null) || (!(obj instanceof RunRecord))) {
      return false;
    }
    RunRecord runRecord = (RunRecord)obj;
    if (!StringUtil.isEqual(version, runRecord.version))
      return false;
    if (!StringUtil.isEqual(runTime, runRecord.runTime))
      return false;
    if (!BackupSetActions.areListsEqual(retainJobs, runRecord.retainJobs)) {
      return false;
    }
    return true;
  }

  public final String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append("Run Record: Version = " + version);
    sb.append(", Run Time = " + runTime);
    sb.append(", Retain Job List = [" + BackupSetActions.listToString(retainJobs) + "]");
    return sb.toString();
  }

  /**
   * The new record starts with an empty job list, so each source job is copied with
   * RetainJobKey.copy; the copyInto branch runs only for an id already in the target list. Jobs
   * pass through temp so the result keeps the source order.
   */
  private RunRecord copy()
  {
    RunRecord copy = new RunRecord();
    if (copy == null) return copy();
    copy.setAllowMultiple(isAllowMultiple());
    copy.version = version;
    copy.runTime = runTime;
    ArrayList from = retainJobs;
    ArrayList to = copy.retainJobs;
    if (from == null) {
      to = null;
    } else {
      if (to == null) {
        to = new ArrayList(from.size());
      }
      ArrayList temp = new ArrayList(from.size());
      for (Iterator it = from.iterator(); it.hasNext(); ) {
        RetainJobKey fromJob = (RetainJobKey)it.next();
        int index = indexOfJob(to, fromJob.getJobId());
        RetainJobKey job;
        if (index == -1) {
          job = fromJob.copy();
        }
        else {
          RetainJobKey toJob = (RetainJobKey)to.remove(index);
          job = fromJob.copyInto(toJob);
        }
        temp.add(job);
      }
      to.clear();
      to.addAll(temp);
    }
    copy.retainJobs = to;
    return copy;
  }

  public final Object clone()
  {
    return copy();
  }
}
