package com.ixdaria.obc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.alrero.backup.LocalizedResources;

public class ObcResTest
{
	@Test
	public void languageWithoutItsOwnTextsFallsBackToTheBaseBundleAndUnknownKeysToThemselves()
	{
		LocalizedResources.setLanguage("de");
		try
		{
			String text = ObcRes.RESOURCES.getMessage("BS_TEMP_DIR_ERROR", "/tmp/work", "access denied");

			assertTrue(text, text.contains("/tmp/work") && text.contains("access denied") && !text.startsWith("BS_TEMP_DIR_ERROR"));
			assertEquals("NO_SUCH_KEY_ANYWHERE", ObcRes.RESOURCES.getMessage("NO_SUCH_KEY_ANYWHERE", "x"));
		}
		finally
		{
			LocalizedResources.setLanguage("en");
		}
	}
}
