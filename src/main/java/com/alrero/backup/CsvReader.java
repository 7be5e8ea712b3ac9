package com.alrero.backup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Reads the comma separated records written by CsvWriter, one per line. Empty lines and lines
 * starting with a comment character are skipped. Quoted fields may hold commas, and "" in them
 * stands for a quote. A backslash followed by one of the escape characters stands for the value
 * at the same place (setEscapes("nrtf", "\n\r\t\f")); followed by any other character it stands
 * for that character.
 */
public final class CsvReader
{
	private final BufferedReader in;
	private String escapeChars = "";
	private String escapeValues = "";
	private String commentChars = "";

	public CsvReader(Reader in)
	{
		this.in = in instanceof BufferedReader ? (BufferedReader) in : new BufferedReader(in);
	}

	public CsvReader(Reader in, String escapeChars, String escapeValues, String commentChars)
	{
		this(in);
		setEscapes(escapeChars, escapeValues);
		setCommentChars(commentChars);
	}

	public final void setCommentChars(String chars)
	{
		commentChars = chars == null ? "" : chars;
	}

	public final void setEscapes(String chars, String values)
	{
		escapeChars = chars == null ? "" : chars;
		escapeValues = values == null ? "" : values;
	}

	/** The fields of the next record, or null at the end. */
	public final String[] readNext() throws IOException
	{
		String line;
		do
		{
			line = in.readLine();
			if (line == null)
			{
				return null;
			}
		}
		while (line.length() == 0 || commentChars.indexOf(line.charAt(0)) != -1);

		ArrayList<String> fields = new ArrayList<String>();
		StringBuilder field = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++)
		{
			char c = line.charAt(i);
			if (c == '\\' && i + 1 < line.length())
			{
				char e = line.charAt(++i);
				int k = escapeChars.indexOf(e);
				field.append(k != -1 && k < escapeValues.length() ? escapeValues.charAt(k) : e);
			}
			else if (c == '"')
			{
				if (quoted && i + 1 < line.length() && line.charAt(i + 1) == '"')
				{
					field.append('"');
					i++;
				}
				else
				{
					quoted = !quoted;
				}
			}
			else if (c == ',' && !quoted)
			{
				fields.add(field.toString());
				field.setLength(0);
			}
			else
			{
				field.append(c);
			}
		}
		fields.add(field.toString());
		return fields.toArray(new String[fields.size()]);
	}

	public final String[] readRecord() throws IOException
	{
		return readNext();
	}

	public final void close() throws IOException
	{
		in.close();
	}
}
