package com.alrero.backup;

/**
 * Holds the answer to the last confirmation question asked.
 */
public interface ConfirmHandler {
    ConfirmOption getUserOption();

    void setUserOption(int questionID, String[] params);

    /** Asks the question; the answer is then read with getOption. */
    default void show(int questionID, String[] params) {
        setUserOption(questionID, params);
    }

    default ConfirmOption getOption() {
        return getUserOption();
    }
}
