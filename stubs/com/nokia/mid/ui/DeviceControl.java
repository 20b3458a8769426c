package com.nokia.mid.ui;

/**
 * Stand-in for the Nokia UI API's device control, which no registry serves: it has no light to
 * set, so it prints each new light level that it is given.
 */
public class DeviceControl {

    /** The level printed last, -1 before the first. */
    private static int lastLevel = -1;

    /** Prints the level of the light when it changes. */
    public static synchronized void setLights(int num, int level) {
        if (level != lastLevel) {
            lastLevel = level;
            System.out.println("DeviceControl: light " + num + " level " + level);
        }
    }
}
