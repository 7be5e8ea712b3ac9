/*
 * Keeps distinct names in insertion order, giving each the next integer id, and walks them with a
 * cursor. add ignores duplicates, next advances the cursor and returns that entry's id, current
 * rereads it, and nameAt turns an id back into its name by subtracting baseId.
 */
package com.alrero.backup;

import java.util.ArrayList;

final class IdList {
   private int baseId = -1;
   private int cursor = -2147483648;
   private ArrayList ids = new ArrayList();
   private ArrayList names = new ArrayList();
   private ArrayList suffixes = new ArrayList();

   /**
    * Starts ids at 0 and places the cursor before the first entry; the field initializers are
    * overwritten here.
    */
   public IdList(int initial) {
      this.cursor = -1;
      this.baseId = 0;
   }

   public final int size() {
      return this.names.size();
   }

   public final void add(String name) {
      String suffix = "";
      if(!this.names.contains(name)) {
         // An id is baseId plus the number of entries so far, so the third distinct name gets id
         // 2.
         this.ids.add(new Integer(this.baseId + this.ids.size()));
         this.names.add(name);
         this.suffixes.add(suffix);
      }

   }

   public final boolean hasNext() {
      return this.cursor < this.names.size() - 1;
   }

   public final int next() {
      int next = this.cursor + 1;
      this.cursor = next;
      Integer id = (Integer)this.ids.get(next);
      return id.intValue();
   }

   public final int idAt(int index) {
      Integer id = (Integer)this.ids.get(index);
      return id.intValue();
   }

   public final String nameAt(int id) {
      return (String)this.names.get(id - this.baseId);
   }

   /**
    * Throws before the first next, because the cursor is then -1.
    */
   public final int current() {
      Integer id = (Integer)this.ids.get(this.cursor);
      return id.intValue();
   }

   public final String toString() {
      StringBuffer buffer = new StringBuffer();

      for(int i = 0; i < this.names.size(); ++i) {
         if(i > 0) {
            buffer.append(",");
         }

         buffer.append("#");
         StringBuffer entry = buffer.append((new StringBuffer()).append(((Integer)this.ids.get(i)).intValue()).toString());
         entry.append((String)this.names.get(i));
      }

      return buffer.toString();
   }
}
