package com.ixdaria.afc.io;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.GZIPOutputStream;

/**
 * <b>GzipOutputStream</b> compresses the data before write
 *
 * This class makes close idempotent and closes the underlying stream
 * if finishing the compressed data fails.
 *
 */

public final class LevelGzipOutputStream extends GZIPOutputStream {

  /**
   * Set once the first close attempt finishes, whether or not it threw, so later close calls do
   * nothing.
   */
  private boolean closed = false;

  public LevelGzipOutputStream(OutputStream out, boolean fastCompression)
      throws IOException {
    super(out);

    // The fastCompression trades compression ratio for speed
	if(fastCompression)
	{
	  // Compression Level 1 - 9 (1 being fastest, 9 being best compression but takes more CPU time)
	  super.def.setLevel(Deflater.BEST_SPEED);
	}
	else
	{
		// Default Compression Level
		super.def.setLevel(Deflater.DEFAULT_COMPRESSION);
	}

  }

  /**
   * close the stream once; an IOException is rethrown without being declared
   */
  public final void close() {
    try {
      if (!closed) {
        try {
          // Finishing writes the remaining deflate output and the gzip trailer; if that throws,
          // the wrapped stream is closed directly so it is not left open.
          super.close();
        }
        catch (IOException e) {
          try {
            out.close();
          }
          catch (IOException ioe) {
            throw ioe;
          }
          throw e;
        }
        finally {
          closed = true;
        }
      }
    }
    catch (IOException e1) {
      // The checked IOException escapes unchanged even though close declares no exception, so
      // callers must still be ready for it.
      throw sneakyThrow(e1);
    }
  } // close

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
