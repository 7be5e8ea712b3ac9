package com.alrero.backup;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UpdateInfoTest {

    private static UpdateInfo update(String version, String compatible) {
        UpdateInfo info = new UpdateInfo();
        info.setSpec(version);
        info.setValue(compatible);
        return info;
    }

    @Test
    public void appliesOnlyToOlderVersions() {
        UpdateInfo info = update("6.2.0.0", "");
        assertTrue(info.matchesSpec("6.1.0.0"));
        assertFalse(info.matchesSpec("6.2.0.0"));
        assertFalse(info.matchesSpec("6.3.0.0"));
    }

    @Test
    public void compatibleListLimitsTheVersions() {
        assertTrue(update("6.2.0.0", "").matchesAny("5.0.0.0"));
        assertTrue(update("6.2.0.0", "5.0.0.0, 6.1.0.0").matchesAny("6.1.0.0"));
        assertFalse(update("6.2.0.0", "6.1.0.0").matchesAny("5.0.0.0"));
    }
}
