/*
 * Orders CacheEntry objects by key, with null keys first and the rest by their own compareTo; any
 * argument that is not a CacheEntry raises a RuntimeException.
 */
package com.alrero.backup;

import java.util.Comparator;

final class EntryKeyComparator implements Comparator {
   public final int compare(Object obj1, Object obj2) {
       if (!(obj1 instanceof CacheEntry)) {
           throw new RuntimeException("[Cache.Entry.DEFAULT_KEY_CMP.compare] o1 is not an instance of Entry");
       }
       else if (!(obj2 instanceof CacheEntry)) {
           throw new RuntimeException("[Cache.Entry.DEFAULT_KEY_CMP.compare] o2 is not an instance of Entry");
       }
       else {
         final CacheEntry e1 = (CacheEntry)obj1;
         final CacheEntry e2 = (CacheEntry)obj2;
         // Example: keys null and "a" give -1, "a" and null give 1, two nulls give 0.
         final Comparable k1 = e1.key;
         final Comparable k2 = e2.key;
         // null keys sort first
         return (k1 == null? (k2 == null? 0 : -1) : (k2 == null? 1 : k1.compareTo(k2)));
      }
   }
}
