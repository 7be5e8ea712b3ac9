/*
 * Reads an HTTP response body from a socket in one of three modes set before the first read:
 * chunked transfer coding, a known remaining length in keep-alive mode, or reading to end of
 * stream. chunkSize is the shared counter of bytes left in the current chunk or in the body, and
 * eof marks that the body end was reached. close() uses keepAlive and eof to either hand the
 * socket back to HttpClient.connectionPool or close it with both streams.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.LogUtil;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public final class ChunkedInputStream extends FilterInputStream
{
  private OutputStream outputStream = null;
  private InputStream inputStream;
  /**
   * Bytes left in the current chunk, or in the body when not chunked; -1 means none known yet.
   */
  private int chunkSize = -1;
  private boolean keepAlive = false;
  private boolean chunked = false;
  /**
   * Once set, every read returns -1.
   */
  private boolean eof = false;
  private Socket socket;
  private boolean closed = false;

  public ChunkedInputStream(Socket socket, InputStream inputStream, OutputStream outputStream)
  {
    super(inputStream);
    this.socket = socket;
    this.outputStream = outputStream;
    this.inputStream = inputStream;
    closed = false;
  }

  public final void setChunked(boolean flag) {
    chunked = flag;
  }

  public final void setKeepAlive(boolean flag) {
    keepAlive = flag;
  }

  public final void setChunkSize(int len) {
    chunkSize = len;
  }

  public final int getChunkSize() {
    return chunkSize;
  }

  /**
   * Returns the hex size of the next chunk, e.g. "1a;ext=v" gives 26; the local shadows the field,
   * so callers store the result. End of stream before a size line sets eof and throws.
   */
  private int readChunkSize()
    throws IOException
  {
    if (eof) {
      return -1;
    }
    if (CertVerifier.debug) {
      System.out.println(LogUtil.getTimestamp() + HttpClient.getThreadInfo() + "[SocketInputStream.getSize] Start");
    }

    int chunkSize = -1;
    try {
      String line;
      // Blank lines are skipped, consuming the CRLF that ends the previous chunk's data.
      while ((line = readLine()) != null) {
        if (!"".equals(line)) {
          break;
        }
      }
      if (line == null) {
        eof = true;
        throw new IOException("[SocketInputStream.getSize] Unable to get chunk size from the stream");
      }

      int iSemiColon = line.indexOf(";");
      if (iSemiColon < 0) {
        iSemiColon = line.length();
      }
      try
      {
        chunkSize = Integer.parseInt(line.substring(0, iSemiColon), 16);
      }
      catch (NumberFormatException e) {
        throw new IOException("[Http.SocketInputStream.getSize] Invalid chunk size. Error='" + e.getMessage() + "'");
      }

      if (chunkSize == 0)
      {
        // The size line is non-empty, so the loop below reads at least one more line.
        eof = true;

        // Skip the trailer up to the blank line that ends the chunked body
        while ((line != null) && !"".equals(line)) {
          line = readLine();
        }
      }
    } finally {
      if (CertVerifier.debug) {
        System.out.println(LogUtil.getTimestamp() + HttpClient.getThreadInfo() + "[SocketInputStream.getSize] Chunked Size=" + chunkSize);
      }

    }

    return chunkSize;
  }

  /**
   * Reads bytes through super.read(), which goes to the wrapped stream and leaves chunkSize alone.
   * CRLF ends the line and is dropped; a lone LF is kept, and each byte becomes one char. Returns
   * null only when the stream ends before any byte.
   */
  private String readLine()
    throws IOException
  {
    int iInput = 0;
    int iPrevInput = 0;
    StringBuffer sbLine = new StringBuffer(64);

    while ((iInput = super.read()) != -1)
    {
      if ((iPrevInput == 13) && (iInput == 10)) {
        sbLine.setLength(sbLine.length() - 1);
        break;
      }

      sbLine.append((char)iInput);
      iPrevInput = iInput;
    }

    if ((iInput == -1) && (sbLine.length() == 0)) {
      if (CertVerifier.debug) {
        System.out.println(LogUtil.getTimestamp() + HttpClient.getThreadInfo() + "[SocketInputStream.getLine] return null");
      }

      return null;
    }

    if (CertVerifier.debug) {
      System.out.println(LogUtil.getTimestamp() + HttpClient.getThreadInfo() + "[SocketInputStream.getLine] sbLine=" + sbLine.toString());
    }

    return sbLine.toString();
  }

  /**
   * Runs its pool handling once: the finally block sets closed even on the early returns. Any
   * exception removes the socket from the pool.
   */
  public final void close()
  {
    if (CertVerifier.debug) {
      System.out.println(LogUtil.getTimestamp() + HttpClient.getThreadInfo() + "[SocketInputStream.close] Start");
    }
    try
    {
      if (closed) {
        return;
      }
      if (!keepAlive)
      {
        if (CertVerifier.debug) {
          System.out.println(HttpClient.getThreadInfo() + "[SocketInputStream.Close] Do not keep alive. Closing socket: " + socket);
        }

        closeAll();
        HttpClient.connectionPool.removeSocket(socket, false);

        return;
      }

      // Unread body bytes would stay on the socket, so it is not offered for reuse.
      if (!eof)
      {
        if (CertVerifier.debug) {
          System.out.println(HttpClient.getThreadInfo() + "[SocketInputStream.Close] InputStream has not been fully read. Closing socket: " + socket);
        }

        closeAll();
        HttpClient.connectionPool.removeSocket(socket, false);

        return;
      }

      HttpClient.connectionPool.updateSocketAvailability(socket, true);
    }
    catch (Exception e)
    {
      if (CertVerifier.afcDebug) {
        System.out.println(LogUtil.getTimestamp() + HttpClient.getThreadInfo() + "[Err][SocketInputStream.close] Exception='" + e.getMessage() + "'");

        e.printStackTrace(System.out);
      }

      HttpClient.connectionPool.removeSocket(socket, true);
    } finally {
      closed = true;

      if (CertVerifier.debug)
        System.out.println(LogUtil.getTimestamp() + HttpClient.getThreadInfo() + "[SocketInputStream.close] End");
    }
  }

  /**
   * Goes through the three-argument read so the chunk and length counts stay in step; the byte is
   * masked to 0..255.
   */
  public final int read()
    throws IOException
  {
    byte[] byBuffer = new byte[1];
    int iRead = read(byBuffer, 0, 1);

    if (iRead == -1) {
      return -1;
    }
    return byBuffer[0] & 0xFF;
  }

  public final int read(byte[] abData)
    throws IOException
  {
    return read(abData, 0, abData.length);
  }

  /**
   * In chunked mode at most the bytes left in the current chunk are read; with 10 left and len 64,
   * up to 10. When the count reaches 0 the next size line is read at once, so eof is set as soon
   * as the zero chunk arrives and close() can reuse the socket.
   */
  public final int read(byte[] abData, int off, int len)
    throws IOException
  {
    int iByteReallyRead = 0;
    if (CertVerifier.debug) {
      System.out.println(LogUtil.getTimestamp() + HttpClient.getThreadInfo() + "[SocketInputStream.read] Start" + " (abData.length=" + abData.length + ", off=" + off + ", len=" + len + ", iLength=" + chunkSize + ")");
    }

    try
    {
      if (eof) {
        return -1;
      }

      if (chunked) {
        if (chunkSize <= 0) {
          chunkSize = readChunkSize();
        }

        if (chunkSize <= 0)
          return -1;
        iByteReallyRead = super.read(abData, off, Math.min(len, chunkSize));

        if ((CertVerifier.debug) && (iByteReallyRead > 0)) {
          System.out.println(new String(abData, off, iByteReallyRead));
        }

        chunkSize -= iByteReallyRead;
        if (CertVerifier.debug) {
          System.out.println(LogUtil.getTimestamp() + HttpClient.getThreadInfo() + "iLength=" + chunkSize);
        }

        if (chunkSize == 0) {
          chunkSize = readChunkSize();
        }
        return iByteReallyRead;
      }if ((!keepAlive) || (chunkSize == -1))
      {
        // No keep-alive or no known length: the body runs to end of stream, so reads pass through
        // until -1.
        iByteReallyRead = super.read(abData, off, len);

        if ((CertVerifier.debug) && (iByteReallyRead > 0)) {
          System.out.println(new String(abData, off, iByteReallyRead));
        }

        if (iByteReallyRead == -1) {
          eof = true;
        }

        return iByteReallyRead;
      }if (chunkSize == 0) {
        eof = true;
        return -1;
      }

      iByteReallyRead = super.read(abData, off, Math.min(len, chunkSize));

      if ((CertVerifier.debug) && (iByteReallyRead > 0)) {
        System.out.println(new String(abData, off, iByteReallyRead));
      }

      chunkSize -= iByteReallyRead;
      return iByteReallyRead;
    }
    finally
    {
      if (CertVerifier.debug)
        System.out.println(LogUtil.getTimestamp() + HttpClient.getThreadInfo() + "[SocketInputStream.read] End");
    }
  }

  public final String toString() {
    String sParent = super.toString() + " ";
    sParent = sParent + ((this.socket == null) ? "sock=null " : new StringBuilder().append(this.socket.toString()).append(" ").toString());

    sParent = sParent + ((this.inputStream == null) ? "is=null " : new StringBuilder().append(this.inputStream.toString()).append(" ").toString());

    return sParent + ((this.outputStream == null) ? "os=null " : new StringBuilder().append(this.outputStream.toString()).append(" ").toString());
  }

  /**
   * Closes socket, output stream and input stream in that order, each in its own try so one
   * failure does not stop the rest; null arguments are skipped.
   */
  public static void closeStreams(Socket socket, InputStream is, OutputStream os) {
    if (CertVerifier.debug) {
      System.out.println(HttpClient.getThreadInfo() + "[SocketInputStream.closeStreams] Input stream closed: " + socket);
    }
    try
    {
      if (socket != null) {
        socket.close();
      }
      if (CertVerifier.debug) System.out.println(HttpClient.getThreadInfo() + "[SocketInputStream.closeStreams]Die");
    }
    catch (Exception e)
    {
      if (CertVerifier.afcDebug) {
        System.out.println(HttpClient.getThreadInfo() + "[Err][SocketInputStream.closeStreams] Unable to close socket. Socket=" + socket);

        e.printStackTrace();
      }
    }
    try
    {
      if (os != null)
        os.close();
    }
    catch (Exception e) {
      if (CertVerifier.debug) {
        System.out.println(HttpClient.getThreadInfo() + "[Err][SocketInputStream.closeStreams] Unable to close OutputStream. os=" + os);

        e.printStackTrace();
      }
    }
    try
    {
      if (is != null)
        is.close();
    }
    catch (Exception e) {
      if (CertVerifier.debug) {
        System.out.println(HttpClient.getThreadInfo() + "[Err][SocketInputStream.closeStreams] Unable to close InputStream. is=" + is);

        e.printStackTrace();
      }
    }
  }

  /**
   * Closes without touching the pool; close() updates the pool itself.
   */
  final void closeAll() {
    closeStreams(socket, inputStream, outputStream);
  }
}
