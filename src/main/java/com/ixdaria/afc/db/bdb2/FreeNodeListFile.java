package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.util.NumberUtil;

import java.io.File;
import java.io.IOException;

public class FreeNodeListFile implements IBptreeConstants {
private static byte[] entryBuffer = new byte[256];

private BufferedRandomAccessFile file;

static {
	// creates the free node entry comparator
	new FreeNodeListFile$1();
}

public FreeNodeListFile(String path, byte numOfLocks, byte initialSize, int growsBy) {
	try {
		this.file = new BufferedRandomAccessFile(new File(path), "rw", 8, -1, 8, false, //$NON-NLS-1$
				1);
	}
	catch (IOException ex) {
		ex.printStackTrace();
	}
}

public final BufferedRandomAccessFile getFile() {
	return file;
}

public final void closeFile() {
	this.file.closeAndFlush(false);
}

public final void appendEntry(FreeNodeListFile.FreeNodeEntry entry) {
	byte[] entryBytes = new byte[8];

	NumberUtil.writeLong(entry.getAddress(), entryBytes, 0, true);
	if (file.getFileLength() <= entryBuffer.length) {
		this.file.seek(entryBuffer.length);
	}
	else {
		this.file.seek(this.file.getFileLength());
	}

	this.file.write(entryBytes);
	this.file.flush2();
}

  public static class FreeNodeEntry {
    public FreeNodeEntry(long llFreeNodeOffset) {
      this.address = llFreeNodeOffset;
    }

    final public long getAddress() {
      return address;
    }

    private long address;
  }

  public static class FreeNodeListFileTreeMapKey implements Comparable {
    public int compareTo(Object obj) {
      if (this == null)
        return obj == null ? 0 : -1;
      if (obj == null)
        return 1;
      FreeNodeListFile.FreeNodeListFileTreeMapKey key1 = (FreeNodeListFile.FreeNodeListFileTreeMapKey) this;
      FreeNodeListFile.FreeNodeListFileTreeMapKey key2 = (FreeNodeListFile.FreeNodeListFileTreeMapKey) obj;
      if (key1.major < key2.major)
        return -1;
      if (key1.major > key2.major)
        return 1;
      if (key1.minor < key2.minor)
        return -1;
      if (key1.minor > key2.minor)
        return 1;
      return 0;
    }

    private byte major;
    private byte minor;

    public FreeNodeListFileTreeMapKey(byte major, byte minor) {
      this.major = major;
      this.minor = minor;
    }
  }

  public static class FreeNodeListIterator {
    public FreeNodeListIterator() {
    }
  }
}
