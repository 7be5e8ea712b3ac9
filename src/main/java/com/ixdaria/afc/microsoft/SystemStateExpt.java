package com.ixdaria.afc.microsoft;

/**
 * Thrown when the Windows system state cannot be backed up.
 */
public class SystemStateExpt extends RuntimeException
{
	public SystemStateExpt()
	{
		super();
	}

	public SystemStateExpt(String sMsg)
	{
		super(sMsg);
	}

	/**
	 * Thrown when the system state backup is not available on this computer.
	 */
	public static class SystemStateNotAvailable extends SystemStateExpt
	{
		public SystemStateNotAvailable()
		{
			super();
		}

		public SystemStateNotAvailable(String sMsg)
		{
			super(sMsg);
		}
	}
}
