/*
 * Adapts a ConsoleRestorePrompt to FileOptionPrompt: getKey asks the prompt for a key on every
 * call, while promptRetry stores the retry answer that getOption later returns.
 */
package com.alrero.backup;

import com.ixdaria.obc.core.ProjectInfo;
import com.ixdaria.obc.core.rset.file.ConsoleRestorePrompt;

public final class FileOptionHandler implements FileOptionPrompt {
    static {
        ProjectInfo.getResource();
    }

    private ConsoleRestorePrompt prompt;
    /**
     * Stays UNKNOWN until promptRetry runs; each later call replaces it.
     */
    private FileOption userOption = FileOption.UNKNOWN;

    public FileOptionHandler(ConsoleRestorePrompt consoleRestorePrompt) {
        this.prompt = consoleRestorePrompt;
    }

    public final String getKey() {
        return this.prompt.promptEncryptingKey();
    }

    @Override
    public final FileOption getOption() {
        return this.userOption;
    }

    @Override
    public final void promptRetry(String encrytionType, String key) {
        this.userOption = this.prompt.promptEncryptingKeyRetry(encrytionType, key);
    }
}
