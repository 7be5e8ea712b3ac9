package com.ixdaria.afc.io;

import com.ixdaria.afc.util.NumberUtil;
import com.alrero.backup.BytesBlocksList;
import com.alrero.backup.CryptoInputStream;
import com.alrero.backup.IntValue;
import com.alrero.backup.CryptoCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Implementation of {@link OutputStream} writing compressed and encrypted blocks
 * <p>
 * Each block is written as follows:
 * </p>
 * 
 * <pre>
 * <code>
 *     encrypted length (4 Byte)
 *     original length (4 Byte)
 *     [encrypted data]
 * </code>
 * </pre>
 * 
 * If indexed, the stream ends with the block table:
 * 
 * <pre>
 * <code>
 *     marker (0x7FFFFFFF)
 *     n * (encrypted size (4 Byte) + original length (4 Byte))
 *     length of the block table (8 Byte)
 *     end marker 1234567890123456789 (8 Byte)
 * </code>
 * </pre>
 */
public final class EncryptedRafOutputStream extends OutputStream
{

	private byte[] buffer; // where the incoming data is temporarily stored
	private int count; // amount of data currently in the buffer
	private int blockSize; // size of each block wrt this buffer
	private OutputStream out;
	private IntValue entry;
	private boolean indexed;
	private BytesBlocksList blockList;
	private int lastBlockSize;
	private long position;
	private String cipherName;
	private CryptoConfig settings;

	@Override
	public final void write(int pValue) throws IOException
	{

		// Buffer fills to exactly its length before a block is emitted, so all blocks but the last
		// are full.
		buffer[count++] = (byte) pValue;
		if (count >= buffer.length)
		{
			flush();
			// position advances after flush so the block just written used its own start offset
			// for the cipher.
			position += blockSize;
		}
	}

	// encrypts the buffered block and writes it out
	@Override
	public final void flush() throws IOException
	{
		// Nothing is written for an empty buffer, so close after an exact fill adds no empty
		// block.
		if (count == 0)
			return;

		// write the information of the data written to <code>out</code>:
		// the length of the encrypted data, the length of the original data, the encrypted data
		OutputStream temp = out;
		// The cipher is keyed by settings.getKey(), as in encryptBlock.
		byte[] cipherText = encryptBytes(buffer, count, settings, cipherName, position);
		temp.write(NumberUtil.intToBytes(cipherText.length, true));
		temp.write(NumberUtil.intToBytes(count, true));
		temp.write(cipherText);

		int iEncryptSize = cipherText.length;
		if (indexed)
		{
			// entry is reused; appendItem is expected to copy its value before the next block
			// overwrites it.
			entry.setValue(iEncryptSize);
			blockList.appendItem(entry);
		}
		// reset count to 0, initiate a fresh buffer.
		lastBlockSize = count;
		// A new array is allocated, so previously passed buffers are not overwritten.
		buffer = new byte[blockSize];
		count = 0;
	}

	// terminate all data blocks and write the block table
	@Override
	public final void close() throws IOException
	{

		flush(); // flush final block
		if (indexed)
		{
			// The table must follow all data blocks; the reader finds it through the trailer at
			// the file end.
			out.write(NumberUtil.intToBytes(Integer.MAX_VALUE));
			for (int i = 0; i < blockList.size(); i++)
			{
				blockList.readItem(i, entry);
				int iEncryptSize = entry.getValue();
				out.write(NumberUtil.intToBytes(iEncryptSize));
				if (i < blockList.size() - 1)
					out.write(NumberUtil.intToBytes(blockSize));
				else
					out.write(NumberUtil.intToBytes(lastBlockSize));
			}
			// Table length excludes the marker, e.g. 10 blocks give 80.
			long totalSize = blockList.size() << 3;
			out.write(NumberUtil.longToBytes(totalSize));
			out.write(NumberUtil.longToBytes(1234567890123456789l));
		}
		out.close();
	}

	public static int encryptBlock(byte[] buf, int off, int len, byte[] buf2, int off2, int len2,
			CryptoConfig settings, long position) throws IOException
	{
		// The first 8 bytes of buf2 are reserved for the encrypted and plain lengths written
		// afterwards.
		int nextEncryptCount = off2 + 8;
		int remainingLen = len2 - 8;
		int temp = 0;
		InputStream magicStream;

		InputStream psIn = new ByteArrayInputStream(buf, off, len);

		try
		{
			// compress the block before encryption
			if (settings.isNoCompression())
				magicStream = psIn;
			else
				magicStream = new GzipCompressInputStream(psIn, new CRC32(),
						"GzipBestSpeedCompression".equals(settings.getCompression()));

			try
			{
				// apply cipher on the compressed content
				InputStream source;
				CryptoCipher cipher = settings.createEncryptor(settings.getKey(), position);
				if (cipher != null)
				{
					source = new CryptoInputStream(magicStream, cipher);
				}
				else
				{
					source = magicStream;
				}

				try
				{
					int count;
					while ((count = source.read(buf2, nextEncryptCount, remainingLen)) != -1)
					{
						nextEncryptCount += count;
						remainingLen -= count;
						temp += count;
						// Filling buf2 exactly counts as overflow, since no more output could be
						// taken.
						if (remainingLen == 0)
						{
							IOException e = new IOException(
									"[EncryptedRafOutputStream.writeEncrypted] The out buffer is not big enough to store all encrypted data");
							throw e;
						}
					}
				}
				finally
				{
					source.close();
				}

			}
			finally
			{
				magicStream.close();
			}

		}
		catch (Throwable e)
		{

			IOException ioe = new IOException(
					"[EncryptedRafOutputStream.writeEncrypted] Unexpected Throwable");
			ioe.initCause(e);
			throw ioe;

		}
		finally
		{
			psIn.close();
		}

		// write the encrypted size and the original length in front of the block
		NumberUtil.writeInt(len, buf2, NumberUtil.writeInt(temp, buf2, off2, true), true);
		temp += 8;
		return temp;
	}

	private static byte[] encryptBytes(byte[] buf, int off, CryptoConfig settings, String cipherName, long position)
			throws IOException
	{
		ByteArrayInputStream psIn = new ByteArrayInputStream(buf, 0, off);

		try
		{

			InputStream magicStream;
			if (settings.isNoCompression())
				magicStream = psIn;
			else
				magicStream = new GzipCompressInputStream(psIn, new CRC32());

			try
			{
				InputStream magicStream2;
				CryptoCipher cipher = settings.createEncryptor(settings.getKey(), position);
				if (cipher != null)
				{
					magicStream2 = new CryptoInputStream(magicStream, cipher);
				}
				else
				{
					magicStream2 = magicStream;
				}
				try
				{
					// read in the cipher text
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					try
					{
						int count;
						// Copy buffer matches the block buffer size; output is collected in bos
						// regardless.
						byte[] buf2 = new byte[buf.length];
						while ((count = magicStream2.read(buf2)) != -1)
						{
							bos.write(buf2, 0, count);
						}
					}
					finally
					{
						bos.close();
					}
					return bos.toByteArray();
				}
				finally
				{
					magicStream2.close();
				}

			}
			finally
			{
				magicStream.close();
			}

		}
		catch (Throwable e)
		{

			IOException ioe = new IOException("[EncryptedRafOutputStream.encrypt] Unexpected Throwable");
			ioe.initCause(e);
			throw ioe;

		}
		finally
		{
			psIn.close();
		}
	}
}
