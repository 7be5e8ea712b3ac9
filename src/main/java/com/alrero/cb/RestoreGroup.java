/*
 * Holds a named group of restore file items at a '/'-separated path, together with its lazily
 * resolved entity and a done flag.
 */
package com.alrero.cb;

import java.util.ArrayList;
import com.alrero.backup.VmwareRestoreCmd;

/**
 * Holds the restore group information
 */
final class RestoreGroup {

  private String name = null;
  private String path = null;  // groupPath with / delimiter

  private BackupEntity entityConfig = null;

  private boolean done = false;

  private ArrayList<RestoreFileItem> items = new ArrayList<RestoreFileItem>();

  public RestoreGroup(VmwareRestoreCmd restoreCmd, String name, String groupPath) {
    this.name = name;
    this.path = groupPath;
  }

  public String getPath() {
    return path;
  }

  public void addItem(RestoreFileItem itemGroup) {
    this.items.add(itemGroup);
  }

  public ArrayList<RestoreFileItem> getItems() {
    return items;
  }

  /**
   * Resolves only for a named group, and reuses the result once it is non-null. A null result is
   * resolved again on the next call, and an unnamed group returns null.
   */
  public BackupEntity resolveEntity(EntityResolver alert) {
    if (entityConfig == null && name != null) {
      entityConfig = alert.resolve(name, path);
    }
    return entityConfig;
  }

  public boolean isDone() {
    return done;
  }

  public void setDone(boolean done) {
    this.done = true;
  }
}
