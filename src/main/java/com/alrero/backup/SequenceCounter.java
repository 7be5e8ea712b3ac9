package com.alrero.backup;

/**
 * SequenceCounter is a monotonically increasing counter starting from
 * 0, a useful tool for element indexing.
 * This counter is synchronized.
 */
public final class SequenceCounter {

	/**
	 * Always starts at 0 because the constructor argument is ignored.
	 */
	private volatile int count = 0;

	public SequenceCounter() {
		this(0);
	}

	public SequenceCounter(int startingCount) {
	}

	/**
	 * @return the count before it is incremented
	 */
	public final synchronized int next() {
		// Returns the value before the increment, so the first call returns 0.
		return this.count++;
	}
}
