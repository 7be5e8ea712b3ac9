package com.alrero.backup;

/**
 * ask starts a yes/no question and isAnswered reports whether a reply has arrived.
 */
public interface YesNoPrompt {
    void ask(int questionID, String replacement, boolean customize);

    boolean isAnswered();
}
