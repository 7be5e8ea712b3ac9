package com.ixdaria.afc.cloud.restclient.entity.onedrive;

import java.util.List;

/**
 * A page of OneDrive files and folders.
 */
public class ListOfStorageObjectEntity {
	private List<StorageObjectEntity> data;

	public List<StorageObjectEntity> getData() {
		return data;
	}

	public void setData(List<StorageObjectEntity> data) {
		this.data = data;
	}
}
