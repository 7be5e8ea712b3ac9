package com.alrero.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.jdom.Element;
import org.junit.Test;

public class PlatformPatchTest
{
	private static PlatformPatch patch(String include, String exclude)
	{
		Element e = new Element("patch");
		e.setAttribute("os", "NIX");
		e.setAttribute("compatible", "Linux, SunOS");
		if (include != null) e.setAttribute("include-user", include);
		if (exclude != null) e.setAttribute("exclude-user", exclude);
		Element url = new Element("url");
		url.setAttribute("path", "/patch/nix.zip");
		e.addContent(url);
		PlatformPatch p = new PlatformPatch();
		p.loadFromElement(e);
		return p;
	}

	@Test
	public void readsFamilyOsListAndUrls()
	{
		PlatformPatch p = patch(null, null);
		assertEquals("NIX", p.getOs());
		assertTrue(p.getCompatibleOs().contains("SunOS"));
		assertArrayEquals(new String[] { "/patch/nix.zip" }, p.getUrls());
	}

	@Test
	public void emptyIncludeListOffersThePatchToEveryUserButTheExcluded()
	{
		PlatformPatch p = patch("", "bob");
		assertTrue(p.isUserIncluded("alice"));
		assertTrue(p.isUserExcluded("BOB"));
		assertFalse(patch("carol", null).isUserIncluded("alice"));
	}

	@Test
	public void elementWrittenReadsBackTheSame()
	{
		PlatformPatch p = new PlatformPatch();
		p.loadFromElement(patch("a,b", "c").toElement());
		assertEquals("NIX", p.getOs());
		assertTrue(p.isUserIncluded("b"));
		assertTrue(p.isUserExcluded("c"));
	}
}
