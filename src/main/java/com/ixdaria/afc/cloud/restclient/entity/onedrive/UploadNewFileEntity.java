package com.ixdaria.afc.cloud.restclient.entity.onedrive;

/**
 * The answer to a OneDrive upload: the id and name of the new file.
 */
public class UploadNewFileEntity {
	private String id;
	private String name;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
