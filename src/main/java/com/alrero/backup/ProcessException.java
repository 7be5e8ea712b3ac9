/*
 * IOException subtype that createProcess throws when a run-as logon fails.
 */
package com.alrero.backup;

import java.io.IOException;

@SuppressWarnings("serial")
public final class ProcessException extends IOException {
	public ProcessException(String s) {
		super(s);
	}
}
