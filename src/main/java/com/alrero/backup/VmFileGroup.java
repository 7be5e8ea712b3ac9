package com.alrero.backup;

import java.util.ArrayList;

import lombok.SneakyThrows;

/**
 * A directory of a VMware backup being restored, with the files found under it. The permission
 * of the directory holds the serialized configuration of the inventory object it stands for.
 */
final class VmFileGroup
{
  private final VmwareRestoreCmd cmd;
  private final String permission;
  private final String path;
  private final ArrayList<VmFileEntry> entries = new ArrayList<VmFileEntry>();
  private boolean expanded = false;

  VmFileGroup(VmwareRestoreCmd cmd, String permission, String path)
  {
    this.cmd = cmd;
    this.permission = permission;
    this.path = path;
  }

  /** Canonical path of the directory in the backup. */
  final String getPath()
  {
    return path;
  }

  final void setExpanded(boolean expanded)
  {
    this.expanded = expanded;
  }

  final void addEntry(VmFileEntry entry)
  {
    entries.add(entry);
  }

  final ArrayList<VmFileEntry> getEntries()
  {
    return entries;
  }

  /** Rebuilds the inventory object's configuration against the given host. */
  @SneakyThrows
  final ManagedEntityConfig resolveHost(VMHostVCenter host)
  {
    return ManagedEntityConfig.fromString(host.helper, permission);
  }
}
