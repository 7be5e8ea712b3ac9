package com.alrero.backup;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HyperVBackupMgrTest {

    @Test
    public void componentPathLosesItsOuterBackslashes() {
        assertEquals("vm1", HyperVBackupMgr.normalizeComponent("\\vm1\\"));
        assertEquals("a\\b", HyperVBackupMgr.normalizeComponent("\\\\a\\b"));
        assertEquals("", HyperVBackupMgr.normalizeComponent("\\\\"));
    }
}
