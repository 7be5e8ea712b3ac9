package com.jscape.inet.ssh;

/**
 * Stand-in for the error of an outside SSH client library that no registry serves.
 */
public class SshException extends Exception {
	public SshException(String message) {
		super(message);
	}
}
