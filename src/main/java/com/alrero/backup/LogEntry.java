/*
 * Describes one log row: its target file, its date and the fields written for it.
 */
package com.alrero.backup;

import java.io.File;
import java.util.Date;

public interface LogEntry
{
	public File getFile();
	public Date getDate();
	public String[] getLines();
}
