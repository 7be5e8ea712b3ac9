/*
 * Builds one fixed table at class load that pairs keys from LocalizedResources.nextSeq with string
 * values, and hands it to the LocalizedResources base through getContents. Only unknownKey is
 * public; the other keys are private to this class.
 */
package com.alrero.backup;

public final class ExceptionMessages extends LocalizedResources {
    public static final String unknownKey;
    private static String authFailedKey;
    private static String outOfSeqKey;
    private static String invalidOptionKey;
    private static String invalidTransferModeKey;
    private static String corruptedBlockKey;
    private static String unknownBlockKey;
    private static String cannotConnectKey;
    private static Object[][] contents;

    static {
        // Each key comes from its own nextSeq call, in this order, and the contents table below
        // must pair every key with its own string. Adding a key means adding a nextSeq line and a
        // matching row.
        unknownKey = LocalizedResources.nextSeq();
        authFailedKey = LocalizedResources.nextSeq();
        outOfSeqKey = LocalizedResources.nextSeq();
        invalidOptionKey = LocalizedResources.nextSeq();
        invalidTransferModeKey = LocalizedResources.nextSeq();
        corruptedBlockKey = LocalizedResources.nextSeq();
        unknownBlockKey = LocalizedResources.nextSeq();
        cannotConnectKey = LocalizedResources.nextSeq();
        contents = new Object[][]{new Object[]{unknownKey, "UNKNOWN_EXPT"}, new Object[]{authFailedKey, "EXPT_AUTH_FAILED"}, new Object[]{outOfSeqKey, "OUT_OF_SEQ_EXPT"}, new Object[]{invalidOptionKey, "INVALID_OPTION_EXPT"}, new Object[]{invalidTransferModeKey, "INVALID_TRANSFER_MODE_EXPT"}, new Object[]{corruptedBlockKey, "EXPT_CORRUPTED_BLOCK"}, new Object[]{unknownBlockKey, "EXPT_UNKNOWN_BLOCK"}, new Object[]{cannotConnectKey, "EXPT_CANNOT_CONNECT"}};
    }

    @Override
    public final Object[][] getContents() {
        // Returns the shared static array itself, not a copy, so edits made through it change the
        // table for every instance.
        return contents;
    }
}
