/*
 * A background task that finishes one uploaded part of an SCP transfer. Over an exec channel on
 * the manager's session, it changes into the remote directory, appends the part's temporary file
 * to the target file, and deletes the temporary file. The outcome is reported through the shared
 * ScpOutputStream: the first failure goes into its error field, and threads waiting on the stream
 * are woken whether the task succeeded or not.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudFatalException;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;

import java.io.IOException;
import java.io.InputStream;

final class ScpAppender implements Runnable
{
	private int part;

	private String remoteDir;

	private String fileName;

	private ScpOutputStream stream;

	private ScpManager owner;

	ScpAppender(ScpManager owner, ScpOutputStream stream, String remoteDir, String fileName, int part)
	{
		this.owner = owner;
		this.stream = stream;
		this.remoteDir = remoteDir;
		this.fileName = fileName;
		this.part = part;
	}

	public void run()
	{
		try
		{
			ChannelExec channel = (ChannelExec) (owner.session).openChannel("exec");

			String escapedRemoteDir = ScpManager.escapeShellArg(remoteDir);
			String escapedFileName = ScpManager.escapeShellArg(fileName);

			// The three commands run in order as one script. For fileName a.bin and part 2 the
			// script is cd dir, cat a.bin.tmp.2 >> a.bin, rm a.bin.tmp.2, with every name passed
			// through escapeShellArg.
			String command = "cd " + escapedRemoteDir + "\n";

			String name = owner.getTempFileName(fileName, part);

			String escapedTmpFileName = ScpManager.escapeShellArg(name);

			command += "cat " + escapedTmpFileName + " >> " + escapedFileName + "\n";
			command += "rm " + escapedTmpFileName + "\n";

			channel.setCommand(command);
			channel.connect();
			try
			{
				InputStream remoteStream = channel.getInputStream();
				try
				{
					// checkAck reads the first byte of the command output; an error byte of 1 or 2
					// becomes an IOException that is recorded below.
					owner.checkAck(remoteStream);
				}
				finally
				{
					remoteStream.close();
				}
			}
			finally
			{
				channel.disconnect();
			}
		}
		catch (JSchException e)
		{
			String message = "[ScpManager.Appender.JSchException] " + e.getMessage();
			// Only the first error is kept. A JSch failure is recorded as fatal, while an I/O
			// failure is recorded as a plain CloudException.
			if (stream.error == null) stream.error = new CloudFatalException(message, e);
		}
		catch (IOException e)
		{
			String message = "[ScpManager.Appender.IOException] " + e.getMessage();
			if (stream.error == null) stream.error = new CloudException(message, e);
		}
		finally
		{
			// notifyAll needs the stream's monitor. It runs in finally so that waiters are
			// released even when the task fails or throws.
			synchronized (stream)
			{
				stream.notifyAll();
			}
		}
	}
}
