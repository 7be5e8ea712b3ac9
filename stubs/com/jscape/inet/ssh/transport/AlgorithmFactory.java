package com.jscape.inet.ssh.transport;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the algorithm list of an outside SSH client library that no registry serves: the
 * cipher names added here are offered first when JSch negotiates the session.
 */
public class AlgorithmFactory {
	private final Set<String> ciphers = new LinkedHashSet<String>();

	public void addCipher(String name, String transformation, int keyLength) {
		ciphers.add(name);
	}

	public String cipherList(String defaults) {
		Set<String> all = new LinkedHashSet<String>(ciphers);
		for (String name : defaults.split(","))
			all.add(name);
		return String.join(",", all);
	}
}
