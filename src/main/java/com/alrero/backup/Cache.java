/*
 * Contract for a store keyed by Comparable; put hands back a Map.Entry.
 */
package com.alrero.backup;

import java.util.Map;

public interface Cache {

   public Object get(Comparable key);

   public Map.Entry put(Comparable key, Object value);

   public Object remove(Comparable key);

   public boolean isEmpty();

   public void clear();
}
