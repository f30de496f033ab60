/*
 * Serves provider calls in-process on the caller's thread: requestData counts every call but loads
 * only for a client with a registered listener, blocking on WeatherLoader and answering with the
 * weather or ERROR_LOAD_FAILED. install() must precede the client's bind, and changeConfig
 * replaces the config before calling each listener.
 */
package com.brinedor.weather.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.brinedor.weather.WeatherLoader;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the main weather app (package com.brinedor.temperature.weather) under Robolectric:
 * its provider binder behind WeatherRemoteService, which keeps a config, records joined clients and
 * their listeners and loads the config's weather through WeatherLoader on request, and its
 * installed package with a launcher activity and OtherSettingActivity.
 */
public class MainWeatherApp extends IWeatherProviderService.Stub {

    public static final String PACKAGE = "com.brinedor.temperature.weather";
    public static final ComponentName REMOTE_SERVICE = new ComponentName(PACKAGE, "com.brinedor.weather.appwidget.WeatherRemoteService");
    public static final int SUPPORT_MINI_VERSION = 3;
    /** Sent to the listener when the weather for the config can't be loaded. */
    public static final int ERROR_LOAD_FAILED = 1;

    public final Map<IBinder, String> joined = new HashMap<>();
    public final Map<IBinder, IWeatherDataListener> listeners = new HashMap<>();
    public int requests;
    private final Context context;
    private WeatherConfig config;

    private MainWeatherApp(Context context, WeatherConfig config) {
        this.context = context;
        this.config = config;
    }

    /** Installs the main app with its config's city, and its provider for the bind. */
    public static MainWeatherApp install(Application app, String city) throws PackageManager.NameNotFoundException {
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        ComponentName launcher = new ComponentName(PACKAGE, "com.brinedor.weather.view.acitivity.MainActivity");
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);
        packageManager.addActivityIfNotPresent(new ComponentName(PACKAGE, "com.brinedor.weather.view.acitivity.OtherSettingActivity"));
        MainWeatherApp provider = new MainWeatherApp(app, new WeatherConfig(city));
        shadowOf(app).setComponentNameAndServiceForBindService(REMOTE_SERVICE, provider);
        return provider;
    }

    /** Leaves the main app out: as on a device without it, binds to its service fail. */
    public static void leaveOut(Application app) {
        shadowOf(app).declareComponentUnbindable(REMOTE_SERVICE);
    }

    /** What the main app does when its user changes a setting: keeps the config, tells the listeners. */
    public void changeConfig(String city, int changedAttr) throws RemoteException {
        config = new WeatherConfig(city);
        for (IWeatherDataListener listener : listeners.values()) {
            listener.onWeatherConfigSettingChanged(config, changedAttr);
        }
    }

    @Override
    public WeatherConfig requestWeatherConfig() {
        return config;
    }

    @Override
    public int getSupportMiniVersion() {
        return SUPPORT_MINI_VERSION;
    }

    @Override
    public void join(IBinder client, String packageName, int type) {
        joined.put(client, packageName);
    }

    @Override
    public void leave(IBinder client) {
        joined.remove(client);
    }

    @Override
    public void requestData(IBinder client) throws RemoteException {
        requests++;
        IWeatherDataListener listener = listeners.get(client);
        if (listener != null) {
            WeatherSetModel data = WeatherLoader.with(context).load(config).toBlocking().single();
            if (data != null) {
                listener.onLoadWeatherData(data);
            } else {
                listener.onRequestError(ERROR_LOAD_FAILED);
            }
        }
    }

    @Override
    public void registerWeatherDataListener(IBinder client, IWeatherDataListener listener) {
        listeners.put(client, listener);
    }

    @Override
    public void unregisterWeatherDataListener(IBinder client, IWeatherDataListener listener) {
        listeners.remove(client, listener);
    }
}
