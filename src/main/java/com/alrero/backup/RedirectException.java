/*
 * IOException carrying the redirect target, which getLocation returns and which also appears in
 * the message.
 */
package com.alrero.backup;

import java.io.IOException;

public final class RedirectException extends IOException
{
  private String location = "";

  public RedirectException(String location) { super("Redirect to " + location);
    this.location = location; }


  public final String getLocation()
  {
    return location;
  }
}
