/*
 * HTTP verbs for requests; RestRequestBuilder.execute sends each constant's name verbatim.
 */
package com.ixdaria.afc.cloud.restclient;

public enum HttpMethod {

    GET, POST, PUT, DELETE, MOVE, HEAD
}
