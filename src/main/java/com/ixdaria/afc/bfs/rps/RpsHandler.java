package com.ixdaria.afc.bfs.rps;

import com.ixdaria.afc.util.NumberUtil;

import java.io.IOException;
import java.io.OutputStream;

public class RpsHandler implements IRps
{
	private static final RpsPacket pktPing = new RpsPacket((byte) 0, new byte[0]);
	private static final ThreadGroup tgRPSHandler = new ThreadGroup("[RPSHandler.ThreadGroup]");

	private long lBytesWriten; // number of bytes written to the output stream
	private String sName;
	private boolean bClosed;

	// timeout in milliseconds
	private static long lIdleTimeout = 900000;

	// interrupts a write that does not end within the timeout
	private WriteTimer writeTimer = new WriteTimer(this);

	{
		Thread timerThread = new Thread(tgRPSHandler, writeTimer, "[RPSHandler.WriteTimer]");
		timerThread.setDaemon(true);
		timerThread.start();
	}

	protected final String getName()
	{
		return sName;
	}

	protected final void writeOption(
		SendHandler sendHdr, // I: sendHdr
		RpsPacket rps, // I: packet to be sent out
		boolean bFlush // I: TRUE to flush the output stream confirming the receiving end
		)
		throws IOException
	{
		if (sendHdr == null)
		{
			throw new RpsException("[RPSHandler.writeOption][RPSException] sendHdr is null");
		}

		// A type of -1 means the last read time is not updated for this write.
		writeMessage(sendHdr, sendHdr.getOutputStream(), rps, bFlush, (byte) -1);
	}

	/**
	 * Note: A lock is required to ensure I/O integrity
	 */
	private void writeMessage(
		SendHandler sendHdr, // I: sendHdr
		OutputStream os, // I: output stream
		RpsPacket rps, // I: packet to be sent out
		boolean bFlush, // I: TRUE to flush the output stream confirming the receiving end
		byte bType // I: the last read time is updated if not negative
		)
		throws IOException
	{
		if (sendHdr != null && !bClosed)
		{
			if (bType >= 0)
			{
				sendHdr.updateLastRead();
			}
		}

		long lStartTime = System.currentTimeMillis();

		// Each packet goes out as the ID byte, a four-byte length, then the data.
		synchronized (this)
		{
			writeByte(os, rps.id, false); // write RPS data ID
			writeBytes(os, rps.data, rps.offset, rps.length, bFlush); // write data length and data
		}
	}

	/**
	 * write a single byte to the socket
	 */
	private synchronized void writeByte(
		OutputStream ois, // I: output stream
		byte data, // I: byte to be sent out
		boolean bFlush // I: TRUE to flush the output stream confirming the receiving end
		)
		throws IOException
	{
		// The timer is armed for the duration of the write, so a blocked write can be interrupted,
		// and always cleared in finally.
		writeTimer.start(Thread.currentThread());
		try
		{
			ois.write(data);
			lBytesWriten++;
		}
		finally
		{
			writeTimer.reset();
		}
	}

	/**
	 * Note: A lock is required to ensure I/O integrity
	 */
	private synchronized void writeBytes(
		OutputStream ois, // I: output stream
		byte[] abData, // I: byte array to be sent out
		int iOffset, // I: the offset in buffer from which packet written
		int iLen, // I: length of data to be written
		boolean bFlush // I: TRUE to flush the output stream confirming the receiving end
		)
		throws IOException
	{
		if (abData == null)
		{
			abData = new byte[0];
		}

		// A nonzero length needs a start offset inside the buffer.
		if (iLen != 0 && iOffset >= abData.length)
		{
			throw new IOException("[RPSHandler.writeBytes][IOException] (iOffset >= abData.length)");
		}

		// An oversized length is clamped to the bytes left after the offset.
		if (iLen > (abData.length - iOffset))
		{
			iLen = abData.length - iOffset;
		}

		writeTimer.start(Thread.currentThread());
		try
		{
			byte[] abData1 = new byte[4];
			NumberUtil.writeInt(iLen, abData1, 0, true);
			ois.write(abData1, 0, abData1.length);
			lBytesWriten += 4;

			ois.write(abData, iOffset, iLen); // data length maybe zero
			if (bFlush)
			{
				ois.flush();
			}
			// Counted after the write and optional flush, so a failed write is not added.
			lBytesWriten += iLen;
		}
		finally
		{
			writeTimer.reset();
		}
	}

	// the event broadcaster of the given handler
	static EventBroadcaster broadcasterOf(RpsHandler handler)
	{
		return null;
	}
}
