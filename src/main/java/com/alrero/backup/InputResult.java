/*
 * Result of ConsoleInputReader.readInput; OK only after both value lines were read.
 */
package com.alrero.backup;

public enum InputResult {
    UNKNOWN,
    OK,
    CANCEL
}
