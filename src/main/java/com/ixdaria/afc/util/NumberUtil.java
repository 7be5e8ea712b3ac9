/*
 * Formats counts and byte sizes as short strings with unit suffixes, and converts between short,
 * int, long and byte arrays in either byte order. Each formatter picks the largest unit whose
 * threshold the absolute value reaches. It then formats the scaled float with a default-locale
 * NumberFormat, so separators follow the JVM locale. Each write method returns the next offset, so
 * calls can be chained into one buffer, and the ...ToBytes helpers allocate an exact-size array
 * and delegate to them. The read methods mirror the writes, and each overload without a bigEndian
 * flag uses big-endian order.
 */
package com.ixdaria.afc.util;

import com.ixdaria.ani.util.UtilException;

import java.text.NumberFormat;

public final class NumberUtil {
   public static final String formatCount(long value, int maxFractionDigits, int minFractionDigits) {
      NumberFormat format = NumberFormat.getInstance();
      format.setMaximumFractionDigits(2);
      format.setMinimumFractionDigits(2);
      // Uses decimal steps of 1000 with suffixes k, M, G and T, and the tests use the absolute
      // value so negatives get suffixes too. For example 1234567 reaches 1000000 but not 1e9, so
      // it is divided by 1e6 and prints as 1.23M in an English locale. Below 1000 the plain
      // integer is returned.
      return Math.abs(value) >= 1000000000000L ? format.format(value / 1e12F) + "T" : (Math.abs(value) >= 1000000000L ? format.format(value / 1e9F) + "G" : (Math.abs(value) >= 1000000L ? format.format(value / 1e6F) + "M" : (Math.abs(value) >= 1000L ? format.format(value / 1000.0F) + "k" : Long.toString(value))));
   }

   public static final String formatBytes(String text, int maxFractionDigits) {
      // Long.parseLong throws NumberFormatException for text that is not a decimal long.
      long parsed = Long.parseLong(text);
      int digits = 0;
      long value = parsed;
      return formatSize(parsed, digits, 0);
   }

   public static final String formatBytes(long value, int maxFractionDigits) {
      return formatSize(value, maxFractionDigits, 0);
   }

   public static final String formatSize(long value, int maxFractionDigits, int minFractionDigits) {
      NumberFormat format = NumberFormat.getInstance();
      format.setMaximumFractionDigits(maxFractionDigits);
      format.setMinimumFractionDigits(minFractionDigits);
      // Uses binary steps of 1024, 1024 squared and 1024 cubed; 1572864 is at least 1048576, so it
      // becomes 1.5 and prints as 1.5M when maxFractionDigits is at least 1. Values below 1024
      // skip the NumberFormat, so the digit settings do not touch them.
      return Math.abs(value) >= 1073741824L ? format.format(value / 1.0737418E9F) + "G" : (Math.abs(value) >= 1048576L ? format.format(value / 1.048576E6F) + "M" : (Math.abs(value) >= 1024L ? format.format(value / 1024.0F) + "k" : Long.toString(value)));
   }

   /**
    * Uses the same binary units as formatSize, but the fraction digits depend on the unit: at most
    * two for G and M and one for k, with no minimum set, so trailing zeros drop. For example 1536
    * gives 1.5k and 2048 gives 2k.
    */
   public static final String formatSizeShort(long value) {
      NumberFormat format = NumberFormat.getInstance();
      if (Math.abs(value) >= 1073741824L) {
         float size = value / 1.0737418E9F;
         format.setMaximumFractionDigits(2);
         return format.format(size) + "G";
      } else if (Math.abs(value) >= 1048576L) {
         float size = value / 1.048576E6F;
         format.setMaximumFractionDigits(2);
         return format.format(size) + "M";
      } else if (Math.abs(value) >= 1024L) {
         float size = value / 1024.0F;
         format.setMaximumFractionDigits(1);
         return format.format(size) + "k";
      } else {
         return Long.toString(value);
      }
   }

   // Each write method returns the offset after the written value; a null buffer only advances the offset.
   public static final int writeBoolean(boolean value, byte[] buffer, int offset) {
      // True is stored as 1 and false as 0; readBoolean treats only 1 as true, so any other byte
      // reads back as false.
      return writeByte(value ? (byte) 1 : (byte) 0, buffer, offset);
   }

   public static final int writeByte(byte value, byte[] buffer, int offset) {
      if (buffer == null) {
         return offset + 1;
      } else {
         buffer[offset] = value;
         return offset + 1;
      }
   }

   public static final int writeBytes(byte[] value, byte[] buffer, int offset) {
      if (buffer == null) {
         return offset + value.length;
      } else {
         // arraycopy throws IndexOutOfBoundsException, leaving the buffer unchanged, when the
         // value does not fit after offset.
         System.arraycopy(value, 0, buffer, offset, value.length);
         return offset + value.length;
      }
   }

   public static final byte[] shortToBytes(short value) {
      return shortToBytes(value, true);
   }

   public static final byte[] shortToBytes(short value, boolean bigEndian) {
      byte[] bytes = new byte[2];
      writeShort(value, bytes, 0, bigEndian);
      return bytes;
   }

   public static final int writeShort(short value, byte[] buffer, int offset) {
      return writeShort(value, buffer, offset, true);
   }

   public static final int writeShort(short value, byte[] buffer, int offset, boolean bigEndian) {
      if (buffer == null) {
         return offset + 2;
      } else {
         // The low byte is written first, into the second slot for big-endian, so 0x1234 becomes
         // 0x12 then 0x34 in big-endian order and the reverse in little-endian.
         buffer[offset + (bigEndian ? 1 : 0)] = (byte)value;
         value = (short)(value >> 8);
         buffer[offset + (bigEndian ? 0 : 1)] = (byte)value;
         return offset + 2;
      }
   }

   public static final byte[] intToBytes(int value) {
      return intToBytes(value, true);
   }

   public static final byte[] intToBytes(int value, boolean bigEndian) {
      byte[] bytes = new byte[4];
      writeInt(value, bytes, 0, bigEndian);
      return bytes;
   }

   public static final int writeInt(int value, byte[] buffer, int offset) {
      return writeInt(value, buffer, offset, true);
   }

   public static final int writeInt(int value, byte[] buffer, int offset, boolean bigEndian) {
      if (buffer == null) {
         return offset + 4;
      } else {
         // Peels off one low byte per step and places it from the far end for big-endian:
         // 0x01020304 becomes 01 02 03 04 big-endian and 04 03 02 01 little-endian. Only the low
         // eight bits of each step are stored, so the sign-preserving shift does no harm.
         buffer[offset + (bigEndian ? 3 : 0)] = (byte)value;
         value >>= 8;
         buffer[offset + (bigEndian ? 2 : 1)] = (byte)value;
         value >>= 8;
         buffer[offset + (bigEndian ? 1 : 2)] = (byte)value;
         value >>= 8;
         buffer[offset + (bigEndian ? 0 : 3)] = (byte)value;
         return offset + 4;
      }
   }

   public static final byte[] longToBytes(long value) {
      return longToBytes(value, true);
   }

   public static final byte[] longToBytes(long value, boolean bigEndian) {
      byte[] bytes = new byte[8];
      writeLong(value, bytes, 0, bigEndian);
      return bytes;
   }

   public static final int writeLong(long value, byte[] buffer, int offset, boolean bigEndian) {
      if (buffer == null) {
         return offset + 8;
      } else {
         buffer[offset + (bigEndian ? 7 : 0)] = (byte)((int)value);
         value >>= 8;
         buffer[offset + (bigEndian ? 6 : 1)] = (byte)((int)value);
         value >>= 8;
         buffer[offset + (bigEndian ? 5 : 2)] = (byte)((int)value);
         value >>= 8;
         buffer[offset + (bigEndian ? 4 : 3)] = (byte)((int)value);
         value >>= 8;
         buffer[offset + (bigEndian ? 3 : 4)] = (byte)((int)value);
         value >>= 8;
         buffer[offset + (bigEndian ? 2 : 5)] = (byte)((int)value);
         value >>= 8;
         buffer[offset + (bigEndian ? 1 : 6)] = (byte)((int)value);
         value >>= 8;
         buffer[offset + (bigEndian ? 0 : 7)] = (byte)((int)value);
         return offset + 8;
      }
   }

   public static final boolean readBoolean(byte[] buffer, int offset) {
      return buffer[offset] == 1;
   }

   public static final short readShort(byte[] buffer) {
      return readShort(buffer, 0, true);
   }

   public static final short readShort(byte[] buffer, int offset) {
      return readShort(buffer, offset, true);
   }

   // Read methods return 0 when the buffer is null or too short.
   public static final short readShort(byte[] buffer, int offset, boolean bigEndian) {
      // A returned 0 cannot be told apart from a stored zero, so a caller that must detect a short
      // buffer has to check its length first.
      if (buffer == null) {
         return 0;
      } else if (buffer.length - offset < 2) {
         return 0;
      } else {
         short result = 0;
         // Each byte is masked with 255 before the OR, so a negative byte cannot sign-extend over
         // bits already gathered; big-endian bytes 0xFF 0x80 give 0xFF80, which is -128 as a
         // short.
         result = (short)(result | buffer[offset + (bigEndian ? 0 : 1)] & 255);
         result = (short)(result << 8);
         result = (short)(result | buffer[offset + (bigEndian ? 1 : 0)] & 255);
         return result;
      }
   }

   public static final int readInt(byte[] buffer) {
      return readInt(buffer, 0, true);
   }

   public static final int readInt(byte[] buffer, int offset) {
      return readInt(buffer, offset, true);
   }

   public static final int readInt(byte[] buffer, int offset, boolean bigEndian) {
      if (buffer == null) {
         return 0;
      } else if (buffer.length - offset < 4) {
         return 0;
      } else {
         int result = 0;
         result |= buffer[offset + (bigEndian ? 0 : 3)] & 255;
         result <<= 8;
         result |= buffer[offset + (bigEndian ? 1 : 2)] & 255;
         result <<= 8;
         result |= buffer[offset + (bigEndian ? 2 : 1)] & 255;
         result <<= 8;
         result |= buffer[offset + (bigEndian ? 3 : 0)] & 255;
         return result;
      }
   }

   public static final long readLong(byte[] buffer) {
      return readLong(buffer, 0, true);
   }

   public static final long readLong(byte[] buffer, int offset) {
      return readLong(buffer, offset, true);
   }

   public static final long readLong(byte[] buffer, int offset, boolean bigEndian) {
      if (buffer == null) {
         return 0L;
      } else if (buffer.length - offset < 8) {
         return 0L;
      } else {
         long result = 0L;
         // The cast to long sign-extends the byte and the mask cuts it back to 0..255; without the
         // mask a negative byte would set every upper bit.
         result |= (long)buffer[offset + (bigEndian ? 0 : 7)] & 255L;
         result <<= 8;
         result |= (long)buffer[offset + (bigEndian ? 1 : 6)] & 255L;
         result <<= 8;
         result |= (long)buffer[offset + (bigEndian ? 2 : 5)] & 255L;
         result <<= 8;
         result |= (long)buffer[offset + (bigEndian ? 3 : 4)] & 255L;
         result <<= 8;
         result |= (long)buffer[offset + (bigEndian ? 4 : 3)] & 255L;
         result <<= 8;
         result |= (long)buffer[offset + (bigEndian ? 5 : 2)] & 255L;
         result <<= 8;
         result |= (long)buffer[offset + (bigEndian ? 6 : 1)] & 255L;
         result <<= 8;
         result |= (long)buffer[offset + (bigEndian ? 7 : 0)] & 255L;
         return result;
      }
   }

   /**
    * The length of target sets how many bytes are copied. On success the offset just past them is
    * returned, but a null or short buffer gives 0 rather than the unchanged offset.
    */
   public static final int readBytes(byte[] buffer, int offset, byte[] target) {
      if (buffer == null) {
         return 0;
      } else if (buffer.length - offset < target.length) {
         return 0;
      } else {
         System.arraycopy(buffer, offset, target, 0, target.length);
         return offset + target.length;
      }
   }

   // Returns the highest power of two not greater than value, or 2 for non-positive input.
   public static final int nextPowerOfTwo(int value, int reserved) {
      if (value <= 0) {
         return 2;
      } else {
         int power;
         // Doubles power until it exceeds value, then backs off one step: for 5 it runs 1, 2, 4, 8
         // and returns 4. The MIN_VALUE test stops at 1 << 31. Without it, values of 2^30 or more
         // would push power negative and then to 0, and the loop would never end.
         // Integer.MAX_VALUE therefore yields 1 << 30.
         for(power = 1; power <= value && power != Integer.MIN_VALUE; power <<= 1) {
         }

         return power >>> 1;
      }
   }

   public static final int getBitSize(int value, boolean allowRounding) throws UtilException {
      // The rounding flag is not applied; only exact powers of two are accepted.
      boolean roundUp = false;
      // Returns the exponent only on an exact match, so 64 gives 6, while 0, negative values and
      // non-powers such as 48 fall through to the UtilException.
      long number = (long)value;
      long power = 1L;

      for(int bits = 0; bits < 64; ++bits) {
         if (roundUp && power >= number) {
            return bits;
         }

         if (power == number) {
            return bits;
         }

         power <<= 1;
      }

      if (roundUp) {
         throw new UtilException("[NumberUtil.getBitSize] lNum " + number + " cannot be rounded to the power of 2");
      } else {
         throw new UtilException("[NumberUtil.getBitSize] lNum " + number + " is not of the power of 2");
      }
   }

   static {
      System.currentTimeMillis();
   }

   public static final byte[] toBytes(int value, boolean bigEndian) {
      return intToBytes(value, bigEndian);
   }

   /**
    * Both this and bytesToLong read eight big-endian bytes from index 0 and return 0 when the
    * array has fewer than eight.
    */
   public static final long toLong(byte[] buffer) {
      return readLong(buffer);
   }

   public static final long bytesToLong(byte[] buffer) {
      return readLong(buffer);
   }
}
