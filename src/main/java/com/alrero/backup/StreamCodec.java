/*
 * Static helpers write primitive, boxed, string, enum and calendar values to a DataOutput and read
 * them back from a DataInput. Nullable values carry a one-byte presence marker (0 or 1) before the
 * payload, and the readers treat any positive marker as present. Readers turn an EOFException into
 * a default (false, 0, -1 or null), so a stream that ends early reads as defaults instead of
 * failing. Other IOExceptions escape undeclared through @SneakyThrows. Each writer has a reader
 * counterpart, and a stream must be read back with the same sequence of calls that wrote it.
 */
package com.alrero.backup;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.EOFException;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import lombok.SneakyThrows;

///////////////////////////////////////////////////////////////////////////////////////////////////
//
// This is a class to handle basic java serialization
//
///////////////////////////////////////////////////////////////////////////////////////////////////

public final class StreamCodec
{
   /**
    * Each call creates a new instance. readCalendar is the only instance method, and everything
    * else is called statically.
    */
   public static StreamCodec getInstance()
   {
      return new StreamCodec();
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   private StreamCodec()
   {
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   @SneakyThrows
   public static void writeBoolean(DataOutput aOutput, boolean aValue)
   {
      aOutput.writeBoolean(aValue);
   }

   /**
    * A null value takes one byte and a present value takes two. writePresence decides whether the
    * payload follows.
    */
   @SneakyThrows
   public static void writeNullableBoolean(DataOutput aOutput, Boolean aValue)
   {
      if(writePresence(aOutput, aValue))
      {
         aOutput.writeBoolean(aValue.booleanValue());
      }
   }

   @SneakyThrows
   public static void writeByte(DataOutput aOutput, byte aValue)
   {
      aOutput.writeByte(aValue);
   }

   @SneakyThrows
   public static boolean readBoolean(DataInput aInput)
   {
      try
      {
         // A stream that has run out reads as false, so a missing trailing flag looks the same as
         // a written false.
         return aInput.readBoolean();
      }
      catch(EOFException eofe)
      {
         return false;
      }
   }

   @SneakyThrows
   public static Boolean readNullableBoolean(DataInput aInput)
   {
      try
      {
         // A marker of 0 or a negative byte gives null without reading any further. If the stream
         // ends after the marker, the EOF is caught and null is returned.
         return aInput.readByte() > 0 ? aInput.readBoolean() : null;
      }
      catch(EOFException eofe)
      {
         return null;
      }
   }

   public static byte readByte(DataInput aInput) throws IOException
   {
      try
      {
         return aInput.readByte();
      }
      catch(EOFException eofe)
      {
         return 0;
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   @SneakyThrows
   public static void writeLong(DataOutput aOutput, long aValue)
   {
      aOutput.writeLong(aValue);
   }

   @SneakyThrows
   public static void writeNullableLong(DataOutput aOutput, Long aValue)
   {
      if(writePresence(aOutput, aValue))
      {
         // A present Long takes nine bytes: the marker and eight bytes of value.
         aOutput.writeLong(aValue.longValue());
      }
   }

   @SneakyThrows
   public static void writeInt(DataOutput aOutput, int aValue)
   {
      aOutput.writeInt(aValue);
   }

   @SneakyThrows
   public static long readLong(DataInput aInput)
   {
      try
      {
         return aInput.readLong();
      }
      catch(EOFException eofe)
      {
         return 0;
      }
   }

   @SneakyThrows
   public static Long readNullableLong(DataInput aInput)
   {
      try
      {
         return aInput.readByte() > 0 ? aInput.readLong() : null;
      }
      catch(EOFException eofe)
      {
         return null;
      }
   }

   @SneakyThrows
   public static int readInt(DataInput aInput)
   {
      try
      {
         return aInput.readInt();
      }
      catch(EOFException eofe)
      {
         // Returns -1 at end of stream, while readLong and readShort return 0. A caller that
         // detects end of data through this method must test for -1.
         return -1;
      }
   }

   @SneakyThrows
   public static void writeNullableInteger(DataOutput aOutput, Integer anInteger)
   {
      // Writes the same layout as writePresence produces: 0 for null, or 1 followed by the
      // four-byte int.
      if(anInteger == null)
      {
         aOutput.writeByte(0);
      }
      else
      {
         aOutput.writeByte(1);
         aOutput.writeInt(anInteger.intValue());
      }
   }

   @SneakyThrows
   public static Integer readNullableInteger(DataInput aInput)
   {
      try
      {
         return aInput.readByte() > 0 ? aInput.readInt() : null;
      }
      catch(EOFException eofe)
      {
         return null;
      }
   }

   @SneakyThrows
   public static void writeShort(DataOutput aOutput, short aValue)
   {
      aOutput.writeShort(aValue);
   }

   @SneakyThrows
   public static void writeNullableShort(DataOutput aOutput, Short aValue)
   {
      if(writePresence(aOutput, aValue))
      {
         aOutput.writeShort(aValue.shortValue());
      }
   }

   public static short readShort(DataInput aInput) throws IOException
   {
      try
      {
         return aInput.readShort();
      }
      catch(EOFException eofe)
      {
         return 0;
      }
   }

   public static Short readNullableShort(DataInput aInput) throws IOException
   {
      try
      {
         return aInput.readByte() > 0 ? aInput.readShort() : null;
      }
      catch(EOFException eofe)
      {
         return null;
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   @SneakyThrows
   public static void writeNullableString(DataOutput aOutput, String aString)
   {
      if(aString == null)
      {
         aOutput.writeByte(0);
      }
      else
      {
         aOutput.writeByte(1);
         // writeUTF writes a two-byte length followed by modified UTF-8. A string whose encoded
         // form exceeds 65535 bytes raises UTFDataFormatException, which is rethrown unchecked.
         aOutput.writeUTF(aString);
      }
   }

   @SneakyThrows
   public static String readNullableString(DataInput aInput)
   {
      try
      {
         return aInput.readByte() > 0 ? aInput.readUTF() : null;
      }
      catch(EOFException eofe)
      {
         return null;
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   @SneakyThrows
   public static void writeValue2(DataOutput aOutput, Object aMethodArg)
   {
      // Layout: one type byte holding a JavaValueType ordinal, then the value's toString text
      // through writeUTF for every type except Null. For example, Integer 42 is written as the
      // Integer ordinal byte followed by the UTF text "42". The instanceof checks never overlap
      // because each tested type is a distinct final class.
      if(aMethodArg == null)
      {
         aOutput.writeByte(JavaValueType.Null.ordinal());
         return;
      }
      else if(aMethodArg instanceof java.util.Calendar)
      {
         // calendars are written as null values
         aOutput.writeByte(JavaValueType.Null.ordinal());
         return;
      }
      else if(aMethodArg instanceof Boolean)
      {
         aOutput.writeByte(JavaValueType.Boolean.ordinal());
      }
      else if(aMethodArg instanceof Byte)
      {
         aOutput.writeByte(JavaValueType.Byte.ordinal());
      }
      else if(aMethodArg instanceof Character)
      {
         aOutput.writeByte(JavaValueType.Char.ordinal());
      }
      else if(aMethodArg instanceof Double)
      {
         aOutput.writeByte(JavaValueType.Double.ordinal());
      }
      else if(aMethodArg instanceof Float)
      {
         aOutput.writeByte(JavaValueType.Float.ordinal());
      }
      else if(aMethodArg instanceof Long)
      {
         aOutput.writeByte(JavaValueType.Long.ordinal());
      }
      else if(aMethodArg instanceof Integer)
      {
         aOutput.writeByte(JavaValueType.Integer.ordinal());
      }
      else if(aMethodArg instanceof Short)
      {
         aOutput.writeByte(JavaValueType.Short.ordinal());
      }
      else if(aMethodArg instanceof String)
      {
         aOutput.writeByte(JavaValueType.String.ordinal());
      }
      else
      {
         // An unsupported type throws before any byte is written, so the stream is left as it was.
         throw new VmException("[writeValue(Object)] Unknown method argument type =" + aMethodArg.toString());
      }

      // Every supported value is stored as text and parsed back by readValue2. For example, Double
      // 1.5 becomes "1.5".
      aOutput.writeUTF(aMethodArg.toString());
   }

   @SneakyThrows
   public static Object readValue2(DataInput aInput)
   {
      try
      {
         Object rObjVal = null;
         JavaValueType entry;

         // The type byte selects the parser. Null reads nothing more and yields null.
         if((entry = JavaValueType.fromOrdinal((short)aInput.readByte())) == JavaValueType.Null)
         {
            // do nothing
         }
         else if(entry == JavaValueType.Boolean)
         {
            rObjVal = new Boolean(aInput.readUTF());
         }
         else if(entry == JavaValueType.Byte)
         {
            rObjVal = new Byte(aInput.readUTF());
         }
         else if(entry == JavaValueType.Char)
         {
            // Only the first character of the text is used. Text written from a Character is
            // exactly one character long.
            rObjVal = new Character(aInput.readUTF().charAt(0));
         }
         else if(entry == JavaValueType.Double)
         {
            rObjVal = new Double(aInput.readUTF());
         }
         else if(entry == JavaValueType.Float)
         {
            rObjVal = new Float(aInput.readUTF());
         }
         else if(entry == JavaValueType.Long)
         {
            rObjVal = new Long(aInput.readUTF());
         }
         else if(entry == JavaValueType.Integer)
         {
            rObjVal = new Integer(aInput.readUTF());
         }
         else if(entry == JavaValueType.Short)
         {
            rObjVal = new Short(aInput.readUTF());
         }
         else if(entry == JavaValueType.String)
         {
            rObjVal = aInput.readUTF();
         }
         else
         {
            throw new VmException("[readValue(Object)] Unknown ObjectValType=" + entry.toString());
         }

         return rObjVal;
      }
      catch(EOFException eofe)
      {
         // Running out of data at any point, including right after the type byte, gives null, the
         // same result as a written Null.
         return null;
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   /**
    * Written as readCalendar reads it: presence byte, time zone ID, time in milliseconds.
    */
   @SneakyThrows
   public static void writeCalendar(DataOutput aOutput, Calendar aCalendar)
   {
      if(writePresence(aOutput, aCalendar))
      {
         // The zone ID goes through writeNullableString, so it carries its own marker. A calendar
         // is therefore written as 1, 1, the UTF zone ID, and then eight bytes of milliseconds.
         writeNullableString(aOutput, aCalendar.getTimeZone().getID());
         aOutput.writeLong(aCalendar.getTimeInMillis());
      }
   }

   public final Calendar readCalendar(DataInput aInput)
   {
      try
      {
         // the helpers below do not declare EOFException
         if(false)
         {
            throw (EOFException)null;
         }

         if(!readPresence(aInput))
         {
            return null;
         }

         // The zone is looked up by the ID that was stored. TimeZone.getTimeZone falls back to GMT
         // for an ID it does not recognise.
         Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(readNullableString(aInput)));

         // readLong returns 0 at end of stream, so a calendar cut off before its time reads as
         // epoch millisecond 0, not as null.
         cal.setTimeInMillis(readLong(aInput));

         return cal;
      }
      catch(EOFException eofe)
      {
         return null;
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   /**
    * Counts are written as a short, to be read back by readShortQuiet.
    */
   @SneakyThrows
   public static void writeCount(DataOutput aOutput, int aCount)
   {
      // writeShort keeps only the low 16 bits, so readShortQuiet returns the original count only
      // for 0 through 32767. For example, 40000 reads back as -25536.
      aOutput.writeShort(aCount);
   }

   @SneakyThrows
   public static short readShortQuiet(DataInput aInput)
   {
      try
      {
         return aInput.readShort();
      }
      catch(EOFException eofe)
      {
         // A missing count reads as zero.
         return 0;
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   @SneakyThrows
   public static boolean writePresence(DataOutput aOutput, Object anObj)
   {
      // Returns whether a payload should follow, so callers write the value only when this returns
      // true.
      if(anObj != null)
      {
         aOutput.writeByte(1);
         return true;
      }
      else
      {
         aOutput.writeByte(0);
         return false;
      }
   }

   @SneakyThrows
   public static boolean readPresence(DataInput aInput)
   {
      try
      {
         return aInput.readByte() > 0 ? true : false;
      }
      catch(EOFException eofe)
      {
         return false;
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////

   @SneakyThrows
   public static void writeEnum(DataOutput aOutput, Enum anEnum)
   {
      if(anEnum == null)
      {
         // A null enum is written as -1. readEnumOrdinal returns the same -1 at end of stream, so
         // the two cases look alike when read.
         aOutput.writeShort(-1);
      }
      else
      {
         aOutput.writeShort(anEnum.ordinal());
      }
   }

   @SneakyThrows
   public static short readEnumOrdinal(DataInput aInput)
   {
      try
      {
         return aInput.readShort();
      }
      catch(EOFException eofe)
      {
         return -1;
      }
   }

   ///////////////////////////////////////////////////////////////////////////////////////////////////
}
