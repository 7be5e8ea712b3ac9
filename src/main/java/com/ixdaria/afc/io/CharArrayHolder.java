/*
 * Keeps a package-visible int size, set to zero on construction.
 */
package com.ixdaria.afc.io;

public class CharArrayHolder
{
    int size;
    
    public CharArrayHolder() {
        this.size = 0;
    }
    
    public char[] getChars() {
        return null;
    }    
}
