/*
 * A VmDiskLocator that only names a location. Its constructor fills the inherited fields from a
 * name and a path, and its load and listing methods do nothing or return null.
 */
package com.ixdaria.AlreRo.uicomponent.explorer;

import com.alrero.backup.FileEntry;
import com.alrero.backup.VMHostBase;
import com.alrero.backup.VmDiskLocator;

import java.util.ArrayList;

public final class DatastoreNode extends VmDiskLocator
{

	private String path = "";


	public DatastoreNode(String name, String path, VMHostBase fileSystem) {
		// The base class gets an empty name. Then name becomes vmDirectory, while path becomes
		// both vmName and the value that getName returns.
		super("", fileSystem);
		vmDirectory = name;
		this.path = path;
		vmName = path;
		escapedName = "";
		parentDirectory = "";
	}


	public final void load()
	{}


	public final void loadVmFilePaths(ArrayList<String> filePaths)
	{}


	public final ArrayList<FileEntry> listDisks()
	{
		// Returns null rather than an empty list, so code that iterates the result must check for
		// null.
		return null;
	}


	public final ArrayList<String> getIndependentDisks()
	{
		return null;
	}


	public final String getName()
	{
		return path;
	}
}
