package com.alrero.backup;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Asks for the encrypting key on the console; the key is not echoed when the program has a
 * console.
 */
public final class EncryptingKeyDialog implements EncryptingKeyInput
{
	private final String prompt;

	public EncryptingKeyDialog(String prompt)
	{
		this.prompt = prompt;
	}

	public final String read() throws IOException
	{
		Console console = System.console();
		if (console != null)
		{
			char[] key = console.readPassword("%s ", prompt);
			return key == null ? "" : new String(key);
		}
		System.out.print(prompt + " ");
		String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
		return line == null ? "" : line;
	}
}
