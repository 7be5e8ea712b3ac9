package com.alrero.backup;

import java.io.IOException;

/**
 * Asks the user for the encrypting key of a backup set.
 */
public interface EncryptingKeyInput
{
	/** The key typed, or "" when none was given. */
	String read() throws IOException;
}
