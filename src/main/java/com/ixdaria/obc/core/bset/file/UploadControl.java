package com.ixdaria.obc.core.bset.file;

/**
 * Switches for the upload of backup blocks; while skipSending is set, the blocks of a backup are
 * prepared but not sent.
 */
public final class UploadControl
{
	public static boolean skipSending = false;

	private UploadControl()
	{
	}
}
