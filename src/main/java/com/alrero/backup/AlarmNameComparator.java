/*
 * Orders vSphere Alarm objects by the name in their alarm info, so writeConfig can serialize
 * alarms in a stable order; non-alarms or any exception compare as equal.
 */
package com.alrero.backup;

import com.vmware.vim25.mo.Alarm;

import java.util.Comparator;

final class AlarmNameComparator
  implements Comparator
{
  AlarmNameComparator(ManagedEntityConfig parent) {}
  
  public final int compare(Object obj1, Object obj2)
  {
    try
    {
      if ((!(obj1 instanceof Alarm)) || (!(obj2 instanceof Alarm))) {
        return 0;
      }
      
      return ((Alarm)obj1).getAlarmInfo().getName().compareTo(((Alarm)obj2).getAlarmInfo().getName());
    }
    catch (Exception ex) {}
    
    return 0;
  }
}
