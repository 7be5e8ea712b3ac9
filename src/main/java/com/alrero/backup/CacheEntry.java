/*
 * Map entry holding a Comparable key and a value, where equality compares only keys through the
 * shared EntryKeyComparator, so two entries with equal keys but different values count as equal.
 */
package com.alrero.backup;

import java.util.Comparator;
import java.util.Map;

public abstract class CacheEntry implements Map.Entry {

   public static final Comparator keyComparator = new EntryKeyComparator();
   /**
    * Package-private so EntryKeyComparator can read it directly.
    */
   Comparable key;
   private Object value;
   
   public CacheEntry(final Comparable key, final Object value) {
      super();
      
      this.key   = key;
      this.value = value;
   }
   
   public final Comparable getComparableKey() {
      return key;
   }
   
   /**
    * Hands back the key and sets it to null, so the entry then sorts first under keyComparator and
    * equals any other keyless entry.
    */
   public final  Object takeKey(Comparable stackKey) {
      final Comparable oldKey = key;
      key = null;
      return (Object)oldKey;
   }
   
   public Object getValue() {
      return value;
   }
   
   public Object setValue(final Object value) {
      final Object oldValue = this.value;
      this.value = value;
      return oldValue;
   }
   
   public boolean equals(final Object obj) {
      if (obj instanceof CacheEntry) {
         if (keyComparator.compare(this, obj) == 0) {
            return true;
         }
         else {
            return false;
         }
      }
      else {
         return false;
      }
   }

   public Object getKey() {
      return key;
   }
}
