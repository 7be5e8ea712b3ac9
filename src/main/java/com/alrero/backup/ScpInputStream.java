package com.alrero.backup;

import com.jcraft.jsch.ChannelExec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * InputStream reading a remote file through "scp -f".
 */
final class ScpInputStream extends InputStream {

	/**
	 * Instance variables
	 */

	private volatile boolean inClosed = false;

	private ChannelExec channel;

	private OutputStream out;

	private InputStream in;

	private long lRemaining; // remaining bytes to read

	private ScpManager cmScp;

	/**
	 * Constructor
	 */
	private ScpInputStream(ScpManager pScpManager, String sRmtFileFullName) {
		cmScp = pScpManager;

		try {
			// Opens a separate exec channel on the shared session, so each stream owns its channel
			// and must disconnect it in close().
			channel = (ChannelExec) cmScp.session.openChannel("exec");
			String sCmd = "scp -f " + ScpManager.escapeShellArg(sRmtFileFullName);
			channel.setCommand(sCmd);
			channel.connect();
			out = channel.getOutputStream();
			in = channel.getInputStream();

			byte[] buf = new byte[1024];

			// send acknowledgment byte
			buf[0] = 0;
			// scp -f sends nothing until it gets a zero byte, so this first acknowledgment must
			// come before any response is read.
			out.write(buf, 0, 1);
			out.flush();

			int c = cmScp.checkAck(in);
			// Any reply other than a 'C' file header, such as a directory or time record, is
			// rejected here.
			if (c != 'C') {
				throw new IOException("[ScpManager.ScpInputStream] C character not found");
			}

			// read the permissions, e.g. '0644 '
			in.read(buf, 0, 5);

			// Parses the decimal size up to the next space; for example "1234 " gives 1*1000 +
			// 2*100 + 3*10 + 4 = 1234.
			while (true) {
				if (in.read(buf, 0, 1) < 0) {
					// error
					break;
				}
				if (buf[0] == ' ') {
					break;
				}
				lRemaining = lRemaining * 10L + (long) (buf[0] - '0');
			}

			String sFile = null;
			// Reads the name one byte at a time up to the newline; the name must fit in the
			// 1024-byte buffer.
			for (int i = 0; true; i++) {
				in.read(buf, i, 1);
				if (buf[i] == (byte) 0x0a) {
					sFile = new String(buf, 0, i); // file no use
					break;
				}
			}

			// send '\0' to acknowledge opening file.
			buf[0] = 0;
			// A second zero byte tells the sender to start the file data, so read() gets raw
			// content next.
			out.write(buf, 0, 1);
			out.flush();
		} catch (Throwable t) {
			if (channel != null) {
				channel.disconnect();
			}
			throw throwUnchecked(t);
		}
	}

	// package-level entry point used by ScpManager
	ScpInputStream(ScpManager pScpManager, String sRmtFileFullName, byte marker) throws com.jcraft.jsch.JSchException, IOException {
		this(pScpManager, sRmtFileFullName);
	}

	/**
	 * Implementation of java.io.InputStream method
	 */

	@Override
	public final int read() throws IOException {
		byte[] buf = new byte[1];
		if (this.read(buf, 0, 1) == -1) {
			return -1;
		} else {
			return buf[0] & 0xff;
		}
	}

	@Override
	public final int read(byte[] out) throws IOException {
		return this.read(out, 0, out.length);
	}

	@Override
	public final int read(byte[] out, int off, int len) throws IOException {
		// Once the declared size has been read, the sender's closing status byte is read and the
		// stream reports end of file.
		if (lRemaining == 0L) {
			// read the server response after the end of the file
			cmScp.checkAck(in);
			return -1;
		}

		// Never asks for more than the bytes left, so the trailing status byte is not taken as
		// file data.
		int iReadSize = (int) Math.min(len, lRemaining);

		int read;
		if ((read = in.read(out, off, iReadSize)) == -1) {
			throw new IOException("Failed to read all data");
		}

		lRemaining = lRemaining - read;
		return read;
	}

	@Override
	public final long skip(long n) throws IOException {
		long skipped = in.skip(Math.min(n, lRemaining));
		lRemaining = lRemaining - skipped;
		return skipped;
	}

	/**
	 * Closes the underlying streams and disconnects the channel.
	 */
	@Override
	public final void close() {
		try {
			// Repeated close() calls return early, so the channel is disconnected only once.
			if (inClosed) {
				return;
			}
			inClosed = true;

			in.close();
			out.close();
			channel.disconnect();
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
