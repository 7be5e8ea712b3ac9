/*
 * AbstractTarException subclass that passes any given message straight to its superclass.
 */
package com.alrero.backup;

public final class TargetId extends AbstractTarException
{
  public TargetId ()
  {
    super ();
  }

  public TargetId (String psMessage)
  {
    super (psMessage);
  }  
}
