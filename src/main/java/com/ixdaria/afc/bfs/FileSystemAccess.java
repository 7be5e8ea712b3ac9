package com.ixdaria.afc.bfs;

import com.ixdaria.afc.io.lfs.LoggedFileSystem;

/**
 * Access to a logged file system, with a root path and path resolution.
 */
public interface FileSystemAccess
{
	public boolean isReady() ;
	public String resolvePath(String path) ;
	public String getRootPath() ;
	public LoggedFileSystem getFileSystem() ;
}
