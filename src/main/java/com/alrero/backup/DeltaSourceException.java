package com.alrero.backup;

/**
 * Thrown by openChecksumList when the checksum list cannot be obtained.
 */
public final class DeltaSourceException extends DeltaException {

	/**
	 * Default constructor with a message
	 * 
	 * @param message
	 */
	public DeltaSourceException(String message) {
		super(message);
	}

}
