package com.jscape.inet.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jscape.inet.ssh.transport.TransportConfiguration;
import com.jscape.inet.ssh.util.SshParameters;

/**
 * Stand-in for the configuration of an outside SSH client library that no registry serves; it
 * opens the JSch session that Ssh and Scp work over.
 */
public class SshConfiguration {
	private final TransportConfiguration transportConfiguration = new TransportConfiguration();

	public TransportConfiguration getTransportConfiguration() {
		return transportConfiguration;
	}

	public Session openSession(SshParameters p) throws SshException {
		try {
			Session session = new JSch().getSession(p.username, p.host, p.port);
			session.setPassword(p.password);
			session.setConfig("StrictHostKeyChecking", "no");
			String ciphers = transportConfiguration.getAlgorithmFactory().cipherList(JSch.getConfig("cipher.s2c"));
			session.setConfig("cipher.s2c", ciphers);
			session.setConfig("cipher.c2s", ciphers);
			session.setSocketFactory(p.getConnectionParameters());
			session.setTimeout(p.readingTimeout);
			session.connect();
			return session;
		} catch (JSchException e) {
			throw new SshException(e.getMessage());
		}
	}
}
