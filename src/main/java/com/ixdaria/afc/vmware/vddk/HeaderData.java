package com.ixdaria.afc.vmware.vddk;

/**
 * Hold header name and its data.
 *
 */
final class HeaderData
{
	public String name = "";
	public byte[] data = null;

	private HeaderData()
	{
		super();
	}

	/**
	 * The byte argument is ignored; it only gives package code a way to reach the private
	 * constructor.
	 */
	HeaderData(byte b)
	{
		this();
	}
}
