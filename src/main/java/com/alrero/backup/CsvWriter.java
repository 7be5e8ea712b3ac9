package com.alrero.backup;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes comma separated records that CsvReader reads back. A backslash and the control
 * characters newline, return, tab and form feed are written as \\, \n, \r, \t and \f; a field
 * holding a comma or a quote, or starting with the comment character, is put in quotes with
 * inner quotes doubled.
 */
public final class CsvWriter
{
	private final Writer out;
	private final char commentChar;
	private boolean firstField = true;

	public CsvWriter(Writer out)
	{
		this(out, '#');
	}

	public CsvWriter(Writer out, char commentChar)
	{
		this.out = out;
		this.commentChar = commentChar;
	}

	public final void writeField(String value) throws IOException
	{
		if (!firstField)
		{
			out.write(',');
		}
		firstField = false;
		if (value == null)
		{
			return;
		}
		StringBuilder sb = new StringBuilder(value.length() + 8);
		boolean quote = value.length() > 0 && value.charAt(0) == commentChar;
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
			case '\\': sb.append("\\\\"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			case '\f': sb.append("\\f"); break;
			case '"': sb.append("\"\""); quote = true; break;
			case ',': sb.append(c); quote = true; break;
			default: sb.append(c);
			}
		}
		if (quote)
		{
			out.write('"');
			out.write(sb.toString());
			out.write('"');
		}
		else
		{
			out.write(sb.toString());
		}
	}

	public final void endRecord() throws IOException
	{
		out.write('\n');
		firstField = true;
	}

	/** Writes the values as one record. */
	public final void writeNext(String[] values) throws IOException
	{
		for (int i = 0; i < values.length; i++)
		{
			writeField(values[i]);
		}
		endRecord();
	}

	public final void flush() throws IOException
	{
		out.flush();
	}

	public final void close() throws IOException
	{
		out.close();
	}
}
