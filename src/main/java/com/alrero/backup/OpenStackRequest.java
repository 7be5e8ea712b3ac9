/*
 * Adapts the generic REST request builder to the OpenStack storage API. Each request sends the
 * token from getAccessToken in an X-Auth-Token header and uses the input stream as its body.
 */
package com.alrero.backup;

import com.ixdaria.afc.cloud.restclient.HttpMethod;
import com.ixdaria.afc.cloud.restclient.RestRequestBuilder;
import com.ixdaria.afc.cloud.restclient.RestStorageService2;

import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public final class OpenStackRequest extends RestRequestBuilder {
	public OpenStackRequest(RestStorageService2 service, HttpMethod method, String resourcePath, String contentType, Map<String, Object> headers, Map<String, Object> formParams, InputStream inputStream, MediaType mediaType) {
		super(service, method, resourcePath, contentType, headers, formParams, inputStream, mediaType);
	}

	@Override
	protected final void prepareRequest() {
		// Only a PUT that has a stream is switched to application/octet-stream, as in an upload;
		// other requests keep the media type held by the base builder.
		if (this.method == HttpMethod.PUT) {
			if (this.getStream() != null) {
				this.setMediaType(MediaType.APPLICATION_OCTET_STREAM_TYPE);
			}
		}
	}

	@Override
	protected final String getHeaderName() {
		return "X-Auth-Token";
	}

	@Override
	protected final String getHeaderValue() {
		return this.getAccessToken();
	}

	@Override
	protected final Object getRequestBody() {
		return getStream();
	}

	@Override
	public final boolean isBodyless() {
		return false;
	}
}
