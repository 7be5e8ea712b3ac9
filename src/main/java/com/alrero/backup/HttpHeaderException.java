/*
 * An IOException whose message always carries a fixed prefix; the no-argument form reports
 * "Unknown exception".
 */
package com.alrero.backup;

import java.io.IOException;

public final class HttpHeaderException extends IOException
{
  public HttpHeaderException()
  {
    this("Unknown exception");
  }

  public HttpHeaderException(String sError)
  {
    super("[Http.HttpHeaderExpt] " + sError);
  }
}
