package com.alrero.backup;

import java.io.DataOutputStream;
import java.io.File;

/**
 * Holds the block size, with -1 meaning unset, and the output stream the delta is written to.
 */
public final class DeltaSettings implements Constant {
	private int blockSize;

	private DataOutputStream output;

	/**
	 * Instantiate for default delta setting
	 */
	public DeltaSettings() {
		this(-1);
	}

	/**
	 * Instantiate for custom block size
	 */
	public DeltaSettings(int blockSize) {
		this(blockSize, null);
	}

	/**
	 * Instantiate for custom block size and output stream
	 */
	public DeltaSettings(int blockSize, DataOutputStream output) {
		// An invalid block size is dropped silently and falls back to -1, so getBlockSize returns
		// 4096.
		try {
			if (blockSize == -1) {
				this.blockSize = -1;
			} else {
				setBlockSize(blockSize);
				this.blockSize = blockSize;
			}
		} catch (DeltaInvalidBlockSizeException e) {
			this.blockSize = -1;
		}

		this.output = output;
	}

	/**
	 * Returns the block size defined in the settings, or 4096 if none is
	 * defined.
	 * 
	 * @return The configured block size, or the default
	 */
	public final int getBlockSize() {
		if (this.blockSize == -1) {
			return 4096;
		}

		return this.blockSize;
	}

	/**
	 * Finds the block size in the settings for the given file for in-file
	 * delta. If no block size is defined in the settings, a choice of
	 * 4K/8K/16K/32K will be made based on the file size supplied.
	 * 
	 * @return The block size for the appropriate settings value supplied
	 */
	public final int analyze(File file) {
		return blockSizeFor(file.length());
	}

	public final DataOutputStream getOutput() {
		return this.output;
	}

	/**
	 * Finds the block size in the settings for the given file length for
	 * in-file delta. If no block size is defined in the settings, a choice
	 * of 4K/8K/16K/32K will be made based on the length supplied.
	 * 
	 * @return The block size for the appropriate settings value supplied
	 */
	public final int blockSizeFor(long length) {
		if (this.blockSize != -1) {
			return this.blockSize;
		}

		// Tests run largest first: above 1 TiB gives 32768, above 8 GiB 16384, above 2 GiB 8192,
		// and 4096 otherwise.
		if (length > 1099511627776L) {
			return 32768;
		}

		if (length > 8589934592L) {
			return 16384;
		}

		if (length > 2147483648L) {
			return 8192;
		}

		return 4096;
	}

	/**
	 * Sets the block size in the settings. The block size used for all files
	 * in the delta process will become this value, so no heuristic for size
	 * of file will be executed. Function will throw an exception if the
	 * block size parameter is not in the allowed set.
	 */
	private void setBlockSize(int blockSize)
			throws DeltaInvalidBlockSizeException {
		for (int i = 0; i < VALID_BLOCK_SIZES.length; i++) {
			if (VALID_BLOCK_SIZES[i] == blockSize) {
				this.blockSize = blockSize;
				return;
			}
		}

		throw new DeltaInvalidBlockSizeException(blockSize);
	}

}
