package com.alrero.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import org.junit.Test;

public class DeltaUnitTest
{
	private static DataInputStream write(DeltaUnit... units) throws Exception
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		int size = 0;
		for (DeltaUnit u : units)
		{
			u.write(out);
			size += u.size();
		}
		out.flush();
		assertEquals(size, bytes.size());
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	@Test
	public void unitsReadBackAsWritten() throws Exception
	{
		byte[] data = { 9, 1, 2, 3, 9 };
		DataInputStream in = write(new DeltaHeaderUnit(), new DeltaUseUnit(4096, 8192), new DeltaAppendUnit(100, 3, data, 1, 3), new DeltaEndUnit());

		assertTrue(DeltaUnit.read(in, false) instanceof DeltaHeaderUnit);
		DeltaUnit use = DeltaUnit.read(in, false);
		assertEquals(DeltaUnit.USE, use.getType());
		assertEquals(4096, use.getDataStart());
		assertEquals(8192, use.getLength());
		DeltaAppendUnit append = (DeltaAppendUnit) DeltaUnit.read(in, false);
		assertEquals(100, append.getDataStart());
		assertArrayEquals(new byte[] { 1, 2, 3 }, append.getData());
		assertTrue(DeltaUnit.read(in, false) instanceof DeltaEndUnit);
	}

	@Test
	public void readNextSkipsAppendDataBeforeTarget() throws Exception
	{
		byte[] data = { 1, 2, 3, 4 };
		DataInputStream in = write(new DeltaAppendUnit(0, 4, data, 0, 4), new DeltaAppendUnit(4, 4, data, 0, 4), new DeltaEndUnit());

		DeltaAppendUnit first = (DeltaAppendUnit) DeltaUnit.readNext(in, 0, 6);
		assertNull(first.getData());
		assertEquals(4, first.getLength());
		assertEquals(first.size(), first.getDataSize());
		DeltaAppendUnit second = (DeltaAppendUnit) DeltaUnit.readNext(in, 4, 6);
		assertArrayEquals(data, second.getData());
		assertTrue(DeltaUnit.read(in, true) instanceof DeltaEndUnit);
	}
}
