package com.jscape.inet.ssh;

/**
 * Stand-in for a session event of an outside SSH client library that no registry serves.
 */
public class SshDisconnectedEvent extends java.util.EventObject {
	public SshDisconnectedEvent(Ssh source) {
		super(source);
	}
}
