package com.alrero.backup;

public final class DeltaMaxSizeExceededException extends DeltaException {

	/**
	 * Default constructor with the maximum delta size
	 * 
	 * @param maxDeltaSize
	 */
	public DeltaMaxSizeExceededException(long maxDeltaSize) {
		// The message carries the limit, not the size reached.
		super("[DeltaExpt.MaxDeltaSizeExceeded] Maximum delta size "
				+ maxDeltaSize + " exceeded");
	}

}
