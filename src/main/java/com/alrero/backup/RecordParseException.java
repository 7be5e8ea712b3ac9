/*
 * IOException whose message always starts with a fixed bracketed prefix before the given text.
 */
package com.alrero.backup;

import java.io.IOException;

public final class RecordParseException extends IOException
{

  public RecordParseException(String pMessage)
  {
    super("[AbstractRecordFile.ParseExpt] " + pMessage);
  }
}
