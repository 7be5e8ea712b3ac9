/*
 * Holds one error's category, message, detail and numeric code; a no-argument instance keeps empty
 * strings and code 0.
 */
package com.ixdaria.afc.event;

public final class ErrorDetail
{
	private String category = "";
	/**
	 * message and code are public and can be written directly, so getMessage and getCode return
	 * whatever was last assigned.
	 */
	public String message = "";
	private String detail = "";
	public int code = 0;

	public ErrorDetail()
	{
	}

	public ErrorDetail(String source, String category, String msg, String detail, int code)
	{
		this.category = category;
		this.message = msg;
		this.detail = detail;
		this.code = code;
	}

	public final String getCategory()
	{
		return this.category;
	}

	public final String getMessage()
	{
		return this.message;
	}

	public final String getDetail()
	{
		return this.detail;
	}

	public final int getCode()
	{
		return this.code;
	}
}
