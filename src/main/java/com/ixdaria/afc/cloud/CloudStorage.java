package com.ixdaria.afc.cloud;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Operations each cloud back end provides on containers and keys. exists takes a single filename
 * and is the only method that can throw QuotaExceededException.
 */
public interface CloudStorage extends CloudConstants
{
	public abstract InputStream openInputStream2(String containerName, String key) throws CloudException;
    public abstract OutputStream openOutputStream(String containerName, String key) throws CloudException;
	public abstract boolean exists(String filename) throws QuotaExceededException;
	public abstract boolean deleteFile(String containerName, String key) throws CloudException;
	public abstract boolean createDirectory(String containerName, String directory) throws CloudException;
	public abstract boolean renameFile(String containerName, String key) throws CloudException;
	public abstract boolean copyFile(String srcContainerName, String srcKey, String destContainerName, String destKey) throws CloudException;
	public abstract boolean canAccess(String containerName, String key);
	public abstract long getFileSize(String containerName, String key) throws CloudException;
	public abstract void setModifiedTime(String containerName, String key, long modifiedTime) throws CloudException;
}
