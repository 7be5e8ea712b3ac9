package com.alrero.backup;

/**
 * Thrown when the end of the file has been reached and the size actually
 * read is different from the expected file size.
 */
public final class DeltaSizeMismatchException extends DeltaException {
	/**
	 * Either value may hold the offset limit case: fileOffset is stored as bytesRead even when
	 * reading stopped early at the limit check.
	 */
	private long fileSize;

	private long bytesRead;

	/**
	 * Constructs the exception with the total bytes expected and total size
	 * actually read.
	 * 
	 * @param lFileSize
	 *            expected file size
	 * @param lBytesRead
	 *            file size actually read
	 */
	public DeltaSizeMismatchException(long lFileSize, long lBytesRead) {
		this(lFileSize, lBytesRead,
				"End of file is detected, but the size actually read is different from the file size.");
	}

	/**
	 * Constructs the exception with the total bytes expected and total size
	 * actually read, together with a custom error message.
	 * 
	 * @param lFileSize
	 *            expected file size
	 * @param lBytesRead
	 *            file size actually read
	 * @param strError
	 *            user-defined error message
	 */
	private DeltaSizeMismatchException(long lFileSize, long lBytesRead,
			String strError) {
		super(strError);
		fileSize = lFileSize;
		bytesRead = lBytesRead;
	}

	/**
	 * Returns the expected file size.
	 * 
	 * @return the expected file size.
	 */
	public final long getFileSize() {
		return fileSize;
	}

	/**
	 * Returns the file size actually read.
	 * 
	 * @return the file size actually read.
	 */
	public final long getBytesRead() {
		return bytesRead;
	}

	public final long getExpectedSize() {
		return fileSize;
	}

	public final long getActualSize() {
		return bytesRead;
	}

}
