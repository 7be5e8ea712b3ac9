package com.jscape.inet.ssh;

/**
 * Stand-in for the output event of an outside SSH client library that no registry serves: one
 * piece of text that the remote shell printed.
 */
public class SshDataReceivedEvent extends java.util.EventObject {
	private final String data;

	public SshDataReceivedEvent(Ssh source, String data) {
		super(source);
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
