package com.alrero.backup;

/**
 * readInput returns OK once both values are read, after which the getters hold them.
 */
public interface ConsoleInput {
    InputResult readInput(String str, String str2, String str3, String str4, String str5);

    String getFirstValue();

    String getSecondValue();

    default InputResult show(String str, String str2, String str3, String str4, String str5) {
        return readInput(str, str2, str3, str4, str5);
    }

    /** The first value read: the user name of a login. */
    default String getUsername() {
        return getFirstValue();
    }

    /** The second value read: the password of a login. */
    default String getPassword() {
        return getSecondValue();
    }
}
