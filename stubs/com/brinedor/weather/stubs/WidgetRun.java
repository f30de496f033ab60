/*
 * Runs as a JUnit test so that Robolectric supplies Android. Names other than the three mapped
 * ones become ACTION_PREFIX plus the name. Each report() first drains the main looper, then clears
 * the recorded broadcasts, so each section lists only what its own step caused.
 */
package com.brinedor.weather.stubs;

import static com.brinedor.weather.widget.service.WeatherClientService.ACTION_PREFIX;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * The start, not part of the test run: plays Android's and the widget's part under Robolectric.
 * Starts the weather API stand-in, installs the main-app stand-in for the city -Dcity (left out
 * with -DmainApp=false; the widget's own config gets the city too), starts WeatherClientService,
 * sends it the actions named in -Dactions (REQUEST_WEATHER_DATA, BIND_REMOTE_SERVICE, CLICK_REFRESH,
 * CLICK_SKIN, CLICK_WIDGET, CLICK_SETTING, PERIODIC_ALARM) and prints what each one caused: the
 * log, each broadcast with its extras, each started activity and each started service.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetRun {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        HttpServer api = WeatherApiServer.start(app);
        String city = System.getProperty("city", App.getInstance().getWeatherConfig().city);
        App.getInstance().setWeatherConfig(new WeatherConfig(city));
        if (Boolean.parseBoolean(System.getProperty("mainApp", "true"))) {
            MainWeatherApp.install(app, city);
        } else {
            MainWeatherApp.leaveOut(app);
        }
        System.out.println("== start");
        ServiceController<WeatherClientService> service = Robolectric.buildService(WeatherClientService.class).create();
        report();
        for (String name : System.getProperty("actions", "").split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            System.out.println("== " + name);
            String action = name.equals("REQUEST_WEATHER_DATA") ? WeatherClientService.REQUEST_WEATHER_DATA_ACTION
                    : name.equals("BIND_REMOTE_SERVICE") ? WeatherClientService.BIND_REMOTE_SERVICE_ACTION
                    : name.equals("PERIODIC_ALARM") ? ACTION_PREFIX + ".receiver.action.widget.PERIODIC_ALARM"
                    : ACTION_PREFIX + "." + name;
            service.withIntent(new Intent(action)).startCommand(0, 1);
            report();
        }
        api.stop(0);
    }

    private void report() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            System.out.println("broadcast: " + intent.getAction() + " " + intent.getExtras());
        }
        shadowOf(app).clearBroadcastIntents();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("activity: " + intent);
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("service: " + intent);
        }
    }
}
