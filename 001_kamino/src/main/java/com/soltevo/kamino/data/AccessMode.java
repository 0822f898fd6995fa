/*
 * Lists two access modes, DEDICATED and FLOATING, with no behavior.
 */
package com.soltevo.kamino.data;

public enum AccessMode {
    DEDICATED,
    FLOATING
}
