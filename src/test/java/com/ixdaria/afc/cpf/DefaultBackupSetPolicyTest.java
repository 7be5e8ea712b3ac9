package com.ixdaria.afc.cpf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DefaultBackupSetPolicyTest {

    @Test
    public void onlySetsGivenByThePolicyAreEnforced() {
        assertTrue(DefaultBackupSetPolicy.isEnforcement("-1385712345678"));
        assertFalse(DefaultBackupSetPolicy.isEnforcement("1385712345678"));
    }
}
