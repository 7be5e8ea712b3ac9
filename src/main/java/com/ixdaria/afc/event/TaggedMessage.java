/*
 * Holds a source tag and text for display.
 */
package com.ixdaria.afc.event;

public final class TaggedMessage
{
	private String source = "";
	private String text = "";

	public TaggedMessage(String source, String text)
	{
		this.source = source;
		this.text = text;
	}

	public final String getSource()
	{
		return this.source;
	}

	public final String getText()
	{
		return this.text;
	}

	public final String toString()
	{
		// Example: source "net" and text "ok" give "[net] ok"; an empty source gives just "ok".
		String str = "";
		if (!"".equals(this.source))
		{
			str = "[" + this.source + "] ";
		}
		str += this.text;

		return str;
	}
}
