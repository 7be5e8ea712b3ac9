package com.ixdaria.afc.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ProxyInfoTest
{
	@Test
	public void domainUserIsSplitForNtlm()
	{
		ProxyInfo proxy = new ProxyInfo("proxy", "8080", "CORP\\alice", "pw", "HTTP");
		assertEquals("CORP", proxy.getDomain());
		assertEquals("alice", proxy.getUser());

		ProxyInfo plain = new ProxyInfo("proxy", "8080", "bob", "pw", "HTTP");
		assertNull(plain.getDomain());
		assertEquals("bob", plain.getUser());
	}
}
