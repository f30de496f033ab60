/*
 * Drives WeatherClientService under Robolectric against a local HTTP weather API and a fake
 * main-app provider, and checks the broadcasts, started services, started activities and provider
 * calls that each start, action, disconnect and teardown yields. The provider must be installed or
 * left out before onCreate binds, so each test sets up through start() or reinstallMainApp().
 * RxJava's io work runs inline, so results wait only on the main looper, which idle() drains.
 */
package com.brinedor.weather.widget.service;

import static com.brinedor.weather.stubs.MainWeatherApp.PACKAGE;
import static com.brinedor.weather.stubs.MainWeatherApp.REMOTE_SERVICE;
import static com.brinedor.weather.widget.service.WeatherClientService.ACTION_PREFIX;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.brinedor.weather.WeatherLoader;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.stubs.MainWeatherApp;
import com.brinedor.weather.stubs.WeatherApiServer;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class WeatherClientServiceTest {

    /**
     * Action of the weather broadcast, whose WeatherSetModel sits under INTENT_KEY_DATA, where
     * lastWeather() reads it.
     */
    private static final String UPDATE = ACTION_PREFIX + ".ACTION_UPDATE_WEATHER";
    private static final String ALARM = ACTION_PREFIX + ".receiver.action.widget.PERIODIC_ALARM";

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer api;
    private MainWeatherApp mainApp;
    private ServiceController<WeatherClientService> controller;

    @Before
    public void setUp() throws Exception {
        // subscribeOn(io) now runs work inline on the calling thread, so HTTP loads finish within
        // the call and only observeOn's main-looper posts are left for idle().
        RxJavaHooks.setOnIOScheduler(scheduler -> Schedulers.immediate());
        // The server takes the host and port of weather_api_url, so it must be stopped in tearDown
        // for the next test's server to bind them.
        api = WeatherApiServer.start(app);
        // As on a device: unbinding doesn't call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
    }

    @After
    public void tearDown() {
        api.stop(0);
        RxJavaHooks.reset();
    }

    /**
     * null leaves the main app out, so binds fail; otherwise the provider is installed before
     * create(), so the bind made in onCreate reaches it.
     */
    private void start(String mainAppCity) throws Exception {
        if (mainAppCity == null) {
            MainWeatherApp.leaveOut(app);
        } else {
            mainApp = MainWeatherApp.install(app, mainAppCity);
        }
        controller = Robolectric.buildService(WeatherClientService.class).create();
        // Robolectric posts service-connection callbacks to the main looper, so the provider is
        // joined and the first weather arrives only here.
        idle();
    }

    private void send(String... actions) {
        for (String action : actions) {
            // Every action reuses startId 1; a single idle() after the loop lets all of them
            // arrive before their posted work runs.
            controller.withIntent(new Intent(action)).startCommand(0, 1);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> broadcasts(String action) {
        List<Intent> found = new ArrayList<>();
        // The list holds every broadcast since the test began, so counts include those from
        // start().
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    private WeatherSetModel lastWeather() {
        List<Intent> updates = broadcasts(UPDATE);
        return updates.get(updates.size() - 1).getParcelableExtra("INTENT_KEY_DATA");
    }

    private List<Intent> startedServices(ComponentName component) {
        List<Intent> found = new ArrayList<>();
        // getNextStartedService removes each intent it returns, so this drains the queue and
        // discards starts of other components too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (component.equals(intent.getComponent())) {
                found.add(intent);
            }
        }
        return found;
    }

    /** Uninstalled, the main app's provider disconnects and the service stays unbound; then it comes back. */
    private void reinstallMainApp() throws Exception {
        start("Oslo");
        shadowOf(app.getPackageManager()).removePackage(PACKAGE);
        // Removing the package disconnects nothing, so the disconnect is delivered by hand to the
        // service's only bound connection.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(REMOTE_SERVICE);
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        // Drops the starts so far, so tests count only those after reinstall; install then points
        // REMOTE_SERVICE at a new provider with config Paris and replaces mainApp.
        shadowOf(app).clearStartedServices();
        mainApp = MainWeatherApp.install(app, "Paris");
    }

    @Test
    public void startGoesForegroundBindsAndRegistersScreenReceiver() throws Exception {
        start("Oslo");
        WeatherClientService service = controller.get();
        // The first start from onCreate is the ForegroundService helper, ahead of the remote
        // service.
        Intent foreground = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), foreground.getComponent().getClassName());
        // Running the helper with the recorded intent puts the service in the foreground under id
        // 2, then the helper leaves the foreground and stops itself.
        ForegroundService helper = Robolectric.buildService(ForegroundService.class, foreground).create().startCommand(0, 1).get();
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(helper).isForegroundStopped());
        assertTrue(shadowOf(helper).isStoppedBySelf());
        assertEquals(REMOTE_SERVICE, shadowOf(app).getNextStartedService().getComponent());
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).size());

        // A null intent, as on a restart after a kill, makes the service start itself again.
        service.onStartCommand(null, 0, 2);
        assertEquals(WeatherClientService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void refreshAndAlarmClicksAreRebroadcast() throws Exception {
        start(null);
        send(ACTION_PREFIX + ".CLICK_REFRESH");
        send(ALARM);
        // Start commands aren't broadcasts, so each count of one is the service rebroadcasting the
        // action.
        assertEquals(1, broadcasts(ACTION_PREFIX + ".CLICK_REFRESH").size());
        assertEquals(1, broadcasts(ALARM).size());
    }

    @Test
    public void skinClickOpensHomeScreen() throws Exception {
        start(null);
        send(ACTION_PREFIX + ".CLICK_SKIN");
        assertEquals("com.brinedor.weather.widget.activity.HomeScreenActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void widgetClickWithoutMainAppOpensMarket() throws Exception {
        start(null);
        send(ACTION_PREFIX + ".CLICK_WIDGET");
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // Without the main app, the widget click opens the market listing for the main app's
        // package, with a referrer.
        assertEquals("market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DAndroidWeatherForecast",
                market.getDataString());
    }

    @Test
    public void settingClickWithoutMainAppStartsNothing() throws Exception {
        start(null);
        shadowOf(app).clearStartedServices();
        send(ACTION_PREFIX + ".CLICK_SETTING");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void screenOnRequestsWeatherData() throws Exception {
        start(null);
        shadowOf(app).clearStartedServices();
        // The receiver the service registered turns this into a start of the service itself;
        // idle() delivers the broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        Intent request = shadowOf(app).getNextStartedService();
        assertEquals(WeatherClientService.REQUEST_WEATHER_DATA_ACTION, request.getAction());
        assertEquals(WeatherClientService.class.getName(), request.getComponent().getClassName());
    }

    @Test
    public void connectedProviderIsJoinedAndItsDataBroadcast() throws Exception {
        start("Oslo");
        assertEquals("Oslo", App.getInstance().getWeatherConfig().city);
        assertEquals(MainWeatherApp.SUPPORT_MINI_VERSION, (int) ReflectionHelpers.getField(App.getInstance(), "supportMiniVersion"));
        // Joining files the client binder with the widget's package name, and the listener is kept
        // under the same binder.
        assertEquals(app.getPackageName(), mainApp.joined.get(App.getInstance().getClientBinder()));
        assertTrue(mainApp.listeners.containsKey(App.getInstance().getClientBinder()));
        assertEquals(1, broadcasts(UPDATE).size());
        // -3 is what the API serves for Oslo from its data file, reached through the provider's
        // WeatherLoader call.
        assertEquals(-3, lastWeather().temperature);
        assertEquals("Oslo", lastWeather().city);
    }

    @Test
    public void configChangeResendsCacheReloadsOrIsIgnored() throws Exception {
        start("Oslo");
        // Attr 0 resends the last weather without asking the provider (broadcasts 1 to 2, requests
        // stay 1); attr 1 changes nothing, so App keeps Oslo though the provider now holds Cairo.
        mainApp.changeConfig("Oslo", 0);
        mainApp.changeConfig("Cairo", 1);
        idle();
        assertEquals(1, mainApp.requests);
        assertEquals(2, broadcasts(UPDATE).size());
        assertEquals("Oslo", App.getInstance().getWeatherConfig().city);
        // Attr 2 takes the new config, asks the provider and also loads locally: requests reach 2
        // and two more broadcasts arrive, 2 to 4, the last for Paris.
        mainApp.changeConfig("Paris", 2);
        idle();
        assertEquals(2, mainApp.requests);
        assertEquals(4, broadcasts(UPDATE).size());
        assertEquals("Paris", lastWeather().city);
    }

    @Test
    public void requestAsksBoundProviderAndLoadsLocally() throws Exception {
        start("Oslo");
        // One request both asks the provider and loads locally: requests go from 1 to 2,
        // broadcasts from 1 to 3.
        send(WeatherClientService.REQUEST_WEATHER_DATA_ACTION);
        assertEquals(2, mainApp.requests);
        assertEquals(3, broadcasts(UPDATE).size());
    }

    @Test
    public void requestWithoutMainAppBroadcastsDefaultCity() throws Exception {
        start(null);
        send(WeatherClientService.REQUEST_WEATHER_DATA_ACTION);
        // With no provider, the only weather is the local load of App's default config.
        assertEquals(app.getString(R.string.default_city), lastWeather().city);
    }

    @Test
    public void bindActionBindsOnce() throws Exception {
        reinstallMainApp();
        send(WeatherClientService.BIND_REMOTE_SERVICE_ACTION, WeatherClientService.BIND_REMOTE_SERVICE_ACTION);
        assertEquals(1, startedServices(REMOTE_SERVICE).size());
        assertTrue(mainApp.joined.containsKey(App.getInstance().getClientBinder()));
    }

    @Test
    public void widgetClickOpensMainAppThenBinds() throws Exception {
        reinstallMainApp();
        send(ACTION_PREFIX + ".CLICK_WIDGET");
        assertEquals(PACKAGE, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(mainApp.joined.containsKey(App.getInstance().getClientBinder()));
    }

    @Test
    public void settingClickOpensMainAppSettingsThenBinds() throws Exception {
        reinstallMainApp();
        send(ACTION_PREFIX + ".CLICK_SETTING");
        assertEquals("com.brinedor.weather.view.acitivity.OtherSettingActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(mainApp.joined.containsKey(App.getInstance().getClientBinder()));
    }

    @Test
    public void disconnectedProviderIsLeftAndRebound() throws Exception {
        start("Oslo");
        shadowOf(app).clearStartedServices();
        // After a disconnect the service leaves the provider and rebinds, starting the remote
        // service once more.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(REMOTE_SERVICE);
        assertTrue(mainApp.joined.isEmpty());
        assertEquals(1, startedServices(REMOTE_SERVICE).size());
    }

    @Test
    public void destroyLeavesUnbindsAndUnregisters() throws Exception {
        start("Oslo");
        controller.destroy();
        assertTrue(mainApp.listeners.isEmpty());
        assertTrue(mainApp.joined.isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
    }

    @Test
    public void destroyAfterProviderDiedStillUnbindsAndUnregisters() throws Exception {
        // Every call through this binder throws DeadObjectException, as when the provider's
        // process has died.
        shadowOf(app).setComponentNameAndServiceForBindService(REMOTE_SERVICE, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        });
        // No start(): the package isn't installed, yet this binder answers the bind made in
        // onCreate.
        controller = Robolectric.buildService(WeatherClientService.class).create();
        idle();
        controller.destroy();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_ON)).isEmpty());
    }

    @Test
    public void configChangeQueuedBeforeDisconnectIsDropped() throws Exception {
        start("Atlantis");
        // This change comes before the disconnect and nothing runs until idle(); requests must
        // total 2 then, one of them from the first connection, so the change adds none.
        mainApp.changeConfig("Atlantis", 0);
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(REMOTE_SERVICE);
        idle();
        assertEquals(2, mainApp.requests);
    }

    @Test
    public void loaderGivesNullForUnknownCity() {
        // Atlantis isn't in the API's data file, so the server replies 404 and the loader emits
        // null.
        assertNull(WeatherLoader.with(app).load(new WeatherConfig("Atlantis")).toBlocking().single());
    }

    @Test
    public void providerRequestErrorIsBroadcast() throws Exception {
        start("Atlantis");
        Intent error = broadcasts(ACTION_PREFIX + ".ACTION_REQUEST_ERROR").get(0);
        // The default 0 differs from ERROR_LOAD_FAILED, so a missing extra fails; get(0) above
        // throws if no error was broadcast.
        assertEquals(MainWeatherApp.ERROR_LOAD_FAILED, error.getIntExtra("INTENT_KEY_ERROR_CODE", 0));
    }
}
