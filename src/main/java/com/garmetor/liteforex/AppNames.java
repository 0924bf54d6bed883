/*
 * Holds a fixed array of two identifier strings for shared lookup.
 */
package com.garmetor.liteforex;

public final class AppNames {

    public final static String[] identifiers = new String[] {"liteforex", "lite.forex"};
}
