package com.alrero.backup;

/**
 * Holds the answer to the last confirmation question asked.
 */
public interface ConfirmHandler {
    ConfirmOption getUserOption();

    void setUserOption(int questionID, String[] params);
}
