/*
 * A FileEntry made from just a name and a path, with the other three fields left empty.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.FileEntry;

public final class FileNode extends FileEntry
{
	public FileNode(String name, String path)
	{
		super(name, "", "", "", path);
	}
}
