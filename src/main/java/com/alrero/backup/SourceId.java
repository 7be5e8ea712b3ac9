/*
 * AbstractTarException subclass that only passes an optional message to its superclass.
 */
package com.alrero.backup;

public final class SourceId extends AbstractTarException
{
  public SourceId ()
  {
    super ();
  }
  
  public SourceId (String psMessage)
  {
    super (psMessage);
  }  
}
