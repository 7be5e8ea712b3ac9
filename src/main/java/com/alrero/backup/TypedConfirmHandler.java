/*
 * prompt takes a question ID, message, NamePair options and default index; getUserOption returns a
 * NamePair.
 */
package com.alrero.backup;

public interface TypedConfirmHandler {
    public NamePair getUserOption();

    public void prompt(int questionID, String msg, NamePair[] optionsList, int defaultIndex);
}
