package com.zalmevel.mongodb.tools.utils;

public final class StringUtils {

    /**
     * True for null or "". Whitespace is not trimmed, so " " is not empty.
     */
    public static boolean isEmpty(String str) {
        return null == str || str.isEmpty();
    }
}
