package com.alrero.backup;

public final class SpoolEntry {
	public String timestamp, level, message;
	private String operation = "";

	private SpoolEntry(String timestamp, String level, String message) {
		this.timestamp = timestamp;
		this.level = level;
		this.message = message;
	}

	public SpoolEntry(String timestamp, String level, String operation, String message) {
		this(timestamp, level, message);
		this.operation = operation;
	}
	
	public final String toString() {
		return "[" + timestamp + "] [" + level + "] " + ((operation == null || "".equals(operation)) ? "" : ("[" + operation + "] ")) + message;
	}
}
