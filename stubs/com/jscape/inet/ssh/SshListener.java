package com.jscape.inet.ssh;

/**
 * Stand-in for the session listener of an outside SSH client library that no registry serves.
 */
public interface SshListener {
	void connected(SshConnectedEvent e);

	void dataReceived(SshDataReceivedEvent e);

	void disconnected(SshDisconnectedEvent e);
}
