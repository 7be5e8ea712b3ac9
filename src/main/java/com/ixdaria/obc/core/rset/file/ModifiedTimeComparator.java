/*
 * Orders restore files by their last-modified string parsed as a long, smaller values first; a
 * null argument compares as equal.
 */
package com.ixdaria.obc.core.rset.file;

import com.ixdaria.afc.bfs.RestoreFile;

import java.util.Comparator;

final class ModifiedTimeComparator
  implements Comparator
{
  public final int compare(Object o1, Object o2)
  {
    RestoreFile t11 = (RestoreFile)o1; RestoreFile t2 = (RestoreFile)o2;
    if ((t11 == null) || (t2 == null)) return 0;

    long t1 = Long.parseLong(t11.getLastModified());
    long t2t = Long.parseLong(t2.getLastModified());
    return t2t < t1 ? 1 : -1;
  }
}
