/*
 * Resolves a host name once to all its addresses and hands them out in rotation, starting from a
 * random one, so callers can spread load over the addresses and fall back to the next one when a
 * connection fails. The lastIndex field marks where the current round of retries began, so
 * nextAddress can tell when it has gone all the way round.
 */
package com.alrero.backup;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.SecureRandom;

public final class HostAddresses {
    private static SecureRandom random;
    private String host;
    private InetAddress[] addresses;
    private int index;
    private int lastIndex;

    static {
        random = new SecureRandom();
    }

    public HostAddresses(String str) throws UnknownHostException {
        this.host = str;
        this.addresses = InetAddress.getAllByName(str);
        // The remainder of nextInt lies between -(length-1) and length-1, so its absolute value is
        // a valid index; for example, with 3 addresses, -7 % 3 is -1, which gives index 1. An
        // empty result would make the modulo divide by zero, but getAllByName throws
        // UnknownHostException before that can happen.
        this.index = Math.abs(random.nextInt() % this.addresses.length);
        this.lastIndex = -1;
    }

    public final String getHost() {
        return this.host;
    }

    /**
     * Passing false starts a new retry round from the current address; passing true keeps the
     * round that is already under way.
     */
    public final String getAddress(boolean z) {
        if (!z) {
            this.lastIndex = -1;
        }
        return this.addresses[this.index].getHostAddress();
    }

    public final void reset() {
        this.lastIndex = -1;
    }

    /**
     * With 3 addresses and index 1, the calls return addresses 2, 0 and 1, and the fourth call
     * returns null because index is back at lastIndex. A single address always gives null, since
     * there is nothing to fall back to.
     */
    public final String nextAddress() {
        if (this.addresses.length == 1) {
            return null;
        }
        if (this.lastIndex == -1) {
            this.lastIndex = this.index;
        } else if (this.lastIndex == this.index) {
            return null;
        }
        this.index = (this.index + 1) % this.addresses.length;
        return this.addresses[this.index].getHostAddress();
    }

    public final int getAddressCount() {
        return this.addresses.length;
    }
}
