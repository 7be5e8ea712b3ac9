package com.alrero.backup;

/**
 * A dialog that asks the user to pick one of several choices, such as the answer to a question
 * raised by a virtual machine; the picked choice is read with getSelection.
 */
public interface ChoicePrompt {

  /** Asks the question; style 2 is a yes/no question, style 3 any other choice. */
  void show(int style, String message, NamePair[] choices, int defaultChoice);

  /** Returns the picked choice, whose value is the action, or null when cancelled. */
  NamePair getSelection();
}
