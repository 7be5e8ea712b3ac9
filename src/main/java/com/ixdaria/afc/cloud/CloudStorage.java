/*
 * Callers name each object by container plus key, except in mkdirs, and every implementation also
 * inherits the CloudConstants fields.
 */
package com.ixdaria.afc.cloud;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Operations each cloud back end provides on containers and keys. mkdirs takes a full directory
 * path.
 */
public interface CloudStorage extends CloudConstants
{
	public abstract InputStream openInputStream2(String containerName, String key) throws CloudException;
    public abstract OutputStream openOutputStream(String containerName, String key) throws CloudException;
	public abstract boolean mkdirs(String filename) throws CloudException;
	public abstract boolean exists(String containerName, String key) throws CloudException;
	public abstract boolean isFile(String containerName, String key) throws CloudException;
	public abstract boolean isDirectory(String containerName, String key) throws CloudException;
	/**
	 * The source and the destination each carry their own container, so a rename can move a key
	 * between containers.
	 */
	public abstract boolean renameTo(String srcContainerName, String srcKey, String destContainerName, String destKey) throws CloudException;
	/**
	 * Unlike the other methods this one declares no CloudException, so checked failures have to be
	 * reported through the returned boolean.
	 */
	public abstract boolean deleteFile(String containerName, String key);
	public abstract long lastModified(String containerName, String key) throws CloudException;
	public abstract void setModifiedTime(String containerName, String key, long modifiedTime) throws CloudException;
}
