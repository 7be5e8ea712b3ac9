package com.alrero.backup;

/**
 * Thrown when the scan sees the interrupted flag set by a listener.
 */
public final class DeltaInterruptedException extends DeltaException {

	/**
	 * Default constructor with a message
	 * 
	 * @param message
	 */
	public DeltaInterruptedException(String message) {
		super(message);
	}

}
