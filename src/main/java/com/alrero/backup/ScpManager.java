/*
 * Transfers files over SCP on top of the SFTP manager. Login probes the host through JSch with a
 * fixed host-key repository and maps JSch error messages to login, host-key and connection
 * exceptions. Input and output streams are wrapped for progress reporting, and also for throttling
 * and buffering when isEncryptionEnabled is true. Each overridden file query or change throws a
 * CloudException saying it is not supported. checkAck and getTempFileName serve ScpAppender, which
 * appends numbered temporary part files to the target. Checked exceptions leave undeclared methods
 * through sneakyThrow.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.CloudEventSource;
import com.ixdaria.afc.cloud.CloudException;
import com.ixdaria.afc.cloud.CloudFatalException;
import com.ixdaria.afc.cloud.ConnectFailedException;
import com.ixdaria.afc.cloud.FileAttribute;
import com.ixdaria.afc.cloud.FileType;
import com.ixdaria.afc.cloud.HostKeyChangedException;
import com.ixdaria.afc.cloud.HostKeyNotTrustedException;
import com.ixdaria.afc.cloud.LoginFailedException;
import com.ixdaria.afc.cloud.ProgressInputStream;
import com.ixdaria.afc.cloud.ProgressOutputStream;
import com.ixdaria.afc.cloud.ScpCloudInfo;
import com.ixdaria.afc.cloud.sftp.FixedHostKeyRepository;
import com.ixdaria.afc.cloud.sftp.SftpManager;
import com.ixdaria.afc.io.BandwidthThrottle;
import com.ixdaria.afc.io.ThrottledInputStream;
import com.ixdaria.afc.io.ThrottledOutputStream;
import com.ixdaria.afc.util.ConcurrencyManager;
import com.ixdaria.ani.fsutil.FolderIterator;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class ScpManager extends SftpManager<ScpCloudInfo>
{
	final int blockSize;
	/**
	 * A file mode string, which the public constructor sets to "0644".
	 */
	final String permissions;

	public ScpManager(ScpCloudInfo accessInfo, File tempDir, ConcurrencyManager cm, CloudEventSource source, BandwidthThrottle throttle)
	{
		this(accessInfo, tempDir, cm, source, throttle, "0644", 4194304);
	}

	private ScpManager(ScpCloudInfo accessInfo, File tempDir, ConcurrencyManager cm, CloudEventSource source, BandwidthThrottle throttle, String permission, int blockSize)
	{
		super(accessInfo, tempDir, cm, source, throttle);
		this.permissions = permission;
		// Set to 4 MiB, that is 4 * 1024 * 1024 = 4194304 bytes.
		this.blockSize = 4 * 1024 * 1024;
	}

	@Override
	protected final String getDelegate()
	{
		try
		{
			final String ERROR = "[ScpManager.login] Failed to access SCP";

			String foldr = accessInfo.getHost();
			// The repository is built from host and the access info's host string. Its key string
			// is also reported when a host-key error is thrown below.
			FixedHostKeyRepository dom = new FixedHostKeyRepository(host, foldr);

			try
			{
				// The JSch instance is created once and keeps the repository from that first
				// login. On later calls the newly built repository is used only in the error
				// reports.
				if (jsch == null)
				{
					jsch = new JSch();
					jsch.setHostKeyRepository(dom);
				}
				// existsFile(null) must complete without a JSchException for the login to succeed.
				// Its channel is disconnected at once.
				ChannelExec ep = existsFile(null);
				ep.disconnect();
				return new StringBuilder("Login successfully, Account ID: ").append(session.getUserName()).toString();
			}
			catch (JSchException e)
			{
				String message = e.getMessage();
				// JSch errors are told apart by message prefix. Too many authentication failures
				// becomes LoginFailedException, a changed or rejected host key raises a host-key
				// exception with fingerprints, and anything else is a connection failure.
				if (message != null && message.startsWith("SSH_MSG_DISCONNECT: 2 Too many authentication failures"))
				{
					throw new LoginFailedException(accessInfo, e);
				}

				if (message != null && message.startsWith("HostKey has been changed"))
				{
					throw new HostKeyChangedException(accessInfo.getHost(), dom.getKeyString(),
					                                  FixedHostKeyRepository.getFingerprint(jsch, this.host, accessInfo.getHost()),
					                                  FixedHostKeyRepository.getFingerprint(jsch, this.host, dom.getKeyString()));
				}

				if (message != null && message.startsWith("reject HostKey"))
				{
					throw new HostKeyNotTrustedException(dom.getKeyString(), FixedHostKeyRepository.getFingerprint(jsch, this.host, dom.getKeyString()));
				}
				throw new ConnectFailedException(ERROR, e);
			}
			catch (Exception e)
			{
				throw new CloudFatalException(ERROR, e);
			}
		}
		catch (Throwable t)
		{
			// Checked cloud exceptions leave unchanged, because getDelegate declares none.
			throw sneakyThrow(t);
		}
	}

	@Override
	public final OutputStream openOutputStream(String directory, String path)
	{
		// Writing starts at offset 0.
		return openOutputStream(directory, path, 0L);
	}

	@Override
	public final OutputStream openOutputStream(String directory, String path, long offset)
	{
		// From the outside in, the layers are progress, then a 262144-byte (256 KiB) buffer and
		// the throttle when isEncryptionEnabled is true, then the SCP stream. Without that flag,
		// writes go straight from progress to the SCP stream.
		ScpOutputStream eos = new ScpOutputStream(this, directory, path, offset);
		if (isEncryptionEnabled())
		{
			ThrottledOutputStream tos = new ThrottledOutputStream(eos, ioConfig);
			BufferedOutputStream bos = new BufferedOutputStream(tos, 262144);
			return new ProgressOutputStream(bos, eventManager);
		}
		return new ProgressOutputStream(eos, eventManager);
	}

	@SuppressWarnings("resource")
	// input stream would be closed with its wrapped stream
	@Override
	public final InputStream openInputStream2(String directory, String path)
	{
		try
		{
			// Time is measured only when performEnabled is set, and it covers opening the stream,
			// not reading from it.
			long startTime = performEnabled ? System.nanoTime() : 0;
			StringBuilder buffer = new StringBuilder();
			buffer.append(directory);
			buffer.append('/');
			buffer.append(path);
			// Joins with one slash and trims nothing; for example, backup and a.bin give
			// backup/a.bin, while backup/ and a.bin give backup//a.bin.
			String filePath = buffer.toString();

			try
			{
				// Opening the ScpInputStream is where JSch and I/O errors arise. Both are logged
				// with the file path and rethrown as CloudFatalException.
				InputStream istream = new ScpInputStream(this, filePath, (byte) 0);
				if (isEncryptionEnabled())
				{
					ThrottledInputStream tis = new ThrottledInputStream(istream, ioConfig);
					BufferedInputStream bis = new BufferedInputStream(tis, 262144);
					return new ProgressInputStream(bis, eventManager);
				}
				return new ProgressInputStream(istream, eventManager);
			}
			catch (JSchException e)
			{
				logError("ScpManager", "getInputStream", e, filePath);
				buffer = new StringBuilder();
				buffer.append("[ScpManager.getInputStream()][JSchException] ");
				buffer.append(e.getMessage());
				throw new CloudFatalException(buffer.toString(), e);
			}
			catch (IOException e)
			{
				logError("ScpManager", "getInputStream", e, filePath);
				buffer = new StringBuilder();
				buffer.append("[ScpManager.getInputStream()][IOException] ");
				buffer.append(e.getMessage());
				throw new CloudFatalException(buffer.toString(), e);
			}
			finally
			{
				if (performEnabled)
				{
					// Nanoseconds are divided by 1000000 with integer division, so 2,500,000 ns
					// prints 2ms.
					startTime = System.nanoTime() - startTime;
					System.out.println(new StringBuilder("[ScpManager.getInputStream] takes ").append(startTime / 1000000).append("ms to complete.").toString());
				}
			}
		}
		catch (Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Unsupported operations whose signature declares no CloudException raise it through
	 * sneakyThrow; the others throw it directly.
	 */
	@Override
	public final boolean mkdirs(String path)
	{
		throw sneakyThrow(new CloudException("[ScpManager.mkdirs] This method is not supported in this version"));
	}

	@Override
	public final boolean exists(String parentFolder, String name) throws CloudException
	{
		throw new CloudException("[ScpManager.exists] This method is not supported in this version");
	}

	@Override
	public final boolean isFile(String parentFolder, String name) throws CloudException
	{
		throw new CloudException("[ScpManager.isFile] This method is not supported in this version");
	}

	@Override
	public final boolean isDirectory(String parentFolder, String name) throws CloudException
	{
		throw new CloudException("[ScpManager.isDir] This method is not supported in this version");
	}

	@Override
	public final boolean renameTo(String parentFolder, String oldName, String newParentFolder, String newName)
	{
		throw sneakyThrow(new CloudException("[ScpManager.renameTo] This method is not supported in this version"));
	}

	@Override
	public final boolean deleteFile(String directory, String path)
	{
		throw sneakyThrow(new CloudException("[ScpManager.delete] This method is not supported in this version"));
	}

	@Override
	public final long lastModified(String directory, String path) throws CloudException
	{
		throw new CloudException("[ScpManager.lastModified] This method is not supported in this version");
	}

	@Override
	protected final long lastModifiedOf(String directory, String path, FileType fileType, boolean isFollowLink, boolean isRecursive) throws CloudException
	{
		// This message names lastModified although it is raised from lastModifiedOf.
		throw new CloudException("[ScpManager.lastModified] This method is not supported in this version");
	}

	@Override
	public final void setModifiedTime(String directory, String path, long lastModified) throws CloudException
	{
		throw new CloudException("[ScpManager.setLastModified] This method is not supported in this version");
	}

	@Override
	protected final FileAttribute getAttribute(String directory, String path, FileType fileType, boolean isFollowLink, boolean isRecursive) throws CloudException
	{
		throw new CloudException("[ScpManager.getFileAttribute] This method is not supported in this version");
	}

	@Override
	public final FolderIterator<FileAttribute> listFolder(String path, boolean isRecursive, boolean isFollowLink)
	{
		throw sneakyThrow(new CloudException("[ScpManager.list] This method is not supported in this version"));
	}

	/**
	 * Reads the SCP acknowledgement byte; an error or fatal error reply is raised as an {@link IOException}.
	 */
	int checkAck(InputStream remoteStream) throws IOException
	{
		// 0 means success and -1 means end of stream, and both are returned as they are. Any byte
		// other than 0, -1, 1 or 2 is also returned without reading further.
		int ackTok = remoteStream.read();
		if (ackTok == 0 || ackTok == -1) return ackTok;
		if (ackTok == 1 || ackTok == 2)
		{
			StringBuffer buffer = new StringBuffer();
			int curChar;

			// Reads the reply text up to and including the newline, or up to end of stream. For
			// example, byte 1 followed by "no such file" and a newline throws an IOException whose
			// message ends in Error=no such file plus the newline.
			do
			{
				curChar = remoteStream.read();
				if (curChar != -1) buffer.append((char) curChar);
			}
			while (curChar != '\n' && curChar != -1);

			if (ackTok == 1)
			{ // error
				final String message = "[ScpManager.checkAck] Error=" + buffer.toString();
				throw new IOException(message);
			}

			if (ackTok == 2)
			{ // fatal error
				final String message = "[ScpManager.checkAck] Fatal error" + buffer.toString();
				throw new IOException(message);
			}
		}
		return ackTok;
	}

	String getTempFileName(String fileName, int part)
	{
		// Part 0 uses the target name itself; any other part gets a numbered suffix, so data.bin
		// and part 3 give data.bin.tmp.3.
		if (part == 0) return fileName;
		return fileName + ".tmp." + part;
	}

	// Rethrows a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast is erased, so the original throwable propagates unwrapped. The
		// declared return type exists only so callers can write throw sneakyThrow(t).
		throw (T) thrown;
	}
}
