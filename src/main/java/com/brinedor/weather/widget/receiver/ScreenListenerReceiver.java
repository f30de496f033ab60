/*
 * Turns each screen-on broadcast into a REQUEST_WEATHER_DATA_ACTION start of WeatherClientService
 * and ignores every other action.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.service.WeatherClientService;

/**
 * Asks the client service for fresh weather when the screen turns on.
 */
public class ScreenListenerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Android delivers ACTION_SCREEN_ON only to receivers registered in code, not in the
        // manifest.
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            WeatherClientService.startWithAction(context, WeatherClientService.REQUEST_WEATHER_DATA_ACTION);
        }
    }
}
