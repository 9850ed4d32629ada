/*
 * Stand-in for the Nokia UI device API (com.nokia.mid.ui.DeviceControl), which MicroEmulator does
 * not serve. A device, not rebuilt: the backlight call only records the last level asked for.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    public static int lightLevel;

    public static void setLights(int num, int level) {
        lightLevel = level;
    }
}
