package com.ixdaria.afc.cpf;

/**
 * Default backup set; it keeps no state.
 *
 */
public class DefaultBackupSet
{
    /**
     * Both arguments are discarded, so the values passed have no effect.
     */
    public DefaultBackupSet()
    {
        this("", "");
    }

    // The arguments are not stored.
    public DefaultBackupSet(String aID, String aPath)
    {
    }
}
