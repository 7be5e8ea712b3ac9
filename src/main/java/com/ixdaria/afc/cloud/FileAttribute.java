package com.ixdaria.afc.cloud;

import com.ixdaria.afc.cloud.ftp.FtpFileAttribute;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.IBptree.IValue;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;

import java.util.Comparator;
import java.io.UnsupportedEncodingException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * An object which stores the attributes of a file.
 * Including FileType, lastModified, size, crc and encrypt property
 */
@XmlRootElement
public class FileAttribute implements CloudConstants, IValue, Comparable<FileAttribute>
{

  // ## public static variable(s) ##

  /**
   * The file attribute which stands for a file that is not found.
   */
  public static final FileAttribute NOT_FOUND = new FileAttribute("File attribute not found", FileType.UNKNOWN);

  /**
   * A comparator for two file attributes by name; it is created but not kept.
   */
  static
  {
    new Comparator()
    {
      public int compare(Object obj1, Object obj2) throws RuntimeException
      {
        FileAttribute fAtt1 = (FileAttribute) obj1;
        FileAttribute fAtt2 = (FileAttribute) obj2;
        
        if (fAtt1 != null && fAtt2 != null)
        {
          String fName1 = fAtt1.getName(); 
          String fName2 = fAtt2.getName();
          if (fName1 == null) return fName2 == null ? 0 : -1;
          else if (fName2 == null) return 1;
          else return fName1.compareTo(fName2);
        }
        else
          throw new RuntimeException("[" + FileAttribute.class.getSimpleName() + "$FILEATTRIBUTE_CMP.compare] fAtt1 and fAtt2 cannot be null");
      }
    };
  }

  // ## protected variable(s) ##

  /**
   * The name of the file.
   */
  protected String name;

  /**
   * The last modified time of the file.
   */
  protected long lastModified;

  /**
   * The size of the file.
   */
  protected long size;

  /**
   * The value of the crc checksum.
   */
  protected int crc;

  /**
   * The type of the file system object.
   */
  protected FileType fileSystemObjectType;

  /**
   * The gzip flag of the file. If the file is compressed, then this value is true; otherwise false.
   */
  protected boolean gzip;

  /**
   * The encryption flag of the file. If the file is encrypted, then this value is true; otherwise false.
   */
  protected boolean encrypt;

  // ## private variable(s) ##

  /**
   * The B+ tree key of the file.
   */
  private IKey key;

  /**
   * The row id of the file.
   */
  private RowID rowId;

  // ## constructor ##
  
  /** 
   * @see FileAttribute#FileAttribute()
   * @see FileAttribute#FileAttribute(String, FileType)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int, boolean, boolean) 
   */
  public FileAttribute()
  {
    // no-arg constructor for XML binding
  }

  /**
   * @see FileAttribute#FileAttribute()
   * @see FileAttribute#FileAttribute(String, FileType)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int, boolean, boolean) 
   */
  public FileAttribute(String name, FileType fst)
  {
    // -1 marks lastModified, size and crc as unknown; isSameFile skips the crc check when either
    // side is -1.
    this(name, fst, -1, -1, -1, null, null,
         false, false);
  }

  /**
   * @see FileAttribute#FileAttribute()
   * @see FileAttribute#FileAttribute(String, FileType)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int, boolean, boolean) 
   */
  public FileAttribute(String name, FileType fst, long lastModified, long size, int crc)
  {
    this(name, fst, lastModified, size, crc,
         false /* is inputStream gziped scheme */, false /* is inputStream encrypted scheme */);
  }

  /**
   * @see FileAttribute#FileAttribute()
   * @see FileAttribute#FileAttribute(String, FileType)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int, boolean, boolean) 
   */
  public FileAttribute(String name, FileType fst, long lastModified, long size, int crc, boolean useGzip, boolean useEncrypt)
  {
    this(name, fst, lastModified, size, crc,
         null /* key */, null /* rowId */,
         useGzip /* is inputStream gziped scheme */, useEncrypt /* is inputStream encrypted scheme */);
  }
  
  /**
   * @see FileAttribute#FileAttribute()
   * @see FileAttribute#FileAttribute(String, FileType)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int, boolean, boolean) 
   */
  public FileAttribute(String name, FileType fst, 
                       long lastModified, long size, int crc, IKey key, RowID rowID,
                       boolean useGzip, boolean useEncrypt)
  {
    this.name = name;
    this.fileSystemObjectType = fst;
    this.lastModified = lastModified;
    this.size = size;
    this.crc = crc;
    this.key = key;
    this.rowId = rowID;
    this.gzip = useGzip;
    this.encrypt = useEncrypt;
  }

  /**
   * @see FileAttribute#FileAttribute()
   * @see FileAttribute#FileAttribute(String, FileType)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int, boolean, boolean) 
   */
  public FileAttribute(FileAttribute fileAttribute)
  {
    this(fileAttribute.name, fileAttribute);
  }

  /**
   * @see FileAttribute#FileAttribute()
   * @see FileAttribute#FileAttribute(String, FileType)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int)
   * @see FileAttribute#FileAttribute(String, FileType, long, long, int, boolean, boolean) 
   */
  public FileAttribute(String name, FileAttribute fileAttribute)
  {
    // The key is copied and the row id is wrapped in a new RowID, so changes to the copy do not
    // reach the source's key or row id. fileAttribute must be non-null.
    this(name, fileAttribute.fileSystemObjectType,
         fileAttribute.lastModified, fileAttribute.size, fileAttribute.crc,
         fileAttribute.key == null ? null : fileAttribute.key.copy(),
         fileAttribute.rowId == null ? null : new RowID(fileAttribute.rowId),
         fileAttribute.gzip, fileAttribute.encrypt);
  }
  
  /**
   * @see FileAttribute#write(BlockWriter)
   */
  public int parseBytes(byte[] bytes, int offset, int length)
  {
    // The layout must match write(): name string, then a 4-byte type index, 8-byte lastModified,
    // 8-byte size, 4-byte crc and two 1-byte flags, which is 26 bytes after the name.
    try
    {
      StringBuffer sb = new StringBuffer(128);
      // readString returns the offset just past the string, and each later field is read from
      // there.
      offset = StringUtil.readString(bytes, offset, true, "UTF8", sb);
      name = sb.toString();
      int fst;
      fst = NumberUtil.readInt(bytes, offset, true);
      offset += 4;
      // write() stores the enum ordinal, so reordering the FileType constants changes what stored
      // data decodes to.
      fileSystemObjectType = FileType.fromIndex(fst);
      lastModified = NumberUtil.readLong(bytes, offset, true);
      offset += 8;
      size = NumberUtil.readLong(bytes, offset, true);
      offset += 8;
      crc = NumberUtil.readInt(bytes, offset, true);
      offset += 4;
      gzip = NumberUtil.readBoolean(bytes, offset);
      offset++;
      encrypt = NumberUtil.readBoolean(bytes, offset);
      offset++;
      // The offset returned points past the last byte consumed, so the caller can read the next
      // record from there.
      return offset;
    }
    catch (UnsupportedEncodingException e)
    {
      throw new RuntimeException("[" + FileAttribute.class.getSimpleName() + ".parseBytes] Unexpected " + e.getClass().getSimpleName(), e);
    }
  }

  /**
   * @see FileAttribute#parseBytes(byte[], int, int)
   */
  public int write(BlockWriter blockWriter)
  {
    // The field order must stay in step with parseBytes.
    blockWriter.writeString(name);
    blockWriter.writeInt(fileSystemObjectType.ordinal());
    blockWriter.writeLong(lastModified);
    blockWriter.writeLong(size);
    blockWriter.writeInt(crc);
    blockWriter.writeBoolean(gzip);
    blockWriter.writeBoolean(encrypt);
    return blockWriter.getLength();
  }

  /**
   * Returns the row id of the file.
   *
   * @return the row id of the file.
   * @see FileAttribute#setRowID
   */
  @XmlTransient
  public RowID getRowID()
  {
    return rowId;
  }

  /**
   * Sets the row id of the file.
   *
   * @param rowID the row id of the file.
   * @see FileAttribute#getRowID
   */
  public void setRowID(RowID rowID)
  {
    this.rowId = rowID;
  }

  /**
   * Returns the B+ tree key of this file attribute.
   *
   * @return the B+ tree key of this file attribute.
   * @see FileAttribute#setKey
   */
  @XmlTransient
  public IKey getKey()
  {
    return key;
  }

  /**
   * Sets the B+ tree key of this file attribute.
   *
   * @param key the B+ tree key of this file attribute.
   * @see FileAttribute#getKey
   */
  public void setKey(IKey key)
  {
    this.key = key;
  }

  // ## override method(s) ##

  /**
   * Returns the hash code of the file.
   *
   * @return the hash code of the file.
   */
  public int hashCode()
  {
    // return the hash code of the row id, or -1 if it is not assigned
    return rowId == null ? -1 : rowId.hashCode();
  }

  /**
   * Returns a copy of this object.
   * 
   * @return a copy of this object.
   */
  public Object copy()
  {
    return new FileAttribute(this);
  }

  /**
   * Returns a pathname of this file attribute.
   * 
   * @return a pathname of this file attribute.
   */
  public String toString()
  {
    // A trailing "/" after the name marks a directory.
    if (fileSystemObjectType == FileType.DIRECTORY)
      return getClass().getName() + '@' + Integer.toHexString(super.hashCode()) + " \"" + getName() + "/\"";
    else
      return getClass().getName() + '@' + Integer.toHexString(super.hashCode()) + " \"" + getName() + "\"";
  }

  // ## public method(s) ##

  /**
   * Returns the file name.
   *
   * @return the file name.
   * @see FileAttribute#setName
   */
  public String getName()
  {
    return name;
  }

  /**
   * Sets the file name.
   *
   * @param name the file name.
   * @see FileAttribute#getName
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Returns the last modified time of the file.
   *
   * @return the last modified time of the file.
   * @see FileAttribute#setLastModified
   */
  public long getLastModified()
  {
    return lastModified;
  }

  /**
   * Sets the last modified time of the file.
   *
   * @param lastModified the last modified time of the file.
   * @see FileAttribute#getLastModified
   */
  public void setLastModified(long lastModified)
  {
    this.lastModified = lastModified;
  }

  /**
   * Returns the size of the file.
   *
   * @return the size of the file.
   * @see FileAttribute#setSize
   */
  public long getSize()
  {
    return size;
  }

  /**
   * Sets the size of the file.
   *
   * @param size the size of the file.
   * @see FileAttribute#getSize
   */
  public void setSize(long size)
  {
    this.size = size;
  }

  /**
   * Returns the crc of the file.
   *
   * @return the crc of the file.
   * @see FileAttribute#setCrc
   */
  public int getCrc()
  {
    return crc;
  }

  /**
   * Sets the crc of the file.
   *
   * @param crc the crc of the file.
   * @see FileAttribute#getCrc
   */
  public void setCrc(int crc)
  {
    this.crc = crc;
  }

  /**
   * Returns the gzip scheme flag of the file.
   *
   * @return the gzip scheme flag of the file.
   * @see FileAttribute#setGzip
   */
  @XmlTransient
  public boolean isGzip()
  {
    return gzip;
  }

  /**
   * Sets the gzip scheme flag of the file.
   *
   * @param gzip the gzip scheme flag of the file.
   * @see FileAttribute#isGzip
   */
  public void setGzip(boolean gzip)
  {
    this.gzip = gzip;
  }

  /**
   * Returns the encrypted scheme flag of the file.
   *
   * @return the encrypted scheme flag of the file.
   * @see FileAttribute#setEncrypt
   */
  @XmlTransient
  public boolean isEncrypt()
  {
    return encrypt;
  }

  /**
   * Sets the encrypted scheme flag of the file.
   *
   * @param encrypt the encrypted scheme flag of the file.
   * @see FileAttribute#isEncrypt
   */
  public void setEncrypt(boolean encrypt)
  {
    this.encrypt = encrypt;
  }

  /**
   * Returns the type of the file system object.
   *
   * @return the type of the file system object.
   * @see FileAttribute#setFileSystemObjectType
   */
  public FileType getFileSystemObjectType()
  {
    return fileSystemObjectType;
  }

  /**
   * Sets the type of the file system object.
   *
   * @param fileSystemObjectType the type of the file system object.
   * @see FileAttribute#getFileSystemObjectType
   */
  public void setFileSystemObjectType(FileType fileSystemObjectType)
  {
    this.fileSystemObjectType = fileSystemObjectType;
  }

  /**
   * Compares with the input object to see if they are the same file.
   *
   * @param obj the object for comparison.
   * @param diffSize true = ignore the size in the comparison
   *                 false = compare the size in the comparison
   * @return if they are the same file, true will be returned; otherwise false will be returned.
   */
  public boolean isSameFile(Object obj, boolean diffSize)
  {
    if (!(obj instanceof FileAttribute))
      return false;
    
    FileAttribute another = (FileAttribute) obj;
    // compare the size unless diffSize is set; crc is only compared when both are known
    if (!(this instanceof FtpFileAttribute) && !(another instanceof FtpFileAttribute))
    {
      if ((!diffSize && size != another.size) ||
           fileSystemObjectType != another.fileSystemObjectType ||
          (this.crc != -1 && another.crc != -1 && this.crc != another.crc) ||
          !this.name.equals(another.name) ||
          getLastModified() != another.getLastModified())
        return false;
    }
    // use an approximate search for FTP file
    else   // comparing between FTP and Non-FTP && between FTP and FTP
    {
      // the last modified times may differ by up to 1000 ms
      if ((!diffSize && size != another.size) ||
           fileSystemObjectType != another.fileSystemObjectType ||
          (this.crc != -1 && another.crc != -1 && this.crc != another.crc) ||
          !this.name.equals(another.name) ||
          Math.abs(getLastModified() - another.getLastModified()) > 1000L)
        return false;
    }
    return true;
  }

  /**
   * Returns true if the file attribute exists
   *
   * @return true if the file attribute exists
   */
  public boolean exists()
  {
    if (name != null && !name.equals(NOT_FOUND.getName()))
      return true;
    return false;
  }

  /**
   * Orders by name only; a null name on this attribute throws a NullPointerException.
   */
  public int compareTo(FileAttribute other)
  {
    return this.getName().compareTo(other.getName());
  }
  
}
