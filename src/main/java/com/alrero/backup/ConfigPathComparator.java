/*
 * Orders ManagedEntityConfig objects by their path string and is used by listChildren to sort
 * children; other objects or a failure, such as a null path, compare as equal.
 */
package com.alrero.backup;

import java.util.Comparator;

final class ConfigPathComparator
  implements Comparator
{
  ConfigPathComparator(ManagedEntityConfig parent) {}
  
  public final int compare(Object obj1, Object obj2)
  {
    try
    {
      if ((!(obj1 instanceof ManagedEntityConfig)) || (!(obj2 instanceof ManagedEntityConfig))) {
        return 0;
      }
      
      return ((ManagedEntityConfig)obj1).getPath().compareTo(((ManagedEntityConfig)obj2).getPath());
    }
    catch (Exception ex) {}
    
    return 0;
  }
}
