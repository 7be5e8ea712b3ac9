/*
 * Holds one entry read back by BackupLogLoader.parseLogFile, whose message grows when continuation
 * lines follow; toString prints the bracketed timestamp and level, then the operation bracket only
 * when dir is non-empty, then the message.
 */
package com.alrero.backup;

public final class SpoolEntry {
	public String timestamp, level, message;
	public String dir = "";

	private SpoolEntry(String timestamp, String level, String message) {
		this.timestamp = timestamp;
		this.level = level;
		this.message = message;
	}

	public SpoolEntry(String timestamp, String level, String operation, String message) {
		this(timestamp, level, message);
		this.dir = operation;
	}
	
	public final String toString() {
		return "[" + timestamp + "] [" + level + "] " + ((dir == null || "".equals(dir)) ? "" : ("[" + dir + "] ")) + message;
	}
}
