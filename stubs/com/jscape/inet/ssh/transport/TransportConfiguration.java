package com.jscape.inet.ssh.transport;

/**
 * Stand-in for the transport settings of an outside SSH client library that no registry serves.
 */
public class TransportConfiguration {
	private final AlgorithmFactory algorithmFactory = new AlgorithmFactory();

	public AlgorithmFactory getAlgorithmFactory() {
		return algorithmFactory;
	}
}
