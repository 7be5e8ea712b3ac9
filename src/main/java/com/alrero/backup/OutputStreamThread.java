/*
 * Drains a child process's stdout on its own thread and adds each line to a LineCommandResult
 * through addOutputLine. A read or close failure is recorded as a line holding the exception
 * message, so failures show up among the output lines and in allLines.
 */
package com.alrero.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

final class OutputStreamThread extends Thread {
	private Process process;

	private LineCommandResult result;

	OutputStreamThread(String name, Process p, LineCommandResult r) {
		super(name);
		process = p;
		result = r;
	}

	@Override
	public final void run() {
		String line;
		InputStream stream = process.getInputStream();
		if (stream == null) {
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

		try {
			while ((line = reader.readLine()) != null) {
				result.addOutputLine(line);
			}
		} catch (IOException e) {
			result.addOutputLine(e.getMessage());
		} finally {
			try {
				reader.close();
			} catch (IOException e) {
				result.addOutputLine(e.getMessage());
			}
		}
	}
}
