/*
 * Orders restore sets by comparing their toString values, which are their names; a null argument
 * compares as equal.
 */
package com.ixdaria.obc.core.rset.file;

import java.util.Comparator;

final class NameComparator
  implements Comparator
{
  public final int compare(Object o1, Object o2)
  {
    if ((o1 == null) || (o2 == null)) return 0;
    RestoreSet2 t1 = (RestoreSet2)o1;
    RestoreSet2 t2 = (RestoreSet2)o2;
    return t1.toString().compareTo(t2.toString());
  }
}
