/*
 * Orders config files by their stored name for sortFiles; objects that are not configs, or any
 * exception during the comparison, make the pair compare as equal.
 */
package com.alrero.backup;

import java.util.Comparator;

final class FileNameComparator
  implements Comparator
{
  FileNameComparator(ManagedEntityConfig parent) {}
  
  public final int compare(Object obj1, Object obj2)
  {
    try
    {
      if ((!(obj1 instanceof ManagedEntityConfig)) || (!(obj2 instanceof ManagedEntityConfig))) {
        return 0;
      }
      
      return ((ConfigFile)obj1).getName2().compareTo(((ConfigFile)obj2).getName2());
    }
    catch (Exception ex) {}
    
    return 0;
  }
}
