package com.ixdaria.obc.core.profile;

/**
 * A request that names the server stub it is posted to.
 */
public interface StubUriProvider
{
	/** The path of the server stub, or null when the request names none. */
	String getStubURI();
}
