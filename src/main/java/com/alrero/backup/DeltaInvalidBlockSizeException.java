package com.alrero.backup;

public final class DeltaInvalidBlockSizeException extends DeltaException {

	/**
	 * Default constructor with an invalid block size
	 * 
	 * @param invalidBlockSize
	 */
	public DeltaInvalidBlockSizeException(int invalidBlockSize) {
		// The message carries the rejected value for diagnosis.
		super("[DeltaExpt.InvalidBlockSize] BlockSize="
				+ Integer.toString(invalidBlockSize) + " is invalid");
	}

}
