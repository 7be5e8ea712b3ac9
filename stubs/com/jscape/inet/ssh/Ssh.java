package com.jscape.inet.ssh;

import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jscape.inet.ssh.util.SshParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the interactive SSH shell of an outside client library that no registry serves: a
 * JSch shell channel whose output reaches the listeners a line piece at a time, each carriage
 * return in an event of its own.
 */
public class Ssh {
	public static final String ENCRYPTION_ALG_AES128_CBC = "aes128-cbc";
	public static final String ENCRYPTION_ALG_AES192_CBC = "aes192-cbc";
	public static final String ENCRYPTION_ALG_AES256_CBC = "aes256-cbc";

	private final SshParameters parameters;
	private final SshConfiguration configuration;
	private final List<SshListener> listeners = new CopyOnWriteArrayList<SshListener>();
	private boolean echo = true;
	private String terminalType = "vt100";
	private PrintStream debugStream;
	private Session session;
	private ChannelShell channel;

	public Ssh(SshParameters parameters, SshConfiguration configuration) {
		this.parameters = parameters;
		this.configuration = configuration;
	}

	public void setEcho(boolean echo) {
		this.echo = echo;
	}

	public void setTerminalType(String terminalType) {
		this.terminalType = terminalType;
	}

	public void addSshListener(SshListener listener) {
		listeners.add(listener);
	}

	public void setDebug(boolean debug) {
		if (!debug)
			debugStream = null;
	}

	public void setDebugStream(PrintStream out) {
		debugStream = out;
	}

	public void connect() throws SshException {
		session = configuration.openSession(parameters);
		try {
			channel = (ChannelShell) session.openChannel("shell");
			channel.setPtyType(terminalType);
			// terminal mode ECHO (53) as a 32-bit value, then TTY_OP_END
			channel.setTerminalMode(new byte[] { 53, 0, 0, 0, (byte) (echo ? 1 : 0), 0 });
			final InputStream in = channel.getInputStream();
			channel.connect();
			for (SshListener l : listeners)
				l.connected(new SshConnectedEvent(this));
			Thread reader = new Thread(() -> read(in), "Ssh.reader");
			reader.setDaemon(true);
			reader.start();
		} catch (JSchException | IOException e) {
			session.disconnect();
			throw new SshException(e.getMessage());
		}
	}

	private void read(InputStream in) {
		byte[] buf = new byte[4096];
		try {
			for (int n; (n = in.read(buf)) > 0;) {
				String text = new String(buf, 0, n, StandardCharsets.UTF_8);
				if (debugStream != null)
					debugStream.print(text);
				int start = 0;
				for (int i = 0; i < text.length(); i++) {
					char c = text.charAt(i);
					if (c == '\r') {
						fire(text.substring(start, i));
						fire("\r");
						start = i + 1;
					} else if (c == '\n') {
						fire(text.substring(start, i + 1));
						start = i + 1;
					}
				}
				fire(text.substring(start));
			}
		} catch (IOException e) {
			// the connection ended
		}
		for (SshListener l : listeners)
			l.disconnected(new SshDisconnectedEvent(this));
	}

	private void fire(String piece) {
		if (piece.isEmpty())
			return;
		for (SshListener l : listeners)
			l.dataReceived(new SshDataReceivedEvent(this, piece));
	}

	public OutputStream getOutputStream() throws IOException {
		return channel.getOutputStream();
	}

	public void disconnect() {
		if (channel != null)
			channel.disconnect();
		if (session != null)
			session.disconnect();
	}
}
