package com.alrero.backup;

import java.io.IOException;

/**
 * An IOException subtype for data errors, so callers catching IOException also catch it.
 */
public class DataException extends IOException {

	/**
	 * Constructs a DataException with the specified detail message.
	 *
	 * @param message the String that contains a detailed message
	 */
	public DataException(String message) {
		super(message);
	}
}
