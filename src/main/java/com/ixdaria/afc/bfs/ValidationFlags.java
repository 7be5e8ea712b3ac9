/*
 * Holds two read-only flags that say whether directories and whether files are included; the
 * no-argument constructor leaves both false.
 */
package com.ixdaria.afc.bfs;

public final class ValidationFlags
{
	private boolean includeDirs ;
	private boolean includeFiles ;

	public ValidationFlags() { this(false, false, false) ; }
	
	public ValidationFlags(boolean includeDirs, boolean includeVolatiles, boolean includeFiles)
	{
		this.includeDirs = includeDirs ;
		this.includeFiles = includeFiles ;
	}
	
	public final boolean getIncludeDirs()
	{ return this.includeDirs ; }
	
	public final boolean getIncludeFiles()
	{ return this.includeFiles ; }
}
