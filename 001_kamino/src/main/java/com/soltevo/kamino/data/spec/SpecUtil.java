/*
 * Null checks for spec constructors and setters: each overload returns its argument unchanged, or
 * throws IllegalStateException whose message starts with the given parameter name. Overloads keep
 * the argument's static type, so a caller can assign the result straight to a typed field without
 * a cast.
 */
package com.soltevo.kamino.data.spec;

import java.util.List;
import java.util.Map;

/**
 * Util class used by the data spec to ensure that the required instance variable
 * are not null and throws an illegal state exception if it is.
 *
 */
public class SpecUtil {

    /**
     * The private constructor stops instantiation, since every member is static.
     */
    private SpecUtil() {
    }

    /**
     * String arguments pick this overload over the Object one. For example, notNull(null, "mor")
     * throws "mor must not be null."
     */
    public static String notNull(String obj, String param) {
        if (obj == null) {
            throw new IllegalStateException(param + " must not be null.");
        }
        return obj;
    }

    public static Object notNull(Object obj, String param) {
        if (obj == null) {
            throw new IllegalStateException(param + " must not be null.");
        }
        return obj;
    }

    public static Map notNull(Map obj, String param) {
        if (obj == null) {
            throw new IllegalStateException(param + " must not be null.");
        }
        return obj;
    }

    public static VmSpec notNull(VmSpec obj, String param) {
        if (obj == null) {
            throw new IllegalStateException(param + " must not be null.");
        }
        return obj;
    }

    /**
     * Returns a raw List, so assigning it to a generic field is an unchecked conversion.
     */
    public static List notNull(List obj, String param) {
        if (obj == null) {
            throw new IllegalStateException(param  + " must not be null.");
        }
        return obj;
    }

    public static DatastoreSpec notNull(DatastoreSpec obj, String param) {
        if (obj == null) {
            throw new IllegalStateException(param + " must not be null.");
        }
        return obj;
    }

    public static ControllerSpec notNull(ControllerSpec obj, String param) {
        if (obj == null) {
            throw new IllegalStateException(param + " must not be null.");
        }
        return obj;
    }

    /**
     * Takes boxed sizes, such as the volume size in MB.
     */
    public static Long notNull(Long obj, String param) {
        if (obj == null) {
            throw new IllegalStateException(param + " must not be null.");
        }
        return obj;
    }

    public static CloneSpec notNull(CloneSpec obj, String param) {
        if (obj == null) {
            throw new IllegalStateException(param + " must not be null.");
        }
        return obj;
    }

}
