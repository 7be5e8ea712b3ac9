/*
 * Declares one method that returns an object's String key.
 */
package com.alrero.backup;

public abstract interface Keyed
{
  public abstract String getKey();
}
