/*
 * Exposes a named block of bytes along with a separate length.
 */
package com.alrero.backup;

public interface DataBlock {

	String getName();

	byte[] getBytes2();

	int getLength();
}
