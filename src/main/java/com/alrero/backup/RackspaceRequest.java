/*
 * Builds Rackspace storage requests. Each request is authenticated by an X-Auth-Token header
 * carrying the access token, sends the supplied stream as its body, and always counts as having a
 * body.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.restclient.HttpMethod;
import com.ixdaria.afc.cloud.restclient.RestRequestBuilder;
import com.ixdaria.afc.cloud.restclient.RestStorageService2;

import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public final class RackspaceRequest extends RestRequestBuilder
{
	public RackspaceRequest(RestStorageService2 restService, HttpMethod method, String resource, String marker, Map<String, Object> queries, Map<String, Object> headers, InputStream stream, MediaType type)
	{
		super(restService, method, resource, marker, queries, headers, stream, type);
	}

	@Override
	protected final void prepareRequest()
	{
		// Only a PUT that has a stream is given the octet-stream media type; other requests keep
		// whatever type they already hold.
		if (method == HttpMethod.PUT && getStream() != null)
		{ // Custom for octet-stream.
			setMediaType(MediaType.APPLICATION_OCTET_STREAM_TYPE);
		}
	}

	@Override
	protected final String getHeaderName()
	{
		return "X-Auth-Token";
	}

	@Override
	protected final String getHeaderValue()
	{
		return getAccessToken();
	}

	@Override
	protected final Object getRequestBody()
	{
		return getStream();
	}

	@Override
	public final boolean isBodyless()
	{
		return false;
	}
}
