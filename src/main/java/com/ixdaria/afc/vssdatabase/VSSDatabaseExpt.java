package com.ixdaria.afc.vssdatabase;

/**
 * Thrown when a VSS database backup or restore step fails. Unchecked, as the managers and their
 * native side throw it where no throws clause declares it.
 */
public class VSSDatabaseExpt extends RuntimeException
{
	public VSSDatabaseExpt()
	{
		super();
	}

	public VSSDatabaseExpt(String sMsg)
	{
		super(sMsg);
	}

	public VSSDatabaseExpt(String sMsg, Throwable cause)
	{
		super(sMsg, cause);
	}

	/**
	 * Thrown when a module that the backup needs is not installed on this computer.
	 */
	public static class ModuleNotInstalled extends VSSDatabaseExpt
	{
		public ModuleNotInstalled(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when the native library of the backup cannot be loaded.
	 */
	public static class UnableToLoadLibrary extends VSSDatabaseExpt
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
	 * Thrown when a backup needs an earlier full backup job that does not exist.
	 */
	public static class NoPreviousJobExpt extends VSSDatabaseExpt
	{
		public NoPreviousJobExpt(String sMsg)
		{
			super(sMsg);
		}
	}
}
