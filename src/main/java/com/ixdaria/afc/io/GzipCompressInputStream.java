package com.ixdaria.afc.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;

/**
 * <b>GzipCompressInputStream</b> compresses data during read.
 */

public final class GzipCompressInputStream extends FilterInputStream {

  private Deflater deflater;
  private CRC32 crc;
  private boolean inHeader = true;
  private boolean eof = false;
  private byte[] header = null;
  private int headerPos = 0;
  private byte[] trailer = null;
  private int trailerPos = 0;
  private long bytesRead = 0;
  private String fileName;
  private boolean writeHeader = true;
  private boolean updateCrc = true;

  /* Get an internal buffer for reading the underlying input stream */
  private byte[] buffer = new byte[16384];

  /**
   * GzipCompressInputStream
   * Uses the default compression level.
   *
   * @param in InputStream
   * @param crc CRC32
   */
  public GzipCompressInputStream(InputStream in, CRC32 crc) {
    this(in, crc, false);
  }

  /**
   * GzipCompressInputStream
   *
   * @param in InputStream
   * @param crc CRC32
   * @param fastCompression boolean
   */
  public GzipCompressInputStream(InputStream in, CRC32 crc,
                                 boolean fastCompression) {
    this(in, "", crc, fastCompression);
  }

  /**
   * GzipCompressInputStream
   *
   * @param in InputStream
   * @param fileName String
   * @param crc CRC32
   * @param fastCompression boolean use the fastest compression level
   */
  private GzipCompressInputStream(InputStream in, String fileName, CRC32 crc,
                                  boolean fastCompression) { // null fileName writes a header without a file name
    super(in);

    this.fileName = fileName;
    // A null CRC gets a private instance; a caller-supplied one is reset here and then fed every
    // uncompressed byte read, so the caller can read the checksum afterwards.
    this.crc = crc == null ? new CRC32() : crc;

    this.crc.reset();
    // The true argument selects raw deflate output with no zlib wrapper; the gzip header and
    // trailer are written by this class instead.
    deflater = new Deflater(fastCompression ? Deflater.BEST_SPEED :
                            Deflater.DEFAULT_COMPRESSION, true);
    deflater.reset();
  }

  /**
   * read a single byte from the input stream
   * using our read(byte[], offset, length) method.
   *
   * @throws IOException
   * @return int
   */
  public final int read() throws IOException {

    byte[] tmpbuf = new byte[1];
    if (read(tmpbuf, 0, 1) == -1) {
      return -1;
    }
    return (0xff & tmpbuf[0]);
  } // read

  /**
   * read into buffer
   *
   * @param b byte[]
   * @throws IOException
   * @return int
   */
  public final int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  } // read

  public final long getBytesRead() {
    return bytesRead;
  }

  /**
   * close
   *
   * @throws IOException
   */
  public final void close() throws IOException {
    try {
      super.close();
    }
    finally {
      deflater.end();
      buffer = null;
      header = null;
      trailer = null;
    }
  }

  /**
   * read a chunk from the input buffer
   *
   * @param b byte[]
   * @param off int
   * @param len int
   * @throws IOException
   * @return int
   */
  public final int read(byte[] b, int off, int len) throws IOException {

    if (len == 0) {
      return 0;
    }
    // Only the upper bound is checked; off + len equal to b.length is accepted.
    if (off + len > b.length) {
      throw new IOException("[GZipReadInputStream.read]" +
                            " offset + length > arraysize." +
                            " off=" + off +
                            "len=" + len +
                            "arraysize=" + b.length);
    }

    // The stream goes through three phases in order: the gzip header, the deflated body, and then
    // the trailer. Once eof is set, every read returns -1.
    if (!inHeader) {
      if (eof) {
        return -1;
      }
    }
    else {
      if (header == null) {
        if (!writeHeader) {
          header = new byte[0];
        }
        else {
          // With no file name, the flags byte is 0. With a name, the flags byte is 8 (FNAME) and
          // the name follows the 10-byte header as ISO-8859-1 text ending in a zero byte. For
          // example, "a.txt" gives a 16-byte header.
          if (fileName == null) {
            header = new byte[10];
            header[3] = 0;
          }
          else {
            byte[] fnArray = fileName.getBytes("ISO8859_1");
            header = new byte[10 + fnArray.length + 1];
            header[3] = 8;

            System.arraycopy(fnArray, 0, header, 10, fnArray.length);
            header[10 + fnArray.length] = 0; // put null terminator
          }

          header[0] = (byte) GZIPInputStream.GZIP_MAGIC;
          header[1] = (byte) (GZIPInputStream.GZIP_MAGIC >> 8);
          header[2] = Deflater.DEFLATED;
          // The modification time, extra flags and OS bytes are all written as zero.
          header[4] = 0;
          header[5] = 0;
          header[6] = 0;
          header[7] = 0;
          header[8] = 0;
          header[9] = 0;
        }
      }
      int i = 0;
      for (; headerPos + i < header.length && i < len; i++) {
        b[off + i] = (byte) (header[headerPos + i]);
      }
      headerPos += i;
      if (headerPos == header.length) {
        inHeader = false;
      }
      // A call that returns header bytes returns nothing else, even if len had room for compressed
      // data.
      return Math.min(len, i);
    }

    int n;
    int result = 0;
    while (len > 0) {
      n = deflater.deflate(b, off, len);
      if (n != 0) {
        result += n;
        // If deflate filled the whole request, the loop stops and returns. A partial fill moves
        // forward and keeps going until len is used up or the input ends.
        if (n > 0 && n < len) {
          off += n;
          len -= n;
        }
        else {
          break;
        }
      }
      else {
        if (deflater.finished()) {
          break;
        }
        if (deflater.needsInput()) {
          // When the source reaches end of stream, finish() is called so the next deflate calls
          // flush the remaining compressed data and finished() becomes true.
          if ((n = super.read(buffer, 0, buffer.length)) < 0) {
            deflater.finish();
          }
          else {
            bytesRead += n;
            if (updateCrc) {
              crc.update(buffer, 0, n);
            }
            deflater.setInput(buffer, 0, n);
          }
        }
      }
    }

    // The trailer is only sent on a call that produced no compressed bytes, which is after the
    // deflater has finished.
    if (result == 0) {
      int i = 0;
      if (trailer == null) {
        if (!writeHeader) {
          trailer = new byte[0];
        }
        else {
          trailer = new byte[8];

          // The trailer is little-endian: CRC32 first, then the input length modulo 2^32. For
          // example, a 5,000,000,000-byte input stores 705,032,704.
          int tmp = (int) crc.getValue();
          trailer[0] = (byte) (tmp);
          trailer[1] = (byte) (tmp >> 8);
          trailer[2] = (byte) (tmp >> 16);
          trailer[3] = (byte) (tmp >>> 24);

          tmp = (int) bytesRead;
          trailer[4] = (byte) (tmp);
          trailer[5] = (byte) (tmp >> 8);
          trailer[6] = (byte) (tmp >> 16);
          trailer[7] = (byte) (tmp >>> 24);
        }
      }

      for (; trailerPos + i < trailer.length && i < len; i++) {
        b[off + i] = (byte) (trailer[trailerPos + i]);
      }
      trailerPos += i;
      if (trailerPos == trailer.length) {
        eof = true;
      }
      result = Math.min(len, i);
    }

    return result;
  }

  /**
   * skip
   *
   * @param n long
   * @throws IOException
   * @return long
   */
  public final long skip(long n) throws IOException {

    long total = 0;
    byte[] b = new byte[16384];
    int nread;
    // Skipping goes through read, so the skipped count is in compressed output bytes, not source
    // bytes.
    while (n > 0 && (nread = read(b, 0, (int) Math.min(n, b.length))) != -1) {
      total += nread;
      n -= nread;
    }
    return total;
  }

} // class GzipCompressInputStream
