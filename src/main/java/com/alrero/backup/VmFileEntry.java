package com.alrero.backup;

import java.io.File;

import com.ixdaria.afc.util.FileUtil;
import com.ixdaria.obc.core.rset.file.DownloadFileSet;

import lombok.SneakyThrows;

/**
 * A file of a VMware backup being restored. Its permission holds the serialized configuration of
 * the file (a VM file, a VDDK disk or a VDDK delta), which tells where it stood on the datastore.
 */
final class VmFileEntry
{
  private final VmwareRestoreCmd cmd;
  private final DownloadFileSet source;
  private final String permission;
  private final VMHostVCenter host;
  private ConfigFile content = null;
  private String parentDir = null;
  private String relativePath = null;

  VmFileEntry(VmwareRestoreCmd cmd, DownloadFileSet source, String permission, VMHostVCenter host)
  {
    this.cmd = cmd;
    this.source = source;
    this.permission = permission;
    this.host = host;
  }

  final DownloadFileSet getSource()
  {
    return source;
  }

  /** The file's configuration, read from the permission on first use. */
  @SneakyThrows
  final ConfigFile getContent()
  {
    if (content == null)
      content = (ConfigFile) ManagedEntityConfig.fromString(host.helper, permission);
    return content;
  }

  /** True for a VDDK delta of a disk, which is written back through VDDK. */
  final boolean isDelta()
  {
    return getContent() instanceof BackupFile2;
  }

  /** Name of the file on the datastore. */
  final String getFileName()
  {
    return getContent().getFileName();
  }

  /** Datastore directory the file was backed up from. */
  final String getRemotePath()
  {
    return getContent().getDir();
  }

  /** Name of the datastore directory the file stood in, until set otherwise. */
  final String getParentDir()
  {
    if (parentDir == null)
      parentDir = FileUtil.getFileName(getRemotePath());
    return parentDir;
  }

  /** Sets the directory, relative to the restore target, the file is restored into. */
  final void setParentDir(String parentDir)
  {
    this.parentDir = parentDir;
    this.relativePath = parentDir;
  }

  /** Directory the file is restored into: relative to the VM directory until made absolute. */
  final String getRelativePath()
  {
    if (relativePath == null)
      relativePath = getContent().getSubDir();
    return relativePath;
  }

  final void setRelativePath(String relativePath)
  {
    this.relativePath = relativePath;
  }

  /** Datastore directory the file is uploaded to. */
  final String getDestinationPath()
  {
    return getRelativePath();
  }

  /** Local directory the file is downloaded into before it is uploaded. */
  final String getDirectory()
  {
    String restorePath = VmwareRestoreCmd.getContext(cmd).getRestoreLocation().getRestorePath();
    return new File(restorePath, FileUtil.getParentPath(source.getCanonicalPath())).getPath();
  }
}
