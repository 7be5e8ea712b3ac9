/*
 * Answers a confirm prompt can yield, with UNKNOWN as the fallback value.
 */
package com.alrero.backup;

public enum ConfirmOption {
    UNKNOWN,
    YES,
    YES_TO_ALL,
    NO,
    NO_TO_ALL;

    /**
     * Trims, then matches constant names case-sensitively: " NO " gives NO, while "no", null or
     * blank gives UNKNOWN.
     */
    public static ConfirmOption fromName(String name) {
        if (name != null) {
            String trimmed = name.trim();
            if (!"".equals(trimmed)) {
                for (ConfirmOption option : values()) {
                    if (option.name().equals(trimmed)) {
                        return option;
                    }
                }
            }
        }
        return UNKNOWN;
    }
}
