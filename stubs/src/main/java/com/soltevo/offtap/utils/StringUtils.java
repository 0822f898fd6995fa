// Stand-in for the controller library's string helpers: called members only.
package com.soltevo.offtap.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /** Null or empty. */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /** Holds something other than blanks or the text "null". */
    public static boolean isReal(String s) {
        return s != null && !s.trim().isEmpty() && !"null".equalsIgnoreCase(s.trim());
    }
}
