/*
 * An IOException with a fixed prefix, thrown when a log line cannot be parsed.
 */
package com.alrero.backup;

import java.io.IOException;

public final class LogParseException
  extends IOException
{
	public LogParseException(String string)
  {
    super("[AbstractLogFile.ParseExpt] " + string);
  }
}
