/*
 * Supplies the access token and Jersey client that a storage service uses for its requests.
 */
package com.ixdaria.afc.cloud.restclient;

import com.sun.jersey.api.client.Client;

public interface TokenProvider {

    public String getAccessToken();

    public Client getClient();
}
