package com.ixdaria.afc.cloud.restclient.entity.openstack;

/**
 * An object or, in a delimited listing, a pseudo folder (subdir) of a Swift container.
 */
public class StorageObjectEntity {
	private String name;
	private String subdir;
	private long bytes;
	private String last_modified;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSubdir() {
		return subdir;
	}

	public void setSubdir(String subdir) {
		this.subdir = subdir;
	}

	public long getBytes() {
		return bytes;
	}

	public void setBytes(long bytes) {
		this.bytes = bytes;
	}

	public String getLast_modified() {
		return last_modified;
	}

	public void setLast_modified(String last_modified) {
		this.last_modified = last_modified;
	}

}
