/*
 * Base for one HTTP request sent through a RestStorageService2. The constructor binds the path,
 * access token, query parameters, headers and optional body stream. A subclass supplies the auth
 * header and the body through the abstract hooks. execute then puts the call together and sends it
 * on the service's Jersey client. RestStorageService2.performRequest creates each builder through
 * buildRequest, calls prepareRequest, and then calls execute.
 */
package com.ixdaria.afc.cloud.restclient;

import com.alrero.backup.BackupSetActions;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.ws.rs.core.MediaType;

public abstract class RestRequestBuilder {

    private RestStorageService2 service;

    private WebResource resource;
    private String accessToken;

    protected HttpMethod method;
    private String customPath;

    protected String content;
    protected Map<String, Object> queryParams;
    private Map<String, Object> headers;
    private InputStream requestStream;
    private MediaType mediaType;

    public RestRequestBuilder(RestStorageService2 service, HttpMethod method, String requestPath, String accessToken, Map<String, Object> queryParams, Map<String, Object> headers, InputStream requestStream, MediaType mediaType) {
        this.service = service;

        resource = service.getClient().resource(requestPath);
        this.accessToken = accessToken;

        this.method = method;
        this.customPath = null;
        this.content = null;
        this.queryParams = queryParams;
        this.headers = headers;
        this.requestStream = requestStream;

        // An explicit mediaType takes precedence. Otherwise only a streamed body takes the service
        // default; with neither, mediaType stays null.
        if (mediaType == null) {
            if (this.requestStream != null) {
                // streamed body without a media type: use the service's default
                this.mediaType = this.service.getMediaType();

                this.resource.type(MediaType.APPLICATION_OCTET_STREAM_TYPE);
            }
        } else {
            this.mediaType = mediaType;
        }
    }

    /**
     * performRequest calls this after construction and before execute, so subclasses can set the
     * protected content and queryParams fields here.
     */
    protected abstract void prepareRequest();

    /**
     * The header name and value are sent only on requests that are not bodyless, so never for GET
     * or DELETE.
     */
    protected abstract String getHeaderName();

    protected abstract String getHeaderValue();

    /**
     * When this returns null, execute sends the request with no entity.
     */
    protected abstract Object getRequestBody();

    public final MediaType getDefaultMediaType() {
        return service.getMediaType();
    }

    /**
     * GET and DELETE carry the token as an access_token query parameter instead of a header. This
     * method is not final, so subclasses may change the rule.
     */
    public boolean isBodyless() {
        return (method == HttpMethod.GET || method == HttpMethod.DELETE);
    }

    public final String getCustomPath() {
        return customPath;
    }

    public final RestRequestBuilder setCustomPath(String customPath) {
        this.customPath = customPath;
        return this;
    }

    /**
     * Without a request stream no Content-Type is set, even after a call to setMediaType.
     */
    public MediaType getContentType() {
        if (requestStream == null) {
            return null;
        }
        return mediaType;
    }

    public final RestRequestBuilder setMediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    protected final InputStream getStream() {
        return requestStream;
    }

    protected final String getContent() {
        return content;
    }

    public final ClientResponse execute() throws IOException {
        // Query parameters go on the URL only for GET, DELETE and MOVE, and each value is
        // converted with toString. Each queryParam call returns a new WebResource, which is why
        // the result is assigned back.
        if (((method == HttpMethod.GET) || (method == HttpMethod.DELETE) || (method == HttpMethod.MOVE)) && (queryParams != null) && (queryParams.size() > 0)) {
            for (Map.Entry<String, Object> entry : queryParams.entrySet()) {
                resource = resource.queryParam(entry.getKey(), entry.getValue().toString());
            }
        }

        if (isBodyless()) {
            // Pass the URL-encoded access token in the query string instead of the Authorization header.
            String accessTokenQueryString = BackupSetActions.urlEncodePath(accessToken);
            // The result is assigned back, for the same reason as above; without it the token
            // would not reach the URL.
            resource = resource.queryParam("access_token", accessTokenQueryString);
        }

        WebResource.Builder resourceBuilder = resource.getRequestBuilder();

        // accept the service's default media type, if any
        MediaType requestMediaType = getDefaultMediaType();
        // Accept is set only when the service supplies a default media type.
        if (requestMediaType != null) {
            resourceBuilder = resourceBuilder.accept(requestMediaType);
        }

        requestMediaType = getContentType();
        if (requestMediaType != null) {
            resourceBuilder.type(requestMediaType);
        }

        if (headers != null) {
            // Caller headers are added before the auth header, and each value is converted with
            // toString.
            for (Map.Entry<String, Object> entry : headers.entrySet()) {
                resourceBuilder.header(entry.getKey(), entry.getValue().toString());
            }
        }

        if (!isBodyless()) {
            resourceBuilder.header(getHeaderName(), getHeaderValue());
        }

        Object requestBody = getRequestBody();

        if (requestBody == null) {
            // method() takes the verb by name, so MOVE goes out as a custom HTTP method string.
            return resourceBuilder.method(method.name(), ClientResponse.class);
        }

        return resourceBuilder.method(method.name(), ClientResponse.class, requestBody);
    }

    public final String getAccessToken() {
        return accessToken;
    }
}
