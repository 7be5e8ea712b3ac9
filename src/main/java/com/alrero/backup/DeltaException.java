package com.alrero.backup;

public class DeltaException extends Exception {

	/**
	 * Default constructor
	 */
	public DeltaException() {
		this("Unspecified Delta Exception");
	}

	/**
	 * Default constructor with a message
	 * 
	 * @param message
	 */
	public DeltaException(String message) {
		super(message);
	}

	/**
	 * Default constructor with a message and a chained throwable
	 * 
	 * @param message
	 * @param t
	 */
	public DeltaException(String message, Throwable t) {
		// Only the cause's message is kept; the cause itself and its stack trace are not chained.
		super(message + " " + t.getMessage());
	}
}
