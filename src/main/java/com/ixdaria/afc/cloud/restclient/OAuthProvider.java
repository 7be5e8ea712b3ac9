/*
 * Marker interface that only brings the CloudConstants values to implementors.
 */
package com.ixdaria.afc.cloud.restclient;

import com.ixdaria.afc.cloud.CloudConstants;

public interface OAuthProvider extends CloudConstants {
}
