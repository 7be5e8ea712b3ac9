/*
 * Wraps the iterator given at construction and returns that same iterator from getIterator.
 */
package com.alrero.backup;

import java.util.ArrayList;
import java.util.Iterator;

public final class PathIterator {
   private Iterator iterator;

   public PathIterator(String path, Iterator iterator, ArrayList<String> paths) {
      this.iterator = iterator;
   }

   public final Iterator getIterator() {
      return this.iterator;
   }
}
