/*
 * Input filter that reports the byte count of each successful read to a CloudEventSource through
 * fireFileRetry. Every form of read funnels into the three-argument read.
 */
package com.ixdaria.afc.cloud;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

final public class ProgressInputStream
    extends FilterInputStream
{

  // ## private variable(s) ##

  private CloudEventSource listener;

  // ## constructor(s) ##

  public ProgressInputStream(InputStream input, CloudEventSource listener)
  {
    super(input);
    this.listener = listener;
  }

  // ## public method(s) ##

  public final int read() throws IOException
  {
    byte[] bytes = new byte[1];
    if (read(bytes, 0, 1) == -1)
      return -1;
    // Masks the byte to the range 0 to 255, so that the byte value -1 is not mistaken for end of
    // stream.
    return bytes[0] & 0xFF;
  }

  public final int read(byte[] bytes) throws IOException
  {
    return read(bytes, 0, bytes.length);
  }

  public final int read(byte[] bytes, int offset, int n) throws IOException
  {
    int numBytes;
    if ((numBytes = this.in.read(bytes, offset, n)) == -1)
      return -1;
    listener.fireFileRetry(numBytes);
    return numBytes;
  }

}
