/*
 * Declares the queue operations and reads the two queue system properties once, when the interface
 * is initialized.
 */
package com.alrero.backup;

public interface Queue {

	String debugSetting = System.getProperty("com.ixdaria.afc.adt.Queue.debug");

	/**
	 * Debug is on only when the property equals "true", ignoring case.
	 */
	boolean debug = "true".equalsIgnoreCase(debugSetting);

	String infoSetting = System.getProperty("com.ixdaria.afc.adt.Queue.info");

	static final boolean initialized = initDebug();

	/**
	 * Always returns true.
	 */
	static boolean initDebug() {
		if (!debug) {
			"true".equalsIgnoreCase(infoSetting);
		}
		return true;
	}

	public void enqueue(Object o) throws InterruptedException;

	public Object dequeue();

	public boolean isEmpty();

	public void clear();

	public int size();
}
