/*
 * An OutputStream that parses the header layout VddkInputStream produces and writes the bytes
 * after it to a disk. It first collects the fixed header (padded name and 4-byte length), then
 * that many bytes of extra data. It then loads the VddkDisk2 described by the name and data
 * through BackupFile2, calls VddkDisk2.removeDisk with its checksum, and opens it for writing. All
 * later bytes go to the disk's DiskStreamWriter. written counts header and extra-data bytes, and
 * any IOException thrown by write is kept for hasError and getErrorMessage.
 */
package com.ixdaria.afc.vmware.vddk;

import com.ixdaria.afc.util.StringUtil;
import com.alrero.backup.BackupFile2;
import com.alrero.backup.BackupSetActions;
import com.alrero.backup.VMHostVCenter;
import com.alrero.backup.VddkDisk2;
import com.alrero.backup.VmDriveConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class VddkOutputStream extends OutputStream
{
	private VMHostVCenter connection = null;
	private VmDriveConfig spec = null;
	private String name = null;
	private int written = 0;
	private byte[] headerBuffer = null;
	private VddkDisk2 disk = null;
	private HeaderData headerInfo = null;
	private int headerDataLength = 0;
	private ByteArrayOutputStream headerDataStream = null;
	private DiskStreamWriter writer = null;
	private boolean closed = false;
	private BufferedOutputStream bufferedOut = null;
	private VddkDisk2 diskTemp = null;
	private VddkSession vmRef = null;
	private VddkConnection vmInfo = null;
	private Exception error = null;

	public VddkOutputStream(VMHostVCenter connection, VddkSession vmRef, VddkConnection vmInfo, VmDriveConfig spec, String name)
	{
		this.connection = connection;
		this.spec = spec;
		this.name = name;
		headerBuffer = VddkHeader.newBuffer();
		this.vmRef = vmRef;
		this.vmInfo = vmInfo;
	}

	public final void close()
	{
		if (!closed)
		{
			closed = true;
			if (disk != null) disk.close();

			writer = null;
			disk = null;
			headerBuffer = null;
		}
	}

	public final void write(int b) throws IOException
	{
		byte[] data = { (byte)(b) };
		write(data, 0, 1);
	}

	public final void write(byte[] data, int offset, int len) throws IOException
	{
		try
		{
			// Invalid arguments, or a closed or full stream, close the stream and return without
			// an error.
			if (data == null || offset < 0 || offset >= data.length || len <= 0 || (len - offset) > data.length || getCurrentSize() >= getTotalSize() || closed)
			{
				close();
				return;
			}
			int available = 0;

			// Header bytes may arrive split across calls; each call copies only what is still
			// missing into headerBuffer.
			if (written < headerBuffer.length)
			{
				available = headerBuffer.length - written;
				if (len < available) available = len;

				System.arraycopy(data, offset, headerBuffer, written, available);

				written += available;
				len -= available;
				offset += available;
			}

			if (headerInfo == null && written >= headerBuffer.length)
			{
				try
				{
					HeaderData hdd = new HeaderData((byte)0);

					String headerName = null;
					if (headerBuffer != null && headerBuffer.length >= VddkHeader.HEADER_SIZE)
					{
						// The '|' padding is stripped, and a name that does not begin with
						// "vddkFile=" rejects the stream as corrupted.
						headerName = StringUtil.strip(new String(headerBuffer, 0, VddkHeader.HEADER_SIZE), "|");
						if (!headerName.startsWith("vddkFile="))
						{
							throw new VddkException2("File is corrupted (VDDK)");
						}
						else
						{
							headerName = BackupSetActions.getVddkFile(headerName);
						}
					}
					hdd.name = headerName;

					// A positive length means that many bytes of extra data follow the header;
					// they are gathered in headerDataStream.
					int length = VddkHeader.readInt(headerBuffer, VddkHeader.HEADER_SIZE);
					if (length > 0)
					{
						headerDataLength = length;
						headerDataStream = new ByteArrayOutputStream();
					}

					headerInfo = hdd;
				}
				catch (Exception e)
				{
					throw new IOException(e.getMessage());
				}
			}
			if (len <= 0)
			{
				return;
			}
			if (headerInfo == null)
			{
				throw new IOException("File is corrupted (VDDK)");
			}
			if (headerDataStream == null)
			{
				return;
			}
			// position is how far into the extra data the stream has got, because written counts
			// only header and extra-data bytes.
			int position = written - headerBuffer.length;
			if (position < headerDataLength)
			{
				available = headerDataLength - position;
				if (len < available) available = len;

				headerDataStream.write(data, offset, available);

				written += available;
				position += available;
				len -= available;
				offset += available;
			}
			// Once all extra data has arrived, the disk is rebuilt from the header name and data;
			// bytes after this point go to the disk writer.
			if (writer == null && position >= headerDataLength)
			{
				if (headerInfo.data == null) headerInfo.data = headerDataStream.toByteArray();
				disk = BackupFile2.loadDisk(headerInfo.name, headerInfo.data, connection, spec);
				if (disk == null) throw new IOException("File is corrupted (VDDK)");

				VddkDisk2.removeDisk(vmRef, disk.checksum());
				try
				{
					disk.open(vmRef, vmInfo, false);
				}
				catch (VddkException2 e)
				{
					throw new IOException(e.getMessage());
				}

				writer = disk.getDiskInfo();
			}
			if(len > 0 && writer != null)
			{
				try
				{
					writer.write(data, offset, len);
				}
				catch (Exception e)
				{
					throw new IOException(e.getMessage());
				}
			}
		}
		catch (IOException e)
		{
			// Keeps the failure so that hasError and getErrorMessage can still report it after the
			// caller moves on.
			error = e;
			throw e;
		}
	}

	/**
	 * Sum of the header size, the expected extra data once the header is parsed, and the writer's
	 * total once the disk is open, so the total grows as parsing advances.
	 */
	public final long getTotalSize()
	{
		long result = 0L;
		if (headerBuffer != null)
			result += headerBuffer.length;
		if (headerInfo != null && headerDataLength > 0)
			result += headerDataLength;
		if (writer != null)
			result += writer.getTotalSize();

		return result;
	}

	/**
	 * Bytes written to the disk are counted by the writer, not by written.
	 */
	public final long getCurrentSize()
	{
		return written + ((writer != null) ? writer.getCurrentSize() : 0L);
	}

	public final String getName()
	{
		return name;
	}

	public final boolean isClosed()
	{
		return closed;
	}

	public final boolean hasError()
	{
		return error != null ? true : false;
	}

	public final String getErrorMessage()
	{
		return error != null ? error.getMessage() : null;
	}
}
