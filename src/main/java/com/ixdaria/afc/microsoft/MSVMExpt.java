package com.ixdaria.afc.microsoft;

/**
 * Thrown when a Hyper-V virtual machine backup or restore step fails.
 */
public class MSVMExpt extends RuntimeException
{
	public MSVMExpt()
	{
		super();
	}

	public MSVMExpt(String sMsg)
	{
		super(sMsg);
	}

	public MSVMExpt(String sMsg, Throwable cause)
	{
		super(sMsg, cause);
	}

	/**
	 * Thrown when the native Hyper-V library cannot be loaded.
	 */
	public static class UnableToLoadLibrary extends MSVMExpt
	{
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
	 * Thrown when the native Hyper-V library fails to initialise.
	 */
	public static class FailLoadNativeDll extends MSVMExpt
	{
		public FailLoadNativeDll(String sMsg)
		{
			super(sMsg);
		}
	}

	/**
	 * Thrown when Hyper-V is not installed.
	 */
	public static class hyperVNotInstalled extends MSVMExpt
	{
		public hyperVNotInstalled()
		{
			super();
		}
	}
}
