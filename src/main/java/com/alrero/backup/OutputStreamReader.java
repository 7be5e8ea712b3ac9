/*
 * Reads a child process's stdout and sends each line to a LineCommandNotifier as an output event.
 * On a read failure the exception text is sent as an output line, except on Mac. When reportExit
 * is false, this reader also reports the exit value and closes Windows handles once stdout ends;
 * otherwise LineCommand's waitForProcess does both.
 */
package com.alrero.backup;

import com.ixdaria.ani.util.WinProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class OutputStreamReader implements Runnable {
	private Process process;

	private LineCommandNotifier listener;

	private boolean reportExit;

	OutputStreamReader(Process p, LineCommandNotifier l, boolean rE) {
		process = p;
		listener = l;
		reportExit = rE;
	}

	public final void run() {
		String line;
		int c = -1;

		InputStream stream = process.getInputStream();
		if (stream == null) {
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

		try {
			while ((line = reader.readLine()) != null) {
				if (listener != null) {
					listener.fireOutput(line);
				}
			}
		} catch (Exception e) {
			if (PlatformFlags.isMac) {
				// read errors are ignored on this platform
				return;
			} else {
				// Prepend "[" and postpend "]" for stack trace and msg.
				if (listener != null) {
					listener.fireOutput("[" + e.toString() + "] " + e.getMessage());
				}
			}
		} finally {
			try {
				// exitValue throws while the process is still running; the exception is swallowed
				// and c stays -1, so -1 is reported as the exit.
				c = process.exitValue();
			} catch (Exception e) {
				// Do nothing.
			}
			// Runs only when LineCommand does not wait, which keeps the exit reported exactly once
			// per run.
			if (!reportExit) {
				listener.fireExit(new Integer(c));

				try {
					if (process instanceof WinProcess) {
						((WinProcess) process).closeHandles();
					}
				} catch (IOException e) {
					if (listener != null) {
						listener.fireOutput("[" + e.toString() + "] " + e.getMessage());
					}
				}
			}
			try {
				reader.close();
			} catch (IOException e) {
				if (listener != null) {
					listener.fireOutput("[" + e.toString() + "] " + e.getMessage());
				}
			}
		}
	}
}
