/*
 * FileAttribute for an entry on an SFTP server that also keeps the entry's full remote path and
 * its raw SftpATTRS. The constructors derive type, modification time and size from a
 * directory-listing entry or from attributes, or copy them from another attribute. When built from
 * listing data, directories get -1 for modification time and size. write and parseBytes extend the
 * superclass serialized form by one trailing string, the full path, so the two must keep the same
 * order. attrs is not serialized and stays null after parseBytes.
 */
package com.ixdaria.afc.cloud.sftp;

import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.db.bdb.IBptree.IKey;
import com.ixdaria.afc.db.bdb.RowID;
import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BlockWriter;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.SftpATTRS;

import java.io.UnsupportedEncodingException;

public class SFtpFileAttribute extends FileAttribute
{
    private String fullPath;
    /**
     * Raw server attributes; left null by the constructors that copy from a plain FileAttribute
     * and by deserialization.
     */
    private SftpATTRS attrs;

    public SFtpFileAttribute()
    {
        // default constructor
    }

    public SFtpFileAttribute(String fullPath, LsEntry entry, boolean gzip, boolean encrypt)
    {
        // Directory status is taken from the long listing line, e.g. a line "drwxr-xr-x ..."
        // starts with "d", rather than from attrs.isDir().
        this (fullPath, entry, entry.getLongname().startsWith("d"), -1, null, null, gzip, encrypt); // default -1 crc32 and default checksum is n/a
    }

    public SFtpFileAttribute(String fullPath, LsEntry entry, boolean isDirectory, int crc, IKey checksum, RowID blockRowID, boolean gzip, boolean encrypt)
    {
        // getMTime is in seconds; multiplying by 1000L turns it into milliseconds in long
        // arithmetic, so 1000 seconds becomes 1000000 without int overflow.
        super (entry.getFilename()
             , isDirectory ? FileType.DIRECTORY : FileType.FILE
             , isDirectory ? -1 : entry.getAttrs().getMTime() * 1000L
             , isDirectory ? -1 : entry.getAttrs().getSize()
             , crc  // <-- when no crc32 checksum is provided, value will be set to -1
             , checksum // <-- when no checksum is provided, value will be set to null
             , blockRowID,
               gzip, encrypt);
        this.fullPath = fullPath;
        this.attrs = entry.getAttrs();
    }

    public SFtpFileAttribute(String fullPath, String name, SftpATTRS attrs, int crc, IKey checksum, RowID blockRowID, boolean gzip, boolean encrypt)
    {
        super (name
             , (attrs.isDir() ? FileType.DIRECTORY : FileType.FILE)
             , (attrs.isDir() ? -1 : attrs.getMTime() * 1000L)
             , (attrs.isDir() ? -1 : attrs.getSize())
             , crc  // <-- when no crc32 checksum is provided, value will be set to -1
             , checksum // <-- when no checksum is provided, value will be set to null
             , blockRowID,
             gzip, encrypt);
        this.fullPath = fullPath;
        this.attrs = attrs;
    }

    public SFtpFileAttribute(String fullPath, String name, SftpATTRS attrs, boolean gzip, boolean encrypt)
    {
        this (fullPath, name, attrs, -1, null, null, gzip, encrypt); // default -1 crc32 and default checksum is n/a
    }

    public SFtpFileAttribute(String fullPath, String name, SftpATTRS attrs)
    {
        // Convenience form with no checksums, no gzip and no encryption.
        this (fullPath, name, attrs, false, false); //default is not compressed
    }

    public SFtpFileAttribute(String fullPath, String name, FileAttribute attribute)
    {
        super (name, attribute);
        this.fullPath = fullPath;
    }

    public SFtpFileAttribute(String fullPath, FileAttribute attribute)
    {
        this (fullPath, attribute.getName(), attribute);
    }

    public SFtpFileAttribute(String fullPath, String name, SFtpFileAttribute attribute)
    {
        super (name, attribute);
        this.fullPath = fullPath;
        // The SftpATTRS object is shared with the source attribute, not copied.
        this.attrs = attribute.attrs;
    }

    public SFtpFileAttribute(String fullPath, SFtpFileAttribute attribute)
    {
        this (fullPath, attribute.getName(), attribute);
    }

    public SFtpFileAttribute(SFtpFileAttribute attribute)
    {
        this(attribute.getFullPath(), attribute);
    }

    public String getFullPath()
    {
        return ( this.fullPath );
    }

    @Override
    public Object copy()
    {
        return ( new SFtpFileAttribute( this ) );
    }

    @Override
    public int parseBytes(byte[] b, int pos, int blockSize)
    {
        try
        {
            // The superclass fields come first and return the offset just past them; the full path
            // is read immediately after.
            pos = super.parseBytes( b, pos, blockSize );

            StringBuffer sb = new StringBuffer( 1024 );
            // The returned offset, just past the path, is what callers use to continue reading the
            // block.
            pos = StringUtil.readString( b, pos, true, "UTF8", sb );
            this.fullPath = sb.toString();
            return ( pos );
        }
        catch ( UnsupportedEncodingException e )
        {
            // UTF8 is a charset every Java platform must support, so this branch is not expected
            // to run.
            throw new RuntimeException( "[SFtpFileAttribute.parseBytes] Unexpected UnsupportedEncodingException", e );
        }
    }

    @Override
    public int write(BlockWriter bw)
    {
        super.write( bw );

        // Written after the superclass fields to match the order in which parseBytes reads them.
        bw.writeString( this.fullPath );

        return ( bw.getPosition() );
    }

}
