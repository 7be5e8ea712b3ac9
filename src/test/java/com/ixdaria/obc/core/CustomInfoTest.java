package com.ixdaria.obc.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CustomInfoTest
{
	@Test
	public void readsHiddenLanguagesFromCustomXml() throws Exception
	{
		File file = new File(Files.createTempDirectory("custom").toFile(), "custom.xml");
		Files.write(file.toPath(), "<custom><GUI force-impersonation=\"true\" hide-language-fr=\"true\" hide-language-de=\"false\"/></custom>".getBytes("UTF-8"));

		CustomInfo info = new CustomInfo(file);

		assertTrue(info.isForceImpersonation());
		assertTrue(info.isFrenchDisabled());
		assertFalse(info.isGermanDisabled());
		assertFalse(info.isEnglishDisabled());
	}
}
