/*
 * Publishes itself through a static getter in onCreate, so getInstance() returns null before that;
 * the config it holds starts at the default city and is swapped whole by setWeatherConfig.
 */
package com.brinedor.weather.widget;

import android.app.Application;
import android.os.Binder;
import android.os.IBinder;

import com.brinedor.weather.ipc.data.WeatherConfig;

/**
 * Holds the client binder that identifies this widget to the main app's provider, and the
 * weather config and minimum version the provider handed over.
 */
public class App extends Application {

    private static App instance;

    /**
     * One Binder for the whole process; the provider files joined clients and their listeners
     * under its identity, so it must stay the same object.
     */
    private final IBinder clientBinder = new Binder();
    private WeatherConfig weatherConfig;
    private int supportMiniVersion;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Until the main app hands its config over, the widget loads the default city itself.
        weatherConfig = new WeatherConfig(getString(R.string.default_city));
    }

    public IBinder getClientBinder() {
        return clientBinder;
    }

    public WeatherConfig getWeatherConfig() {
        return weatherConfig;
    }

    public void setWeatherConfig(WeatherConfig weatherConfig) {
        this.weatherConfig = weatherConfig;
    }

    public void setSupportMiniVersion(int supportMiniVersion) {
        this.supportMiniVersion = supportMiniVersion;
    }
}
