/*
 * Opens a file for writing during a restore, choosing once at class load between a shared static
 * native writer and a plain FileOutputStream. The open overloads build the stream; the constructor
 * reads the sector size, rounds any preallocation up to it, decides whether writes go through the
 * system cache, and opens the file. Unbuffered streams are wrapped in AlignedBufferedOutputStream
 * so the writer is handed whole blocks, and close shuts the handle and puts back attributes that
 * opening had to clear.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.alrero.backup.EnvironmentFlags;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public final class RestoreOutputStream extends OutputStream
{
	private static String forceJavaProperty    = System.getProperty("com.ixdaria.afc.io.RestoreOutputStream.forceJava");
	private static boolean forceJava = "true".equalsIgnoreCase(forceJavaProperty);
	private static String allowSystemCacheProperty = System.getProperty("com.ixdaria.afc.io.RestoreOutputStream.allowSystemCache");
	/**
	 * If any one of these four conditions holds, the static block leaves nativeWriter null and
	 * every instance uses FileOutputStream.
	 */
	private static boolean useJavaStream = forceJava || "true".equalsIgnoreCase(allowSystemCacheProperty) || !WindowsRegistryUtil.supported || EnvironmentFlags.disableNativeIo;
	private static WindowsRegistryUtil nativeWriter = null;
	static
	{
		if (forceJava) {
			System.out.println("[RestoreOutputStream.static] RestoreOutputStream is disabled. Default to java.io.FileOutputStream");
		} else if (!useJavaStream) {
			try {
				// If construction throws, nativeWriter stays null, so the Java path is used.
				nativeWriter = new WindowsRegistryUtil();
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	private long nativeHandle;
	private FileOutputStream fileStream = null;
	private String path;
	private int sectorSize = 512;   //standard for NTFS
	private boolean bufferWrites;
	/**
	 * -1 means opening did not change the attributes, so close has nothing to restore.
	 */
	private int savedFileAttr = -1; //initial attributes - remember for later
	private boolean closed = false;

	public static OutputStream open(final String path) {
		return open(path, 167772160, false, 65536);
	}

	public static OutputStream open(final String path, final int fileAttrSet, final boolean bufferWrites) {
		// Opens with the given attributes and buffering mode and the default buffer size.
		return open(path, fileAttrSet, bufferWrites, 65536);
	}

	public static OutputStream open(final String path, final int fileAttrSet, final boolean bufferWrites, final int bufferSize) {
		return open(path, fileAttrSet, bufferWrites, bufferSize, 0L);
	}

	/**
	 * A prealloc_size of 0 skips the alignment and buffering rules in the constructor.
	 */
	public static OutputStream open(final String path, final int fileAttrSet, final boolean bufferWrites, final int bufferSize, final long prealloc_size) {
		final RestoreOutputStream rostrm = new RestoreOutputStream(path, fileAttrSet, bufferWrites, prealloc_size);

		// unbuffered native writes are passed on in aligned blocks
		if (rostrm.bufferWrites) {
			return new BufferedOutputStream(rostrm, bufferSize);
		} else {
			return new AlignedBufferedOutputStream(rostrm, bufferSize);
		}
	}

	private RestoreOutputStream(final String path, int fileAttrSet, boolean buffer, long prealloc_size)
	{
		try {
			this.path = path;
			if (nativeWriter != null) {
				//check to determine sector size to ensure block aligned writes
				//if success sectorSize >0
				final File f = new File(path);
				final String dosPath = f.getAbsolutePath();
				final int sz = nativeWriter.getSectorSize(dosPath);
				if (sz > 0) {
					this.sectorSize = sz;
				}
			}
			//if prealloc_size not aligned -> round to next sector size
			if (prealloc_size > 0) {
				final long mask = sectorSize - 1;
				final boolean aligned = (prealloc_size & mask) == 0;
				if (!aligned) {
					// Example: with 512-byte sectors and a prealloc_size of 1000, the mask is 511,
					// 1000 & ~511 = 512, and adding 512 gives 1024.
					prealloc_size = (prealloc_size & ~mask) + sectorSize;
				}
				// Files whose size shifted right by 8 is below 65536 (under 16 MiB) are written
				// buffered; for example, 1,000,000 >> 8 = 3906, so that file is buffered.
				buffer |= ((64 << 10) > (prealloc_size >> 8));
			}
			// The Java path always counts as buffered, so open wraps it in a BufferedOutputStream.
			this.bufferWrites = buffer || useJavaStream;
			if (nativeWriter != null) {
				nativeWriter.enableRestorePrivilege();
				try {
					if (!bufferWrites) {
						fileAttrSet |= 0x20000000; // write without system cache buffering
					}
					this.nativeHandle = nativeWriter.openFileWrite(path, 1073741824, 2, fileAttrSet, prealloc_size);
				} catch (DiskFullException e) {
					// Caught ahead of IOException so a full disk is not handled by the attribute
					// retry below.
					throw e;  //rethrow
				} catch (IOException e) {
					// the file may be read-only, hidden or system: reset its attributes and reopen it
					final int fileAttr = nativeWriter.getFileAttr(path);
					// Only if the file has one of the attributes tested by 7 are they saved, reset
					// and the file reopened; otherwise the first error propagates.
					if ((fileAttr & 7) != 0) {
						this.savedFileAttr = fileAttr;
						nativeWriter.setFileAttrWithSecurityDescriptor(path, null, 128);
						//Now we can open the file for write
						this.nativeHandle = nativeWriter.openFileReadWrite(path);
					} else {
						throw e;  // original error
					}
				} catch (java.lang.UnsatisfiedLinkError e) {
					// Clearing the static field sends this and every later instance to
					// FileOutputStream.
					nativeWriter = null; //reset
					this.fileStream = new FileOutputStream(path);
				}
			} else {
				this.fileStream = new FileOutputStream(path);
			}
		} catch (Throwable t) {
			// Lets checked exceptions such as IOException leave the constructor, and so open,
			// without a throws clause.
			throw RestoreOutputStream.<RuntimeException>sneakyThrow(t);
		}
	}

	public final void write(final int b) throws IOException {
		final byte[] b1 = new byte[1];
		b1[0] = (byte)b;
		write(b1);
	}

	public final void write(final byte[] buf) throws IOException {
		write(buf, 0, buf.length);
	}

	public final void write(final byte[] buf, final int off, final int len) throws IOException {
		if (nativeWriter != null) {
			nativeWriter.write(nativeHandle, buf, off, len);
		} else {
			fileStream.write(buf, off, len);
		}
	}

	public final void writeBuffer(final ByteBuffer buf, final int off, final int len) throws IOException
	{
		if (nativeWriter != null) {
			//sectorSize > 0
			WindowsRegistryUtil.write(nativeHandle, buf, off, len, sectorSize);
		} else {
			// no native writer: copy the bytes out and write them to the file stream
			final byte buffer[] = new byte[len];
			// Moves the buffer's position to off and then len bytes past it, so the buffer must
			// hold len bytes from off.
			buf.position(off);
			buf.get(buffer, 0, len);
			fileStream.write(buffer, 0, len);
		}
	}

	public final int getSectorSize() {
		return this.sectorSize;
	}

	/**
	 * Repeat calls return at once; closed is set in finally, so a close that fails is not tried
	 * again.
	 */
	public final synchronized void close() throws IOException {
		if (this.closed) {
			return;
		}

		try {
			if (nativeWriter != null) {
				nativeWriter.closeFile(nativeHandle);

				//restore original attributes
				if (savedFileAttr != -1) {
					nativeWriter.setFileAttr(path, savedFileAttr);
				}
			} else {
				fileStream.close();
			}
		} finally {
			this.closed = true;
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		// The cast is erased, so the original throwable is thrown unchanged; the return type only
		// lets callers write throw.
		throw (T) t;
	}

}
