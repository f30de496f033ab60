/*
 * Fixes the remote-service flag at compile time; isRemoteServiceEnabled always returns true.
 */
package com.brinedor.weather.widget;

public class Switches {

    private static final boolean REMOTE_SERVICE_ENABLED = true;

    public static boolean isRemoteServiceEnabled() {
        return REMOTE_SERVICE_ENABLED;
    }
}
