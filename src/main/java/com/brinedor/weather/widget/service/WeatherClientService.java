/*
 * A started, foreground Android service binds to a weather provider service in another package and
 * relays its data to widgets as broadcasts. Provider callbacks reach dataListener on binder
 * threads and are posted to ClientHandler, so the cache and provider state are handled on the
 * looper the service was created on. Widget and alarm intents go through onStartCommand to
 * handleAction, which binds, requests data, forwards clicks or opens activities. The flag bound
 * and the reference provider together make up the connection state; isBound needs both. Data is
 * also loaded locally through WeatherLoader and broadcast the same way.
 */
package com.brinedor.weather.widget.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.brinedor.weather.WeatherLoader;
import com.brinedor.weather.com.brinedor.rxkit.RxHelper;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherPager;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.service.IWeatherDataListener;
import com.brinedor.weather.ipc.service.IWeatherProviderService;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.Switches;
import com.brinedor.weather.widget.receiver.ScreenListenerReceiver;
import com.brinedor.weather.widget.util.AppUtils;
import com.brinedor.weather.widget.util.EventLogger;

import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

public class WeatherClientService extends Service {

    public static final String ACTION_PREFIX = "com.weather.widget.AndroidWeatherForecast";
    /**
     * Built by concatenation with no dot after the prefix, so the value reads
     * "...AndroidWeatherForecastservice.REQUEST_WEATHER_DAT"; senders must use this constant, not
     * a retyped string.
     */
    public static final String REQUEST_WEATHER_DATA_ACTION = ACTION_PREFIX + "service.REQUEST_WEATHER_DAT";
    public static final String BIND_REMOTE_SERVICE_ACTION = ACTION_PREFIX + "service.BIND_REMOTE_SERVICE";

    private static final String TAG = "WeatherClientService";
    /**
     * ClientHandler's message codes; MSG_LOAD_DATA is also the code of the delayed retry in
     * requestDataWhenReady, which runs on a separate Handler, so the two never meet.
     */
    private static final int MSG_LOAD_DATA = 0;
    private static final int MSG_CONFIG_CHANGED = 1;
    private static final int MSG_REQUEST_ERROR = 2;
    private static final int MSG_LOAD_PAGER = 3;
    /**
     * Used only by the startForeground path for APIs below JELLY_BEAN_MR2.
     */
    private static final int FOREGROUND_NOTIFICATION_ID = 2;

    /**
     * Identifies this client to the provider in join, requestData, leave and
     * unregisterWeatherDataListener; it is set in onCreate, before any binding starts.
     */
    private IBinder clientBinder;
    /**
     * Becomes true as soon as bindService is called, before the connection exists, and false only
     * in unbindRemote.
     */
    private boolean bound = false;
    private boolean initialized = false;
    private IWeatherProviderService provider;
    private ClientHandler handler = new ClientHandler(Looper.myLooper());
    /**
     * Last non-null data broadcast; a case-0 config change replays it instead of asking the
     * provider again.
     */
    private WeatherSetModel cachedWeatherData;
    /**
     * Stays null until registerScreenReceiver runs; the null check there prevents a second
     * registration.
     */
    private BroadcastReceiver screenReceiver;
    /**
     * Holds the WeatherLoader subscriptions, all of which are disposed in onDestroy.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each callback posts a message instead of doing the work itself, so all handling leaves the
     * binder thread; onLoadedData and onLoadWeatherPager post nothing.
     */
    private IWeatherDataListener dataListener = new IWeatherDataListener.Stub() {

        @Override
        public void onLoadedData(int id, String data) throws RemoteException {

        }

        @Override
        public void onWeatherConfigSettingChanged(WeatherConfig config, int changedAttr) throws RemoteException {
            // changedAttr travels in arg1 and the config in obj; ClientHandler unpacks them the
            // same way.
            handler.obtainMessage(MSG_CONFIG_CHANGED, changedAttr, 0, config).sendToTarget();
        }

        @Override
        public void onLoadWeatherPager(WeatherPager pager) throws RemoteException {
            Log.e(TAG, "onLoadWeatherPager: " + pager);
        }

        @Override
        public void onLoadWeatherData(WeatherSetModel weatherData) throws RemoteException {
            Log.e(TAG, "onLoadWeatherData: ");
            handler.obtainMessage(MSG_LOAD_DATA, 0, 0, weatherData).sendToTarget();
        }

        @Override
        public void onRequestError(int errorCode) throws RemoteException {
            Log.e(TAG, "onRequestError: " + errorCode);
            handler.obtainMessage(MSG_REQUEST_ERROR, errorCode, 0).sendToTarget();
        }
    };

    /**
     * The action chosen here is what handleAction dispatches on; any exception from startService
     * is printed and dropped, so the caller never learns that the start failed.
     */
    public static void startWithAction(Context context, String action) {
        try {
            Intent startIntent = new Intent(context, WeatherClientService.class);
            startIntent.setAction(action);
            context.startService(startIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void start(Context context) {
        try {
            context.startService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any failure to stop is dropped silently.
     */
    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, WeatherClientService.class));
        } catch (Exception e) {

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clientBinder = App.getInstance().getClientBinder();
        // On JELLY_BEAN_MR2 and later, foreground status goes through ForegroundService; older
        // versions call startForeground with an empty Notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            startForegroundCompat();
        } else {
            startForeground(FOREGROUND_NOTIFICATION_ID, new Notification());
        }
        bindRemoteService();
        registerScreenReceiver();
    }

    /**
     * Callbacks arrive on the main thread; after a disconnect, the binding is dropped and may be
     * created again.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.e(TAG, "onServiceConnected: ");
            provider = IWeatherProviderService.Stub.asInterface(service);
            try {
                App.getInstance().setWeatherConfig(provider.requestWeatherConfig());
                App.getInstance().setSupportMiniVersion(provider.getSupportMiniVersion());
                registerListener();
                provider.requestData(clientBinder);
            } catch (RemoteException e) {
                Log.e(TAG, "onServiceConnected: error:" + e.getMessage());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "onServiceDisconnected: ");
            if (provider != null) {
                try {
                    provider.leave(clientBinder);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            provider = null;
            // The binding outlives the disconnect, so it is released here; a rebind starts afresh.
            unbindRemote();
            if (canBind()) {
                bindRemoteService();
            }
        }
    };

    /**
     * A null result is ignored and the cache is kept; otherwise the data is cached before the
     * broadcast, so a later config change can replay it.
     */
    private void broadcastWeatherUpdate(WeatherSetModel data) {
        if (data != null) {
            cachedWeatherData = data;
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(ACTION_PREFIX + ".ACTION_UPDATE_WEATHER");
            broadcastIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            broadcastIntent.putExtra("INTENT_KEY_DATA", data);
            sendBroadcast(broadcastIntent);
        }
    }

    private void handlePager(WeatherPager pager) {

    }

    /**
     * Error codes from the provider reach receivers only through this broadcast.
     */
    private void handleRequestError(int errorCode) {
        Intent broadcastIntent = new Intent(ACTION_PREFIX + ".ACTION_REQUEST_ERROR");
        broadcastIntent.putExtra("INTENT_KEY_ERROR_CODE", errorCode);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Only changedAttr values 0 and 2 are handled; any other value does nothing. Case 0 stores the
     * config and redraws from the cache when there is one, else asks the provider. Case 2 stores
     * it, asks the provider (or binds) and also starts a local load with the new config.
     */
    private void handleConfigChange(WeatherConfig config, int changedAttr) throws RemoteException {
        switch (changedAttr) {
            case 0:
                App.getInstance().setWeatherConfig(config);
                if (cachedWeatherData == null) {
                    // The provider may have disconnected while this message was queued.
                    if (provider != null) {
                        provider.requestData(clientBinder);
                    }
                } else {
                    broadcastWeatherUpdate(cachedWeatherData);
                }
                break;
            case 2:
                App.getInstance().setWeatherConfig(config);
                if (isBound()) {
                    requestDataWhenReady();
                } else if (canBind()) {
                    bindRemoteService();
                }
                subscribeWeatherData();
                break;
        }
    }

    /**
     * Screen on and off broadcasts must be received through a receiver registered at run time, so
     * this is done in onCreate at system-high priority.
     */
    private void registerScreenReceiver() {
        if (screenReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            screenReceiver = new ScreenListenerReceiver();
            registerReceiver(screenReceiver, intentFilter);
        }
    }

    /**
     * 有可能会再次执行
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so the service starts itself again; that start's intent
        // has no action and handleAction skips it.
        if (intent == null) {
            start(this);
            return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
        }
        try {
            handleAction(intent);
        } catch (RemoteException e) {
        }
        return super.onStartCommand(intent, START_FLAG_REDELIVERY, startId);
    }

    /**
     * A null action, or an action not matched below, does nothing.
     */
    private void handleAction(Intent intent) throws RemoteException {
        final String action = intent.getAction();
        if (action != null) {
            switch (action) {

                case REQUEST_WEATHER_DATA_ACTION:

                    // The logged event records whether the main app is available when data is
                    // requested.
                    if (AppUtils.isMainAppAvailable(this)) {
                        EventLogger.logEvent("请求数据", "请求源", "天气主app");
                    } else {
                        EventLogger.logEvent("请求数据", "请求源", "独立数据");
                    }

                    // When connected, the request goes out now or after a delay. When unbound,
                    // ensureBound starts a binding, and onServiceConnected then makes the request.
                    // A local load runs in every case.
                    if (isBound()) {
                        requestDataWhenReady();
                    } else {
                        if (canBind()) {
                            ensureBound();
                        }
                    }
                    subscribeWeatherData();
                    break;
                case BIND_REMOTE_SERVICE_ACTION:
                    /**
                     * BIND Remote Weather Service
                     */
                    ensureBound();
                    break;

                // The click is rebroadcast under the same action, so a receiver handles the
                // refresh.
                case ACTION_PREFIX + ".CLICK_REFRESH":
                    sendBroadcast(new Intent(ACTION_PREFIX + ".CLICK_REFRESH"));
                    break;

                case WeatherClientService.ACTION_PREFIX + ".CLICK_SKIN":
                    EventLogger.logEvent("打开更换背景页面");
                    // NEW_TASK is required because the activity is started from a Service context;
                    // CLEAR_TOP reuses an existing instance of the screen.
                    Intent skinIntent = new Intent();
                    skinIntent.setAction(getPackageName());
                    skinIntent.setComponent(new ComponentName(getPackageName(), "com.brinedor.weather.widget.activity.HomeScreenActivity"));
                    skinIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(skinIntent);
                    break;

                case WeatherClientService.ACTION_PREFIX + ".CLICK_WIDGET":

                    // When the main app is installed, its launcher intent is opened and a binding
                    // is started if none exists; otherwise a store page is opened instead. A null
                    // launch intent makes addFlags throw, and the catch then also skips the
                    // binding.
                    if (AppUtils.isAppInstalled(WeatherClientService.this, "com.brinedor.temperature.weather")) {
                        EventLogger.logEvent("点击widget进入主天气app");
                        try {
                            Intent enterApp = this.getPackageManager().getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            enterApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(enterApp);

                            if (!isBound()) {
                                if (canBind()) {
                                    bindRemoteService();
                                }
                            }
                        } catch (Exception e) {

                        }
                    } else {
                        EventLogger.logEvent("点击widget跳到googleplay");
                        EventLogger.logEvent("跳到googleplay");
                        AppUtils.openUrl(this, "market://details?id=com.brinedor.temperature.weather&referrer=utm_source%3DAndroidWeatherForecast");
                    }

                    break;

                // The alarm is rebroadcast so that a receiver does the periodic update.
                case WeatherClientService.ACTION_PREFIX + ".receiver.action.widget.PERIODIC_ALARM":
                    sendBroadcast(new Intent(WeatherClientService.ACTION_PREFIX + ".receiver.action.widget.PERIODIC_ALARM"));
                    break;

                case WeatherClientService.ACTION_PREFIX + ".CLICK_SETTING":

                    // Nothing happens when the main app is missing; when it is present, the
                    // binding is tried even if the launch failed.
                    if (AppUtils.isAppInstalled(WeatherClientService.this, "com.brinedor.temperature.weather")) {
                        EventLogger.logEvent("点击设置按钮");
                        try {
                            Intent settingIntent = new Intent();
                            settingIntent.setAction("com.brinedor.weather.view.acitivity.OtherSettingActivity");
                            settingIntent.setComponent(new ComponentName("com.brinedor.temperature.weather", "com.brinedor.weather.view.acitivity.OtherSettingActivity"));
                            settingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(settingIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!isBound()) {
                            if (canBind()) {
                                bindRemoteService();
                            }
                        }
                    }
                    break;
            }
        }
    }

    /**
     * With a connected provider, data is requested at once. With no provider yet, a retry is
     * scheduled 3 seconds later. A provider that is set while bound is false gets no request.
     */
    private void requestDataWhenReady() {
        try {
            if (provider != null) {
                if (isBound()) {
                    provider.requestData(clientBinder);
                }
            } else {
                //延迟3000毫秒请求
                new Handler(this::handleMessageRequest).sendEmptyMessageDelayed(MSG_LOAD_DATA, 3000);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * After the delay, data is requested if connected. If unbound, binding starts without a
     * canBind check. If bound but still waiting to connect, nothing is done, because
     * onServiceConnected will make the request. Returning false lets the Handler's own
     * handleMessage run, and it does nothing.
     */
    private boolean handleMessageRequest(Message message) {
        try {
            if (isBound()) {
                if (provider != null) {
                    provider.requestData(clientBinder);
                }
            } else {
                bindRemoteService();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Uses the config App holds at call time, so handleConfigChange stores the new config before
     * calling this; each result goes through broadcastWeatherUpdate.
     */
    private void subscribeWeatherData() {
        addSubscription(WeatherLoader.with(this).load(App.getInstance().getWeatherConfig())
                        .compose(RxHelper.applySchedulers())
                        .subscribe(this::broadcastWeatherUpdate)
        );
    }

    @Override
    public void onDestroy() {
        // Remote cleanup comes before unbinding, while provider and clientBinder are still usable.
        super.onDestroy();
        // A provider whose process died throws here; the local steps below still run.
        try {
            if (provider != null) {
                provider.unregisterWeatherDataListener(clientBinder, dataListener);
                provider.leave(clientBinder);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        try {
            unbindRemote();
            unregisterReceiver(screenReceiver);
            subscriptions.unsubscribe();
        } catch (Exception e) {
        }
    }

    //使用Foreground Service
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void startForegroundCompat() {
        // Any failure is printed and onCreate continues to the binding.
        try {
            ForegroundService.attach(this);
            startService(new Intent(this, ForegroundService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The bound check keeps unbindService from being called for a connection that is not
     * registered, which the platform rejects with an exception.
     */
    private void unbindRemote() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
    }

    /**
     * The component is named explicitly, with the interface name as action. bound is set true
     * whatever bindService returns, and nothing here guards against binding twice, so callers
     * check bound or isBound first.
     */
    private void bindRemoteService() {
        Log.d(TAG, "bindService: ");
        Intent intent = new Intent(IWeatherProviderService.class.getName());
        //显式启动Service
        intent.setClassName("com.brinedor.temperature.weather", "com.brinedor.weather.appwidget.WeatherRemoteService");
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
        bound = true;
    }

    public void ensureBound() {
        // Binds only when there is neither a pending binding nor a live provider, and binding is
        // allowed.
        if (!bound && provider == null) {
            if (canBind()) {
                try {
                    bindRemoteService();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Binding needs both the main app to be available and the remote-service switch to be on.
     */
    private boolean canBind() {
        return AppUtils.isMainAppAvailable(this) && Switches.isRemoteServiceEnabled();
    }

    /**
     * Requires a non-null provider; join comes before registration, with this package's name and
     * 0.
     */
    private void registerListener() throws RemoteException {
        provider.join(clientBinder, getPackageName(), 0);
        provider.registerWeatherDataListener(clientBinder, dataListener);
    }

    /**
     * True only between onServiceConnected and the next disconnect or unbind.
     */
    protected boolean isBound() {
        return bound && provider != null;
    }

    /**
     * Runs on the looper captured when the service was constructed; a message code not listed here
     * is ignored.
     */
    private final class ClientHandler extends Handler {

        public ClientHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOAD_DATA:
                    broadcastWeatherUpdate((WeatherSetModel) msg.obj);
                    break;
                case MSG_CONFIG_CHANGED:
                    try {
                        handleConfigChange((WeatherConfig) msg.obj, msg.arg1);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                    break;
                case MSG_LOAD_PAGER:
                    handlePager((WeatherPager) msg.obj);
                    break;
                case MSG_REQUEST_ERROR:
                    handleRequestError(msg.arg1);
                    break;
            }
        }
    }

    /**
     * Everything added here is disposed together by subscriptions.unsubscribe in onDestroy.
     */
    protected void addSubscription(Subscription s) {
        subscriptions.add(s);
    }
}
