package com.jscape.inet.ssh;

/**
 * Stand-in for a session event of an outside SSH client library that no registry serves.
 */
public class SshConnectedEvent extends java.util.EventObject {
	public SshConnectedEvent(Ssh source) {
		super(source);
	}
}
