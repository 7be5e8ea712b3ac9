/*
 * Callback taking a numeric id, a title and a visibility flag.
 */
package com.alrero.backup;

public interface MessageListener {
    void onMessage(int id, String title, boolean visible);
}
