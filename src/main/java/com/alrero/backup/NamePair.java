/*
 * Name and value string pair that is ordered and printed by its value alone; static helpers scan
 * an array for the first pair matching a name or a value.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.StringUtil;

public final class NamePair implements Comparable {
   private String name = "";
   private String value = "";

   public NamePair() {
   }

   public NamePair(final String name, final String value) {
      super();
      this.name = name;
      this.value = value;
   }

   /**
    * Uses the one string as both name and value, so a pair built from "x" is found by findByName
    * or findByValue with "x".
    */
   public NamePair(final String nameValue) {
      this(nameValue, nameValue);
   }

   public final String getName() {
      return name;
   }

   public final void setName(final String name) {
      this.name = name;
   }

   public final String getValue() {
      return value;
   }
   
   public final void setValue(final String value) {
      this.value = value;
   }
   
   /**
    * Returns the index of the first pair whose name matches through StringUtil.isEqual, or -1 for
    * a null array or no match.
    */
   public static int findByName(final NamePair[] nameValuePair, final String name) {
      if (nameValuePair == null) {
         return -1;
      }
      
      for (int i = 0; i < nameValuePair.length; i++) {
         final NamePair namePair = nameValuePair[i];
         if (StringUtil.isEqual(name, namePair.name)) {
             return i;
         }
      }
      return -1;
   }

   public static int findByNameIgnoreCase(final NamePair[] nameValuePair, final String name) {
      if (nameValuePair == null) {
         return -1;
      }
      
      for (int i = 0; i < nameValuePair.length; i++) {
         final NamePair namePair = nameValuePair[i];
         if (StringUtil.isEqualIgnoreCase(name, namePair.name)) {
             return i;
         }
      }
      return -1;
   }
   public static int findByValue(final NamePair[] nameValuePair, final String value) {
      if (nameValuePair == null) {
         return -1;
      }
      
      for (int i = 0; i < nameValuePair.length; i++) {
         final NamePair namePair = nameValuePair[i];
         if (StringUtil.isEqual(value, namePair.value)) {
             return i;
         }
      }
      return -1;
   }
   
    /**
     * Compares this value with the other object's toString, which for another NamePair is its
     * value; a pair whose value was set to null throws NullPointerException here.
     */
    public final int compareTo(Object obj) {
        return value.compareTo(obj.toString());
    }

    public final String toString() {
        return this.value;
    }
}
