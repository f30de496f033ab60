/*
 * attach() must come before this service is started; the static field hands the service over, and
 * onStartCommand clears it, so a later start only repeats the helper's own foreground-and-stop.
 */
package com.brinedor.weather.widget.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Puts the attached service in the foreground under the same notification id as itself, then
 * leaves the foreground and stops, so the attached service stays in the foreground.
 */
public class ForegroundService extends Service {

    private static final int NOTIFICATION_ID = 2;
    private static Service attached;

    public static void attach(Service service) {
        attached = service;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (attached != null) {
            attached.startForeground(NOTIFICATION_ID, new Notification());
            attached = null;
        }
        startForeground(NOTIFICATION_ID, new Notification());
        // true also removes the helper's notification, which shares the attached service's id.
        stopForeground(true);
        stopSelf();
        // The system doesn't recreate it after a kill.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
