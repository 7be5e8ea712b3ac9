/*
 * Holds the positions of an opening '[' and its closing ']' found by BackupLogLoader.findBracket,
 * read through static getters.
 */
package com.alrero.backup;

final class LogBracketRange
{
    private int start = 0;
    private int end = 0;

    public LogBracketRange(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

	static int getStart(LogBracketRange range) {
		return range.start;
	}

	static int getEnd(LogBracketRange range) {
		return range.end;
	}
}
