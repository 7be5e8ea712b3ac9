/*
 * Holds a byte range of a source: a start offset, a length that can be changed later, the data
 * array and a boolean flag.
 */
package com.ixdaria.afc.io;

class Chunk
{
	private long start;
	private int length;
	byte[] data;
	private boolean flag;
	
	public Chunk( long start, int length, byte[] data, boolean flag)
	{
		this.start = start;
		this.length = length;
		this.data = data;
		this.flag = false;
	}

	/**
	 * Replaces the data of the chunk, e.g. with null to release it.
	 */
	static void releaseData(Chunk chunk, byte[] data)
	{
		chunk.data = data;
	}

	public final long getStart()
	{
		return start;
	}
	
	public final int getLength()
	{
		return length;
	}
	
	public final void setLength( int length)
	{
		this.length = length;
	}

	public final byte[] getData()
	{
		return data;
	}
	
	public final boolean getFlag()
	{
		return flag;
	}
	
	public final void setFlag( boolean flag)
	{
		this.flag = flag;
	}
}
