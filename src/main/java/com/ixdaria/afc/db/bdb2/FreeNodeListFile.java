/*
 * Appends free-node addresses as eight-byte records to a file opened for reading and writing. The
 * first 256 bytes are kept clear, so records start at offset 256.
 */
package com.ixdaria.afc.db.bdb2;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.util.NumberUtil;

import java.io.File;
import java.io.IOException;

public class FreeNodeListFile implements IBptreeConstants {
/**
 * Only the length of this array is used, as the offset where records begin.
 */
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
		// If opening fails, the error is printed and file stays null, so later calls on this
		// object throw NullPointerException.
		ex.printStackTrace();
	}
}

public final BufferedRandomAccessFile getFile() {
	return file;
}

public final void closeFile() {
	this.file.closeAndFlush(false);
}

public final void appendEntry(FreeNodeListFile$FreeNodeEntry entry) {
	byte[] entryBytes = new byte[8];

	NumberUtil.writeLong(entry.getAddress(), entryBytes, 0, true);
	// Example: an empty file puts the first record at bytes 256..263, after which the file is 264
	// bytes long and the next record goes at 264.
	if (file.getFileLength() <= entryBuffer.length) {
		this.file.seek(entryBuffer.length);
	}
	else {
		this.file.seek(this.file.getFileLength());
	}

	this.file.write(entryBytes);
	this.file.flush2();
}
}
