package com.ixdaria.ani.util;

/**
 * Thrown by the file, number and stream utilities.
 */
public class UtilException extends java.io.IOException
{
	public UtilException()
	{
		super();
	}

	public UtilException(String sMsg)
	{
		super(sMsg);
	}

	/**
	 * Thrown when data read back is not in the gzip format, most often because it was decrypted
	 * with a wrong key.
	 */
	public static class NotInGZIPFormatException extends UtilException
	{
		public NotInGZIPFormatException()
		{
			super();
		}

		public NotInGZIPFormatException(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when more encryption keys are needed to read the data.
	 */
	public static class NeedMoreKeyException extends UtilException
	{
		public NeedMoreKeyException(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the account is not allowed to do the operation.
	 */
	public static class AccountRestrictionException extends UtilException
	{
		public AccountRestrictionException(String sMsg)
		{
			super(sMsg);
		}
	}
}
