/*
 * InputStream over an EncryptedRandomAccessFile that reads at the inherited position through
 * readAt and advances that position only when the count is positive.
 */
package com.ixdaria.afc.io;

public final class EncryptedRafStream extends BrafInputStream
{
	private EncryptedRandomAccessFile file;

	public EncryptedRafStream(EncryptedRandomAccessFile file)
	{
		super(file);
		this.file = file;
	}

	@Override
	public final int read(byte[] buf, int off, int len)
	{
		final int read = (file.readAt(position, buf, off, len));
		if (read > 0)
			position += read;
		return read;
	}
}
