/*
 * Reads and writes a fixed 1536-byte header block: a 6-byte id, then an encoded parameter list,
 * then 0xff padding, with the entries held in the inherited parameter-list storage. When the
 * encoded list is too long for the block, writeHeader marks the main file with the 5A id and
 * padding only, and writes the list after a 5B id into the separate ext file. readHeader follows
 * the same split back. Reads and writes go through the LoggedFileSystem when one is given, and
 * through plain java.io otherwise. The headerId field carries state between calls: each write sets
 * it before the file helpers use it, and readHeader replaces it with the id found on disk.
 */
package com.alrero.backup;

import com.ixdaria.afc.io.BufferedRandomAccessFile;
import com.ixdaria.afc.io.lfs.LoggedFileSystem;
import com.ixdaria.afc.util.FileUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public final class FileHeader
    extends FieldLengthParamList
{

    private File file;
    /**
     * Receives the parameter list, after the 5B id, when the list is too long for the main header
     * block.
     */
    private File extFile;
    /**
     * Id written at the front of the next block; writeHeader sets it before each write and
     * readHeader overwrites it with the 6 bytes read from the file.
     */
    private byte[] headerId = {1, 2, 3, 4, 5, 6};
    /**
     * Set to 1536 by the constructor; every id is 6 bytes, so at most 1530 bytes of parameters fit
     * in the block.
     */
    private int headerSize;
    /**
     * When null, files are handled through java.io and FileUtil; otherwise every read and write
     * goes through this file system.
     */
    private LoggedFileSystem fileSystem;

    /**
     * The read path compares only the first two bytes of the 5A and 5B ids, while HEADER_ID_1 must
     * match all six.
     */
    private static byte[] HEADER_ID_1 = {1, 2, 3, 4, 5, 6};
    private static byte[] HEADER_ID_5A = {5, 10, 0, 0, 0, 0};
    private static byte[] HEADER_ID_5B = {5, 11, 0, 0, 0, 0};
    private static final int HEADER_ID_LENGTH = HEADER_ID_1.length;

    public FileHeader(File lFile, File lExtFile, int max, LoggedFileSystem lFileSystem)
    {
        super();
        file = lFile;
        extFile = lExtFile;
        headerSize = 1536;
        fileSystem = lFileSystem;
    }

    /**
     * Builds an empty 1536-byte block holding HEADER_ID_1 with 0xff in every other byte, which
     * parse reads as a list with no parameters.
     */
    public static final byte[] newHeaderBlock(int headerSize)
    {
        byte[] block = new byte[1536];
        System.arraycopy(HEADER_ID_1, 0, block, 0, HEADER_ID_1.length);
        for (int i = HEADER_ID_1.length; i < block.length; i++)
        {
            block[i] = (byte) 0xff;
        }
        return block;
    }

    @Override
    public final void parse(byte[] byArray)
        throws DataException
    {
        parse(byArray, 0);
    }

    /**
     * Discards the current entries, then decodes parameters one after another from lOffset. It
     * stops at the end of the array or at a 0xff byte where the next entry's 0x50 marker would be,
     * which is how the padding after the list is recognised; a malformed entry makes
     * Parameter.parse throw DataException.
     */
    @Override
    public final void parse(byte[] byArray, int lOffset)
        throws DataException
    {
        clear();
        int i = lOffset;
        while (byArray.length > i)
        {
            if (byArray[i] == (byte) 0xff)
            {
                break;
            }
            DataBlock parameter = Parameter.parse(byArray, i);
            add(parameter);
            // getLength is the whole encoded size, 10 bytes plus name and value, so i lands on the
            // first byte of the next entry.
            i += parameter.getLength();
        }
    }

    /**
     * Picks the single-block or split layout from the size of the encoded list; either way the
     * main block goes through writeFile with out and append passed along, so the
     * stream-or-in-place rule there applies.
     */
    public final void writeHeader(boolean append, DataOutput out)
        throws IOException
    {
        byte[] paramListBytes = super.getBytes();
        // Example: a 1600-byte list exceeds 1536 - 6 = 1530, so the split layout is used; a
        // 900-byte list goes straight into the main block.
        if (paramListBytes.length > headerSize - headerId.length)
        {
            // Parameters do not fit in the header block: write an empty 5A block and put them in the ext file
            set("TYPE", "ATT");
            // Encoded again because setting TYPE changed the list, so the ext file carries the
            // TYPE=ATT entry.
            paramListBytes = super.getBytes();

            headerId = HEADER_ID_5A;
            // 1530 bytes of 0xff fill the main block after the 5A id, so the main block holds no
            // parameters.
            byte[] headerAttr = new byte[headerSize - headerId.length];
            for (int i = 0; i < headerAttr.length; i++)
            {
                headerAttr[i] = (byte) 0xff;
            }
            writeFile(headerAttr, file, append, out);

            // Set before writeExtFile, which takes its id from this field; after a split write the
            // field stays at HEADER_ID_5B.
            headerId = HEADER_ID_5B;
            writeExtFile(paramListBytes, extFile, append);

        }
        else
        {
            headerId = HEADER_ID_1;
            writeFile(paramListBytes, file, append, out);
        }
    }

    /**
     * Creates the parent directory if needed, deletes a directory standing at the file path, then
     * lays out headerId, headerAttr and 0xff padding as one headerSize block. headerAttr must fit
     * in headerSize - headerId.length bytes, or arraycopy throws.
     */
    private void writeFile(byte[] headerAttr, File headerFile, boolean append, DataOutput out)
        throws IOException
    {
        File tempFile = new File(headerFile.getParent());
        if (!FileUtil.exists(tempFile))
        {
            FileUtil.makeDirectory(tempFile);
        }
        boolean fileExists = FileUtil.exists(headerFile);
        if ((fileExists) && FileUtil.isDirectory2(headerFile))
        {
            FileUtil.delete(headerFile);
        }
        // A new block goes to the caller's stream only when out is given and the file is being
        // replaced, is missing or is empty. In every other case, including out == null, block zero
        // of the file is overwritten in place and the bytes after it are kept.
        if ((out != null) && (!append || !fileExists || (headerFile.length() == 0)))
        {
            byte[] block = new byte[headerSize];
            System.arraycopy(headerId, 0, block, 0, headerId.length);
            System.arraycopy(headerAttr, 0, block, headerId.length, headerAttr.length);
            for (int i = headerAttr.length + headerId.length; i < block.length; i++)
            {
                block[i] = (byte) 0xff;
            }
            out.write(block);
        }
        else
        {
            if (fileSystem == null)
            {
                // Mode rw creates the file if it is absent, and seeking to 0 means only the first
                // headerSize bytes are overwritten.
                RandomAccessFile raf = new RandomAccessFile(headerFile, "rw");
                try
                {
                    raf.seek(0);
                    byte[] block = new byte[headerSize];
                    System.arraycopy(headerId, 0, block, 0, headerId.length);
                    System.arraycopy(headerAttr, 0, block, headerId.length, headerAttr.length);
                    for (int i = headerAttr.length + headerId.length; i < block.length; i++)
                    {
                        block[i] = (byte) 0xff;
                    }
                    raf.write(block);
                }
                finally
                {
                    raf.close();
                }

            }
            else
            {
                // append is passed on to the file system, but the write still starts at offset 0
                // after the seek.
                BufferedRandomAccessFile raf = fileSystem.getRandomAccessFile(headerFile.getPath(), "rw", append, false);
                try
                {
                    raf.seek(0);
                    byte[] block = new byte[headerSize];
                    System.arraycopy(headerId, 0, block, 0, headerId.length);
                    System.arraycopy(headerAttr, 0, block, headerId.length, headerAttr.length);
                    for (int i = headerAttr.length + headerId.length; i < block.length; i++)
                    {
                        block[i] = (byte) 0xff;
                    }
                    raf.write(block);
                }
                finally
                {
                    raf.close();
                }

            }
        }
    }

    /**
     * Writes headerId and then headerAttr, adding 0xff padding only when the two together are
     * shorter than headerSize. A longer list is written whole, so the ext file can be larger than
     * one block.
     */
    private void writeExtFile(byte[] headerAttr, File headerFile, boolean append)
        throws IOException
    {
        if (fileSystem == null)
        {
            File tempFile = new File(headerFile.getParent());
            if (!FileUtil.exists(tempFile))
            {
                FileUtil.makeDirectory(tempFile);
            }
            if (FileUtil.exists(headerFile) && FileUtil.isDirectory2(headerFile))
            {
                FileUtil.delete(headerFile);
            }
            // FileOutputStream without an append flag truncates, so on this path the ext file is
            // always rewritten from the start whatever append says.
            BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(headerFile), 2048);
            try
            {
                out.write(headerId);
                out.write(headerAttr);
                if (headerAttr.length + headerId.length < headerSize)
                {
                    byte[] block = new byte[headerSize - headerId.length - headerAttr.length];
                    for (int i = 0; i < block.length; i++)
                    {
                        block[i] = (byte) 0xff;
                    }
                    out.write(block);
                }
            }
            finally
            {
                out.close();
            }
        }
        else
        {
            String filePath = headerFile.getPath();
            File dir = new File(headerFile.getParent());
            if (!fileSystem.exists(dir.getPath()))
            {
                fileSystem.mkdirs(dir.getPath());
            }
            if (fileSystem.isDirectory(filePath))
            {
                fileSystem.delete(filePath);
            }
            // Unlike the java.io path, append is handed to the file system here.
            OutputStream out = fileSystem.getOutputStream(filePath, false, append, "FileHeader.writeExt");
            try
            {
                out.write(headerId);
                out.write(headerAttr);
                if (headerAttr.length + headerId.length < headerSize)
                {
                    byte[] block = new byte[headerSize - headerId.length - headerAttr.length];
                    for (int i = 0; i < block.length; i++)
                    {
                        block[i] = (byte) 0xff;
                    }
                    out.write(block);
                }
            }
            finally
            {
                out.close();
            }
        }
    }

    /**
     * Replaces the current parameters with those stored for file. A short file makes readFully
     * throw DataException, and an unknown id throws FileHeaderException. A 5B id in the main file
     * throws the FileHeader5BException subtype, since writeHeader puts that id only in the ext
     * file.
     */
    public final void readHeader()
        throws IOException
    {
        InputStream in = null;
        if (fileSystem != null)
        {
            in = fileSystem.getInputStream(file.getPath(), 11);
        }
        else
        {
            in = new BufferedInputStream(new FileInputStream(file), 2048);
        }
        try
        {
            // The headerId field is replaced with whatever id the file holds.
            headerId = new byte[HEADER_ID_LENGTH];
            readFully(in, headerId);
            // Example: the bytes 1 2 3 4 5 6 select this branch, and the next 1530 bytes are
            // parsed up to the first 0xff padding byte.
            if (Arrays.equals(HEADER_ID_1, headerId))
            {
                byte[] paramListBytes = new byte[headerSize - headerId.length];
                readFully(in, paramListBytes);
                parse(paramListBytes);
            }
            else
            {
                // Only two id bytes are compared, so 5 10 followed by any four bytes counts as 5A.
                if ((HEADER_ID_5A[0] == headerId[0]) && (HEADER_ID_5A[1] == headerId[1]))
                {
                    // Parameters are stored in the ext file
                    readHeaderExt();
                }
                else
                {
                    if ((HEADER_ID_5B[0] == headerId[0]) && (HEADER_ID_5B[1] == headerId[1]))
                    {
                        throw new FileHeader5BException("Found HEADER_ID_5B for file '" + file.toString() + "'");
                    }
                    throw new FileHeaderException("Incorrect file header '" + file.toString() + "'");
                }
            }
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Reads the ext file's 6-byte id and accepts it when its first two bytes match 5B. It then
     * hands the rest of the stream to the inherited stream overload of parse, which this class
     * does not override.
     */
    private void readHeaderExt()
        throws IOException
    {
        java.io.InputStream in = null;
        byte[] id = new byte[HEADER_ID_LENGTH];
        if (fileSystem != null)
        {
            in = fileSystem.getInputStream(extFile.getPath(), 13);
        }
        else
        {
            in = new BufferedInputStream(new FileInputStream(extFile), 8192);
        }
        try
        {
            readFully(in, id);
            if (!((HEADER_ID_5B[0] == id[0]) && (HEADER_ID_5B[1] == id[1])))
            {
                throw new FileHeaderException("[FileHander.readHeaderExt] Cannot find HEADER_ID_5B for '" + extFile.toString() + "'");
            }
            parse(in);
        }
        finally
        {
            in.close();
        }
    }

    /**
     * Wraps the inherited encoding in a full 1536-byte block that always starts with HEADER_ID_1,
     * whatever headerId holds. An encoding longer than 1530 bytes makes arraycopy throw
     * IndexOutOfBoundsException.
     */
    @Override
    public final byte[] getBytes()
    {
        byte[] paramListBytes = super.getBytes();
        byte[] block = new byte[headerSize];
        System.arraycopy(HEADER_ID_1, 0, block, 0, HEADER_ID_1.length);
        System.arraycopy(paramListBytes, 0, block, HEADER_ID_1.length, paramListBytes.length);
        for (int i = HEADER_ID_1.length + paramListBytes.length; i < block.length; i++)
        {
            block[i] = (byte) 0xff;
        }
        return block;
    }

    /**
     * Loops because InputStream.read may return fewer bytes than asked; reaching end of stream
     * before the buffer is full throws DataException.
     */
    private static void readFully(InputStream input, byte[] buffer)
        throws IOException
    {
        int readCnt;
        int offset = 0;
        do
        {
            readCnt = input.read(buffer, offset, buffer.length - offset);
            if (readCnt == -1)
            {
                throw new DataException("Block Corruption");
            }
            offset += readCnt;
        }
        while (offset != buffer.length);
    }
}
