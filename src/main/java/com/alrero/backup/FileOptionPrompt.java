package com.alrero.backup;

public interface FileOptionPrompt {
    String getKey();

    FileOption getOption();

    void promptRetry(String encrytionType, String key);

    /** Asks for the key; the choice and the key are then read with getSelectedOption and getEnteredKey. */
    default void showPrompt(String encrytionType, String key) {
        promptRetry(encrytionType, key);
    }

    default FileOption getSelectedOption() {
        return getOption();
    }

    default String getEnteredKey() {
        return getKey();
    }
}
