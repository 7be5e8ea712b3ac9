package com.ixdaria.afc.microsoft;

/**
 * Thrown when MS SQL Server cannot be backed up or restored on this computer.
 */
public class SQLServerExpt extends RuntimeException
{
	public SQLServerExpt()
	{
		super();
	}

	public SQLServerExpt(String sMsg)
	{
		super(sMsg);
	}

	public SQLServerExpt(String sMsg, Throwable cause)
	{
		super(sMsg, cause);
	}

	/**
	 * Thrown when MS SQL Server (or its VSS writer) is not installed.
	 */
	public static class SQLServerNotInstalled extends SQLServerExpt
	{
		public SQLServerNotInstalled()
		{
			super();
		}

		public SQLServerNotInstalled(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the native MS SQL Server library cannot be loaded.
	 */
	public static class UnableToLoadLibrary extends SQLServerExpt
	{
		public UnableToLoadLibrary()
		{
			super();
		}

		public UnableToLoadLibrary(String sMsg)
		{
			super(sMsg);
		}

		public UnableToLoadLibrary(String sMsg, Throwable cause)
		{
			super(sMsg, cause);
		}
	}

	/**
	 * Thrown when the MS SQL Server or OS version cannot be used.
	 */
	public static class VersionMismatch extends SQLServerExpt
	{
		public VersionMismatch()
		{
			super();
		}

		public VersionMismatch(String sMsg)
		{
			super(sMsg);
		}
	}
}
