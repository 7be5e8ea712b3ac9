package com.ixdaria.afc.cloud;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A filter output stream that reports the number of bytes written to a cloud event source.
 */
public final class ProgressOutputStream
    extends FilterOutputStream
{

  // ## private variable(s) ##

  /**
   * The cloud event source which fires the events.
   */
  private CloudEventSource listener;

  // ## public constructor(s) ##

  public ProgressOutputStream(OutputStream out, CloudEventSource listener)
  {
    // The listener must be non-null, because every write reports to it.
    super(out);
    this.listener = listener;
  }

  // ## public method(s) ##

  /**
   * Writes single byte.
   */
  public final void write(int b) throws IOException
  {
    // Goes through the array path so a single byte is counted once, as a write of 1.
    byte[] bytes = new byte[1];
    bytes[0] = (byte) b;
    write(bytes);
  }

  /**
   * Writes byte array.
   */
  public final void write(byte[] bytes) throws IOException
  {
    write(bytes, 0, bytes.length);
  }

  /**
   * Writes byte array from an offset.
   */
  public final void write(byte[] bytes, int offset, int n) throws IOException
  {
    out.write(bytes, offset, n);
    // Reported only after the write returns, so bytes that fail with an exception are not counted.
    listener.fireFileRetry(n);
  }

}
