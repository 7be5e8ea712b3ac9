package com.alrero.backup;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.LinkedList;

import com.ixdaria.afc.util.NumberUtil;

/**
 * Field Length Parameter List (FieldLengthParamList) object.  This object is a wrapped
 * LinkedList of Parameter objects which can be retrieved by name.
 * <p>
 * It can be converted to byte stream back and forth; the byte stream is
 * enclosed by a begin ("B") and an end ("E") marker.
 * </p>
 * @see Parameter
 */ 
public class FieldLengthParamList implements EventSource
{
   private static Parameter beginMarker = new Parameter("B", "Y");
   protected static final byte[] beginMarkerBytes = beginMarker.toBytes();
   private static Parameter endMarker = new Parameter("E", "Y");        
   protected static final byte[] endMarkerBytes = endMarker.toBytes();

   protected LinkedList params = new LinkedList();

   /**
    * Creates an empty LinkedList of Parameter.
    */
   public FieldLengthParamList() {
   }

   /**
    * Creates a FieldLengthParamList object from a byte array.
    *
    * @param bytes The bytes which contain at least on Parameter object.
    * @throws DataException if there is parsing error.
    */
   public FieldLengthParamList(byte[] bytes)
      throws DataException
   {
      parse(bytes);
   }
   
   /**
    * Add all parameter objects from another FieldLengthParamList object into this object.
    * 
    * @param parameterList a FieldLengthParamList object containing Parameter object(s).
    */
   public void add(FieldLengthParamList parameterList)
   {
      params.addAll(parameterList.params);
   }

   /**
    * Adds a String Parameter object to this object.
    *
    * @param sName the name of this Parameter object.
    * @param sValue the value of this Parameter object.
    */
   public void add(String sName, String sValue)
   {
      add(new Parameter(sName, sValue));
   }

   /**
    * Adds a DataBlock object to this object.
    *
    * @param item A DataBlock object.
    */
   public void add(DataBlock item)
   {
      if (beginMarker.equals(item)) {
         // skip adding as it is a "begin" mark.
      }
      else if (endMarker.equals(item)) {
         // skip adding as it is a "end" mark.
      }
      else {
         params.add(item);
      }
   }

   /**
    * Adds a byte array Parameter object to this object.
    *
    * @param sName the name of this Parameter object.
    * @param byValue the value of this Parameter object.
    */
   public void add(String sName, byte[] byValue)
   {
      add(new Parameter(sName, byValue));
   }

   /**
    * Adds a byte array Parameter to this object.
    *
    * @param sName the name of this Parameter object.
    * @param byValue the value of this Parameter object.
    * @param iOffset the value offset of the input byte array.
    * @param iLen the length of the value in the input byte array.
    */
   public void add(String sName, byte[] byValue, int iOffset, int iLen)
   {
      add(sName, byValue, iOffset, iLen, true);
   }
   
   public void add(String sName, byte byValue)
   {
      byte[] bytes = { byValue };
      add(new Parameter(sName, bytes));
   }

   public void add(String sName, short sValue)
   {
      byte[] bytes = NumberUtil.shortToBytes(sValue);
      add(new Parameter(sName, bytes));
   }

   public void add(String sName, int iValue)
   {
      byte[] bytes = NumberUtil.intToBytes(iValue);
      add(new Parameter(sName, bytes));
   }

   public void add(String sName, long lValue)
   {
      byte[] bytes = NumberUtil.longToBytes(lValue);
      add(new Parameter(sName, bytes));
   }

   /**
    * Adds a Parameter to this object.
    *
    * @param sName the name of this Parameter object.
    * @param byValue the value of this Parameter object.
    * @param iOffset the value offset of the input byte array.
    * @param iLen the length of the value in the input byte array.
    * @param len passed on to the Parameter.
    */
   public void add(String sName, byte[] byValue, int iOffset, int iLen, boolean len)
   {
      add(new Parameter(sName, byValue, iOffset, iLen, len));
   }

   /**
    * Removes one Parameter object with the specified name.
    *
    * @param sName the name of the Parameter object to be removed.
    */
   public void remove(String sName)
   {
      for (Iterator i = params.iterator(); i.hasNext(); )
      {
         Parameter param;
         if ( (param = (Parameter)i.next()) != null)
         {
            if (param.getName().equals(sName))
            {
               params.remove(param);
               break;
            }
         }
      }
   }
   
   public long getByte(String sName, byte byDefaultValue)
   {
      byte[] bytes = getBytes(sName);
      if (bytes == null) {
         return byDefaultValue;
      }
      return bytes[0];
   }
   
   public short getShort(String sName, short nDefaultValue)
   {
      byte[] bytes = getBytes(sName);
      
      if (bytes == null) {
         return nDefaultValue;
      }
      
      return NumberUtil.readShort(bytes);
   }

   public int getInt(String sName, int iDefaultValue)
   {
      byte[] bytes = getBytes(sName);
      
      if (bytes == null) {
         return iDefaultValue;
      }
      
      return NumberUtil.readInt(bytes);
   }

   public long getLong(String sName, long lDefaultValue)
   {
      byte[] bytes = getBytes(sName);
      
      if (bytes == null) {
         return lDefaultValue;
      }
      
      return NumberUtil.readLong(bytes);
   }
   
   public long getLong(String sName)
   {
      String sValue = getString(sName);
      if (sValue == null) {
         return 0;
      }
      return Long.parseLong(getString(sName));
   }
   
   /**
    * Gets the String value of a Parameter object with the input name.
    *
    * @param sName the name of the Parameter object.
    * @return the String value of the named Parameter; null if no match object.
    */
   public String getString(String sName)
   {
      try
      {
         byte[] byValue = getBytes(sName);
         return byValue == null ? null : new String(byValue, "UTF8");
      }
      catch (java.io.UnsupportedEncodingException e)
      {
         return "Encoding Exception";
      }
   }

   /** Sets a Parameter field value as the decimal string of a long.
    * @param sName Parameter field name
    * @param lValue Parameter field value in long data type
    * **/
   public void set(String sName, long lValue)
   {
      set(sName, Long.toString(lValue));
   }
 
   /**
    * Sets the String value of a Parameter object with the input name.
    *
    * @param sName the name of the Parameter object.
    * @param sValue the String value to be set, which could be null.
    */
   public void set(String sName, String sValue)
   {
      if (sValue == null)
      {
         set(sName, Parameter.NULL_BYTES, false);
         return;
      }
      byte[] bytes = null;
      try
      {
         bytes = sValue.getBytes("UTF8");
      }
      catch (java.io.UnsupportedEncodingException e)
      {
         bytes = sValue.getBytes();
      }
      set(sName, bytes, false);
   }

   /**
    * Sets the byte array value of a Parameter object with the input name.
    *
    * @param sName the name of the Parameter object.
    * @param byValue the byte array value to be set, which could be null.
    */
   public void set(String sName, byte[] byValue)
   {
      set(sName, byValue, true);
   }

   /**
    * Sets the byte array value of a Parameter object with the input name.
    *
    * @param sParameterName the name of the Parameter object.
    * @param byParameterValue the byte array value to be set.
    * @param bExclusive  passed on to a newly created Parameter.
    */
   public void set(String sParameterName, byte[] byParameterValue, boolean bExclusive)
   {
      for (int nNdx=0; nNdx < params.size(); nNdx++)
      {
          Parameter param = (Parameter)params.get(nNdx);
          if (param.getName().equals(sParameterName))
          {
             param.setValue(byParameterValue);
             return;
          }
      }
      byte[] byValue = byParameterValue == null ? Parameter.NULL_BYTES : byParameterValue;
      add(new Parameter(sParameterName, byValue, 0, byValue.length, bExclusive));
   }

   /**
    * Gets and returns an array of all Parameter's names in the object.
    * @return an array of all Parameter's names in the object.
    */
   public String[] getNames()
   {
      String[] sRet = new String[params.size()];

      for (int i = 0; i < params.size(); i++)
      {
         sRet[i] = ((Parameter)params.get(i)).getName();
      }

      return sRet;
   }

   /**
    * Gets the total byte stream length of this object.
    * @return the byte stream length of this object.
    */
   public int size()
   {
      int iTotal = beginMarkerBytes.length;
      for (Iterator i = params.iterator(); i.hasNext(); )
      {
         Parameter param;
         if ( (param = (Parameter)i.next()) != null)
         {
             iTotal += param.getLength();
         }
      }
      iTotal += endMarkerBytes.length;
      return iTotal;
   }

   /**
    * Gets the byte array value of the Parameter object with the specified name.
    *
    * @param sName the name of the Parameter object.
    * @return the byte array value of Parameter, which could be null.
    */
   public byte[] getBytes(String sName)
   {
      for (Iterator i = params.iterator(); i.hasNext(); )
      {
         DataBlock item;
         if ( ( (item = (DataBlock)i.next()) != null) &&
               item.getName().equals(sName))
         {
            return item.getBytes2();
         }
      }

      return null;
   }

   /**
    * Writes byte stream of this object to an OutputStream.
    * @param os the output stream.
    * @return size of byte stream.
    * @throws IOException if encounter IOException.
    */
   public int write(OutputStream os) throws IOException
   {
      os.write(beginMarkerBytes);

      int iWrote = beginMarkerBytes.length;
      for (Iterator i = params.iterator(); i.hasNext(); )
      {
         Parameter item;

         if ( (item = (Parameter)i.next()) != null)
            iWrote += item.writeTo(os);
      }

      os.write(endMarkerBytes);

      iWrote += endMarkerBytes.length;

      return iWrote;
   }

   private static final int DATA = 'P';  
   /**
    * Writes byte stream of a DataSetElement to an OutputStream.
    * @param sName the name of the list.
    * @param os the output stream.
    * @return size of byte stream.
    * @throws IOException if encounter IOException.
    */
   public int write(String sName, OutputStream os) throws IOException
   {
    if (sName == null)
        throw new IOException("[FieldLengthParamList.write] sName is empty");

    int nTotalSize = 0;

      os.write(DATA);
      nTotalSize++;

    byte[] byName = sName.getBytes("UTF8");
      nTotalSize += byName.length;
    
      byte[] byLen = NumberUtil.intToBytes(byName.length);
    os.write(byLen);
      nTotalSize += 4;
    
    os.write(byName);
    
      nTotalSize += size();

    byLen = NumberUtil.intToBytes(size());
    os.write(byLen);
    nTotalSize += 4;

    write(os);

      os.write(DATA);
      nTotalSize++;

    return nTotalSize;
   }

   /**
    * Writes byte stream of a Parameter whose name matches the input name to an OutputStream.
    * @param sName the name of a Parameter object which the byte stream will be written.
    * @param os the output stream.
    * @return length of Parameter byte stream; 0 if no matching found.
    * @throws IOException if encounter IOException.
    */
   public int writeValue(String sName, OutputStream os) throws IOException
   {
      for (Iterator i = params.iterator(); i.hasNext(); )
      {
         Parameter param;

         if ( ( (param = (Parameter)i.next()).getName()).equals(sName))
             return param.writeValue(os);
      }

      return 0;
   }

   /**
    * Gets the byte stream of this object in UTF8 format.
    * @return the byte stream of this object in UTF8 format.
    */
   public String getString()
   {
      try
      {
         return new String(getBytes(), "UTF8");
      }
      catch (java.io.UnsupportedEncodingException e)
      {
         return "Unsupported Encoding Exception";
      }
   }

   /**
    * Gets the byte stream of this object.
    * @return the byte stream of this object.
    */
   public byte[] getBytes()
   {
      byte[] byRet = new byte[size()];
      System.arraycopy(beginMarkerBytes, 0, byRet, 0, beginMarkerBytes.length);

      int iWrote = 0 + beginMarkerBytes.length;
      for (Iterator i = params.iterator(); i.hasNext(); )
      {
         Parameter item;
         if ( (item = (Parameter)i.next()) != null)
         {
            iWrote += item.encodeInto(byRet, iWrote);
         }
      }

      System.arraycopy(endMarkerBytes, 0, byRet, iWrote, endMarkerBytes.length);

      return byRet;
   }

   /**
    * Parses a byte array and populates this object.
    *
    * @param iBytes the byte array to be parsed.
    * @throws DataException if there is parsing error.
    */
   public void parse(byte[] iBytes)
   throws DataException
   {
      parse(iBytes, 0);
   }

   /**
    * Parses a byte array and populates this object.
    *
    * @param iBytes the byte array to be parsed.
    * @param iOffset the start offset in the the byte array.
    * @throws DataException if there is parsing error.
    */
   public void parse(byte[] iBytes, int iOffset)
   throws DataException
   {
      params = new LinkedList();   // reset the list
      DataBlock p;

      while (iBytes.length > iOffset && !(p = Parameter.parse(iBytes, iOffset)).equals(endMarker))
      {
         add(p);
         iOffset += p.getLength();
      }
   }

   /**
    * Parse a packet from an InputStream to this object.
    * @param is the input stream whose packet is to be read.
    * @throws IOException if encounter IOException.
    */
   public void parse(InputStream is) throws IOException
   {
      params = new LinkedList();   // reset the list
      Parameter p;

      while ( (p = Parameter.read(is)) != null)
         add(p);
   }

   /**
    * Parse a packet from an InputStream to this object.
    * @param is the input stream whose packet is to be read.
    * @param iLen the length of the packet. The actual length read is based on this length.
    * @throws IOException if encounter IOException.
    */
   public void parse(InputStream is, int iLen) throws IOException
   {
      params = new LinkedList();   // reset the list
      Parameter p;

      while ( ( (iLen) > 0) && (p = Parameter.read(is)) != null)
      {
         iLen -= p.getLength();
         add(p);
      }
   }

   /**
    * Returns if this object is empty, which is true if there is no item in the list.
    * @return true if this object is empty.
    */
   public boolean isEmpty()
   {
      return params.isEmpty();
   }

   /**
    * To check whether it is complete by checking the begin and end tag.
    * @return boolean
    */
   public boolean isCompleteBlock()
   {
     Parameter begin = (Parameter)params.getFirst();
     Parameter end = (Parameter)params.getLast();

     if (begin.getName().equals("B") && end.getName().equals("E"))
          return true;
     else
        return false;
   }

   /**
    * Clears the paramlist.
    */
   public void clear()
   {
      params.clear();
   }

    /**
     * Converts the object to string format.
     */
    public String toString()
    {
        return new String(getBytes());
    }
}
