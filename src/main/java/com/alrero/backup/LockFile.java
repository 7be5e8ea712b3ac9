package com.alrero.backup;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * This class represents a file that is opened for read/write and locked
 * exclusively as soon as it is created.
 */
final class LockFile extends RandomAccessFile {

  /** The lock on the file. */
  private FileLock lock;

  /** Create a lock file for usage. */
  public LockFile(File aFile) throws IOException {
    super(aFile, "rw");
    // FileChannel.lock() blocks until an exclusive lock on the whole file is granted, so
    // construction does not return while another holder keeps it.
    this.lock = getChannel().lock();
  }

  /** Release the lock on the lock file, ignoring any failure. */
  public final void unlock() {
    if(this.lock == null)
      return;
    try {
      // Failures on release are discarded, so unlock() can be called on any path, including
      // cleanup, without throwing.
      this.lock.release();
    } catch(Throwable e) {
    }
  }
}
