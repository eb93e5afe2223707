/*
 * Stand-in for the Nokia UI API's DeviceControl, which the phone itself provides. It is not
 * packed into the MIDlet jar; the emulator gets it on its class path. It only prints the call.
 */
package com.nokia.mid.ui;

public class DeviceControl {

    /**
     * Prints only; Nokia's real call changes the device lights.
     */
    public static void setLights(int num, int level) {
        System.out.println("DeviceControl.setLights(" + num + ", " + level + ")");
    }
}
