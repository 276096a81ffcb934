package com.eldavex.mycham.util;

public class Util {

    /**
     * True for null and for "".
     */
    public static boolean emptyStr(String str) {
        // Whitespace-only text such as " " is not empty here.
        return str == null || str.isEmpty();
    }
}
