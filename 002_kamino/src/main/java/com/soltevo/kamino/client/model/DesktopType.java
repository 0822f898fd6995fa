package com.soltevo.kamino.client.model;

/**
 * Integer codes for the desktop type chosen in the View server step.
 */
public class DesktopType {

    /**
     * Denotes that virtual desktops will correspond to
     * a one to one relationship with the user and the desktop
     * the user will actually be using.
     */
    public static final int INDIVIDUAL_DESKTOP = 0;

    /**
     * Denotes that virtual desktops will be 'pooled'
     * for multiple users.
     */
    public static final int DESKTOP_POOL = 1;

}
