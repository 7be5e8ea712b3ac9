/*
 * Console ConfirmHandler: setUserOption asks through ConsoleRestorePrompt with params alone
 * (questionID is not used) and stores the answer that getUserOption returns.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.rset.file.ConsoleRestorePrompt;

public final class ConsoleConfirmHandler implements ConfirmHandler {
    /**
     * Read once at class load; when the property is true, getUserOption returns YES_TO_ALL
     * regardless of any stored answer.
     */
    public static final boolean debugEnforceYesToAll = "true".equalsIgnoreCase(System.getProperty("com.ixdaria.obc.ui.ConfirmConsole.DEBUG_ENFORCE_2_YES_TO_ALL"));
    private ConfirmOption userOption = ConfirmOption.UNKNOWN;

    @Override
    public final ConfirmOption getUserOption() {
        if (debugEnforceYesToAll) {
            return ConfirmOption.YES_TO_ALL;
        }
        return userOption;
    }

    @Override
    public final void setUserOption(int questionID, String[] params) {
        userOption = ConsoleRestorePrompt.promptYesNoAll(params);
    }
}
