// Stand-in for the controller library's collection helpers: called members only.
package com.soltevo.offtap.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class Utils {
    private Utils() {
    }

    @SafeVarargs
    public static <T> Set<T> toSet(T... items) {
        return new HashSet<T>(Arrays.asList(items));
    }
}
