package com.ixdaria.afc.cpf;

/**
 * Default backup sets under a group policy: the sets that the policy gives its users. Their IDs
 * start with '-', as the IDs of the policy's global filters do (see GlobalFilterPolicy).
 */
public class DefaultBackupSetPolicy
{
    /**
     * True when the backup set was given by the policy; for example "-1234" is and "1234" is not.
     */
    public static boolean isEnforcement(String aBackupSetID)
    {
        return aBackupSetID != null && aBackupSetID.startsWith("-");
    }
}
