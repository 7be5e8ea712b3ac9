package com.alrero.backup;

/**
 * showMessage asks a yes/no question and isYes reports whether the reply was yes.
 */
public interface YesNoPrompt {
    void showMessage(int questionID, String replacement, boolean customize);

    boolean isYes();
}
