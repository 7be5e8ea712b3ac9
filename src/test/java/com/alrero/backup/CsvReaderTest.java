package com.alrero.backup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import org.junit.Test;

public class CsvReaderTest
{
	@Test
	public void readsBackWhatWriterWrote() throws Exception
	{
		String[] record = { "#first", "a,b", "say \"hi\"", "line1\nline2\tx", "back\\slash", "" };
		StringWriter text = new StringWriter();
		CsvWriter w = new CsvWriter(text, '#');
		w.writeNext(record);
		w.flush();

		CsvReader r = new CsvReader(new StringReader("# comment\n\n" + text), "nrtf", "\n\r\t\f", "#;!");
		assertArrayEquals(record, r.readNext());
		assertNull(r.readNext());
	}
}
