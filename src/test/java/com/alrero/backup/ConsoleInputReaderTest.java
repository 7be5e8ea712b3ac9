package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ConsoleInputReaderTest
{
	@Test(timeout = 5000)
	public void endOfInputCancels() throws Exception
	{
		InputStream in = System.in;
		PrintStream out = System.out;
		System.setIn(new ByteArrayInputStream(new byte[0]));
		System.setOut(new PrintStream(OutputStream.nullOutputStream()));
		try
		{
			assertEquals(InputResult.CANCEL, new ConsoleInputReader().readInput("title", "label", "a/c", "first", "second"));
		}
		finally
		{
			System.setIn(in);
			System.setOut(out);
		}
	}
}
