/*
 * Base for storage services that call a REST API with OAuth tokens. The chain of performRequest
 * overloads passes null for an omitted class item, query parameters, headers and stream. The last
 * overload does the work: it joins the path segments, takes an access token from the
 * TokenProvider, and gets a RestRequestBuilder from the subclass's buildRequest. It then prepares
 * and executes the request, turns error statuses into ServiceException2, and converts the reply to
 * the requested type. bufferSize is a constant inherited from CloudConstants.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.IAccessInfo;
import com.ixdaria.afc.cloud.BaseAccessInfo;
import com.ixdaria.afc.cloud.restclient.entity.onedrive.ErrorResponseEntity;
import com.alrero.backup.BackupSetActions;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

public abstract class RestStorageService2 implements OAuthProvider {

    protected TokenProvider tokenProvider;
    protected Client client;
    protected IAccessInfo accessInfo;

    /**
     * The tokenProvider must be non-null, because its client is read right away.
     */
    public RestStorageService2(TokenProvider tokenProvider, BaseAccessInfo accessInfo) {
        this.tokenProvider = tokenProvider;
        this.accessInfo = accessInfo;
        this.client = tokenProvider.getClient();
        // Turns on chunked transfer encoding on the provider's client with chunks of bufferSize,
        // so streamed bodies are sent as they are read and not buffered first.
        this.client.setChunkedEncodingSize(bufferSize);
    }
    
    // <editor-fold defaultstate="collapsed" desc="Common get/set methods">
    public final boolean hasTokenProvider() {
        if (tokenProvider != null) {
            return true;
        }
        return false;
    }

    public TokenProvider getTokenProvider() {
        return tokenProvider;
    }

    protected final Client getClient() {
        return client;
    }
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Methods to be overriden">
    protected abstract RestRequestBuilder buildRequest(HttpMethod method, String path, String accessToken, Map<String, Object> queryParams, Map<String, Object> headers, InputStream requestStream, MediaType contentType);

    /**
     * Used as Accept on every request, and as the Content-Type of a streamed body that has no
     * explicit type.
     */
    public abstract MediaType getMediaType();

    public abstract ProxyServer getUserData() throws ServiceException2;
    // </editor-fold>
    
    // <editor-fold defaultstate="collapsed" desc="Service proxy methods">
    protected final <T> T performRequest(HttpMethod method, Class<T> returnType, String path, String[] pathSegments) throws ServiceException2 {
        return performRequest(method, returnType, null, path, pathSegments);
    }

    protected final <T> T performRequest(HttpMethod method, Class<T> returnType, Class classItem, String path, String[] pathSegments) throws ServiceException2 {
        return performRequest(method, returnType, classItem, path, pathSegments, null);
    }

    protected final <T> T performRequest(HttpMethod method, Class<T> returnType, Class classItem, String path, String[] pathSegments, Map<String, Object> queryParams) throws ServiceException2 {
        return performRequest(method, returnType, classItem, path, pathSegments, queryParams, null);
    }

    protected final <T> T performRequest(HttpMethod method, Class<T> returnType, Class classItem, String path, String[] pathSegments, Map<String, Object> queryParams, Map<String, Object> headers) throws ServiceException2 {
        return performRequest(method, returnType, classItem, path, pathSegments, queryParams, headers, null);
    }

    protected final <T> T performRequest(HttpMethod method, Class<T> returnType, Class classItem, String path, String[] pathSegments, Map<String, Object> queryParams, Map<String, Object> headers, InputStream requestStream) throws ServiceException2 {
        // Append the path segments to the path
        for (String pathSegment : pathSegments) {
            // Adds exactly one '/' between parts. For example, "drive/" with {"items","abc"} gives
            // "drive/items/abc", and "drive" with {"x"} gives "drive/x".
            if (path.endsWith("/")) {
                path = path + pathSegment;
            } else {
                path = path + "/" + pathSegment;
            }
        }

        // Prepare request
        RestRequestBuilder requestBuilder = null;

        try {
            // A token is fetched for every request, so expired tokens are refreshed here. A
            // refresh failure, which OAuthClientTokenProvider raises as IllegalStateException, is
            // caught and wrapped below.
            String accessToken = tokenProvider.getAccessToken();

            // The content type is always passed as null, so a streamed body gets the service media
            // type from the builder.
            requestBuilder = buildRequest(method, path, accessToken, queryParams, headers, requestStream, null);

        } catch (Exception ex) {
            throw new ServiceException2("[RestStorageService.performRequest] Failed to get new RestRequestBuilder: " + ex.getMessage(), ex);
        }

        // This call is outside the try, so any exception from a subclass's prepareRequest
        // propagates unwrapped.
        requestBuilder.prepareRequest();

        // Execute request
        ClientResponse response = null;
        try {
            response = requestBuilder.execute();

        } catch (IOException ex) {
            throw new ServiceException2("[RestStorageService.performRequest] Failed in RestRequestBuilder.methodExecute: " + ex.getMessage(), ex);
        }

        // Handle response error
        if ((response.getStatus() != 200) && (response.getStatus() != 201) && (response.getStatus() != 204)) {
            if (response.hasEntity()) {
                String sResponseEntity = response.getEntity(String.class);
                try {
                    // A parsed ErrorResponseEntity gives the exception the API's message and error
                    // code. That ServiceException2 is not an IOException, so it passes the catch
                    // below.
                    ErrorResponseEntity errorResponseEntity = BackupSetActions.parseJson(sResponseEntity, ErrorResponseEntity.class);

                    throw new ServiceException2(errorResponseEntity.getError().getMessage(), response.getStatus(), errorResponseEntity.getError().getCode());
                } catch (IOException ex) { // if exception thrown, send the original sResponseEntity
                    throw new ServiceException2(sResponseEntity, response.getStatus(), null);
                }
            } else {
                // With no body, the reason phrase becomes the message and the status family name
                // becomes the error code, for example CLIENT_ERROR for 404.
                throw new ServiceException2(response.getStatusInfo().getReasonPhrase(), response.getStatus(), response.getStatusInfo().getFamily().name());
            }
        }

        // Process response data
        T responseData = null;
        // DELETE always yields null, even when the response has a body.
        if (method == HttpMethod.DELETE) {
            responseData = null;
        } else if (method == HttpMethod.HEAD) {
            // HEAD returns the response headers only when MultivaluedMap is requested; for any
            // other type it yields null.
            if (returnType.equals(MultivaluedMap.class)) {
                responseData = (T) response.getHeaders();
            } else {
                responseData = null;
            }
        } else if (response.hasEntity()) {
            // return the raw content stream when an InputStream is requested
            if (returnType.equals(InputStream.class)) {
                // The stream is returned unread, so the caller owns it and has to close it.
                InputStream inputStreamContent = (InputStream) response.getEntityInputStream();
                return (T) inputStreamContent;
            }

            // otherwise, read the body as a JSON string
            String sJSONStringResponse = response.getEntity(String.class);

            // Callers asking for String get the body unparsed.
            if (returnType.equals(String.class)) {
                return (T) sJSONStringResponse;
            } else {
                try {
                    responseData = null;
                    // A List return type with classItem set is read as a List of classItem, using
                    // a mapper that ignores unknown JSON properties.
                    if ((returnType == java.util.List.class) && (classItem != null)) {
                        if (returnType != List.class) {
                            throw new IllegalArgumentException("[JsonUtils.parseJsonResponseDataAsList] List is the only supporting Collection type! " + returnType.toString() + " is not supported.");
                        }
                        ObjectMapper mapper = new ObjectMapper();
                        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        responseData = (T) mapper.readValue(sJSONStringResponse, TypeFactory.defaultInstance().constructCollectionType(List.class, classItem));
                    } else {
                        // Everything else, including List without a classItem, is parsed into
                        // returnType. An IOException becomes a ServiceException2 with the raw body
                        // in its message.
                        responseData = BackupSetActions.parseJson(sJSONStringResponse, returnType);
                    }
                } catch (IOException ex) {
                    throw new ServiceException2("[RestStorageService.performRequest] Failed to parse JSON string: " + sJSONStringResponse, ex);
                }
            }
        } else {
            // A successful response with no body, such as 204, yields null.
            responseData = null;
        }

        return responseData;
    }
    // </editor-fold>
}
