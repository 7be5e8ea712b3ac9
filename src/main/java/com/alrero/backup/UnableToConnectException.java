/*
 * IOException for failed connections; every constructor adds the tag prefix to the message, and
 * the two-argument form records the given exception as the cause.
 */
package com.alrero.backup;

import java.io.IOException;

public final class UnableToConnectException extends IOException {
	public UnableToConnectException() {
		this("[Http.UnableToConnectExpt] Unknown exception");
	}

	private UnableToConnectException(String message) {
		super("[Http.UnableToConnectExpt] " + message);
	}

	public UnableToConnectException(String message, Exception e) {
		super("[Http.UnableToConnectExpt] " + message);
		initCause(e);
	}
}
