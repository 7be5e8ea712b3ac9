package com.ixdaria.afc.cloud.restclient.entity.openstack;

/**
 * An object storage (Swift) container.
 */
public class ContainerEntity {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

}
