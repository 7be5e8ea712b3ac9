package com.ixdaria.afc.microsoft;

/**
 * Thrown when MS Exchange cannot be backed up or restored on this computer.
 */
public class MSExchangeExpt extends RuntimeException
{
	public MSExchangeExpt()
	{
		super();
	}

	public MSExchangeExpt(String sMsg)
	{
		super(sMsg);
	}

	/**
	 * Thrown when MS Exchange is not installed.
	 */
	public static class ExchangeNotInstalled extends MSExchangeExpt
	{
		public ExchangeNotInstalled()
		{
			super();
		}

		public ExchangeNotInstalled(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the installed MS Exchange version is not supported.
	 */
	public static class ExchangeVersionNotSupportExpt extends MSExchangeExpt
	{
		public ExchangeVersionNotSupportExpt()
		{
			super();
		}

		public ExchangeVersionNotSupportExpt(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the installed MS Exchange version differs from the one of the backup set.
	 */
	public static class ExchangeVersionMismatch extends MSExchangeExpt
	{
		public ExchangeVersionMismatch()
		{
			super();
		}

		public ExchangeVersionMismatch(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the native MS Exchange library cannot be loaded.
	 */
	public static class ExchangeFailLoadNativeDll extends MSExchangeExpt
	{
		public ExchangeFailLoadNativeDll()
		{
			super();
		}

		public ExchangeFailLoadNativeDll(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the .NET Framework that the Exchange management shell needs is missing.
	 */
	public static class DotNetFrameworkNotInstalledException extends MSExchangeExpt
	{
		public DotNetFrameworkNotInstalledException()
		{
			super();
		}
	}

	/**
	 * Thrown when PowerShell is missing or of a version that cannot be used.
	 */
	public static class PowerShellNotCompatibleException extends MSExchangeExpt
	{
		public PowerShellNotCompatibleException(String sMsg)
		{
			super(sMsg);
		}
	}
}
