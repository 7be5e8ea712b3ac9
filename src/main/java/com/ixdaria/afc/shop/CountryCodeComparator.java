/*
 * Orders country-code keys by plain String.compareTo, after casting both raw Object arguments to
 * String.
 */
package com.ixdaria.afc.shop;

import java.util.Comparator;

final class CountryCodeComparator implements Comparator
{
    public final int compare( Object a, Object b )
    {
        String aa = (String)a;
        String ab = (String)b;
        String ac = aa;
        return aa.compareTo( ab );
    }
}
