package com.alrero.backup;

import java.security.SecureRandom;

/**
 * Cipher parameters together with the source of randomness to use with them.
 */
public class ParametersWithRandom implements EventSource
{
	private final EventSource parameters;
	private final SecureRandom random;

	public ParametersWithRandom(EventSource parameters, SecureRandom random)
	{
		this.parameters = parameters;
		this.random = random;
	}

	public EventSource getParameters()
	{
		return parameters;
	}
}
