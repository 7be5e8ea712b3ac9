/*
 * Holds the outcome of one captured command: its exit code, stdout lines, stderr lines, and both
 * merged in arrival order.
 */
package com.alrero.backup;

import java.util.Collection;
import java.util.Vector;

public final class LineCommandResult {

	private int exitCode;

	/**
	 * Vectors are synchronized, which matters because the stdout and stderr reader threads add
	 * lines concurrently.
	 */
	private Collection<String> outputLines = new Vector<String>(128);

	private Collection<String> errorLines = new Vector<String>(128);

	/**
	 * Each add method appends here as well, so stdout and stderr interleave in the order the
	 * threads delivered them.
	 */
	private Collection<String> allLines = new Vector<String>(128);

	public final int getExitCode() {
		return exitCode;
	}

	public final void setExitCode(int exitCode) {
		this.exitCode = exitCode;
	}

	public final void addOutputLine(String pline) {
		outputLines.add(pline);
		allLines.add(pline);
	}

	public final void addErrorLine(String pline) {
		errorLines.add(pline);
		allLines.add(pline);
	}

	public final Collection<String> getOutputLines() {
		return outputLines;
	}

	public final Collection<String> getAllLines() {
		return allLines;
	}
}
