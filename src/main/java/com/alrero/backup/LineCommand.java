/*
 * Runs external commands as child processes and either streams their output to a
 * LineCommandNotifier (execute) or collects it into a LineCommandResult (run). Both paths turn a
 * string command into an argument array with splitCommand, start the process with createProcess,
 * start one reader for stdout and one for stderr, and optionally write a line of text to the
 * child's stdin. When asked to wait, they block on waitFor and then poll until both readers end
 * before reporting the exit code.
 */
package com.alrero.backup;

import com.ixdaria.afc.util.SignalGate;
import com.ixdaria.afc.util.StringUtil;
import com.ixdaria.afc.util.WindowsRegistryUtil;
import com.ixdaria.ani.util.WinProcess;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

public final class LineCommand {

	static {
		System.getProperty("os.name");
	}

	/**
	 * Splits the line into arguments, then runs it and waits for it; lines and the exit go to
	 * lineListener, and the exit code is returned.
	 */
	public static int execute(String pCmd, String[] envVars, File directory, LineCommandNotifier lineListener) throws IOException, InterruptedException {
		return executeProcess(splitCommand(pCmd), envVars, directory, lineListener, true, null);
	}

	public static int execute(String pCmd[], String[] envVars, File directory, LineCommandNotifier lineListener) throws IOException, InterruptedException {
		return executeProcess(pCmd, envVars, directory, lineListener, true, null);
	}

	private static int executeProcess(String[] cmdarray, String[] envVars, File directory, LineCommandNotifier lineCommandNotifier, boolean waitForProcess, String text) throws IOException, InterruptedException {

		// A null or empty array starts nothing and returns -1; a null command line reaches this
		// through splitCommand, which turns null into an empty array.
		if (cmdarray == null || cmdarray.length == 0) {
			return -1;
		}

		Process p = createProcess(cmdarray, envVars, directory, null, null, null);

		return waitForProcess(p, lineCommandNotifier, waitForProcess, text);
	}

	private static int waitForProcess(Process p, LineCommandNotifier lineListener, boolean waitForProcess, String pText) throws IOException, InterruptedException {
		// The gate is local and nothing else signals it, so its awaits act only as bounded pauses:
		// one before the readers start, one after.
		SignalGate errWaitUntilStarted = new SignalGate();
		errWaitUntilStarted.await((long) 125);
		ErrorStreamReader esr = new ErrorStreamReader(p, lineListener);
		// The reader gets waitForProcess as its reportExit flag, so when this method waits, the
		// reader leaves exit reporting and handle closing to this method.
		OutputStreamReader osr = new OutputStreamReader(p, lineListener, waitForProcess);
		Thread esrThread = new Thread(esr, "[LineCommand.execute][ReadErrorStream][1]");
		esrThread.start();
		Thread osrThread = new Thread(osr, "[LineCommand.execute][ReadOutputStream][1]");
		osrThread.start();
		errWaitUntilStarted.await((long) 125);
		// Input is written only after both readers are running, so output the child produces in
		// response is already being drained.
		writeToConsole(p, pText);

		// Without waiting, 0 is returned at once; the output reader then reports the exit value
		// itself when stdout ends.
		if (!waitForProcess) {
			return 0;
		}

		int waitForCode = p.waitFor();
		int lInstances = 0;
		// On Windows 9x the loop gives up once lInstances passes 30, so it makes at most 31
		// half-second awaits; elsewhere it runs until both readers end.
		while ((esrThread.isAlive() || osrThread.isAlive()) && !(PlatformFlags.isWindows9x && lInstances > 30)) {
			// Loop until both streams have ended before returning
			lInstances++;
			errWaitUntilStarted.await((long) 500);
		}

		// The exit is fired only after both streams are drained, so listeners see every line
		// before onExit.
		if (lineListener != null) {
			lineListener.fireExit(new Integer(waitForCode));
		}

		try {
			// Handles are closed only after the exit code is known; a failure to close is reported
			// as an output line instead of thrown.
			if (p instanceof WinProcess) {
				((WinProcess) p).closeHandles();
			}
		} catch (IOException e) {
			if (lineListener != null) {
				lineListener.fireOutput("[" + e.toString() + "] " + e.getMessage());
			}
		}

		return waitForCode;
	}

	/*
	 * execute command and store the exit code, output and error lines
	 * @param pCmd
	 * @param envVars
	 * @param directory
	 * @return LineCommandResult
	 */
	public static LineCommandResult run(String pCmd, String[] envVars, File directory) throws IOException, InterruptedException {
		return captureProcess(splitCommand(pCmd), envVars, directory, true, null);
	}

	/*
	 * execute command and store the exit code, output and error lines
	 * @param pCmdarray
	 * @param envVars
	 * @param directory
	 * @return LineCommandResult
	 */
	public static LineCommandResult run(String[] pCmdarray, String[] envVars, File directory) throws IOException, InterruptedException {
		return captureProcess(pCmdarray, envVars, directory, null, null, null, true, null);
	}

	/*
	 * execute command and store the exit code, output and error lines
	 * @param pCmd
	 * @param envVars
	 * @param directory
	 * @param waitForProcess
	 * @return LineCommandResult
	 */
	public static LineCommandResult run(String pCmd, String[] envVars, File directory, boolean waitForProcess) throws IOException, InterruptedException {
		return captureProcess(splitCommand(pCmd), envVars, directory, waitForProcess, null);
	}

	/*
	 * execute command and store the exit code, output and error lines
	 * @param pCmdarray
	 * @param envVars
	 * @param directory
	 * @param waitForProcess
	 * @return LineCommandResult
	 */
	public static LineCommandResult run(String[] pCmdarray, String[] envVars, File directory, boolean waitForProcess) throws IOException, InterruptedException {
		return captureProcess(pCmdarray, envVars, directory, null, null, null, waitForProcess, null);
	}

	private static LineCommandResult captureProcess(String[] cmdarray, String[] envVars, File directory, boolean waitForProcess, String pText) throws IOException, InterruptedException {
		return captureProcess(cmdarray, envVars, directory, null, null, null, waitForProcess, pText);
	}

	/**
	 * Collects the exit code and the stdout and stderr lines into a fresh LineCommandResult, which
	 * both reader threads fill at the same time.
	 */
	private static LineCommandResult captureProcess(String[] cmdarray, String[] envVars, File directory, String userId, String domain, String pw, boolean waitForProcess, String pText) throws IOException,
			InterruptedException {
		LineCommandResult cr = new LineCommandResult();
		Process p = createProcess(cmdarray, envVars, directory, null, null, null);

		SignalGate errWaitUntilStarted = new SignalGate();
		errWaitUntilStarted.await((long) 125);

		Thread esrThread = new ErrorStreamThread("[LineCommand.execute][ReadErrorStream][3]", p, cr);

		Thread osrThread = new OutputStreamThread("[LineCommand.execute][ReadOutputStream][3]", p, cr);

		// The readers also run when the process is not waited for, so its output never fills the pipe.
		esrThread.start();
		osrThread.start();
		errWaitUntilStarted.await((long) 125);

		writeToConsole(p, pText);

		// The result goes back while the readers still run: lines keep arriving in it and the exit
		// code stays at the int default of 0.
		if (!waitForProcess) {
			return cr;
		}

		int c = p.waitFor();

		int lInstances = 0;
		while ((esrThread.isAlive() || osrThread.isAlive()) && !(PlatformFlags.isWindows9x && lInstances > 30)) {
			// Loop until both streams have ended before returning
			lInstances++;
			errWaitUntilStarted.await((long) 500);
		}

		// Set only after both readers finish, or after the Windows 9x cap, so the lines are
		// complete once a caller sees the exit code.
		cr.setExitCode(c);
		return cr;
	}

	private static void writeToConsole(Process p, String pText) throws IOException {
		// Null or empty text writes nothing, so the child's stdin stays open.
		if (pText == null || "".equals(pText)) {
			return;
		}

		// Any non-empty text for a WinProcess is rejected with an IOException before anything is
		// written.
		if (p instanceof WinProcess) {
			throw new IOException("[LineCommand.writeToConsole] Failed to write to console with p as instance of WinProcess");
		}

		// initialize the pw
		PrintWriter pw = new PrintWriter(p.getOutputStream());

		try {
			pw.println(pText);
			System.out.println(pText);
		} finally {
			// Closing the writer also closes the child's stdin, so the child sees end of input
			// after the single line.
			pw.close();
		}
	}

	/**
	 * Joins pSrc then pDst into a new array, treating null as empty; two nulls give an empty
	 * array.
	 */
	private static String[] concatArrays(String[] pSrc, String[] pDst) {
		int total = (pSrc == null ? 0 : pSrc.length) + (pDst == null ? 0 : pDst.length);
		if (total == 0) {
			return new String[0];
		}

		String[] returnStr = new String[total];
		int index = 0;
		for (int i = 0; pSrc != null && i < pSrc.length; i++) {
			returnStr[index++] = pSrc[i];
		}
		for (int i = 0; pDst != null && i < pDst.length; i++) {
			returnStr[index++] = pDst[i];
		}
		return returnStr;
	}

	/**
	 * Splits on single spaces, and a double-quoted span stays one argument. Example: copy "a b" c
	 * gives copy, then a b, then c; the empty piece after the closing quote is dropped by the trim
	 * check.
	 */
	private static String[] splitCommand(String pCmdline) {
		if (pCmdline == null) {
			return new String[0];
		}

		// Strategy is to simply tokenize around " " if no quotes found.
		// other wise quotes surround "tokens" within which spaces are ignored.

		final String delim = " ";
		final String quote = "\"";

		// A line with no quote at all goes straight to StringUtil.split on the space.
		if (pCmdline.indexOf(quote) == -1) {
			return StringUtil.split(pCmdline, delim);
		}

		ArrayList<Object> constructed = new ArrayList<Object>(10);
		int pos = 0;

		while (true) {
			int spos = pCmdline.indexOf(delim, pos);
			int beq = pCmdline.indexOf(quote, pos);

			// a space before the next quote, or with no quote left, ends a plain token
			if (spos != -1 && (beq == -1 || spos < beq)) {
				String tk = pCmdline.substring(pos, spos);
				if (!"".equals(tk.trim())) {
					constructed.add(tk);
				}
				pos = spos + delim.length();
				continue;
			}

			if (beq == -1) {
				String tk = pCmdline.substring(pos);
				if (!"".equals(tk.trim())) {
					constructed.add(tk);
				}
				break;
			}

			// Text just before an opening quote joins the quoted text: x"a b" gives xa b. An
			// unmatched opening quote takes the rest of the line as one argument.
			int eq = pCmdline.indexOf(quote, beq + quote.length());
			String head = pCmdline.substring(pos, beq);
			if (eq == -1) {
				constructed.add(head + pCmdline.substring(beq + quote.length()));
				break;
			}
			constructed.add(head + pCmdline.substring(beq + quote.length(), eq));
			// Scanning resumes right after the closing quote, so in "a"b the b becomes a separate
			// argument.
			pos = eq + quote.length();
		}

		String[] arr = new String[constructed.size()];

		for (int i = 0; i < constructed.size(); i++) {
			arr[i] = (String) constructed.get(i);
		}

		return arr;
	}

	/**
	 * create process
	 * 
	 * @param cmdarray - command to be executed
	 * @param envVars - environment variables
	 * @param directory - current directory
	 * @param userId - user id
	 * @param domain - domain
	 * @param pw - password
	 * @return the created process
	 * @throws IOException
	 */
	private static Process createProcess(String[] cmdarray, String[] envVars, File directory, String userId, String domain, String pw) throws IOException {

		// The run-as path is taken only when all three credentials are non-null, and it needs
		// WindowsRegistryUtil support.
		boolean executesAs = userId != null && domain != null && pw != null;

		if (executesAs && !WindowsRegistryUtil.isSupported) {
			throw new IOException("[LineCommand.createProcess] WindowsUtil not supported for ExecuteAs operation");
		}

		// A directory that doesn't exist is replaced by null, so Runtime.exec starts the child in
		// the JVM's current working directory.
		if (directory != null && !directory.exists()) {
			directory = null;
		}

		if (executesAs) {
			String startdir;

			if (directory == null) {
				startdir = "";
			} else {
				startdir = directory.getAbsolutePath();
			}

			StringBuffer buffer = new StringBuffer();

			// Rebuilds one command line: an argument without spaces is added as it is; one with
			// spaces has its quotes escaped and is wrapped in quotes, so say "hi there" becomes
			// "say \"hi there\"". Each argument is followed by a space.
			for (int i = 0; i < cmdarray.length; i++) {
				String arg = cmdarray[i];

				if (arg.indexOf(' ') == -1) {
					buffer.append(arg).append(" ");
				} else {
					if (arg.indexOf('"') != -1) {
						arg = StringUtil.replace(arg, "\"", "\\\"");
					}
					buffer.append("\"").append(arg).append("\" ");
				}
			}

			try {
				WindowsRegistryUtil registryUtil = new WindowsRegistryUtil();
				return registryUtil.createProcessAsUser(null, buffer.toString(), envVars, startdir, userId, domain, pw);
			} catch (IOException e) {
				String msg = e.getMessage();
				// A logon failure is raised as ProcessException so callers can tell it from other
				// IOExceptions; any other failure is rethrown unchanged.
				if (msg != null && msg.indexOf("Failed to LogonUser") != -1) {
					throw new ProcessException(msg);
				} else {

					throw e;
				}
			}
		} else {
			String actualCmdArray[] = cmdarray;
			if (PlatformFlags.isWindows) {
				// On Windows, a first argument not ending in .exe or .com runs through the shell:
				// dir C:\ becomes cmd.exe /C dir C:\, or command.com /C on Windows 9x.
				if (!cmdarray[0].toLowerCase().endsWith(".exe") && !cmdarray[0].toLowerCase().endsWith(".com")) {
					actualCmdArray = concatArrays(new String[] { PlatformFlags.isWindows9x ? "command.com" : "cmd.exe", "/C" }, cmdarray);
				}
			} else if (PlatformFlags.isLinux) {
				// On Linux and other Unix systems, a first argument ending in .sh is prefixed with
				// sh, so the script runs without its execute bit.
				if (cmdarray[0].toLowerCase().endsWith(".sh")) {
					actualCmdArray = concatArrays(new String[] { "sh" }, cmdarray);
				}
			} else if (PlatformFlags.isUnix) {
				if (cmdarray[0].toLowerCase().endsWith(".sh")) {
					actualCmdArray = concatArrays(new String[] { "sh" }, cmdarray);
				}
			} else if (PlatformFlags.isMac) {
				// command is run as given
			}

			return Runtime.getRuntime().exec(actualCmdArray, envVars, directory);
		}
	}
}
