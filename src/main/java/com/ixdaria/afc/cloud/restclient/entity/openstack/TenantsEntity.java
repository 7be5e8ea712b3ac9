package com.ixdaria.afc.cloud.restclient.entity.openstack;

import java.util.List;

/**
 * The tenants (projects) a token may be scoped to.
 */
public class TenantsEntity {
	private List<Tenant> tenants;

	public List<Tenant> getTenants() {
		return tenants;
	}

	public void setTenants(List<Tenant> tenants) {
		this.tenants = tenants;
	}

	/**
	 * One tenant.
	 */
	public static class Tenant {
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
}
