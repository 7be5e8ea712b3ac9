package com.alrero.backup;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.RandomAccess;

public class BytesBlocksList<T extends ByteRecord<T>> extends AbstractList implements RandomAccess {

   private ArrayList<byte[]> blocks = new ArrayList<byte[]>(1024);

   private int count = 0; // number of items stored
   /*
    * | blockIndex increase by 1 per block | byte offset
    * | 0,               ... , ..., ...              |     0
    * : ...                                         :  ...
    * | numberOfItemsPerBlock-1, ...                | numberOfItemsPerBlock - 1
    * | numberOfItemsPerBlock,   ...                |     0
    */

   private int  blockShift;   // numberOfItemsPerBlock = 2^blockShift
   private int  blockMask;    // numberOfItemsPerBlock - 1
   private int  itemShift;    // item size in bytes = 2^itemShift

   private T pivot;
   private T temp1;
   private T temp2;

   private T template;
   private boolean sorted = false;

   private byte [] swapBuffer;

   public BytesBlocksList(T template) {
    this(template, 10);
   }

   public BytesBlocksList(T template, int blockShift) {
      this.blockShift = blockShift;   // default: numberOfItemsPerBlock = 2^10 = 1024
      blockMask = (1 << blockShift) - 1;

      this.template = template;
      this.itemShift = template.size();
      swapBuffer = new byte[1 << itemShift];
      pivot = template.copy();
      temp1 = template.copy();
      temp2 = template.copy();
   }

   public final void setTemplate(T template) {
      this.template = template;         
   }

   public final ByteRecord getTemplate() {
      return template;
   }

   /**
    * Appends the item after the last one, allocating a new block when the last block is full.
    */
   public final boolean appendItem(ByteRecord item) {
      byte[] block;
      int blockIndex = count >> blockShift;
      int byteOffset = byteOffset(count);

      if (byteOffset == 0) { // a new block is required
         block = new byte[1 << (blockShift + itemShift)];
         blocks.add(block);
      }
      else { // last block is not full.
         block = blocks.get(blockIndex);
      }
      item.writeTo(block, byteOffset);
      sorted = false;
      count++;
      return true;
   }

   public final T getItem(int idx) {
      T retval = template.copy();
      return readItem(idx, retval);
   }

   /**
    * Reads the item at idx into retval and returns retval.
    */
   public final T readItem(int idx, T retval) {
      if (idx >= count) {
         throw new IndexOutOfBoundsException("[BytesBlocksList.get] idx(" + idx + ") >= iTotalItems(" + count + ")");
      }
      int blockIndex = idx >> blockShift;  // idx / numberOfItemsPerBlock
      int byteOffset = byteOffset(idx);

      byte[] block = blocks.get(blockIndex);
      retval.readFrom(block, byteOffset);

      return retval;
   }

   public final void setItem(int idx, T item) {
      replaceItem(idx, item, true, true);
   }

   /**
    * Writes item at index idx1.
    * copyNotReturn: true - the replaced item is not copied and null is returned.
    *                false- a copy of the replaced item is returned.
    * sort: the new value of the sorted flag.
    */
   private T replaceItem(int idx1, T item, boolean copyNotReturn, boolean sort) {
      if (idx1 >= count) {
         throw new IndexOutOfBoundsException("[BytesBlocksList.set] idx(" + idx1 + ") >= iTotalItems(" + count + ")");
      }
      int blockIndex1 = idx1 >> blockShift;  // idx / numberOfItemsPerBlock
      int byteOffset1 = byteOffset(idx1);

      byte[] blk1 = blocks.get(blockIndex1);
      T returnVal = null;
      if (!copyNotReturn) {
         returnVal = template.copy();
         returnVal.readFrom(blk1, byteOffset1);
      }
      item.writeTo(blk1, byteOffset1);
      sorted = sort;
      return returnVal;
   }

   public void clear() {
      blocks.clear();
      count = 0;
   }

   public int size() {
      return count;
   }

   public final void sort(Comparator comparator) {
    heapSort(comparator);
    sorted = true;
   }

   public boolean remove(Object obj) {
      throw new UnsupportedOperationException("[BytesBlocksList.remove] remove() is not supported by BytesBlocksList. Please use other java.util.List instead");
   }

   public boolean addAll(Collection obj) {
      throw new UnsupportedOperationException("[BytesBlocksList.addAll] addAll(int index, Collection<? extends T> c) is not supported by BytesBlocksList. Please use other java.util.List instead");
   }

   public boolean removeAll(Collection obj) {
      throw new UnsupportedOperationException("[BytesBlocksList.removeAll] removeAll(Collection<?> c) is not supported by BytesBlocksList. Please use other java.util.List instead");
   }

   public boolean retainAll(Collection obj) {
      throw new UnsupportedOperationException("[BytesBlocksList.retainAll] retainAll(Collection<?> c) is not supported by BytesBlocksList. Please use other java.util.List instead");
   }

   public final int binarySearch(T key, Comparator<T> comparator) {
      return binarySearch(key, 0, Integer.MAX_VALUE, comparator);
   }

   /**
    * assume this list is sorted, use binarySearch to find the index of key.
    */
   public final int binarySearch(T key, int fromIndex, int toIndex, Comparator<T> comparator) {
      if (!sorted) {
         throw new UnsupportedOperationException("[BytesBlocksList.binarySearch] This is not sorted. binarySearch should not be called.");
      }
      int index = BackupFileList.binarySearch(key, this, fromIndex, toIndex, comparator);
      return index;
   }

   /** get the byte offset in a block given the index, base on the blockIndex and the itemIndex*ItemSize */
   private int byteOffset(int index) {
      final int indexInBlock = index & blockMask;
      return  (indexInBlock << itemShift);
   }

   private synchronized void heapSort(Comparator<T> comparator) {
      if (count == 0) {
         return;
      }
      int i;

      /* Build the heap */
      for (i = count / 2; i >= 0; i--) {
         siftDown(i, count, comparator);
      }

      /*
       * Sort by removing the largest element from the heap and inserting it at the end.
       */
      for (i = count - 1; i > 0; i--) {
         int blockIndex1 = 0 >> blockShift;  // idx / numberOfItemsPerBlock
         int byteOffset1 = byteOffset(0);
         int blockIndex2 = i >> blockShift;  // idx / numberOfItemsPerBlock
         int byteOffset2 = byteOffset(i);

         byte[] blk1 = blocks.get(blockIndex1);
         byte[] blk2 = blocks.get(blockIndex2);
         System.arraycopy(blk1, byteOffset1, swapBuffer, 0, swapBuffer.length);
         System.arraycopy(blk2, byteOffset2, blk1, byteOffset1, swapBuffer.length);
         System.arraycopy(swapBuffer, 0, blk2, byteOffset2, swapBuffer.length);
         siftDown(0, i, comparator);
      }
   }

   private void siftDown(int root, int bottom, Comparator<T> comparator) {
      int maxChild;
      boolean done;

      readItem(root, pivot);   // copy the item at root to the pivot
      /* Find out where pivot should be in the heap. */
      done = false;
      while ((2 * root + 1 < bottom) && (!done)) {
         if (2 * root + 1 == bottom - 1) {
            maxChild = 2 * root + 1;
         }
         else if (comparator.compare(readItem(2 * root + 1, temp1), readItem(2 * root + 2, temp2)) >= 0) {
            maxChild = 2 * root + 1;
         }
         else {
            maxChild = 2 * root + 2;
         }
         if (comparator.compare(pivot, readItem(maxChild, temp1)) < 0) {
            replaceItem(root, temp1, true, false);
            root = maxChild;
         }
         else {
            done = true;
         }
      }
      replaceItem(root, pivot, true, false);
   }

   public Object remove(int index) {
      throw new UnsupportedOperationException("[BytesBlocksList.retainAll] remove(int index) is not supported by BytesBlocksList. Please use other java.util.List instead");
   }

   public void add(int index, Object element) {
      throw new UnsupportedOperationException("[BytesBlocksList.retainAll] add(int index, T element) is not supported by BytesBlocksList. Please use other java.util.List instead");
   }

   public Object set(int index, Object element) {
      return replaceItem(index, (T)element, false, false);
   }

   public Object get(int index) {
      return getItem(index);
   }
   public boolean add(Object obj) {
    return appendItem((ByteRecord)obj);
   }
}
