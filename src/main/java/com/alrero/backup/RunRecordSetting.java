/*
 * Reads and writes a RunRecord as a settings file. newKey maps the two retention namespaces to
 * RunRecord and RetainJobKey, so reading builds those classes. readRunRecord returns the first
 * non-null key, or null when there is none. writeRunRecord writes the record as the only root key
 * of a new setting.
 */
package com.alrero.backup;

import com.ixdaria.afc.cxp.Key;
import com.ixdaria.afc.cxp.Setting;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

public final class RunRecordSetting extends Setting {
  public static RunRecord readRunRecord(File file) throws IOException {
    RunRecordSetting setting = new RunRecordSetting();
    setting.read(file);

    for (Iterator it = setting.getKeys().iterator(); it.hasNext(); ) {
      RunRecord runRecord = (RunRecord)it.next();
      if (runRecord != null) {
        return runRecord;
      }
    }
    return null;
  }

  /** The record and its jobs are named by the retention namespaces, not by these classes. */
  protected Key newKey(String name) {
    // Any other name falls back to the base Setting behavior.
    if ("com.ixdaria.obc.util.retention.RunRecord".equals(name)) {
      return new RunRecord();
    }
    if ("com.ixdaria.obc.util.retention.RetainJob".equals(name)) {
      return new RetainJobKey();
    }
    return super.newKey(name);
  }

  public static void writeRunRecord(File file, RunRecord runRecord) throws IOException {
    RunRecordSetting setting = new RunRecordSetting();
    setting.addRootKey(runRecord);
    setting.write(file);
  }
}
