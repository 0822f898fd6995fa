/*
 * Two constants, one for a single desktop and one for a desktop pool.
 */
package com.soltevo.kamino.data;

public enum DesktopType {
    INDIVIDUAL_DESKTOP,
    DESKTOP_POOL;
}
