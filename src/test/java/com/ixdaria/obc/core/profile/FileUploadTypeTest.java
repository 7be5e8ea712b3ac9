package com.ixdaria.obc.core.profile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileUploadTypeTest
{
	@Test
	public void newAndDeleteKindsAreTheFourOfEachAndDecodeByOrdinal()
	{
		int news = 0, deletes = 0;
		for (FileUploadType t : FileUploadType.values())
		{
			assertEquals(t, FileUploadType.BY_ORDINAL[t.ordinal()]);
			if (t.isNew()) news++;
			if (t.isDelete()) deletes++;
		}
		assertEquals(4, news);
		assertEquals(4, deletes);
	}
}
