/*
 * Exposes one VddkDisk2 as an InputStream whose bytes are a header followed by the disk's extent
 * data. The constructor opens the disk for reading, builds the header from the padded name, a
 * 4-byte length and the extra data, and takes a DiskStreamReader from the disk. read serves header
 * bytes first, tracked by position, then hands the rest of the request to the reader. Total size
 * and position add the header to the reader's counts, and read closes the stream and returns -1
 * once position reaches the total.
 */
package com.ixdaria.afc.vmware.vddk;

import com.alrero.backup.VddkDisk2;

import java.io.IOException;
import java.io.InputStream;

public final class VddkInputStream extends InputStream
{
	private String name = null;
	private int position = 0;
	private byte[] header = null;
	private VddkDisk2 disk = null;
	private DiskStreamReader reader = null;
	private boolean connected = false;
	private boolean closed = false;


	public VddkInputStream(VddkSession library, VddkConnection vmInfo, VddkDisk2 disk, String fullName, byte[] data, String name)
	{
		this.name = name;
		this.disk = disk;
		if (disk == null) return;

		try
		{
			// If the disk cannot be opened, connected stays false and every read throws.
			disk.open(library, vmInfo, true);
			connected = true;
		}
		catch (VddkException2 e)
		{
			connected = false;
		}

		if (!connected)
			return;

		// Any failure while building the header leaves header null, so the first read returns -1.
		try
		{
			HeaderData hdd = new HeaderData((byte)0);
			hdd.name = fullName;
			hdd.data = null;
			reader = disk.getExtentInfo();
			// With a reader, the header carries the extra data after the length field; without
			// one, it holds only the name and a zero length.
			if (reader != null)
			{
				hdd.data = data;
				byte[] buffer = new byte[VddkHeader.getBufferSize()];

				// The name is padded with '|' up to HEADER_SIZE and only the first HEADER_SIZE
				// bytes are copied, so a longer name is cut off.
				String headerName = new String("vddkFile=" + hdd.name);
				while (headerName.length() < VddkHeader.HEADER_SIZE)
					headerName = headerName + "|";

				System.arraycopy(headerName.getBytes(), 0, buffer, 0, VddkHeader.HEADER_SIZE);
				VddkHeader.writeInt((hdd.data != null) ? hdd.data.length : 0, buffer, VddkHeader.HEADER_SIZE);

				header = new byte[buffer.length + ((hdd.data != null) ? hdd.data.length : 0)];
				System.arraycopy(buffer, 0, header, 0, buffer.length);
				if (hdd.data != null)
					System.arraycopy(hdd.data, 0, header, buffer.length, hdd.data.length);
			}
			else
			{
				byte[] buffer = new byte[VddkHeader.getBufferSize()];

				String headerName = new String("vddkFile=" + hdd.name);
				while (headerName.length() < VddkHeader.HEADER_SIZE)
					headerName = headerName + "|";

				System.arraycopy(headerName.getBytes(), 0, buffer, 0, VddkHeader.HEADER_SIZE);
				VddkHeader.writeInt((hdd.data != null) ? hdd.data.length : 0, buffer, VddkHeader.HEADER_SIZE);

				header = buffer;
			}
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Releases the disk only on the first call; later reads see a null header and return -1.
	 */
	public final void close()
	{
		if (!closed)
		{
			closed = true;
			if (disk != null) disk.close();

			reader = null;
			disk = null;
			header = null;
		}
	}

	/**
	 * Always returns 0 without moving the position.
	 */
	public final long skip(long n)
	{
		return 0L;
	}

	public final int read() throws IOException
	{
		try
		{
			byte[] buffer = new byte[1];
			if (read(buffer, 0, 1) < 0)
				return -1;

			return (int)(buffer[0] & 0xff);
		}
		catch (Exception e)
		{
			throw new IOException(e.getMessage());
		}
	}

	public final int read(byte[] data, int offset, int len) throws IOException
	{
		int length = 0;

		if (!connected) throw new IOException("Fail to connect VM disk (VDDK)");

		if (header == null || data == null || offset < 0 || offset >= data.length || len <= 0 || (len - offset) > data.length || getPosition() >= getTotalSize() || closed)
		{
			close();
			return -1;
		}
		// Header bytes not yet delivered come first; e.g. with a 40-byte header and position 30, a
		// 16-byte request gets 10 header bytes and 6 from the reader.
		int available = header.length - position;
		if (available > 0)
		{
			if (len < available) available = len;

			System.arraycopy(header, position, data, offset, available);
			position += available;
			length += available;
			len -= available;
			offset += available;
		}

		if(len > 0 && reader != null)
		{
			try
			{
				length += reader.read(data, offset, len);
			}
			catch (Exception e)
			{
				throw new IOException(e.getMessage());
			}
		}
		return length;
	}

	/**
	 * Header length plus the reader's total; 0 when there is no header, which makes read end at
	 * once.
	 */
	public final long getTotalSize()
	{
		if (header != null)
			return header.length + ((reader != null) ? reader.getTotalSize() : 0L);

		return 0L;
	}

	public final long getPosition()
	{
		return position + ((reader != null) ? reader.getCurrentSize() : 0L);
	}

	public final String getName()
	{
		return name;
	}

	public final boolean isClosed()
	{
		return closed;
	}
}
