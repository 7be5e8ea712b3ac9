/*
 * Wraps a native FileEntry so listing methods can pass it around as an EventSource.
 */
package com.alrero.backup;

import com.ixdaria.ani.util.FileEntry;

public final class NativeFileWrapper implements EventSource
{
  public FileEntry nativeFile;
  
  public NativeFileWrapper(FileEntry nativeFile)
  {
    this.nativeFile = nativeFile;
  }
}
