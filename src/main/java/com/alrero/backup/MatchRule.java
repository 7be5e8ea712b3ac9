/*
 * Holds one result object and an ordered list of key patterns, each paired with a mode byte. match
 * returns that object only when every position of the probe array passes the pattern at the same
 * index. Callers create a rule, add patterns in the order the probe array will use, and can then
 * call match any number of times.
 */
package com.alrero.backup;

import java.util.ArrayList;

public final class MatchRule
{
   final static Byte MATCH_EXACT  = (byte)0;
   final static Byte MATCH_PREFIX = (byte)1;
   private final static Byte MATCH_SUFFIX = (byte)2;

   private Object value;
   private ArrayList<String> keys = new ArrayList<String>();
   private ArrayList<Byte> modes = new ArrayList<Byte>();

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   public static MatchRule create(Object aValue)
   {
      return new MatchRule(aValue);
   }

   private MatchRule(Object aValue)
   {
      value = aValue;
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   public final void addPattern(String aKey, Byte aMode)
   {
      keys.add(aKey);
      modes.add(aMode);
   }

   public final String[] getKeys()
   {
      return keys.toArray(new String[keys.size()]);
   }

   public final Object match(String[] aRule)
   {
      // A probe whose length differs from the pattern count never matches. A rule with no patterns
      // matched against an empty array returns its value.
      if(aRule == null || aRule.length != keys.size())
      {
         return null;
      }

      for(int i = 0; i < keys.size(); i++)
      {
         // Modes are compared by value with compareTo, not by reference. A mode equal to none of
         // the three constants adds no check, so that position always passes.
         if(MATCH_EXACT.compareTo(modes.get(i)) == 0)
         {
            if(!keys.get(i).equals(aRule[i]))
            {
               return null;
            }
         }
         else if(MATCH_PREFIX.compareTo(modes.get(i)) == 0)
         {
            if(!aRule[i].startsWith(keys.get(i)))
            {
               return null;
            }
         }
         else if(MATCH_SUFFIX.compareTo(modes.get(i)) == 0)
         {
            // Here the key must begin with the probe text. For example, key "abc" accepts the
            // probes "a" and "abc" but rejects "abcd".
            if(!keys.get(i).startsWith(aRule[i]))
            {
               return null;
            }
         }
      }

      return value;
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////
}
