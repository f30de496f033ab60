/*
 * Logs each event at info level under one tag, with params in brackets: logEvent("tap", "a", "b")
 * writes "tap [a, b]".
 */
package com.brinedor.weather.widget.util;

import android.util.Log;

import java.util.Arrays;

/**
 * Writes usage events to the log, where an analytics service would receive them.
 */
public class EventLogger {

    private static final String TAG = "EventLogger";

    public static void logEvent(String event, String... params) {
        Log.i(TAG, event + " " + Arrays.toString(params));
    }
}
