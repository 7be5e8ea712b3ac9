/*
 * Collects the backup dates named by a set of advanced retention policies and returns them as a
 * de-duplicated list of 10-character date strings. getDates rebuilds the list from the policies on
 * every call. It first merges and de-duplicates the dates, then trims each entry.
 */
package com.alrero.backup;

import com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

public final class RetentionPolicyList {
  private String name;
  private int days;
  private ArrayList dates;
  /**
   * Empty until setPolicies is called; until then getDates returns an empty list.
   */
  private ArrayList<AdvancedRetentionPolicy> policies;

  public RetentionPolicyList() {
    this("DAYS", 7);
  }

  private RetentionPolicyList(String name, int days) {
    this(name, 7, new ArrayList(1), new ArrayList(1));
  }

  private RetentionPolicyList(String name, int days, ArrayList dates, ArrayList<AdvancedRetentionPolicy> policies) {
    Comparator comparator = BackupFileList.comparator;
    this.name = name;
    this.days = days;
    this.dates = dates;
    this.policies = policies;
  }

  /**
   * Returns a fresh list on each call, so a caller may sort or change it without affecting later
   * calls.
   */
  public final ArrayList getDates() {
    dates = new ArrayList(1);
    collectDates();

    normalizeDates();
    return dates;
  }

  // Zeroes the time part of each date string and keeps only its first 10 characters.
  private void normalizeDates() {
    ArrayList temp = new ArrayList(1);
    for (Iterator it = dates.iterator(); it.hasNext(); ) {
      String next = (String) it.next();
      StringBuffer nextBuf = new StringBuffer(next);
      if (next.length() >= 18) {
        nextBuf.setCharAt(11, '0');
        nextBuf.setCharAt(12, '0');
        nextBuf.setCharAt(14, '0');
        nextBuf.setCharAt(15, '0');
        nextBuf.setCharAt(17, '0');
        nextBuf.setCharAt(18, '0');
        next = nextBuf.substring(0, 19);
      }
      // Example: "2005-04-05 13:45:10" becomes "2005-04-05 00:00:00", then "2005-04-05". Strings
      // shorter than 18 characters are only cut to 10, so every entry needs at least 10
      // characters.
      temp.add(next.substring(0, 10));
    }
    dates = temp;
  }

  public final boolean equals(Object obj) {
    if ((obj == null) || (!(obj instanceof RetentionPolicyList))) {
      return false;
    }
    RetentionPolicyList other = (RetentionPolicyList)obj;
    // getDates rebuilds the dates of both lists before they are compared.
    if ((!name.equals(other.name)) || (days != other.days) || (!getDates().equals(other.getDates()))) {
      return false;
    }
    return true;
  }

  private void collectDates() {
    for (Iterator it = policies.iterator(); it.hasNext(); ) {
      ArrayList bDates = ((AdvancedRetentionPolicy)it.next()).getBackupDates();
      for (Iterator bit = bDates.iterator(); bit.hasNext(); ) {
        dates.add((String) bit.next());
      }
    }
    // Duplicates are removed here, before trimming, so two entries for the same day at different
    // times both survive as equal dates. The HashSet also drops the original order.
    HashSet hashSet = new HashSet(dates);
    dates.clear();
    dates.addAll(hashSet);
  }

  public final void setPolicies(ArrayList<AdvancedRetentionPolicy> policies) {
    this.policies = policies;
  }
}
