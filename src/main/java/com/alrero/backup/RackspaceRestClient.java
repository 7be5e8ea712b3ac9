/*
 * An OpenStack storage client bound to a Rackspace credential on port 443. getToken reads the
 * credential's user info once, caches it and seeds lastMarker with its username. setLocation then
 * points storageUrl at the region's endpoint and replaces lastMarker with the region code.
 * Requests are built as RackspaceRequest, and the credential also serves as the token provider.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.BaseAccessInfo;
import com.ixdaria.afc.cloud.RackspaceLocation;
import com.ixdaria.afc.cloud.restclient.HttpMethod;
import com.ixdaria.afc.cloud.restclient.ProxyCredentials;
import com.ixdaria.afc.cloud.restclient.ProxyServer;
import com.ixdaria.afc.cloud.restclient.RestRequestBuilder;
import com.ixdaria.afc.cloud.restclient.ServiceException2;
import com.ixdaria.afc.cloud.restclient.TokenProvider;

import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public final class RackspaceRestClient extends OpenStackStorageService
{
	private ProxyCredentials token = null;

	public RackspaceRestClient(RackspaceCredential session, BaseAccessInfo accessInfo)
	{
		super(session, accessInfo, null, 443, true);
	}

	@Override
	public final ProxyServer getUserData()
	{
		return getToken();
	}

	public final ProxyCredentials getToken()
	{
		// Once the token is cached, it is returned without consulting the credential again.
		if (token != null) return token;
		RackspaceCredential cred = (RackspaceCredential) super.getCredential();
		// The access token is requested before the user info is read, and its return value is not
		// kept.
		cred.getAccessToken();

		token = cred.getUserInfo();
		if (lastMarker == null) lastMarker = token.getUsername();
		return token;
	}

	public final void setLocation(RackspaceLocation location) throws ServiceException2
	{
		// This makes sure the token, and with it lastMarker, is set up before the region code
		// overwrites lastMarker.
		getToken();
		String regionId = location.getCode();

		RackspaceCredential cred = (RackspaceCredential) super.getCredential();
		storageUrl = cred.getEndpoint(regionId);
		// For a region with no endpoint, storageUrl is left null, lastMarker is unchanged and a
		// ServiceException2 is thrown.
		if (storageUrl == null)
		{
			throw new ServiceException2(new StringBuilder("[RackspaceStorageService.setLocation] Location code not available: ").append(regionId).toString());
		}
		lastMarker = regionId; // region id
	}

	@Override
	protected final RestRequestBuilder buildRequest(HttpMethod method, String resource, String marker, Map<String, Object> queries, Map<String, Object> headers, InputStream stream, MediaType type)
	{
		// The media type argument is not passed on; RackspaceRequest.prepareRequest sets
		// octet-stream itself for PUT uploads that have a stream.
		return new RackspaceRequest(this, method, resource, marker, queries, headers, stream, null);
	}

	@Override
	public final OpenStackCredentials getCredential()
	{
		return (RackspaceCredential) super.getCredential();
	}

	@Override
	public final TokenProvider getTokenProvider()
	{
		return (RackspaceCredential) super.getCredential();
	}
}
