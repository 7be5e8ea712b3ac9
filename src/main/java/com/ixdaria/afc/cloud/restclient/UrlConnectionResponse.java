/*
 * Jersey client response backed by an HttpURLConnection, reading its entity through the handler's
 * message body workers. It decides whether a body exists from the request method and the
 * connection's Content-Length.
 */
package com.ixdaria.afc.cloud.restclient;

import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.core.header.InBoundHeaders;

import java.io.InputStream;
import java.net.HttpURLConnection;

import javax.ws.rs.core.Response;

final class UrlConnectionResponse extends ClientResponse
{
	private final String method;
	private final HttpURLConnection connection;

	UrlConnectionResponse( final RestClientHandler handler, final Response.StatusType status, final InputStream entity,
						   final String method, final InBoundHeaders headers, final HttpURLConnection connection )
	{
		super( status, headers, entity, handler.getMessageBodyWorkers() );
		this.method = method;
		this.connection = connection;
	}

	@Override
	public final boolean hasEntity()
	{
		// A HEAD response never has a body; for other methods a stream must exist and the length
		// must not map to 0.
		return !method.equals( "HEAD" ) && getEntityInputStream() != null && getContentLength() != 0;
	}

	// -1 when there may be a body (positive or unknown length), 0 otherwise
	private int getContentLength()
	{
		// A length of 512 maps to -1, an unknown length of -1 stays -1, and 0 stays 0, so only a
		// declared empty body counts as no entity.
		int nContentLength = this.connection.getContentLength();
		return nContentLength > 0 || nContentLength == -1 ? -1 : 0;
	}

	@Override
	public final String toString()
	{
		return connection.getRequestMethod() + " " + connection.getURL() + " returned a response status of " + getStatus() + " " + getStatusInfo();
	}
}
