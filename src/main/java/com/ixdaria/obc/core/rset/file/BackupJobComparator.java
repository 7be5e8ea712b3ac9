/*
 * Orders restore files by backup job name so that dated jobs come first, earliest to latest, and a
 * job named Current sorts after any dated job.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;
import com.ixdaria.afc.util.LogUtil;

import java.util.Comparator;
import java.util.Date;

final class BackupJobComparator
  implements Comparator
{
  public final int compare(Object o1, Object o2)
  {
    RestoreFile t1 = (RestoreFile)o1; RestoreFile t2 = (RestoreFile)o2;
    if ((t1 == null) || (t2 == null)) return 0;

    String t1Job = t1.getBackupJob();
    String t2Job = t2.getBackupJob();

    // Current is matched case-insensitively, and a Current t1 against a dated t2 returns 1, which
    // puts Current last.
    if (("Current".toLowerCase().equals(t1Job.toLowerCase())) && 
      (!"Current".toLowerCase().equals(t2Job.toLowerCase()))) return 1;

    // Job names here are parsed with the yyyy-MM-dd-HH-mm-ss pattern, and t1 sorts after t2 only
    // when its time is strictly later.
    if (("Current".toLowerCase().equals(t1Job.toLowerCase())) || 
      (!"Current".toLowerCase().equals(t2Job.toLowerCase()))) {
      Date t1Job_dt = LogUtil.parseDate(t1Job, "yyyy-MM-dd-HH-mm-ss");
      Date t2Job_dt = LogUtil.parseDate(t2Job, "yyyy-MM-dd-HH-mm-ss");

      if (t2Job_dt.getTime() < t1Job_dt.getTime()) return 1;
    }

    // A dated t1 against a Current t2 ends here, and so does a t1 whose time is not later than
    // t2's.
    return -1;
  }
}
