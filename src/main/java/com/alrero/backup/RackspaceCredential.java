/*
 * Gets a session token by posting an API-key body to the authentication URL. From the JSON reply
 * it stores the token, its expiry, the user id as session id, the default region and a map of
 * region to public URL for the cloudFiles service. userInfo holds a ProxyCredentials view of that
 * reply and stays null until the first successful fetch.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.BaseAccessInfo;
import com.ixdaria.afc.cloud.restclient.ProxyCredentials;
import com.ixdaria.afc.cloud.restclient.entity.rackspace.AuthenticationEntity;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public final class RackspaceCredential extends OpenStackCredentials {
	private ProxyCredentials userInfo;

	public RackspaceCredential(BaseAccessInfo accessInfo, URL url) {
		super(accessInfo, url);
		userInfo = null;
	}

	public final ProxyCredentials getUserInfo() {
		return userInfo;
	}

	@SuppressWarnings("rawtypes")
	@Override
	protected final String fetchToken() {
		WebResource res = client.resource(getUrl().toString());

		StringBuilder postData = new StringBuilder();
		// The username field comes from getEndpoint and the apiKey field from getAccountId.
		postData.append("{\"auth\":{\"RAX-KSKEY:apiKeyCredentials\":{\"username\":\"").append(getEndpoint()).append("\",\"apiKey\":\"").append(getAccountId())
				.append("\"}}}");

		ClientResponse resp = res.accept(MediaType.APPLICATION_JSON_TYPE).type(MediaType.APPLICATION_JSON_TYPE).post(ClientResponse.class, postData.toString());

		// Only 200, 201 and 202 count as success. Any other status throws a RuntimeException with
		// the body text if there is one, or else the status family, reason phrase and code.
		if (resp.getStatus() == 200 || resp.getStatus() == 201 || resp.getStatus() == 202) {
			String jsonText = resp.getEntity(String.class);
			AuthenticationEntity authEntity = null;

			try {
				authEntity = BackupSetActions.parseJson(jsonText, AuthenticationEntity.class);
				ObjectMapper om = new ObjectMapper();
				JsonNode node = om.readTree(jsonText);

				String defaultRegion = null;
				// The default region is read from the raw JSON tree under the user node and copied
				// onto the parsed entity and setRegion. When it is missing, the region is left as
				// it was.
				JsonNode accessNode = node.findValue("user");
				if (accessNode != null) {
					JsonNode defaultRegionNode = accessNode.findValue("RAX-AUTH:defaultRegion");
					if (defaultRegionNode != null) {
						defaultRegion = defaultRegionNode.textValue();
					}
				}

				if (defaultRegion != null) {
					authEntity.getAccess().getUser().setDefaultRegion(defaultRegion);
					setRegion(defaultRegion);
				}

				String token = authEntity.getAccess().getToken().getId();
				setToken(token);
				setSessionId(authEntity.getAccess().getUser().getId());

				// The expiry must give seconds, a fraction and a literal Z, read as UTC. Any other
				// shape throws ParseException, which ends as a RuntimeException.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				setTokenExpiry(sdf.parse(authEntity.getAccess().getToken().getExpires()));

				Map<String, String> regionEndpoints = new HashMap<String, String>();

				final AuthenticationEntity authResult = authEntity;
				String tmpTenantId = "";
				// Only catalog entries named cloudFiles count. A region listed twice keeps its
				// last public URL, and the tenant id kept is the last endpoint's, or empty if
				// there is none.
				for (AuthenticationEntity.Access.ServiceCatalog sv : authEntity.getAccess().getServiceCatalog()) {
					if (sv.getName().equals("cloudFiles")) {
						for (AuthenticationEntity.Access.ServiceCatalog.EndPoint ep : sv.getEndpoints()) {
							tmpTenantId = ep.getTenantId();
							regionEndpoints.put(ep.getRegion(), ep.getPublicURL());
						}
					}
				}

				final String tenantRef = tmpTenantId;
				final Map endpointsByRegion = regionEndpoints;
				final String defaultRegionRef = defaultRegion;
				setRegionEndpoints(regionEndpoints);
				
				// The view is rebuilt only when none exists or its getHost token differs from the
				// new one.
				if( userInfo == null || !token.equals(userInfo.getHost()) ) {
					userInfo = new ProxyCredentials() {
						private AuthenticationEntity accessEntity = authResult;
						private Map endpointsByRegion2 = endpointsByRegion;
						private String tenantId = tenantRef;
						private String defaultRegion2 = defaultRegionRef;
						
						/*ProxyCredentials.getUsername() is used as default region.*/
						public String getUsername() {
							return defaultRegion2;
						}

						public String getPassword() {
							return tenantId;
						}

						public String getUserId() {
							return accessEntity.getAccess().getUser().getId();
						}

						public String getUserName() {
							return accessEntity.getAccess().getUser().getName();
						}

						/*ProxyServer.getHost() is the token id and getPort() the account (user) id.*/
						public String getHost() {
							return accessEntity.getAccess().getToken().getId();
						}

						public String getPort() {
							return getUserId();
						}

					};
				}
				return token;
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("[RackspaceCredentials.refreshAccessToken] " + e.getMessage(), e);
			}
		} else {
			if (resp.hasEntity()) {
				String errorMessage = resp.getEntity(String.class);
				throw new RuntimeException("[RackspaceCredential.refreshAccessToken] Failed: HTTP error code: " + resp.getStatus() + ", error message: "
						+ errorMessage);
			}
			Response.StatusType statusInfo = resp.getStatusInfo();
			throw new RuntimeException("[RackspaceCredential.refreshAccessToken] Failed: HTTP error code: " + resp.getStatus() + ", response status type: "
					+ statusInfo.getFamily() + ", reason phrase: " + statusInfo.getReasonPhrase() + ", status code: " + statusInfo.getStatusCode());
		}
	}
}
