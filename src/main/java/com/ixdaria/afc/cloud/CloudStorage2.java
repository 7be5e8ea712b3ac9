package com.ixdaria.afc.cloud;

import com.ixdaria.ani.fsutil.FolderIterator;
import com.alrero.backup.CloudCache;

/**
 * An interface that needs to be implemented by all classes offering cloud storage functions.
 */
public interface CloudStorage2 extends CloudStorage
{
	/**
	 * Get the encryptor to be used to encrypt up-/down-stream file content
	 * @return an object of CloudCache
	 */
	public CloudCache getEncryptor();
	
	/**
	 * Get all files under the given path
	 * @param path target
	 * @return an iterator of FileAttribute
	 */
	public FolderIterator<FileAttribute> listFiles(String path, boolean isLocal, boolean canCheck, boolean removeInvalid);

	/**
	 * Get file name related information like name, created time, modified time, file size, etc from the .zip file name
	 * @param name .zip file name
	 * @return file name related information or null depending on the supported features
	 * @throws CloudException
	 */
	public FileAttribute parseZipName(String name) throws CloudException;
}
