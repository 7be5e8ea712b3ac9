/*
 * Holds the size an ls listing reports, for getSize to read afterwards.
 */
package com.alrero.backup;

final class SizeCapture implements SizeCallback
{
	/**
	 * Stays 0 when no size column parses.
	 */
	long	size;
	
	SizeCapture(VMHostVSphere vmh)
	{
	}
	
	@Override
	public final void setSize(long fileSize)
	{
		size = fileSize;
	}
}
