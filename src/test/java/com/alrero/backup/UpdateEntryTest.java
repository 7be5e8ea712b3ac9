package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import org.jdom.Element;
import org.junit.Test;

public class UpdateEntryTest {

    @Test
    public void readsTheUpdateElementAndEmptiesAbsentAttributes() {
        Element e = new Element("Update");
        e.setAttribute("version", "6.2.0.0");
        e.setAttribute("compatible", "6.1.0.0");
        e.setAttribute("url", "/u/610.zip");
        e.setAttribute("size", "42");
        UpdateEntry entry = new UpdateEntry("", "");
        entry.loadFromElement(e);
        assertEquals("6.2.0.0", entry.getResolved(true));
        assertEquals("6.1.0.0", entry.getValue());
        assertEquals("/u/610.zip", entry.getUrl());
        assertEquals("42", entry.getSize());
        assertEquals("", entry.getCrc());
        assertEquals("", entry.getLastModified());
    }
}
