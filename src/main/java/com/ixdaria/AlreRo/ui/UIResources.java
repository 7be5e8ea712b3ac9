/*
 * Single shared source of localized messages for the cbUIRes module, built on FreeSpaceMessages
 * and reached through the static resources field.
 */
package com.ixdaria.AlreRo.ui;

import com.alrero.backup.FreeSpaceMessages;

/**
 * This class is for localization support 
 */
public final class UIResources extends FreeSpaceMessages
{
    public static final UIResources resources = new UIResources("cbUIRes");

    private UIResources(String moduleName)
    {
        super(moduleName);
    }

}
