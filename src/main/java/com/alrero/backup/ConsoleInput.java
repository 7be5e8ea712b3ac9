package com.alrero.backup;

/**
 * readInput returns OK once both values are read, after which the getters hold them.
 */
public interface ConsoleInput {
    InputResult readInput(String str, String str2, String str3, String str4, String str5);

    String getFirstValue();

    String getSecondValue();
}
