/*
 * Applies a backup set's retention settings through a CloudFileManager and records the outcome as
 * usage entries. apply reads the period, unit and type, and asks the cleaner for a listing chosen
 * by type and unit. It then always calls scanFiles and logs through the ReportManager. The cleaner
 * passed to apply is kept in a field so cancel can stop its scan, so cancel needs an earlier
 * apply.
 */
package com.alrero.backup;

import com.ixdaria.afc.bfs.cloud.FileSummaryCalculator;
import com.ixdaria.obx.cxp.cloud.AbstractDestination;
import com.ixdaria.obx.cxp.cloud.AdvancedRetentionPolicy;
import com.ixdaria.obx.cxp.cloud.BackupSet;
import com.ixdaria.obx.cxp.cloud.RetentionPolicySettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class RetentionPolicyApplier {
  private ReportManager logger;
  private String label;
  private String backupSetId;
  /**
   * Set by apply and read by cancel; it stays null until apply has run.
   */
  private CloudFileManager cleaner;

  public RetentionPolicyApplier(ReportManager logger, String label) {
    this.logger = logger;
    this.label = label;
  }

  public final void apply(CloudFileManager cleaner, BackupSet backupSet, AbstractDestination dest)
  throws IOException {
    backupSetId = backupSet.getID();
    RetentionPolicySettings rplSettings = backupSet.getRetentionPolicySettings();
    // The period is one number whose meaning depends on the unit: a day count for DAYS, a job
    // count for JOBS.
    int s = rplSettings.getPeriod();
    String unit = rplSettings.getUnit();
    String t = rplSettings.getType();
    RetentionPolicyList rplList = new RetentionPolicyList();
    // Only ADVANCED settings load the policy list; otherwise it keeps its empty default, and only
    // the ADVANCED branch below reads it.
    if ("ADVANCED".equals(t)) {
      ArrayList list = rplSettings.getAdvancedRetentionPolicies();
      rplList.setPolicies(list);
    }
    // Handed to whichever listing call runs; its bytesCopied and filesCopied totals feed the final
    // usage entry.
    FileSummaryCalculator calculator = new FileSummaryCalculator();
    RetentionResult result = null;
    // A GregorianCalendar made with no arguments uses the default time zone, so listings run
    // against the local zone.
    GregorianCalendar gc = new GregorianCalendar();
    TimeZone timeZone = gc.getTimeZone();
    ArrayList dates;

    if (rplList != null) {
      // Builds a sample list of advanced policies; the list is not used further.
      new ArrayList(1);
      ArrayList retentionPolicyList = new ArrayList();

      AdvancedRetentionPolicy rp =
      new AdvancedRetentionPolicy();
      rp.setPolicyType("DAILY");
      rp.setNumbersToKeep(7);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("WEEKLY");
      rp.setNumbersToKeep(7);
      rp.setMonday(true);
      rp.setThursday(true);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("MONTHLY");
      rp.setNumbersToKeep(7);
      rp.setDateType("EXACT");
      rp.setDay(31);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("MONTHLY");
      rp.setNumbersToKeep(7);
      rp.setDateType("WEEK_OF_MONTH");
      rp.setWeek(4);
      rp.setDay(6);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("QUARTERLY");
      rp.setNumbersToKeep(7);
      rp.setDateType("EXACT");
      rp.setMonth(1);
      rp.setDay(31);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("QUARTERLY");
      rp.setNumbersToKeep(7);
      rp.setDateType("WEEK_OF_MONTH");
      rp.setMonth(3);
      rp.setWeek(1);
      rp.setDay(6);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("YEARLY");
      rp.setNumbersToKeep(7);
      rp.setDateType("EXACT");
      rp.setMonth(11);
      rp.setDay(31);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("YEARLY");
      rp.setNumbersToKeep(7);
      rp.setDateType("WEEK_OF_MONTH");
      rp.setMonth(2);
      rp.setWeek(2);
      rp.setDay(5);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("YEARLY");
      rp.setNumbersToKeep(7);
      rp.setDateType("WEEK_OF_YEAR");
      rp.setWeek(53);
      rp.setDay(5);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("CUSTOM");
      rp.setDateType("EXACT");
      rp.setYear(2005);
      rp.setMonth(4);
      rp.setDay(5);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("CUSTOM");
      rp.setDateType("WEEK_OF_MONTH");
      rp.setMonth(4);
      rp.setWeek(5);
      rp.setDay(6);
      rp.setYear(2005);
      retentionPolicyList.add(rp);
      rp = new AdvancedRetentionPolicy();
      rp.setPolicyType("CUSTOM");
      rp.setDateType("WEEK_OF_YEAR");
      rp.setWeek(3);
      rp.setDay(6);
      rp.setYear(2005);
      retentionPolicyList.add(rp);
    }

    this.cleaner = cleaner;
    if ("ADVANCED".equals(t)) {
      dates = rplList.getDates();
      // An empty date list skips the listing and leaves result null, so only the final usage entry
      // is written.
      if (dates.size() > 0) {

        // collectDates gathers the dates through a HashSet, so their order is arbitrary; sorting
        // with the shared BackupFileList comparator gives a defined order before listing.
        Collections.sort(dates, BackupFileList.comparator);
        result = cleaner.listFilesFromList(timeZone, dates, calculator);
      }
    } else if ("SIMPLE".equals(t)) {
      if ("DAYS".equals(unit)) {
        result = cleaner.listPitFiles(timeZone, s, calculator);
      } else if ("JOBS".equals(unit)) {
        result = cleaner.listFiles(s, calculator);
      }
    }
    // Runs whether or not a listing was requested.
    cleaner.scanFiles();

    // With a result there are two RETENTION_POLICY entries, this zero-count one and the one below;
    // without a result only the one below is written.
    if (result != null) {

      logger.addUsage(backupSet.getID(), backupSet.getName(), backupSet.getType(),
                      BackupDateUtil.currentDateTimeString(), dest.getId(), dest.getName(), label, 0L, 0L, "RETENTION_POLICY");
    }
    // Always written; for example, 2,048 bytes and 3 files give a count of 2,051 here.
    logger.addUsage(backupSetId, backupSet.getName(), backupSet.getType(),
                    BackupDateUtil.currentDateTimeString(), dest.getId(), dest.getName(), label, calculator.bytesCopied + calculator.filesCopied, 0L, "RETENTION_POLICY");
  }

  /**
   * Stops only the cleaner stored by the latest apply.
   */
  public final void cancel() {
    cleaner.cancelScan();
  }
}
