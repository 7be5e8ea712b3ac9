package com.ixdaria.afc.cloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class S3CompatibleCloudAccessInfoTest
{
	@Test
	public void onlyAnotherHostThanTheDefaultIsACustomEndpoint()
	{
		assertFalse(new S3CompatibleCloudAccessInfo("s3.amazonaws.com", 443, "id", "secret", true, "top", "", null).isCustomEndpoint());
		assertTrue(new S3CompatibleCloudAccessInfo("storage.example.com", 9000, "id", "secret", false, "top", "", null).isCustomEndpoint());
	}
}
