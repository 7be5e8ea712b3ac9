package com.ixdaria.afc.microsoft;

/**
 * Thrown when a Windows cluster operation fails.
 */
public class MSClusterExpt extends RuntimeException
{
	public MSClusterExpt(String sMsg)
	{
		super(sMsg);
	}

	public MSClusterExpt(String sMsg, Throwable cause)
	{
		super(sMsg, cause);
	}

	/**
	 * Thrown when the native cluster library cannot be loaded.
	 */
	public static class UnableToLoadLibrary extends MSClusterExpt
	{
		public UnableToLoadLibrary(String sMsg, Throwable cause)
		{
			super(sMsg, cause);
		}
	}
}
