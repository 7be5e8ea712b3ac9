package com.ixdaria.afc.cloud.restclient.entity.openstack;

import java.util.List;

/**
 * The answer of an identity (Keystone v2) token request: the token, the user and the catalog of services with their endpoints.
 */
public class AuthenticationEntity {
	private Access access;

	public Access getAccess() {
		return access;
	}

	public void setAccess(Access access) {
		this.access = access;
	}

	/**
	 * The access granted by the token request.
	 */
	public static class Access {
		private Token token;
		private User user;
		private List<ServiceCatalog> serviceCatalog;

		public Token getToken() {
			return token;
		}

		public void setToken(Token token) {
			this.token = token;
		}

		public User getUser() {
			return user;
		}

		public void setUser(User user) {
			this.user = user;
		}

		public List<ServiceCatalog> getServiceCatalog() {
			return serviceCatalog;
		}

		public void setServiceCatalog(List<ServiceCatalog> serviceCatalog) {
			this.serviceCatalog = serviceCatalog;
		}

		/**
		 * The token and when it expires.
		 */
		public static class Token {
			private String id;
			private String expires;

			public String getId() {
				return id;
			}

			public void setId(String id) {
				this.id = id;
			}

			public String getExpires() {
				return expires;
			}

			public void setExpires(String expires) {
				this.expires = expires;
			}

		}

		/**
		 * The user the token is for.
		 */
		public static class User {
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

		/**
		 * One service and its endpoints.
		 */
		public static class ServiceCatalog {
			private String name;
			private List<EndPoint> endpoints;

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
			}

			public List<EndPoint> getEndpoints() {
				return endpoints;
			}

			public void setEndpoints(List<EndPoint> endpoints) {
				this.endpoints = endpoints;
			}

			/**
			 * Where a service is reached in one region.
			 */
			public static class EndPoint {
				private String region;
				private String publicURL;

				public String getRegion() {
					return region;
				}

				public void setRegion(String region) {
					this.region = region;
				}

				public String getPublicURL() {
					return publicURL;
				}

				public void setPublicURL(String publicURL) {
					this.publicURL = publicURL;
				}

			}
		}
	}
}
