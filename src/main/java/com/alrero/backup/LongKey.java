/*
 * Wraps a long as a Keyed value whose string key is its decimal form.
 */
package com.alrero.backup;

public final class LongKey implements Keyed {

	private long value;

	public LongKey(long value) {
		this.value = value;
	}

	public final long getValue() {
		return value;
	}

	public final String getKey() {
		return Long.toString(value);
	}

	public final boolean equals(Object o) {
		if (o == null) {
			return false;
		}
		// Any object that is not a LongKey fails the cast and yields false.
		try {
			LongKey i = (LongKey) o;
			if (this.value == i.value) {
				return true;
			}
		} catch (java.lang.ClassCastException e) {
			return false;
		}
		return false;
	}

	public final int hashCode() {
		// The hash is the low 32 bits of the value, so equal values hash alike.
		return (int) value;
	}
}
