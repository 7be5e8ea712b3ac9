/*
 * Mutable holder for a native reference value; toString prints it as a decimal number.
 */
package com.ixdaria.afc.microsoft;

public class MAPIPtr
{
	private long ref = 0;
	
	public MAPIPtr(long ref)
	{
		this.ref = ref;
	}
	
	public long getRef()
	{
		return this.ref;
	}
	
	public void setRef(long ref)
	{
		this.ref = ref;
	}
	
	@Override
	public String toString()
	{
		return new Long(ref).toString();
	}
}
