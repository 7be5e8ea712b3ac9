package com.alrero.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class ErrorStreamReader implements Runnable {
	private Process process;

	private LineCommandNotifier listener;

	ErrorStreamReader(Process p, LineCommandNotifier l) {
		process = p;
		listener = l;
	}

	public final void run() {
		InputStream stream = process.getErrorStream();
		if (stream == null) {
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				// Notify of stderr line of output via LineCommand object(s).
				if (listener != null) {
					listener.fireError(line);
				}
			}
		} catch (IOException e) {
			// On Mac, read errors end the reader without reporting anything.
			if (PlatformFlags.isMac) {
				// read errors are ignored on this platform
				return;
			} else {
				// Prepend "[" and postpend "]" for stack trace and msg.
				if (listener != null) {
					listener.fireError("[" + e.toString() + "] " + e.getMessage());
				}
			}
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				if (listener != null) {
					listener.fireError("[" + e.toString() + "] " + e.getMessage());
				}
			}
		}
	}
}
