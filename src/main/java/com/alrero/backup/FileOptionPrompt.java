package com.alrero.backup;

public interface FileOptionPrompt {
    String getKey();

    FileOption getOption();

    void promptRetry(String encrytionType, String key);
}
