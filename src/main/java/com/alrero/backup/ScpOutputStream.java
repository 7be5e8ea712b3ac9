/*
 * Uploads data over SSH using the scp sink protocol, running scp -t on an exec channel of
 * manager.session. With a nonzero expected size, the constructor opens one channel and sends a
 * header with that size; write then streams bytes straight through while counting expectedSize
 * down, and close sends the closing zero byte and checks the reply. With size 0, bytes gather in a
 * buffer of manager.blockSize and flush sends each buffer as its own part file named by
 * getTempFileName; every part after the first starts an ScpAppender thread. The first failure is
 * kept in error and rethrown by later calls.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudFatalException;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SCP output stream implementation.
 */
final class ScpOutputStream extends OutputStream {

	/**
	 * Instance variable
	 */
	private volatile boolean closed = false;

	/**
	 * Each place that sets this keeps any existing value, so the first failure is what later
	 * write, flush and close calls rethrow.
	 */
	volatile CloudException error = null;

	private volatile Thread appender = null; // appends uploaded parts to the remote file

	private byte[] buffer; // accumulates bytes to upload

	private OutputStream directStream; // used to stream upload data directly when the size is known

	private ChannelExec directChannel; // channel that carries directStream

	private InputStream directAck; // remote replies to directStream

	/**
	 * Index of the part being filled; it goes into the part's name and, when nonzero, tells flush
	 * to start an appender.
	 */
	private int partCount;

	private int bufferLength;

	private String remotePath;

	private String fileName;

	private long expectedSize;

	private ScpManager manager;

	/**
	 * Constructor
	 */
	public ScpOutputStream(ScpManager manager, String pSsdRemoteDirFullPath, String pSsdFileName, long plExpectedSize) {
		this.manager = manager;

		buffer = new byte[manager.blockSize];
		directStream = null;
		partCount = 0;
		bufferLength = 0;
		remotePath = pSsdRemoteDirFullPath;
		fileName = pSsdFileName;
		expectedSize = plExpectedSize;

		// A size of 0 means the size is unknown, so directStream stays null and the buffered part
		// path is used.
		if (plExpectedSize != 0) {
			ChannelExec channel;

			String sCmd = "scp -t " + ScpManager.escapeShellArg(pSsdRemoteDirFullPath);
			String partName = manager.getTempFileName(pSsdFileName, partCount);
			try {
				channel = (ChannelExec) manager.session.openChannel("exec");
				channel.setCommand(sCmd);
				directAck = channel.getInputStream();
				channel.connect();
				// The remote sink's first reply is checked before the header is sent, and the
				// header's own reply is checked after it.
				manager.checkAck(directAck);

				directStream = channel.getOutputStream();
				directChannel = channel;

				// header line: "C" + permissions + " " + size + " " + name
				sCmd = "C" + manager.permissions + " " + plExpectedSize + " " + partName + "\n";
				// For a 300-byte upload this line is C, the permissions, a space, 300, a space,
				// the part name, then a newline.
				directStream.write(sCmd.getBytes());
				directStream.flush();
				manager.checkAck(directAck);
			} catch (JSchException sce) {
				// Constructor failures are not thrown; they are stored, and the first write throws
				// them.
				if (error == null) {
					error = new CloudFatalException("[ScpManager.ScpOutputStream.init.JSchException] " + sce.getMessage(), sce);
				}
			} catch (IOException ioe) {
				if (error == null) {
					error = new CloudFatalException("[ScpManager.ScpOutputStream.init.IOException] " + ioe.getMessage(), ioe);
				}
			}
		}
	}

	/**
	 * Implementation of method from java.io.OutputStream
	 */
	@Override
	public final void write(byte[] bytes) throws IOException {
		if (bytes == null) {
			return;
		}

		write(bytes, 0, bytes.length);
	}

	@Override
	public final void write(int b) throws IOException {
		byte[] labArr = new byte[1];

		labArr[0] = (byte) b;

		write(labArr, 0, labArr.length);
	}

	@Override
	public final void write(byte[] bytes, int off, int len) throws IOException {
		if (error != null) {
			throw error;
		}

		// using jsch scp output stream
		if (directStream != null) {
			// A count of zero means the header's byte count has already been sent, so any further
			// write fails and poisons the stream.
			if (expectedSize == 0) {
				// data stream attempts to write more data than declared length
				String sErr = "[ScpManager.ScpOutputStream.write()] lExpectedSize has reached zero already";
				if (error == null) {
					error = new CloudFatalException(sErr);
				}
				throw error;
			}

			directStream.write(bytes, off, len);

			expectedSize -= len;
		} else {
			// write to buffer, and commit data to remote host when flush is called
			do {
				int lfree = buffer.length - bufferLength;
				int cpylen = Math.min(bytes.length - off, len);
				if (lfree >= cpylen) {
					System.arraycopy(bytes, off, buffer, bufferLength, cpylen);
					bufferLength += cpylen;
					return;
				}

				System.arraycopy(bytes, off, buffer, bufferLength, lfree);
				bufferLength += lfree;
				this.flush();
				partCount++;
				off = off + lfree;
				len = len - lfree;
			} while (true);
		}
	}

	/**
	 * Sends the buffered bytes as one part file over a new channel: header, data, end of output,
	 * then the reply check. Checked exceptions escape through throwUnchecked although the
	 * signature declares none.
	 */
	@Override
	public final synchronized void flush() {
		try {
			// An empty buffer sends nothing, so a stream that never receives bytes creates no part
			// file.
			if (bufferLength == 0) {
				return;
			}

			if (error != null) {
				throw error;
			}

			// using jsch scp output stream
			if (directStream != null) {
				directStream.flush();
				return;
			}

			String sCmd = "scp -t " + ScpManager.escapeShellArg(remotePath);

			ChannelExec channel;

			try {
				channel = (ChannelExec) manager.session.openChannel("exec");
				channel.setCommand(sCmd);
				channel.connect();

				try {
					OutputStream o_channel = null;
					try {
						o_channel = channel.getOutputStream();
						String partName = manager.getTempFileName(fileName, partCount);

						// header line: "C" + permissions + " " + size + " " + name
						sCmd = "C" + manager.permissions + " " + bufferLength + " " + partName + "\n";
						o_channel.write(sCmd.getBytes());
						o_channel.write(buffer, 0, bufferLength);
						o_channel.flush();

					} finally {
						if (o_channel != null) {
							o_channel.close();
						}
					}

					InputStream i_channel = null;
					try {
						i_channel = channel.getInputStream();
						manager.checkAck(i_channel);
					} finally {
						if (i_channel != null) {
							i_channel.close();
						}
					}
				} finally {
					channel.disconnect();
				}

				// Cleared only after the part was sent and acknowledged; a failure leaves the
				// bytes in the buffer.
				bufferLength = 0;

				// Part 0 needs no joining; each later part starts a new appender, and close waits
				// only for the most recent one.
				if (partCount != 0) {
					ScpAppender sa = new ScpAppender(manager, this, remotePath, fileName, partCount);
					appender = new Thread(sa, "ScpManger.getOutputStream.Appender." + partCount);
					appender.start();
				}
			} catch (JSchException sce) {
				// JSch failures are logged and wrapped as fatal; IOExceptions from the channel
				// streams pass through unchanged.
				ScpManager.logError("ScpManager.ScpOutputStream", "flush", sce, remotePath + "/" + fileName);
				String sErr = "[ScpManager.ScpOutputStream.flush()][JSchException] " + sce.getMessage();
				if (error == null) {
					error = new CloudFatalException(sErr, sce);
				}
				throw error;
			}
		} catch (Throwable t) {
			throw throwUnchecked(t);
		}
	}

	@Override
	public final void close() throws IOException {
		// closed is set in the finally block, so a second call does nothing even when the first
		// one failed.
		if (closed) {
			return;
		}

		try {
			if (directStream != null) {
				try {
					// Fewer bytes than the header declared: the end byte would be taken as data.
					if (expectedSize > 0) {
						if (error == null) {
							error = new CloudFatalException("[ScpManager.ScpOutputStream.close()] " + expectedSize + " bytes fewer than declared");
						}
						throw error;
					}
					// The zero byte ends the file for the remote sink, and its reply confirms the
					// upload; the stream and channel are released either way.
					directStream.write(0);
					directStream.flush();
					manager.checkAck(directAck);
				} finally {
					directStream.close();
					directChannel.disconnect();
				}
				return;
			}

			// Sends the last partial buffer, which may start one more appender, before waiting.
			this.flush();

			// Polls every 500 ms until the last appender ends; wait releases the monitor so flush
			// can run meanwhile, and a notify wakes it early.
			while (appender != null && appender.isAlive()) {
				synchronized (this) {
					this.wait(500);
				}
			}
			// Surfaces a failure recorded while appending, so close fails when joining the parts
			// did.
			if (error != null) {
				throw error;
			}
		} catch (InterruptedException ie) {
			ScpManager.logError("ScpManager.ScpOutputStream", "close", ie, remotePath + "/" + fileName);
			String sErr = "[ScpManager.ScpOutputStream.close()][InterruptedException] " + ie.getMessage();
			if (error == null) {
				error = new CloudFatalException(sErr, ie);
			}
			throw error;
		} finally {
			closed = true;
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so a checked exception leaves a method that doesn't
		// declare it; the RuntimeException return type lets callers write throw.
		throw (T) thrown;
	}
}
