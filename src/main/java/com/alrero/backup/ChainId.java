/*
 * AbstractTarException subclass that only forwards an optional message to its superclass.
 */
package com.alrero.backup;

public final class ChainId extends AbstractTarException
{
  public ChainId ()
  {
    super ();
  }
  
  public ChainId (String psMessage)
  {
    super (psMessage);
  }  
}
