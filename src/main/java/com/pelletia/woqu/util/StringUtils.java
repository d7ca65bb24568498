package com.pelletia.woqu.util;

/**
 * String checks that accept null.
 */
public class StringUtils {

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
