/*
 * Describes one record: its target file, its date and the fields written as one row.
 */
package com.alrero.backup;

import java.io.File;
import java.util.Date;

public interface RecordEntry
{
	public File getFile();
	public Date getDate();
	public String[] getLines();
}
