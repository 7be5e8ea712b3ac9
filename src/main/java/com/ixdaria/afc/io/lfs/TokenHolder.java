/*
 * Keeps when a write token was taken and its message; WriteTokenManager stores one per thread name
 * when token debugging is on and prints them while freezing.
 */
package com.ixdaria.afc.io.lfs;

final class TokenHolder {
    private long time;
    private String message;
    
    public TokenHolder(WriteTokenManager wtm, long time, String message) {
        this.time = time;
        this.message = message;
    }
    
    public final long getTime() {
        return time;
    }
    
    public final String getMessage() {
        return message;
    }
}
