package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpoolEntryTest {

    @Test
    public void operationIsShownOnlyWhenGiven() {
        assertEquals("[t] [INFO] [copy] done", new SpoolEntry("t", "INFO", "copy", "done").toString());
        assertEquals("[t] [INFO] done", new SpoolEntry("t", "INFO", "", "done").toString());
    }
}
