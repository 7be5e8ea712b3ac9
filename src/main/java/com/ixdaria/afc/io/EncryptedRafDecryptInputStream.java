/*
 * Read-ahead input stream that restores data written in the EncryptedRafOutputStream block layout.
 * loadBlock parses each block's 8-byte header and copies the encrypted bytes into a pool buffer,
 * recording the decrypted size and the running plain offset under the buffer number. postLoadBlock
 * then decrypts with a cipher keyed by that offset, gunzips unless compression is off, and writes
 * the plain bytes into the head buffer. The two methods share state only through the 256-slot
 * arrays, so loadBlock must fill a buffer's slot before that buffer's postLoadBlock runs.
 */
package com.ixdaria.afc.io;

import com.ixdaria.afc.util.NumberUtil;
import com.ixdaria.ani.util.UtilException;
import com.alrero.backup.CryptoInputStream;
import com.alrero.backup.IncorrectKeyException;
import com.alrero.backup.CryptoCipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Implementation of {@link InputStream} reading an encrypted data stream which was encrypted with <code>EncryptedRafEncryptInputStream</code>.
 */
public final class EncryptedRafDecryptInputStream extends ReadAheadInputStream
{

	/**
	 * Counts raw stream bytes consumed, including block headers and the skipped block table.
	 */
	private volatile long iReadPosition = 0;
	/**
	 * Slots are chosen by buf_num & 255, so buffer numbers 3 and 259 share a slot.
	 */
	private volatile int[] iDecryptedSize = new int[256];
	private volatile long[] lOffset = new long[256];
	/**
	 * Running sum of decrypted sizes, i.e. the plain offset where the next block starts; it
	 * becomes that block's cipher position.
	 */
	private long lOffset2 = 0;
	private boolean isEOF = false;
	private CryptoConfig settings;

	public EncryptedRafDecryptInputStream(InputStream pInputStream, CryptoConfig pConfig) throws IOException,
			InterruptedException
	{
		this(pInputStream, pConfig, 65536);
	}

	private EncryptedRafDecryptInputStream(InputStream pInputStream, CryptoConfig pConfig, int pBufferSize)
			throws IOException, InterruptedException
	{
		super(pInputStream, bufferPool, 65536, true);
		this.settings = pConfig;
		// Tries to fill the buffers up front, and starts the background reader only when that
		// returns false.
		boolean ret = fillBlocks();
		if (!ret)
			startReader();
	}

	@Override
	protected final boolean needsPostLoad()
	{
		return true;
	};

	/**
	 * Reads the next encrypted block into <code>buf</code> and records its decrypted size and offset.
	 */
	@Override
	protected final int loadBlock(byte[] buf, int off, int len, int buf_num) throws IOException
	{

		byte[] buffer = buf;

		// check if the stream is already closing
		if (closeException != null)
		{
			// A pending close error is rethrown before any further reading.
			throw closeException;
		}

		if (isEOF)
		{
			// Once end of stream has been seen, later calls return -1 without touching the stream.
			return -1;
		}

		// get the length of the encrypted block
		byte[] iLength = new byte[4];
		if (!readFully(in, iLength, 0, iLength.length))
		{
			isEOF = true;
			return -1;
		}
		iReadPosition += iLength.length;
		int length = NumberUtil.readInt(iLength, 0, true);
		// Integer.MAX_VALUE is the block table marker; the rest of the stream is drained so the
		// position counter reaches the true end.
		if (length == Integer.MAX_VALUE)
		{
			// block table reached, skip the rest of the stream
			int sz;
			byte[] temp = new byte[8192];
			while ((sz = in.read(temp)) >= 0)
			{
				iReadPosition += sz;
			}
			isEOF = true;
			return -1;
		}
		else
		{
			// read decrypted size
			if (!readFully(in, iLength, 0, iLength.length))
			{
				isEOF = true;
				return -1;
			}
			iReadPosition += iLength.length;
			int iDecrypted = NumberUtil.readInt(iLength, 0, true);
			// Checked against the pool buffer so a corrupt header cannot overrun it; for example,
			// a length of 70000 with 65536-byte buffers fails here.
			if (length < 0 || length > buffer.length)
				throw new IOException("[EncryptedRafDecryptInputStream.loadBlock] Invalid block length " + length);
			if (iDecrypted < 0)
				throw new IOException("[EncryptedRafDecryptInputStream.loadBlock] Invalid decrypted size " + iDecrypted);
			int iBuffer_Num = buf_num & 255;
			iDecryptedSize[iBuffer_Num] = iDecrypted;
			lOffset[iBuffer_Num] = lOffset2;
			lOffset2 += (long) iDecrypted;
			if (!readFully(in, buffer, 0, length))
			{
				isEOF = true;
				return -1;
			}

			iReadPosition += length;

			return length;
		}
	}

	// read the content in <code>buf</code>, decrypt it, and send it to <code>headBufferRef</code>
	@Override
	protected final int postLoadBlock(byte[] buf, int off, int len, byte[] headBufferRef, int iPreOffset,
			int iPreLength, int buf_num, long lPassInFilePos) throws IOException
	{
		// decrypt the bytes for this block
		int iBuffer_Num = buf_num & 255;

		InputStream iStream = null;
		byte[] buffer = buf;

		InputStream psIn = new ByteArrayInputStream(buffer, 0, len);

		try
		{
			// apply the decryption cipher
			CryptoCipher cipher = settings.createDecryptor(settings.getKey(), lOffset[iBuffer_Num]);
			if (cipher != null)
			{
				iStream = new CryptoInputStream(psIn, cipher);
			}
			else
			{
				iStream = psIn;
			}

			try
			{
				// decompress the decrypted block
				int iDecryptedSize = this.iDecryptedSize[iBuffer_Num];

				InputStream gis;
				if (settings.isNoCompression())
					gis = iStream;
				else
					gis = new GZIPInputStream(iStream);
				try
				{
					// The whole decrypted block is read into the head buffer in one pass, so that
					// buffer must be at least iDecryptedSize long.
					if (iPreLength < iDecryptedSize)
						throw new IOException("Buffer size is too small. iPreLength<iDecryptedSize");

					if (readFully(gis, headBufferRef, 0, iDecryptedSize))
					{
						return iDecryptedSize;
					}
					else
					{
						throw new IOException("Failed to read all " + iDecryptedSize + " bytes");
					}

				}
				finally
				{
					gis.close();
				}
			}
			finally
			{
				iStream.close();
			}
		}
		catch (UtilException.NotInGZIPFormatException e)
		{
			// thrown because the gzip file cannot be read
			throw new IOException("NotInGZipFormat");

		}
		catch (IncorrectKeyException e)
		{
			// thrown because key incorrect
			throw new IOException("IncorrectKey");
		}
		catch (IOException e)
		{
			// GZIPInputStream reports a bad header with this message text, so it is mapped to the
			// same NotInGZipFormat message as the utility exception above.
			if ("Not in GZIP format".equals(e.getMessage()))
			{
				throw new IOException("NotInGZipFormat");
			}
			else
			{
				IOException e1 = new IOException(
						"[EncryptedRafDecryptInputStream.postLoadBlock] Unexpected IOException");
				e1.initCause(e);
				throw e1;
			}
		}
		catch (Throwable e)
		{
			IOException e1 = new IOException("[EncryptedRafDecryptInputStream.postLoadBlock] Unexpected Exception");
			e1.initCause(e);
			throw e1;
		}
		finally
		{
			psIn.close();
		}
	}
}
