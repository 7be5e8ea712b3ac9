package com.jscape.inet.scp;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jscape.inet.ssh.SshConfiguration;
import com.jscape.inet.ssh.SshException;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the SCP client of an outside library that no registry serves: it uploads a stream
 * to a remote file with the scp sink protocol over a JSch exec channel.
 */
public class Scp {
	private final SshParameters parameters;
	private final SshConfiguration configuration;
	private PrintStream debugStream;
	private Session session;
	private ChannelExec channel;

	public Scp(SshParameters parameters, SshConfiguration configuration) {
		this.parameters = parameters;
		this.configuration = configuration;
	}

	public void setDebug(boolean debug) {
		if (!debug)
			debugStream = null;
	}

	public void setDebugStream(PrintStream out) {
		debugStream = out;
	}

	public void connect() throws IOException {
		try {
			session = configuration.openSession(parameters);
		} catch (SshException e) {
			throw new IOException(e.getMessage(), e);
		}
	}

	public boolean isConnected() {
		return session != null && session.isConnected();
	}

	public void upload(InputStream data, long size, String remoteDir, String fileName) throws IOException {
		try {
			channel = (ChannelExec) session.openChannel("exec");
			channel.setCommand("scp -t \"" + remoteDir + fileName + "\"");
			OutputStream out = channel.getOutputStream();
			InputStream in = channel.getInputStream();
			channel.connect();
			ack(in);
			if (debugStream != null)
				debugStream.println("[Scp] C0644 " + size + " " + fileName);
			out.write(("C0644 " + size + " " + fileName + "\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
			ack(in);
			byte[] buf = new byte[32 * 1024];
			for (long left = size; left > 0;) {
				int n = data.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0)
					throw new IOException("[Scp.upload] stream ended " + left + " bytes early");
				out.write(buf, 0, n);
				left -= n;
			}
			out.write(0);
			out.flush();
			ack(in);
		} catch (JSchException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			if (channel != null)
				channel.disconnect();
		}
	}

	private static void ack(InputStream in) throws IOException {
		int b = in.read();
		if (b == 0)
			return;
		StringBuilder sb = new StringBuilder();
		for (int c; b > 0 && (c = in.read()) > 0 && c != '\n';)
			sb.append((char) c);
		throw new IOException("[Scp] remote error: " + sb);
	}

	public void interrupt() {
		disconnect();
	}

	public void disconnect() {
		if (channel != null)
			channel.disconnect();
		if (session != null)
			session.disconnect();
	}
}
